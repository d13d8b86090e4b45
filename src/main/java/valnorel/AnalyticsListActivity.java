package valnorel;

import android.app.ListActivity;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

/**
 * Implementation of Google Analytics for list activities
 *
 */
public class AnalyticsListActivity extends ListActivity
{
    private ValnorelApp app = ValnorelApp.getInstance();
    /**
     * Records whether the start was reported, so that stop is reported only when start was.
     */
    private boolean analyticsStarted = false;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //set up a tracker object, which will report to Google our application's usage
        app.getTracker(ValnorelApp.TrackerType.APP_TRACKER);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The user preference overrides the resource default. It is read on every start, so a
        // change takes effect on the next visit.
        boolean isAnalyticsOn = app.getPrefs().getBoolean(getString(R.string.pref_key_use_google_analytics),
                getResources().getBoolean(R.bool.use_google_analytics));
        if(isAnalyticsOn)
        {
            analyticsStarted = true;
            // Send a screen view when the ListActivity is displayed to the user.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    /* (non-Javadoc)
         * @see android.app.Activity#onStop()
         */
    @Override
    protected void onStop() {
        super.onStop();
        if(analyticsStarted)
        {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
            // Reset so a later stop without a reported start sends nothing.
            analyticsStarted = false;
        }
    }

}

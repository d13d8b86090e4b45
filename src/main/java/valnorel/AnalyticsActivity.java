package valnorel;

import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

/**
 * Implementation of Google Analytics for activities
 *
 */
public class AnalyticsActivity extends ThemedActivity
{
    private ValnorelApp app = ValnorelApp.getInstance();
    /**
     * Records whether the start was reported, so that stop is reported only when start was. This
     * holds even if the preference changes between onStart and onStop.
     */
    private boolean analyticsStarted = false;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //set up a tracker object, which will report to Google our application's usage
        app.getTracker(ValnorelApp.TrackerType.APP_TRACKER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The user preference wins, and the resource value is only the default.
        boolean isAnalyticsOn = app.getPrefs().getBoolean(getString(R.string.pref_key_use_google_analytics),
                getResources().getBoolean(R.bool.use_google_analytics));
        if(isAnalyticsOn)
        {
            analyticsStarted = true;
            // Send a screen view when the activity is displayed to the user.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if(analyticsStarted)
        {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
            // Reset so the next onStart reads the preference again.
            analyticsStarted = false;
        }
    }

}

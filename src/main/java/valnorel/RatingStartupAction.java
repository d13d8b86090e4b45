/*
 * Runs the app rating check only when the show_rating_dialog resource is true and no call is
 * currently active.
 */
package valnorel;

import android.app.Activity;

import com.voxsun.www.R;

public class RatingStartupAction implements ActivityAction {
    @Override
    public void perform( Activity theActivity ) {
        Call call = CallManager.getInstance().getActiveCall();
        if( theActivity.getResources().getBoolean( R.bool.show_rating_dialog ) && call == null ) {
            AppRater.checkAndPrompt( theActivity );
        }
    }
}

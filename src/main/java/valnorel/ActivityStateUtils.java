/*
 * Treats an activity as alive only when it is non-null, not destroyed and not finishing;
 * isDestroyed needs API 17.
 */
package valnorel;

import android.app.Activity;
import android.annotation.TargetApi;

public final class ActivityStateUtils {

    private ActivityStateUtils() {
    }

    @TargetApi(17)
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }
}

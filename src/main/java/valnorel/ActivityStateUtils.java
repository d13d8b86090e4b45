package valnorel;

import android.app.Activity;

public final class ActivityStateUtils {

    private ActivityStateUtils() {
    }

    /**
     * isDestroyed() needs API 17; callers on older releases must not reach this.
     */
    @ApiLevel(17)
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }
}

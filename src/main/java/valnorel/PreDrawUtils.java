/*
 * Runs an action once, just before the view's next draw.
 */
package valnorel;

import android.view.View;
import android.view.ViewTreeObserver;

public class PreDrawUtils {

    public static void runOnPreDraw(final View view, final boolean result, final Runnable action) {
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removing the listener first limits the action to one run. Returning false
                // cancels that frame's draw.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                action.run();
                return result;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(listener);
    }
}

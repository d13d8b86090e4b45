/*
 * Shows toasts either through a caller's context with LENGTH_LONG or through the application
 * context with LENGTH_SHORT. Each call catches any RuntimeException from creating or showing the
 * toast, such as a missing resource or a thread without a Looper. It only logs that exception, so
 * callers never receive it.
 */
package valnorel;

import android.content.Context;
import android.widget.Toast;

import com.valnorel.android.phone.ValnorelApp;

public final class ToastUtils {
    /**
     * Captured when the class loads, so ValnorelApp.getInstance must already be set by the first
     * use.
     */
    private static final ValnorelApp app = ValnorelApp.getInstance();

    public static void showToast(Context context, int resId) {
        try {
            Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
        } catch (RuntimeException ex) {
            logToastError(ex);
        }
    }

    public static void showToastText(Context context, String text) {
        try {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (RuntimeException ex) {
            logToastError(ex);
        }
    }

    public static void showAppToast(int resId) {
        try {
            Toast.makeText(app.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
        } catch (RuntimeException ex) {
            logToastError(ex);
        }
    }

    public static void showAppToastText(String text) {
        try {
            Toast.makeText(app.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        } catch (RuntimeException ex) {
            logToastError(ex);
        }
    }

    private static void logToastError(Exception ex) {
        Log2.log("ToastSender", "Could not send crash Toast e=" + ex);
    }
}

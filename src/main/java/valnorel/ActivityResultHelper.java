package valnorel;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.voxsun.www.R;

/**
 * Starts activities for a result from a fragment, telling the user when no app can handle the
 * intent instead of failing.
 */
public final class ActivityResultHelper {

    private static final String TAG = "ActivityResultHelper";

    private ActivityResultHelper() {
    }

    /**
     * The result comes back to the fragment's onActivityResult with requestCode. Returns false
     * when no app handles the intent; the user then sees a toast.
     */
    public static boolean startActivityForResult(Fragment fragment, int requestCode, Intent intent) {
        try {
            fragment.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            Log2.logError(TAG, "No activity for " + intent + ": " + e.getMessage());
            ToastUtils.showToast(fragment.getActivity(), R.string.no_app_to_handle_intent);
            return false;
        }
    }
}

package valnorel;

import android.app.Activity;
import android.content.Context;

/**
 * A request for the last number the user called, answered through its callback.
 */
public class LookupRequest {

    final Context context;
    final LookupCallback callback;

    public LookupRequest(Activity activity, LookupCallback callback) {
        this.context = activity.getApplicationContext();
        this.callback = callback;
    }
}

/*
 * Variant for a motorola mb860; it only forwards the context.
 */
package valnorel;

import android.content.Context;

public class MotorolaMb860DeviceInfo extends DeviceInfo2 {
    public MotorolaMb860DeviceInfo(Context context) {
        super(context);
    }
}

/*
 * Variant for manufacturer sprd; it only forwards the context.
 */
package valnorel;

import android.content.Context;

public class SprdDeviceInfo extends DeviceInfo2 {
    public SprdDeviceInfo(Context context) {
        super(context);
    }
}

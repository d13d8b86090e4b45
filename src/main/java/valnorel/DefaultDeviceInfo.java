/*
 * Fallback variant from createForDevice; it only forwards the context to DeviceInfo2.
 */
package valnorel;

import android.content.Context;

public class DefaultDeviceInfo extends DeviceInfo2 {
    public DefaultDeviceInfo(Context context) {
        super(context);
    }
}

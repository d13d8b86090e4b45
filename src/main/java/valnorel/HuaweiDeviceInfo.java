/*
 * Variant chosen for Huawei devices; it only forwards the context upward.
 */
package valnorel;

import android.content.Context;

public class HuaweiDeviceInfo extends DefaultDeviceInfo {
    public HuaweiDeviceInfo(Context context) {
        super(context);
    }
}

/*
 * Variant chosen when the manufacturer contains lge; it adds nothing.
 */
package valnorel;

import android.content.Context;

public class LgeDeviceInfo extends DefaultDeviceInfo {
    public LgeDeviceInfo(Context context) {
        super(context);
    }
}

/*
 * Variant for a motorola droid x2; it only forwards the context.
 */
package valnorel;

import android.content.Context;

public class MotorolaDroidX2DeviceInfo extends DeviceInfo2 {
    public MotorolaDroidX2DeviceInfo(Context context) {
        super(context);
    }
}

/*
 * Wraps a DeviceIdGenerator built once in the constructor and exposes its primary and secondary
 * hashes; createForDevice picks a subclass from the lowercased Build manufacturer and model.
 */
package valnorel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

public abstract class DeviceInfo2 {
    private DeviceIdGenerator identity;

    public DeviceInfo2(Context context) {
        this.identity = new DeviceIdGenerator(context);
    }

    public String getDeviceId() {
        return this.identity.getId();
    }

    public String getAlternateDeviceId() {
        return this.identity.getSecondaryHash();
    }

    @SuppressLint("DefaultLocale")
    public static DeviceInfo2 createForDevice(Context context) {
        String device = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        String model = Build.MODEL.toLowerCase(Locale.ENGLISH);
        // Checks run in order and the first match wins: motorola mb860, motorola droid x2,
        // manufacturer containing lge, manufacturer sprd, huawei in manufacturer or model, else
        // DefaultDeviceInfo; HUAWEI with model P30 gives HuaweiDeviceInfo.
        return device.equals("motorola") && model.equals("mb860") ? new MotorolaMb860DeviceInfo(context) : (device.equalsIgnoreCase("motorola") && model.equalsIgnoreCase("droid x2") ? new MotorolaDroidX2DeviceInfo(context) : (device.contains("lge") ? new LgeDeviceInfo(context) : (device.equals("sprd") ? new SprdDeviceInfo(context) : (!device.contains("huawei") && !model.contains("huawei") ? new DefaultDeviceInfo(context) : new HuaweiDeviceInfo(context)))));
    }
}

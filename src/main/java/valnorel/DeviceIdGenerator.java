/*
 * Derives two SHA-1 hex fingerprints of the device once, in the constructor, from three parts: the
 * telephony device id, a digit string built from Build field lengths, and the first line of
 * /sys/block/mmcblk0/device/cid. The primary id hashes all three joined. The secondary hashes the
 * telephony id plus the CID, or only the build digits when both of those are null. The getters
 * just return the stored hashes.
 */
package valnorel;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;

public class DeviceIdGenerator {
    private String telephonyId;
    private String primaryHash;
    private String secondaryHash;

    public DeviceIdGenerator(Context context) {
        this.telephonyId = this.readTelephonyId(context);
        String buildInfoId = this.readBuildInfoId();
        String sdId = this.readSdCardCid();
        String globalId = this.telephonyId + buildInfoId + sdId;
        // A null part joins as the text "null", so with no telephony id the primary input starts
        // with "null"; the secondary falls back to the build digits only when both parts are null.
        String altId = this.telephonyId == null && sdId == null ? buildInfoId : this.telephonyId + sdId;
        this.primaryHash = sha1Hex(globalId);
        this.secondaryHash = sha1Hex(altId);
    }

    public String getId() {
        return this.primaryHash;
    }

    public String getSecondaryHash() {
        return this.secondaryHash;
    }

    /**
     * getDeviceId may return null; without the phone-state permission (not yet granted at a first
     * start since Android 6) the phone refuses it, which counts as null too.
     */
    private String readTelephonyId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
        try {
            return telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    private String readBuildInfoId() {
        // Each field adds one digit, its length mod 10, after the fixed "35": a 17-character MODEL
        // adds 7, and the result is always 14 characters.
        return "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10 + Build.USER.length() % 10;
    }

    private String readSdCardCid() {
        String sdId = null;

        try {
            Process process = Runtime.getRuntime().exec("cat /sys/block/mmcblk0/device/cid");
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Keeps only the first output line; an IOException, or no output, leaves null.
            sdId = br.readLine();
        } catch (IOException ignore) {
        }

        return sdId;
    }

    private static String sha1Hex(String message) {
        String result = null;

        try {
            MessageDigest complete = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 gives one byte per char, so message.length() covers every byte; any
            // exception returns null.
            complete.update(message.getBytes("iso-8859-1"), 0, message.length());
            byte[] sha1hash = complete.digest();
            result = toHex(sha1hash);
        } catch (Exception ignore) {
        }

        return result;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder buf = new StringBuilder();

        for(int i = 0; i < bytes.length; ++i) {
            // High nibble first, as lowercase hex: 0x3F appends "3f", and the & 15 masks sign bits
            // so -1 gives "ff"; the 20-byte digest becomes 40 characters.
            int halfByte = bytes[i] >>> 4 & 15;
            int twoHalves = 0;

            do {
                if(0 <= halfByte && halfByte <= 9) {
                    buf.append((char)(48 + halfByte));
                } else {
                    buf.append((char)(97 + (halfByte - 10)));
                }

                halfByte = bytes[i] & 15;
                ++twoHalves;
            } while(twoHalves <= 1);
        }

        return buf.toString();
    }
}

/*
 * Reads the device SDK level once, in a static initializer, and answers each version question by
 * comparing that value with a Build.VERSION_CODES constant.
 */
package valnorel;

import android.os.Build;

/**
 * Contains convenience methods for checking the current version of Android.
 */
public class VersionCheck {
    private final static int sdkVersion;

    static {
        // Starts at Integer.MAX_VALUE, so if reading SDK_INT throws, every isAtLeast method
        // returns true and every isBefore method returns false.
        int sdkVersionLocal = Integer.MAX_VALUE;
        try {
            sdkVersionLocal = Build.VERSION.SDK_INT;
        } catch (Exception ignored) {
        }
        sdkVersion = sdkVersionLocal;
    }

    private VersionCheck() {
    }

    public static boolean isAtLeastJellyBeanMr1() {
        return sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isAtLeastKitKat() {
        return sdkVersion >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtLeastLollipop() {
        return sdkVersion >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isBeforeLollipop() {
        return sdkVersion < Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastMarshmallow() {
        return sdkVersion >= Build.VERSION_CODES.M;
    }

    /**
     * An exact match, unlike the range checks around it: true for API 21 only, not 22.
     */
    public static boolean isLollipop() { return sdkVersion == Build.VERSION_CODES.LOLLIPOP; }

    public static boolean isAtLeastJellyBean() {
        return sdkVersion >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * KITKAT_WATCH is API 20, so this is true for 19 and below.
     */
    public static boolean isBeforeKitKatWatch() {
        return sdkVersion < Build.VERSION_CODES.KITKAT_WATCH;
    }

    public static boolean isBeforeJellyBeanMr1() {
        return sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isBeforeJellyBean() {
        return sdkVersion < Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isAtLeastNougat() {
        return sdkVersion >= Build.VERSION_CODES.N;
    }
}

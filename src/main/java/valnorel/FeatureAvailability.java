package valnorel;

/**
 * Which optional settings the user may turn on: the build switch of each feature together with
 * the Valnorel Gold purchase that unlocks it (both read from FeatureFlags).
 */
public final class FeatureAvailability {

    private FeatureAvailability() {
    }

    /**
     * The locked row of the settings list (Customize) opens only with Valnorel Gold, as
     * SettingsActivity checks when the row is tapped.
     */
    public static boolean isSettingUnlocked() {
        return FeatureFlags.hasGoldFeatures();
    }

    /**
     * The gold transport list adds TLS to UDP and TCP, so it is offered when TLS is.
     */
    public static boolean isGoldTransportAvailable() {
        return FeatureFlags.isTlsAvailable();
    }

    public static boolean isZrtpAvailable() {
        return FeatureFlags.isZrtpAvailable();
    }

    /**
     * SRTP is a secure-media option like ZRTP and TLS: the build must carry it and Valnorel Gold
     * unlocks it.
     */
    public static boolean isSrtpAvailable() {
        return FeatureFlags.isSrtpSupported() && FeatureFlags.hasGoldFeatures();
    }

    public static boolean isPresenceAvailable() {
        return FeatureFlags.isPresenceAvailable();
    }

    /**
     * Video settings follow the build's video switch; the H264 codec itself stays locked per
     * account until it is bought (AccountDatabase).
     */
    public static boolean isVideoAvailable() {
        return FeatureFlags.isVideoEnabled();
    }
}

package valnorel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's feature switches. Build switches come from the bool, integer and string resources;
 * premium switches also need Valnorel Gold, which a purchase or a prepaid licence unlocks.
 */
public final class FeatureFlags {

    /**
     * Package of the store app that hosts in-app billing.
     */
    private static final String BILLING_PACKAGE = "com.android.vending";

    private static final FeatureFlags INSTANCE = new FeatureFlags();

    private FeatureFlags() {
    }

    public static FeatureFlags getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- licence and products

    /**
     * The licence model of this build, named in R.string.license_type (a LicenseType constant).
     */
    public static LicenseType getLicenseType() {
        return LicenseType.valueOf(context().getString(R.string.license_type).trim());
    }

    /**
     * Every licence model except NOT_AVAILABLE has a check to run.
     */
    public boolean isLicenseCheckEnabled() {
        return getLicenseType() != LicenseType.NOT_AVAILABLE;
    }

    /**
     * True when the store app that carries in-app billing is installed.
     */
    public boolean isPackageAvailable() {
        try {
            context().getPackageManager().getPackageInfo(BILLING_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The products a licence activates, from R.integer.available_products_for_activation_list.
     */
    public static Collection<Product> getProducts() {
        return new ActivationProductMap().values();
    }

    public static boolean hasGoldFeatures() {
        return ValnorelApp.getInstance().isValnorelGoldPurchased();
    }

    /**
     * The "get Valnorel Gold" prompt on locked codecs.
     */
    public static boolean isUpgradePromptEnabled() {
        return bool(R.bool.redirect_to_premium_features_from_codec);
    }

    // ---------------------------------------------------------------- directories

    /**
     * The app's working directory, ending with a separator: home_folder inside the app's external
     * files directory, or inside its private files directory when no external storage is mounted.
     * It holds CallRecordings/, dump/ and log/.
     */
    public static String getBasePath() {
        Context context = context();
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return root.getPath() + context.getString(R.string.home_folder);
    }

    public static String getStoragePath() {
        return getBasePath();
    }

    public static String getLogBaseDir() {
        return getBasePath();
    }

    public static String getAppFilesPath() {
        return getBasePath();
    }

    public static String getBaseDirectory() {
        return getBasePath();
    }

    // ---------------------------------------------------------------- debug log

    /**
     * The engine's debug log runs from the service start (R.bool.debug_log_from_the_start).
     */
    public static boolean isActivated() {
        return bool(R.bool.debug_log_from_the_start);
    }

    /**
     * The engine's debug log file is watched and kept to debug_log_file_length_limit; it goes with
     * the debug log that runs from the start.
     */
    public static boolean isDebugLogEnabled() {
        return isActivated();
    }

    /**
     * Engine failures send the debug log to the server instead of a crash report.
     */
    public static boolean isDebugLogUploadEnabled() {
        return isActivated();
    }

    /**
     * The engine pauses when the app goes to the background, unless the user lets it run in the
     * background.
     */
    public static boolean isPauseOnBackgroundEnabled() {
        Context context = context();
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.pref_key_run_in_background), false);
    }

    // ---------------------------------------------------------------- calls

    /**
     * A new call may be placed while another one is up.
     */
    public static boolean isMultipleCallsEnabled() {
        return bool(R.bool.enable_add_call);
    }

    public static boolean isCallWaitingEnabled() {
        return bool(R.bool.enable_call_waiting);
    }

    /**
     * Dialing while a call is up is available when either of the two switches allows it.
     */
    public static boolean isAvailable() {
        return isCallWaitingEnabled() || isMultipleCallsEnabled();
    }

    public static boolean isAddCallUnlocked() {
        return hasGoldFeatures();
    }

    public static boolean isTransferUnlocked() {
        return hasGoldFeatures();
    }

    public static boolean isMergeUnlocked() {
        return hasGoldFeatures();
    }

    /**
     * The in-call extras beyond the basic set, such as adding the caller to the contacts.
     */
    public static boolean isExtendedFeaturesEnabled() {
        return bool(R.bool.enable_extended_features);
    }

    public static boolean isAutoAnswerAvailable() {
        return bool(R.bool.enable_auto_answer) && hasGoldFeatures();
    }

    public static boolean canUseAutoAnswer() {
        return isAutoAnswerAvailable();
    }

    // ---------------------------------------------------------------- messaging and video

    public static boolean isSipMessagingEnabled() {
        return bool(R.bool.use_chat);
    }

    public static boolean isVideoEnabled() {
        return bool(R.bool.enable_video);
    }

    public static boolean isVideoSupported() {
        return isVideoEnabled();
    }

    /**
     * The GL video surface is set up only in builds with video.
     */
    public static boolean isEnabled() {
        return isVideoEnabled();
    }

    // ---------------------------------------------------------------- codecs and security

    /**
     * Wideband codecs are open to every user of a build with enable_wideband_codecs, and otherwise
     * come with Valnorel Gold.
     */
    public static boolean isWidebandAllowed() {
        return bool(R.bool.enable_wideband_codecs) || hasGoldFeatures();
    }

    public static boolean isTlsSupported() {
        return bool(R.bool.enable_tls);
    }

    public static boolean isTlsAvailable() {
        return isTlsSupported() && hasGoldFeatures();
    }

    public static boolean isSrtpSupported() {
        return bool(R.bool.enable_srtp);
    }

    public static boolean isZrtpSupported() {
        return bool(R.bool.enable_zrtp);
    }

    public static boolean isZrtpAvailable() {
        return isZrtpSupported() && hasGoldFeatures();
    }

    public static boolean isZrtpEnabled() {
        return isZrtpAvailable();
    }

    // ---------------------------------------------------------------- presence and looks

    public static boolean isPresenceSupported() {
        return bool(R.bool.enable_presence);
    }

    public static boolean isPresenceAvailable() {
        return isPresenceSupported() && hasGoldFeatures();
    }

    public static boolean isPresenceEnabled() {
        return isPresenceAvailable();
    }

    public static boolean isChangeColorsAvailable() {
        return bool(R.bool.enable_change_colors_option) && hasGoldFeatures();
    }

    public static boolean canUseColorPicker() {
        return isChangeColorsAvailable();
    }

    // ---------------------------------------------------------------- provisioning and menus

    /**
     * Base of the QR provisioning URL; the scanned account id is appended to it.
     */
    public static String getProvisioningBaseUrl() {
        return context().getString(R.string.valnorel_provisioning_url);
    }

    /**
     * Rows of the navigation drawer. Each is a HashMap with the label under "configTextItemId" and
     * the UiUtils.handleMenuAction id under "configIndex".
     */
    public static List<Map<String, String>> getMenuItems() {
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();
        addItem(items, 0, R.string.config_label_settings);
        addItem(items, 15, R.string.config_label_settings_menu);
        if (bool(R.bool.enable_call_recording)) {
            addItem(items, 1, R.string.call_recording);
        }
        if (getLicenseType().supportsInAppPurchase()) {
            addItem(items, 2, R.string.config_label_premium_features);
        }
        if (bool(R.bool.enable_video_conference_call)) {
            addItem(items, 109, R.string.config_label_video_conference);
        }
        // The token page is the default account's, and only a provisioned account has one.
        AccountConfig defaultAccount = AccountDatabase.getInstance().getDefaultAccount();
        if (defaultAccount != null && defaultAccount.getTokenUrl() != null) {
            addItem(items, 108, R.string.config_label_my_vox_sun);
        }
        addItem(items, 3, R.string.config_label_social);
        addItem(items, 13, R.string.config_label_whats_new);
        addItem(items, 16, R.string.config_label_beta);
        addItem(items, 4, R.string.config_label_about);
        addItem(items, 5, R.string.config_label_exit);
        return items;
    }

    /**
     * Rows of the settings screen, built like the drawer rows.
     */
    public static List<Map<String, String>> getSettingsItems() {
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();
        addItem(items, 100, R.string.config_label_accounts);
        addItem(items, 102, R.string.config_label_audio);
        addItem(items, 101, R.string.config_label_codecs);
        if (isVideoEnabled()) {
            addItem(items, 12, R.string.config_label_video);
        }
        addItem(items, 103, R.string.config_label_connectivity);
        addItem(items, 107, R.string.config_label_calls);
        addItem(items, 105, R.string.config_label_contacts);
        if (bool(R.bool.enable_customization)) {
            addItem(items, 17, R.string.config_label_customize);
        }
        addItem(items, 106, R.string.config_label_advanced);
        addItem(items, 14, R.string.config_label_diagnostic);
        return items;
    }

    private static void addItem(List<Map<String, String>> items, int configIndex, int labelRes) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("configTextItemId", context().getString(labelRes));
        item.put("configIndex", String.valueOf(configIndex));
        items.add(item);
    }

    private static boolean bool(int resId) {
        return context().getResources().getBoolean(resId);
    }

    private static Context context() {
        return ValnorelApp.getContext();
    }
}

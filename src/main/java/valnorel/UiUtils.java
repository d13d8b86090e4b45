/*
 * Dispatches menu ids to activities, dialogs and external links, and holds app-level hooks: the
 * first-run license check, app exit, custom headers for accounts with push enabled, and the QR
 * scanner launch. Several hooks have empty bodies and do nothing. Every member is static, and the
 * private constructor blocks instances.
 */
package valnorel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import com.google.zxing.client.android.CaptureActivity;
import com.voxsun.www.R;
import com.valnorel.android.billing.v3.ui.PremiumFeaturesActivity;
import com.valnorel.android.external.SocialActivity;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.CallRecordingPreference;
import com.valnorel.android.preferences.CodecActivity;
import com.valnorel.android.preferences.SettingsActivity;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.valnorel.android.ui.About;
import com.valnorel.android.ui.AccountsActivity;

import java.util.Map;

public class UiUtils {
    private UiUtils() {
    }

    /**
     * Maps menu ids to screens, and unknown ids do nothing. The PreferenceFragmentTag sent to
     * ValnorelPreferenceActivityContainer often differs from the menu id; for example, 14 opens 104
     * and 107 opens 115.
     */
    public static void handleMenuAction(Activity activity, int id) {
        // Set only in case 109, when at least one installed activity can open the conference link.
        boolean canHandle = false;
        Intent intent;
        switch (id) {
            case 0:
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                return;
            case 1:
                // Recordings need external storage; without it the user gets a toast and nothing
                // opens.
                Log2.log("UiUtils", "Call Recordings");
                if (ActivityLookup.isExternalStorageAvailable()) {
                    activity.startActivity(new Intent(activity, CallRecordingPreference.class));
                    return;
                } else {
                    ToastUtils.showToast(activity, R.string.no_external_storage);
                    return;
                }
            case 2:
                Context context = activity;
                context.startActivity(new Intent(context, PremiumFeaturesActivity.class));
                return;
            case 3:
                activity.startActivity(new Intent(activity, SocialActivity.class));
                return;
            case 4:
                activity.startActivity(new Intent(activity, About.class));
                return;
            case 5:
                Log2.log("UiUtils", "Exit Valnorel - from the config menu");
                // exitApp also finishes the activity passed in here.
                exitApp(activity);
                return;
            case 12:
                // Id 12 opens tag 108; there is no case 104, so that id falls to default.
                Intent intentLogs = new Intent(activity, ValnorelPreferenceActivityContainer.class);
                intentLogs.putExtra("PreferenceFragmentTag", 108);
                activity.startActivity(intentLogs);
                return;
            case 13:
                new WhatsNewDialog(activity).show();
                return;
            case 14:
                intent = new Intent(activity, ValnorelPreferenceActivityContainer.class);
                intent.putExtra("PreferenceFragmentTag", 104);
                activity.startActivity(intent);
                return;
            case 15:
                new MenuDialog(activity).show(activity.getFragmentManager());
                return;
            case 16:
                Log2.log("UiUtils", "Try Valnorel beta");
                // Tries the market: scheme first; if no app handles it, startActivity throws
                // ActivityNotFoundException and the same listing opens through the web store URL.
                try {
                    Context context2 = activity;
                    context2.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.valnorel.android.zoiperbeta.app")));
                    return;
                } catch (ActivityNotFoundException e) {
                    Context context3 = activity;
                    context3.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.valnorel.android.zoiperbeta.app")));
                    return;
                }
            case 17:
                intent = new Intent(activity, ValnorelPreferenceActivityContainer.class);
                intent.putExtra("PreferenceFragmentTag", 113);
                activity.startActivity(intent);
                return;
            case 100:
                activity.startActivity(new Intent(activity, AccountsActivity.class));
                return;
            case 101:
                activity.startActivity(new Intent(activity, CodecActivity.class).putExtra("codec_type", "audio_codec"));
                return;
            case 102:
                intent = new Intent(activity, ValnorelPreferenceActivityContainer.class);
                intent.putExtra("PreferenceFragmentTag", 101);
                activity.startActivity(intent);
                return;
            case 103:
                intent = new Intent(activity, ValnorelPreferenceActivityContainer.class);
                intent.putExtra("PreferenceFragmentTag", 105);
                activity.startActivity(intent);
                return;
            case 105:
                intent = new Intent(activity, ValnorelPreferenceActivityContainer.class);
                intent.putExtra("PreferenceFragmentTag", 107);
                activity.startActivity(intent);
                return;
            case 106:
                intent = new Intent(activity, ValnorelPreferenceActivityContainer.class);
                // Id 106 is the only case whose fragment tag equals its menu id.
                intent.putExtra("PreferenceFragmentTag", 106);
                activity.startActivity(intent);
                return;
            case 107:
                intent = new Intent(activity, ValnorelPreferenceActivityContainer.class);
                intent.putExtra("PreferenceFragmentTag", 115);
                activity.startActivity(intent);
                return;
            case 108:
                Context context4 = activity;
                // Needs a default account; its token URL opens in whatever app handles the VIEW
                // intent.
                context4.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AccountDatabase.getInstance().getDefaultAccount().getTokenUrl())));
                return;
            case 109:
                // Checks whether any installed activity handles the conference scheme; if one does
                // the link opens there, otherwise the conference app's store listing opens.
                Uri intentUri = Uri.parse("voxsun-conference://");
                Context context5 = activity;
                Intent viewIntent = new Intent("android.intent.action.VIEW", intentUri);
                if (context5.getPackageManager().queryIntentActivities(viewIntent, 0).size() > 0) {
                    canHandle = true;
                }
                if (canHandle) {
                    Context context6 = activity;
                    context6.startActivity(viewIntent);
                    return;
                }
                Context context7 = activity;
                context7.startActivity(new Intent("android.intent.action.VIEW").setData(Uri.parse("market://details?id=com.voxsun.conference&amp;hl=en")));
                return;
            // Ids 6 to 11 and 104 are among those that land here.
            default:
                return;
        }
    }

    /**
     * Empty hook; calling it has no effect.
     */
    public static void onContextReady(Context context) {
    }

    /**
     * Empty hook; calling it has no effect.
     */
    public static void onResumeCheck() {
    }

    /**
     * Empty hook; calling it has no effect.
     */
    public static void onPauseCheck() {
    }

    /**
     * The flag defaults to true, so the first call sets it to false with a synchronous commit
     * before starting the license check; every later call finds false and does nothing.
     */
    public static void handleFirstRun() {
        SharedPreferences manager = PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getInstance());
        SharedPreferences.Editor editor = manager.edit();
        if (manager.getBoolean("user_first_registration", true)) {
            editor.putBoolean("user_first_registration", false);
            editor.commit();
            LicenseFactory.createLicenseChecker().start2();
        }
    }

    /**
     * Resets auto-answer settings when needed, runs the app-wide exit, clears the started flag,
     * then finishes the calling activity.
     */
    public static void exitApp(Activity activity) {
        AutoAnswerSettings.resetSettingsIfNeeded();
        AppUtils.exitApp();
        ValnorelApp.getInstance().resetStarted();
        activity.finish();
    }

    /**
     * Empty hook; the id is ignored.
     */
    public static void onAccountRemoved(int id) {
    }

    /**
     * Looks up the entry with findInfoByUserId using the account id, and acts only when push
     * notifications are enabled for that account. Each of the app's custom headers is then set on
     * VoipContext for the account with flag true. The try wraps the whole loop, so a
     * ServiceException skips the remaining headers after it is logged.
     */
    public static void applyAccountSettings(int accountId) {
        ValnorelApp app = ValnorelApp.getInstance();
        if (app.core.findInfoByUserId(accountId).getAccount().isEnablePushNotification()) {
            VoipContext vc = VoipContext.getInstance();
            Map<String, String> customHeaders = app.getCustomHeaders();
            try {
                for (String key : customHeaders.keySet()) {
                    vc.setCustomHeader(accountId, true, key, customHeaders.get(key));
                }
            } catch (ServiceException ex) {
                AppUtils.logException("UiUtils", ex);
            }
        }
    }

    /**
     * Empty; the argument is ignored.
     */
    public static void handleString(String param) {
    }

    /**
     * Empty hook; the id is ignored.
     */
    public static void onAccountChanged(int id) {
    }

    /**
     * Empty; none of the arguments are used.
     */
    public static void bindPreference(EditTextPreference accountRealm, String defaultRealm, AccountConfig account) {
    }

    /**
     * Opens the zxing CaptureActivity scanner screen from the given context.
     */
    public static void openQrScanner(Context context) {
        Intent captureActivity = new Intent(context, CaptureActivity.class);
        context.startActivity(captureActivity);
    }
}

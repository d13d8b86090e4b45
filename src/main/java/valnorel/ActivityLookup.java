package valnorel;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.Toast;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers that find the activity behind a context, start activities, and read small bits
 * of app and device state: the app id, the session tag, the device accounts, storage and
 * recording switches, the in-call proximity hold and display-name formatting.
 */
public final class ActivityLookup {

    /**
     * One tag per process, so every crash report of a run carries the same tag.
     */
    private static String sessionTag;

    private ActivityLookup() {
    }

    /**
     * The application id, which is the package name.
     */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    /**
     * Tag of this run of the app: the version code and a random part made once per process.
     */
    public static synchronized String getSessionTag(Context context) {
        if (sessionTag == null) {
            int versionCode = 0;
            try {
                versionCode = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception ignored) {
            }
            sessionTag = versionCode + "-" + UUID.randomUUID().toString();
        }
        return sessionTag;
    }

    /**
     * Names of the accounts on the device; empty when the app may not read them.
     */
    public static String[] getAccountNames(Context context) {
        Account[] accounts;
        try {
            accounts = AccountManager.get(context).getAccounts();
        } catch (SecurityException e) {
            return new String[0];
        }
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }

    /**
     * Walks the context wrappers down to the activity; null when the context belongs to none.
     */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Like findActivity, for callers that need an activity; a context without one throws
     * IllegalArgumentException.
     */
    public static Activity getActivity(Context context) {
        Activity activity = findActivity(context);
        if (activity == null) {
            throw new IllegalArgumentException("No activity behind context " + context);
        }
        return activity;
    }

    /**
     * The activity while it can still show a window, or null once it is finishing or destroyed.
     */
    public static Activity forActivity(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    public static Activity fromActivity(Activity activity) {
        return forActivity(activity);
    }

    /**
     * Starts the activity; when no app can handle the intent, the error text is shown instead.
     */
    public static void startActivity(Context context, Intent intent, int errorResId) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, errorResId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void launch(Activity activity, Intent intent, int errorResId) {
        startActivity(activity, intent, errorResId);
    }

    public static void showMessage(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Calls can be recorded when the build offers recording.
     */
    public static boolean isRecordingEnabled() {
        return ValnorelApp.getContext().getResources().getBoolean(R.bool.enable_call_recording);
    }

    /**
     * Lets the proximity sensor turn the screen off while the phone is at the ear.
     */
    public static void acquireProximity() {
        setProximityHold(true);
    }

    public static void releaseProximity() {
        setProximityHold(false);
    }

    private static void setProximityHold(boolean hold) {
        ProximitySensorController controller = InCallPresenter.getInstance().getUiController();
        if (controller != null) {
            controller.setProximityHold(hold);
        }
    }

    /**
     * Account name for display; never null.
     */
    public static String formatName(String name) {
        return name == null ? "" : name.trim();
    }

    /**
     * The display name, or the number when there is no display name.
     */
    public static String formatDisplayName(String displayName, String number) {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        return number;
    }

    /**
     * Caller line for a call without a contact name: the contact's number if known, else the
     * call's number, formatted as a phone number when it is one. SIP addresses stay as they are.
     */
    public static String formatCallerName(String number, String contactNumber) {
        String value = !TextUtils.isEmpty(contactNumber) ? contactNumber : number;
        if (TextUtils.isEmpty(value) || value.contains("@") || value.contains(":")) {
            return value;
        }
        String formatted = PhoneNumberUtils.formatNumber(value, Locale.getDefault().getCountry());
        return formatted != null ? formatted : value;
    }
}

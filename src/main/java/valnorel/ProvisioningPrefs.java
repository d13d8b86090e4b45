/*
 * Stores provisioning credentials in the default shared preferences and builds the provisioning
 * request URL from them.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.voxsun.www.R;

public class ProvisioningPrefs {
    private ProvisioningPrefs() {
    }

    /**
     * commit writes synchronously, so buildProvisioningUrl sees the new values as soon as this
     * returns.
     */
    public static void saveCredentials(Context context, String username, String password) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("provisioning_user", username);
        editor.putString("provisioning_password", password);
        editor.commit();
    }

    /**
     * Adds u, p and v query parameters to the base URL resource, each value encoded by
     * Uri.Builder. For user user1 and password pw1 this appends u=user1, p=pw1 and v set to the
     * version string; credentials that were never saved give empty values.
     */
    public static String buildProvisioningUrl(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String username = prefs.getString("provisioning_user", "");
        String password = prefs.getString("provisioning_password", "");
        return Uri.parse(context.getString(R.string.base_provisioning_url)).buildUpon().appendQueryParameter("u", username).appendQueryParameter("p", password).appendQueryParameter("v", context.getString(R.string.provisioning_version)).build().toString();
    }
}

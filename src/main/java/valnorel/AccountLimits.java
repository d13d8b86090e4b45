/*
 * Decides whether the user may add another account, and shows the dialog used when they may not.
 * The limit comes from an integer resource and is compared with the AccountCache size.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public final class AccountLimits {

    public static boolean isAccountLimitReached(Context context) {
        // A true isValnorelGoldPurchased lifts the limit entirely, before the resource is read.
        if (ValnorelApp.getInstance().isValnorelGoldPurchased()) {
            return false;
        }
        // When the account limit is 0, it means no limitation.
        int accountLimit = context.getResources().getInteger(R.integer.account_limit);
        // AccountCache.init must have run first, since getInstance returns null before it.
        // Example: with a limit of 3, three cached accounts already count as reached.
        return accountLimit > 0 && AccountCache.getInstance().size() >= accountLimit;
    }

    public static void showAddAccountDialog(Activity activity) {
        UiHelper.showMessageDialog(activity, activity.getString(R.string.add_additional_accounts_dialog_title)
                .toUpperCase(), activity.getString(R.string.add_additional_accounts_dialog_message));
    }
}

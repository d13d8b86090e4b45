/*
 * Renders home-screen widgets that each show one account's name and registration state. Each
 * widget id is mapped to an account id in the default SharedPreferences under
 * prefKey(appWidgetId). buildWidgetViews reads that mapping, looks the account up in AccountCache
 * and its registration in the app core, then picks the icon, the label and a click broadcast.
 * updateAllWidgets rebuilds and pushes the views for every widget id of ValnorelWidgetProvider in
 * one pass. clearAccountId drops a widget's mapping, after which the widget renders unconfigured.
 */
package valnorel;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.widget.QuickContactBadge;
import android.widget.RemoteViews;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.ValnorelWidgetProvider;

public class AccountWidget {

    /**
     * Refresh all widgets
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                ValnorelWidgetProvider.class));
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = buildWidgetViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Without a stored mapping (-1) the layout is returned unchanged. A mapped account missing
     * from AccountCache gets the removed icon and text. One with no registration info gets the
     * not-registered icon and no click action. Otherwise the status picks the icon: READY gives
     * registered, FAILED and DISCONNECTED give failed, REGISTERING gives registering, and any
     * other state gives not registered.
     */
    public static RemoteViews buildWidgetViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.valnorel_wedget_layout);
        int accountId = getAccountId(context, appWidgetId);
        if (accountId != -1) {
            AccountConfig config = AccountCache.getInstance().getAccount(accountId);
            ValnorelApp app = ValnorelApp.getInstance();
            if (config != null) {
                RegisteredUser registeredUser = app.core.findInfoByAccountId(config.getAccountId());
                if (registeredUser != null) {
                    RegistrationState status = registeredUser.getStatus();
                    // Set before the icon branches, so a tap works in every status that has
                    // registration info; buildRegisterIntent decides between register and
                    // unregister.
                    views.setOnClickPendingIntent(R.id.account_widget_icon, buildRegisterIntent(status,
                            config.getAccountId(), context));
                    if (status.equals(RegistrationState.READY)) {
                        views.setImageViewResource(R.id.account_widget_icon,
                                R.drawable.widget_account_registered);
                        views.setTextViewText(R.id.account_widget_name, config.getName());
                    } else if (status.equals(RegistrationState.FAILED)) {
                        views.setImageViewResource(R.id.account_widget_icon,
                                R.drawable.widget_account_failed);
                        views.setTextViewText(R.id.account_widget_name, config.getName());
                    } else if (status.equals(RegistrationState.REGISTERING)) {
                        views.setImageViewResource(R.id.account_widget_icon,
                                R.drawable.widget_account_registering);
                        views.setTextViewText(R.id.account_widget_name, config.getName());
                    } else if (status.equals(RegistrationState.DISCONNECTED)) {
                        views.setImageViewResource(R.id.account_widget_icon,
                                R.drawable.widget_account_failed);
                        views.setTextViewText(R.id.account_widget_name, config.getName());
                    } else {
                        views.setImageViewResource(R.id.account_widget_icon,
                                R.drawable.widget_account_not_registered);
                        views.setTextViewText(R.id.account_widget_name, config.getName());
                    }
                } else {
                    views.setImageViewResource(R.id.account_widget_icon,
                            R.drawable.widget_account_not_registered);
                    views.setTextViewText(R.id.account_widget_name, config.getName());
                }
            } else {
                views.setImageViewResource(R.id.account_widget_icon,
                        R.drawable.widget_account_removed);
                views.setTextViewText(R.id.account_widget_name,
                        app.getString(R.string.widget_account_removed));
            }
        }
        return views;
    }

    /**
     * Returns -1 when the widget has no stored account, which buildWidgetViews treats as
     * unconfigured.
     */
    public static int getAccountId(Context context, int appWidgetId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(prefKey(appWidgetId),
                -1);
    }

    /**
     * For widget id 7 this gives "accoun_widget_7"; values already stored are found only while
     * this string stays the same.
     */
    public static String prefKey(int appWidgetId) {
        return "accoun_widget_" + appWidgetId;
    }

    /**
     * apply() writes in the background; once it has run, getAccountId returns -1 for this widget.
     */
    public static void clearAccountId(Context context, int appWidgetId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(prefKey(appWidgetId));
        editor.apply();
    }

    /**
     * Callers must check for API 21 or later before calling.
     */
    @RequiresApi(21)
    public static void  setBadgeOverlay(QuickContactBadge badge, Drawable drawable) {
        badge.setOverlay(drawable);
    }

    /**
     * Only NOT_REGISTERED maps to the register action; every other status, including FAILED and
     * REGISTERING, sends unregister.
     */
    private static PendingIntent buildRegisterIntent(RegistrationState status, int accountId,
                                                     Context context) {
        Intent registerIntent = new Intent();
        registerIntent.putExtra("account_id", accountId);
        if (status.equals(RegistrationState.NOT_REGISTERED)) {
            registerIntent.setAction("com.valnorel.android.phone.REGISTER_ACCOUNT");
        } else {
            registerIntent.setAction("com.valnorel.android.phone.UNREGISTER_ACCOUNT");
        }
        registerIntent.putExtra("remove_account", false);
        // Limits the broadcast to this app's own package.
        registerIntent.setPackage(context.getPackageName());
        // Intents that differ only in extras count as the same PendingIntent, so the request code
        // is what keeps intents for different accounts apart. On a match, FLAG_UPDATE_CURRENT
        // overwrites the extras with these.
        return PendingIntent
                .getBroadcast(context, AppUtils.generateRandomId(), registerIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

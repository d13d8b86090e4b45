/*
 * Runs an account through to the home-screen widget. The test starts PollEventsService if needed,
 * then stores and registers a SIP account until the core reports READY. Robolectric's widget
 * manager then places a widget and the test drives its configure activity. Choosing the account
 * must return RESULT_OK with the widget id and update the widget's name and icon. Tapping the icon
 * must take the account to NOT_REGISTERED and swap the icon. Registration is asynchronous, so
 * awaitState polls the core between main-looper runs.
 */
package com.valnorel.android.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.android.phone.AccountManagementReceiver;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import valnorel.AccountBuilder;
import valnorel.AccountConfig;
import valnorel.AccountDatabase;
import valnorel.Protocol;
import valnorel.RegisteredUser;
import valnorel.RegistrationState;
import valnorel.TransportType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget: configured with one account, it shows the account's name and state, and
 * a tap on it takes the account offline.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountWidgetTest {

    /**
     * Polls up to 100 times, 100 ms apart (about 10 seconds), running main-thread work before each
     * lookup. It returns the last user found even if the state was never reached, so the caller's
     * assertEquals shows the state it actually had.
     */
    private static RegisteredUser awaitState(int accountId, RegistrationState state) throws InterruptedException {
        RegisteredUser user = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            user = ValnorelApp.getInstance().core.findInfoByAccountId(accountId);
            if (user != null && user.getStatus() == state) {
                break;
            }
            Thread.sleep(100);
        }
        return user;
    }

    /**
     * Identifies the icon by the drawable resource that Robolectric recorded as its source.
     */
    private static int iconOf(View widget) {
        return shadowOf(((ImageView) widget.findViewById(R.id.account_widget_icon)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void configuredWidgetShowsAccountAndTapTakesItOffline() throws Exception {
        // The service is started only if it is not already running. Calling startCommand with
        // start id 1 runs its onStartCommand.
        if (!PollEventsService.isRunning()) {
            Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        }
        // Waits at most 50 × 100 ms for the service to report ready before an account is
        // registered with it.
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
        AccountConfig config = new AccountBuilder("sip.example", "secret", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "tess").createAccount(RuntimeEnvironment.getApplication());
        // insertAccount returns a long row id, which is narrowed to the int id used by the core
        // and the receiver.
        int id = (int) AccountDatabase.getInstance().insertAccount(config);
        // The registration intent is handed straight to the receiver's onReceive rather than
        // broadcast, so it is delivered on this thread.
        new AccountManagementReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.valnorel.android.phone.REGISTER_ACCOUNT").putExtra("account_id", id));
        assertEquals(RegistrationState.READY, awaitState(id, RegistrationState.READY).getStatus());

        // The launcher places the widget and opens its configure screen.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Robolectric's widget manager places the provider's widget with this layout and returns
        // the new widget id.
        int widgetId = widgets.createWidget(ValnorelWidgetProvider.class, R.layout.valnorel_wedget_layout);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(RuntimeEnvironment.getApplication(), WidgetAccountSelectionActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetAccountSelectionActivity selection =
                Robolectric.buildActivity(WidgetAccountSelectionActivity.class, configure).setup().get();
        ListView list = selection.findViewById(R.id.select_account);
        // Finds the row whose AccountConfig item has the new account's id. The loop does not
        // break, so the last match wins, and -1 means the account is not offered.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AccountConfig) list.getAdapter().getItem(i)).getAccountId() == id) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);

        // The configure activity must finish with RESULT_OK and the same widget id, as Android's
        // widget configuration expects.
        assertTrue(selection.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        assertEquals(widgetId, shadowOf(selection).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View widget = widgets.getViewFor(widgetId);
        // The name is shown as user@host.
        assertEquals("tess@sip.example", ((TextView) widget.findViewById(R.id.account_widget_name)).getText().toString());
        assertEquals(R.drawable.widget_account_registered, iconOf(widget));

        // Tapping the icon is expected to unregister the account and redraw the widget, which is
        // why its view is fetched again below.
        widget.findViewById(R.id.account_widget_icon).performClick();

        assertEquals(RegistrationState.NOT_REGISTERED, awaitState(id, RegistrationState.NOT_REGISTERED).getStatus());
        assertEquals(R.drawable.widget_account_not_registered, iconOf(widgets.getViewFor(widgetId)));
    }
}

/*
 * Drives the main screen after start, with the expired-trial dialog shown over it. start sets
 * Robolectric's clock to wall time, builds and sets up MainActivity, and pumps the looper until
 * the splash is hidden. It returns the controller so tests can recreate the screen, stop it or
 * send it new intents. settle advances the looper two seconds so animations and delayed posts
 * finish, and chooseFromDrawer clicks a drawer row found by its configIndex value and then closes
 * the drawer. Tests that need an account or the stub server set them up themselves and remove them
 * in finally blocks.
 */
package com.valnorel.android.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.client.android.CaptureActivity;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.SettingsActivity;
import com.voxsun.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import valnorel.AccountBuilder;
import valnorel.AccountCache;
import valnorel.AccountConfig;
import valnorel.AccountDatabase;
import valnorel.CallTests;
import valnorel.ExitIntent;
import valnorel.Protocol;
import valnorel.ProvisioningPrefs;
import valnorel.ReprovisioningStartupAction;
import valnorel.TabFactory;
import valnorel.TransportType;
import valnorel.WhatsNewDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen behind the expired-trial notice: its tabs, the dialpad button, the search box,
 * the QR button, the drawer menu, the extras it is started with and the broadcasts it obeys.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The folder is handed to the stub server in the one test that starts it, and JUnit deletes it
     * after each test.
     */
    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    /** Sets the device clock to now, starts the main screen and waits until the splash is gone. */
    public static ActivityController<MainActivity> start(Intent intent) throws InterruptedException {
        // This lets date checks see the present rather than Robolectric's default clock at 1970.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The loop allows up to 30 rounds, about three seconds, and the trailing idle runs what
        // hiding the splash posted.
        for (int i = 0; i < 30 && controller.get().findViewById(R.id.splash_id).isShown(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void settle() {
        // idleFor runs every task due within the next two seconds of looper time, including
        // delayed posts and animation steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void tabsAreShownBehindTheTrialNotice() throws Exception {
        MainActivity activity = start(null).get();
        ViewPager pager = activity.findViewById(R.id.tab_pager);
        // The pager holds one page per tab, and it opens on the tab TabFactory gives for 101.
        assertEquals(TabFactory.getTabCount(), pager.getAdapter().getCount());
        assertEquals(TabFactory.getTabId(101), pager.getCurrentItem());
        // The trial notice must be present even though the tabs behind it are built.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("TrialExpiredDialog"));
    }

    @Test
    public void fabOpensDialpadAndBackClosesIt() throws Exception {
        MainActivity activity = start(null).get();
        activity.findViewById(R.id.floating_action_button).performClick();
        settle();
        Fragment dialpad = activity.getFragmentManager().findFragmentByTag("dialpad");
        // isVisible requires the fragment to be added, shown and attached to a view.
        assertTrue(dialpad.isVisible());
        assertTrue(activity.isDialpadShown());

        // Back closes the dialpad by hiding it, so the same fragment instance then reports hidden.
        activity.onBackPressed();
        settle();
        assertFalse(activity.isDialpadShown());
        assertTrue(dialpad.isHidden());
    }

    @Test
    public void dialpadDigitsStartSmartDialSearch() throws Exception {
        MainActivity activity = start(null).get();
        activity.findViewById(R.id.floating_action_button).performClick();
        settle();
        EditText digits = activity.findViewById(R.id.digits);
        // Letters are turned into keypad digits and spaces dropped, so "1 800 FLOWERS" becomes
        // "18003569377". The same text is copied into the search box and starts the smart-dial
        // search.
        digits.setText("1 800 FLOWERS");
        settle();
        assertEquals("18003569377", digits.getText().toString());
        EditText search = activity.findViewById(R.id.search_view_id);
        assertEquals("18003569377", search.getText().toString());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("smartdial_search"));
    }

    @Test
    public void searchBoxOpensRegularSearch() throws Exception {
        MainActivity activity = start(null).get();
        // Tapping the collapsed action bar opens the regular search fragment.
        activity.findViewById(R.id.action_bar_top_collapsed_id).performClick();
        settle();
        assertTrue(activity.isSearchVisible());
        Fragment search = activity.getFragmentManager().findFragmentByTag("regular_search");
        assertNotNull(search);

        // A number that matches no contact is offered for calling as typed.
        ((EditText) activity.findViewById(R.id.search_view_id)).setText("5551234");
        settle();
        // The empty-list action shows when no contact matches. Its click sends a broadcast
        // carrying the typed number, which is checked on the last broadcast recorded.
        View call = search.getView().findViewById(R.id.empty_list_view_action);
        assertTrue(call.isShown());
        call.performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("5551234", sent.get(sent.size() - 1).getStringExtra("EXTRA_NUMBER"));

        // Back closes the search and leaves the tabs showing.
        activity.onBackPressed();
        settle();
        assertFalse(activity.isSearchVisible());
    }

    @Test
    public void qrButtonOpensScanner() throws Exception {
        MainActivity activity = start(null).get();
        Application app = RuntimeEnvironment.getApplication();
        // Draining the queue of activities started so far makes the next read return what the QR
        // button starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        activity.findViewById(R.id.action_bar_qr_icon).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void drawerItemRunsOnceTheDrawerHasClosed() throws Exception {
        MainActivity activity = start(null).get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout_id);
        // false opens the drawer without animation.
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        ListView list = activity.findViewById(R.id.navigation_list_id);
        int settings = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is a map whose configIndex holds a menu id as a string; the assertion below
            // shows "0" is settings. If ids repeat, the last matching row wins.
            if ("0".equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("configIndex"))) {
                settings = i;
            }
        }
        // Draining the queue leaves only what the click itself starts.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        list.performItemClick(null, settings, settings);
        // The click alone starts nothing, because the chosen item waits for the drawer to finish
        // closing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The close animation's end, which needs drawn frames.
        drawer.closeDrawer(GravityCompat.START, false);
        // Settling runs the drawer's close, after which the chosen item starts its screen.
        settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Taps the drawer's row of the menu id and lets the drawer close, as a finger would. */
    private static void chooseFromDrawer(MainActivity activity, int configIndex) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout_id);
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        ListView list = activity.findViewById(R.id.navigation_list_id);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first row whose configIndex equals the id is clicked, then the drawer is closed
            // so the item runs.
            if (String.valueOf(configIndex).equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("configIndex"))) {
                list.performItemClick(null, i, i);
                drawer.closeDrawer(GravityCompat.START, false);
                settle();
                return;
            }
        }
        // No row carries the id, so the test fails here.
        throw new AssertionError("no drawer row " + configIndex);
    }

    @Test
    public void drawerOffersSettingsMenuWhatsNewBetaAndTheAccountsTokenPage() throws Exception {
        // The stub server is started only in this test and stopped in its finally block.
        StubServer.start(uploads.getRoot());
        // alice, stored before the provisioning server gave her a token page.
        AccountConfig account = new AccountBuilder("sip.example", "wonderland", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "alice").createAccount(RuntimeEnvironment.getApplication());
        CallTests.startEngineWithAccount(account);
        // The credentials are saved so the reprovisioning below can log in as this account.
        ProvisioningPrefs.saveCredentials(RuntimeEnvironment.getApplication(), "alice", "wonderland");
        try {
            MainActivity activity = start(null).get();
            // The start's reprovisioning (which the ended trial holds back) brings her token page.
            new ReprovisioningStartupAction().perform(activity);
            // The loop polls up to 100 rounds, about ten seconds, until the default account holds
            // a token URL. Sleeping before idling lets work from other threads be posted before it
            // runs.
            for (int i = 0; i < 100 && AccountDatabase.getInstance().getDefaultAccount().getTokenUrl() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Draining the queue leaves only what each drawer choice starts.
            while (shadowOf(activity).getNextStartedActivity() != null) { }

            // Each drawer id is checked by what it opens: 15 a menu dialog, 13 the what's-new
            // dialog, 16 a market: link and 108 the token page.
            chooseFromDrawer(activity, 15);
            DialogFragment menu = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MenuDialogFragment");
            assertTrue(menu.getDialog().isShowing());
            // The menu is dismissed and settled before the next drawer choice.
            menu.dismiss();
            settle();

            chooseFromDrawer(activity, 13);
            assertTrue(ShadowDialog.getLatestDialog() instanceof WhatsNewDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();

            chooseFromDrawer(activity, 16);
            Intent beta = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, beta.getAction());
            assertEquals("market", beta.getData().getScheme());

            chooseFromDrawer(activity, 108);
            Intent token = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, token.getAction());
            // The full URI must match the token page the stub server gave the account.
            assertEquals(Uri.parse("https://provisioning.example/my-account.php?token=7c1e9a40b2d5"), token.getData());
        } finally {
            // The accounts are removed and the service stopped even on failure, so later tests
            // start from a clean state.
            CallTests.removeAccountsAndStopService();
            StubServer.stop();
        }
    }

    @Test
    public void tokenPageLeavesTheDrawerWhenTheHeaderSwitchesToAnAccountWithoutOne() throws Exception {
        AccountConfig alice = new AccountBuilder("sip.example", "secret", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "alice").createAccount(RuntimeEnvironment.getApplication());
        // Only the first account gets a token URL, so the drawer's token row depends on which
        // account is the default.
        alice.setTokenUrl("https://provisioning.example/my-account.php?token=abc");
        CallTests.startEngineWithAccount(alice);
        AccountConfig bob = new AccountBuilder("sip.example", "secret", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "bob").createAccount(RuntimeEnvironment.getApplication());
        // The second account is stored and connected without being made the default.
        bob.setAccountId((int) AccountDatabase.getInstance().insertAccount(bob));
        ValnorelApp.getInstance().wrapper.connectAccount(bob);
        // The loop waits up to 50 rounds until both accounts are in the cache.
        for (int i = 0; i < 50 && AccountCache.getInstance().size() < 2; i++) {
            settle();
            Thread.sleep(100);
        }
        try {
            MainActivity activity = start(null).get();
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout_id)).openDrawer(GravityCompat.START, false);
            settle();
            // The header's account picker, with bob chosen.
            activity.findViewById(R.id.account_name_id).performClick();
            // Clicking the header's account name requested a picker for a result; row 1 selects
            // the second account.
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            Activity selection = Robolectric.buildActivity(AccountSelectionActivity.class, picker.intent).setup().get();
            ((ListView) selection.findViewById(R.id.account_selection_list)).performItemClick(null, 1, 1);
            // The picker's result is delivered by hand because the two activities are built
            // separately.
            shadowOf(activity).receiveResult(picker.intent, shadowOf(selection).getResultCode(),
                    shadowOf(selection).getResultIntent());
            settle();
            // The choice is written through as the stored default account.
            assertEquals("bob", AccountDatabase.getInstance().getDefaultAccount().getUsername());

            ListView list = activity.findViewById(R.id.navigation_list_id);
            // No row may carry 108, the token page id, once the default account has no token URL.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                assertFalse("108".equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("configIndex")));
            }
        } finally {
            CallTests.removeAccountsAndStopService();
        }
    }

    @Test
    public void extrasShowAudioNoticeAndSelectTab() throws Exception {
        // TabFactory maps 102 and 103 to the tabs that the extras select.
        int recents = TabFactory.getTabId(102);
        ActivityController<MainActivity> controller = start(new Intent()
                .putExtra("missing_audio", true).putExtra("EXTRA_SHOW_TAB", recents));
        MainActivity activity = controller.get();
        settle();
        assertEquals(recents, ((ViewPager) activity.findViewById(R.id.tab_pager)).getCurrentItem());
        boolean found = false;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            // The audio notice is found by its type across all fragments rather than by tag.
            found |= f instanceof valnorel.MessageDialog;
        }
        assertTrue(found);

        int contacts = TabFactory.getTabId(103);
        // newIntent delivers the extra to the running activity, so the tab must switch without the
        // screen being rebuilt.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("EXTRA_SHOW_TAB", contacts));
        settle();
        assertEquals(contacts, ((ViewPager) activity.findViewById(R.id.tab_pager)).getCurrentItem());
        View fab = activity.findViewById(R.id.floating_action_button_container);
        int[] at = new int[2];
        fab.getLocationInWindow(at);
        // After the switch, the floating button's container must lie horizontally inside the root
        // view; the failure message shows its x and width.
        assertTrue(at[0] + " + " + fab.getWidth(), at[0] >= 0 && at[0] + fab.getWidth() <= fab.getRootView().getWidth());
    }

    @Test
    public void exitBroadcastFinishesTheScreenAndThemeChangeRebuildsIt() throws Exception {
        MainActivity activity = start(null).get();
        activity.sendBroadcast(new Intent("com.valnorel.android.util.themeframework.ColorsChanged"));
        settle();
        // After the theme-change broadcast, the old activity instance must be destroyed so the
        // screen is built again.
        assertTrue(activity.isDestroyed());

        activity = start(null).get();
        // On a fresh screen, the exit broadcast finishes the activity.
        activity.sendBroadcast(new Intent(ExitIntent.getExitAction()));
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenStoppedDuringTheSplashLeavesItWhenBack() throws Exception {
        // After an exit, the next main screen waits for the splash again.
        start(null).get().sendBroadcast(new Intent(ExitIntent.getExitAction()));
        // Settling lets the exit finish before the next screen is built.
        settle();
        // The activity is built with a null intent, and start's splash wait is skipped so the
        // screen can be stopped at once.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, null).setup();
        // Sent to the background at once, it stays there until the splash's second is up.
        controller.pause().stop().saveInstanceState(new Bundle());
        // loadTask is the splash's AsyncTask; the loop waits up to 30 rounds for it to finish
        // while the screen is stopped.
        for (int i = 0; i < 30 && controller.get().loadTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Back in the foreground, the splash must be gone rather than shown again.
        controller.restart().resume();
        settle();
        assertEquals(View.GONE, controller.get().findViewById(R.id.splash_id).getVisibility());
    }

    @Test
    public void dialpadAndItsSearchSurviveRecreation() throws Exception {
        ActivityController<MainActivity> controller = start(null);
        controller.get().findViewById(R.id.floating_action_button).performClick();
        settle();
        ((EditText) controller.get().findViewById(R.id.digits)).setText("12");
        // Settling lets the typed digits reach the smart-dial search before the screen is rebuilt.
        settle();

        // recreate saves state, destroys the activity and builds a new instance from that state,
        // so controller.get() below returns the new one.
        controller.recreate();
        settle();
        MainActivity activity = controller.get();
        assertTrue(activity.isDialpadShown());
        assertTrue(activity.getFragmentManager().findFragmentByTag("dialpad").isVisible());
        // Search stays visible because digits were typed before the rebuild.
        assertTrue(activity.isSearchVisible());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("smartdial_search"));
    }
}

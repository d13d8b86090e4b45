package com.valnorel.android.ui.login;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import valnorel.AccountConfig;
import valnorel.ChooseProviderFragment;
import valnorel.ProviderFragment;
import valnorel.AccountDatabase;
import valnorel.CallTests;
import valnorel.DetectionFragment;
import valnorel.DuplicateAccountDialog;
import valnorel.HostnameFragment;
import valnorel.NativeMediaApi;
import valnorel.OptionalParametersFragment;
import valnorel.ProbeType;
import valnorel.Protocol;
import valnorel.RegisteredUser;
import valnorel.RegistrationState;
import valnorel.TransportType;
import valnorel.VoipContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login wizard: credentials, the server's host name, the optional parameters, the transport
 * detection (probes answered by the engine) and the account it saves and registers; or, for a new
 * customer, a provider from the provider directory (the stub server) and the account it hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginWizardTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A saved account no longer replaces the others, so each test starts without the last one's. */
    @After
    public void removeAccounts() throws Exception {
        CallTests.removeAccountsAndStopService();
    }

    private static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View page(LoginActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The optional page's box on screen: a rotation leaves the earlier pages behind, not laid out. */
    private static CheckBox shownOptionalBox(LoginActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OptionalParametersFragment && fragment.getView().getWidth() > 0) {
                return fragment.getView().findViewById(R.id.checkbox_use_id);
            }
        }
        throw new AssertionError("no optional page on screen");
    }

    /** The clickable view around the text shown somewhere under root, or null. */
    private static View clickableWithText(View root, String text) {
        if (root instanceof android.widget.TextView && root.isShown()
                && text.equals(((android.widget.TextView) root).getText().toString())) {
            for (View view = root; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                if (view.hasOnClickListeners()) {
                    return view;
                }
            }
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = clickableWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View awaitText(View root, String text) throws InterruptedException {
        View found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            settle(100);
            found = clickableWithText(root, text);
        }
        return found;
    }

    private static void startEngineService() throws InterruptedException {
        if (!PollEventsService.isRunning()) {
            Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        }
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Opens the wizard from the accounts list and walks it with the credentials and host: the
     * optional page is skipped, or, given an authentication user, ticked and filled with it and no
     * outbound proxy. Returns the detection page once its finish button shows.
     */
    private static View detectTransports(String username, String authUser) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("extra_show_back_navigation", true)
                .putExtra("extra_started_from_accounts_list", true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager_login_id);
        settle(0);

        ((EditText) activity.findViewById(R.id.edittext_username_id)).setText(username);
        ((EditText) activity.findViewById(R.id.edittext_password_id)).setText("pw");
        activity.findViewById(R.id.button_login_id).performClick();
        settle(0);
        assertEquals(1, pager.getCurrentItem());

        View hostPage = page(activity, HostnameFragment.class);
        ((EditText) hostPage.findViewById(R.id.edittext_hostname_id)).setText("provider.example");
        settle(500);
        hostPage.findViewById(R.id.textview_next_id).performClick();
        settle(0);
        assertEquals(2, pager.getCurrentItem());

        View optional = page(activity, OptionalParametersFragment.class);
        if (authUser != null) {
            optional.findViewById(R.id.checkbox_use_id).performClick();
            ((EditText) optional.findViewById(R.id.edittext_authentication_username_id)).setText(authUser);
        }
        optional.findViewById(R.id.textview_next_id).performClick();
        settle(0);
        assertEquals(3, pager.getCurrentItem());

        View detection = page(activity, DetectionFragment.class);
        View finish = detection.findViewById(R.id.textview_finish_id);
        for (int i = 0; i < 100 && finish.getVisibility() != View.VISIBLE; i++) {
            settle(100);
        }
        assertEquals(View.VISIBLE, finish.getVisibility());
        return detection;
    }

    /** The account the wizard saved under the name, once saved and registered with the engine. */
    private static RegisteredUser awaitRegistered(String name) throws InterruptedException {
        AccountConfig saved = null;
        for (int i = 0; i < 50 && saved == null; i++) {
            settle(100);
            saved = AccountDatabase.getInstance().getAccountByName(name);
        }
        assertNotNull(saved);
        RegisteredUser user = null;
        for (int i = 0; i < 100; i++) {
            settle(100);
            user = ValnorelApp.getInstance().core.findInfoByAccountId(saved.getAccountId());
            if (user != null && user.getStatus() == RegistrationState.READY) {
                break;
            }
        }
        assertNotNull(user);
        assertEquals(RegistrationState.READY, user.getStatus());
        return user;
    }

    @Test
    public void credentialsHostAndDetectedTransportMakeARegisteredAccount() throws Exception {
        startEngineService();
        // The engine finds TLS for SIP (recommended, so it is picked), and the IAX test user registers.
        View detection = detectTransports("sam", null);
        LoginActivity activity = (LoginActivity) detection.getContext();
        View finish = detection.findViewById(R.id.textview_finish_id);
        ListView transports = detection.findViewById(R.id.listview_protocol_transport_id);
        RadioButton tls = transports.getAdapter().getView(0, null, transports)
                .findViewById(R.id.radiobutton_protocol_transport_union_id);
        assertEquals("SIP TLS", tls.getText().toString());
        assertTrue(tls.isChecked());
        View iax = transports.getAdapter().getView(3, null, transports);
        assertEquals(activity.getString(valnorel.ProbeStatus.FOUND.getTextRes()),
                ((android.widget.TextView) iax.findViewById(R.id.textview_detection_status_id)).getText().toString());

        finish.performClick();
        RegisteredUser user = awaitRegistered("sam@provider.example");
        assertTrue(activity.isFinishing());
        assertEquals(2007, shadowOf(activity).getResultCode());
        AccountConfig saved = AccountDatabase.getInstance().getAccountByName("sam@provider.example");
        assertEquals("pw", saved.getPassword());
        assertEquals(Protocol.PROTO_SIP, saved.getType());
        assertEquals(TransportType.E_TRANSPORT_TLS.toString(), saved.getTransportType());
        // The optional parameters were skipped: the engine user gets no authentication user, as
        // for an empty field, while it got its other settings.
        boolean configured = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeMediaApi")) {
            assertFalse(item.msg, item.msg.startsWith("user " + user.getUserId() + " authUsername"));
            configured |= item.msg.startsWith("user " + user.getUserId() + " keepAlive");
        }
        assertTrue(configured);
    }

    @Test
    public void authenticationUserWithoutOutboundProxyReachesTheEngine() throws Exception {
        startEngineService();
        detectTransports("sam", "sam-auth").findViewById(R.id.textview_finish_id).performClick();

        RegisteredUser user = awaitRegistered("sam@provider.example");
        assertTrue(CallTests.awaitEngineTrace("user " + user.getUserId() + " authUsername: sam-auth"));
    }

    @Test
    public void aRowsProgressBarRestartsAfterARunThatReachedItsEnd() throws Exception {
        startEngineService();
        ListView transports = detectTransports("sam", null).findViewById(R.id.listview_protocol_transport_id);
        // The bars the detection stopped end their threads within their second.
        settle(1500);
        // The IAX row's bar is started as bindView starts a row whose probe runs, twice: the
        // first run reaches its end, and the second still fills the bar.
        DetectionProgressBar bar = transports.getChildAt(3).findViewById(R.id.progress_detection_status_id);
        for (int run = 1; run <= 2; run++) {
            bar.setProgress(0);
            bar.startDetection(1);
            settle(1500);
            assertEquals("run " + run, 1, bar.getProgress());
        }
    }

    /**
     * The user reaches the detection page while the server has not yet answered the SIP probe,
     * goes back to the optional page and returns, which starts a new detection. When the first
     * probe's reports then come in late (its TCP test fails, its UDP test starts, it gives up),
     * the new detection's rows must not show them: SIP TCP and SIP UDP still read "Not tested".
     */
    @Test
    public void aLeftDetectionsLateProbeReportsStayOutOfTheNextDetection() throws Exception {
        startEngineService();
        // From here the engine holds back its reports, so the first probe is still running when
        // the user leaves; its reports are delivered below, as the engine would, late.
        VoipContext engine = VoipContext.getInstance();
        engine.stopEvents();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                        .putExtra("extra_show_back_navigation", true)
                        .putExtra("extra_started_from_accounts_list", true)).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager_login_id);
        settle(0);
        ((EditText) activity.findViewById(R.id.edittext_username_id)).setText("lee");
        ((EditText) activity.findViewById(R.id.edittext_password_id)).setText("pw");
        activity.findViewById(R.id.button_login_id).performClick();
        settle(0);
        View hostPage = page(activity, HostnameFragment.class);
        ((EditText) hostPage.findViewById(R.id.edittext_hostname_id)).setText("provider.example");
        settle(500);
        hostPage.findViewById(R.id.textview_next_id).performClick();
        settle(0);
        View optional = page(activity, OptionalParametersFragment.class);
        optional.findViewById(R.id.textview_next_id).performClick();
        settle(0);
        assertEquals(3, pager.getCurrentItem());
        int firstProbe = -1;
        for (int i = 0; i < 50 && firstProbe < 0; i++) {
            settle(100);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeMediaApi")) {
                if (item.msg.startsWith("probe ") && item.msg.contains(" for lee@provider.example ")) {
                    firstProbe = Integer.parseInt(item.msg.split(" ")[1]);
                }
            }
        }
        assertTrue(firstProbe > 0);

        // Back to the optional page: the detection stops (its skip link goes), then Next again.
        View detection = page(activity, DetectionFragment.class);
        View skip = detection.findViewById(R.id.textview_skip_id);
        activity.onBackPressed();
        for (int i = 0; i < 50 && skip.getVisibility() != View.GONE; i++) {
            settle(100);
        }
        settle(300);
        assertEquals(2, pager.getCurrentItem());
        optional.findViewById(R.id.textview_next_id).performClick();
        settle(0);
        assertEquals(3, pager.getCurrentItem());

        engine.onProbeError(firstProbe, ProbeType.E_PROBE_TCP, NativeMediaApi.CAUSE_TEMPORARY_FAILURE);
        engine.onProbeState(firstProbe, ProbeType.E_PROBE_UDP);
        engine.onProbeFailed(firstProbe, NativeMediaApi.CAUSE_NO_ROUTE);
        settle(0);
        ListView transports = detection.findViewById(R.id.listview_protocol_transport_id);
        for (int row = 1; row <= 2; row++) {
            View shown = transports.getAdapter().getView(row, null, transports);
            assertEquals(((RadioButton) shown.findViewById(R.id.radiobutton_protocol_transport_union_id)).getText().toString(),
                    activity.getString(valnorel.ProbeStatus.UNTESTED.getTextRes()),
                    ((TextView) shown.findViewById(R.id.textview_detection_status_id)).getText().toString());
        }
        assertEquals(View.GONE, detection.findViewById(R.id.textview_finish_id).getVisibility());
        // Leaving again ends the second detection, whose probe the engine never answers.
        activity.onBackPressed();
        settle(300);
    }

    @Test
    public void aSecondAccountJoinsTheFirstAndATakenNameIsAskedAbout() throws Exception {
        startEngineService();
        detectTransports("sam", null).findViewById(R.id.textview_finish_id).performClick();
        awaitRegistered("sam@provider.example");
        detectTransports("kim", null).findViewById(R.id.textview_finish_id).performClick();
        awaitRegistered("kim@provider.example");
        assertNotNull(AccountDatabase.getInstance().getAccountByName("sam@provider.example"));

        View again = detectTransports("sam", null);
        LoginActivity wizard = (LoginActivity) again.getContext();
        again.findViewById(R.id.textview_finish_id).performClick();
        DuplicateAccountDialog asked = null;
        for (int i = 0; i < 50 && asked == null; i++) {
            settle(100);
            asked = (DuplicateAccountDialog) wizard.getFragmentManager().findFragmentByTag("DuplicateAccountDialogFragment");
        }
        assertNotNull(asked);
        assertFalse(wizard.isFinishing());
        // "Create new": the new account is saved under a free name, beside the others.
        asked.getDialog().findViewById(R.id.button2).performClick();
        awaitRegistered("sam@provider.example (1)");
        assertEquals(3, AccountDatabase.getInstance().getAccountList().size());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void optionalBoxUntickedBeforeRotationComesBackUnticked() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                        .putExtra("extra_show_back_navigation", true)
                        .putExtra("extra_started_from_accounts_list", true)).setup();
        settle(0);
        ((EditText) controller.get().findViewById(R.id.edittext_username_id)).setText("sam");
        ((EditText) controller.get().findViewById(R.id.edittext_password_id)).setText("pw");
        controller.get().findViewById(R.id.button_login_id).performClick();
        settle(0);
        View hostPage = page(controller.get(), HostnameFragment.class);
        ((EditText) hostPage.findViewById(R.id.edittext_hostname_id)).setText("provider.example");
        settle(500);
        hostPage.findViewById(R.id.textview_next_id).performClick();
        settle(0);

        // Ticked and filled, the box survives a rotation ticked; unticked, it must survive unticked.
        View optional = page(controller.get(), OptionalParametersFragment.class);
        optional.findViewById(R.id.checkbox_use_id).performClick();
        ((EditText) optional.findViewById(R.id.edittext_authentication_username_id)).setText("sam-auth");
        controller.recreate();
        settle(0);
        assertTrue(shownOptionalBox(controller.get()).isChecked());
        shownOptionalBox(controller.get()).performClick();
        controller.recreate();
        settle(0);
        assertFalse(shownOptionalBox(controller.get()).isChecked());
    }

    @Test
    public void newCustomerPicksProviderFromDirectoryAndGetsItsAccount() throws Exception {
        StubServer.start(folder.getRoot());
        try {
            startEngineService();
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
            ViewPager pager = activity.findViewById(R.id.view_pager_login_id);
            settle(0);

            activity.findViewById(R.id.button_create_account_id).performClick();
            settle(0);
            assertEquals(1, pager.getCurrentItem());
            activity.findViewById(R.id.account_info_text_next_id).performClick();
            settle(0);
            assertEquals(2, pager.getCurrentItem());

            // The device's country (US) opens with three of its four providers and "show more".
            View directory = page(activity, ChooseProviderFragment.class);
            assertNotNull(awaitText(directory, "Harbor Telecom"));
            assertEquals(null, clickableWithText(directory, "Beacon Calling"));
            directory.findViewById(R.id.show_more).performClick();
            assertNotNull(awaitText(directory, "Beacon Calling"));

            clickableWithText(directory, "Harbor Telecom").performClick();
            settle(0);
            assertEquals(3, pager.getCurrentItem());
            View providerPage = page(activity, ProviderFragment.class);
            assertEquals("Harbor Telecom",
                    ((android.widget.TextView) providerPage.findViewById(R.id.header_provider_name)).getText().toString());

            providerPage.findViewById(R.id.button_get_configuration).performClick();
            AccountConfig saved = null;
            for (int i = 0; i < 100 && saved == null; i++) {
                settle(100);
                saved = AccountDatabase.getInstance().getAccountByName("Harbor Telecom");
            }
            assertNotNull(saved);
            assertEquals("harbor1001", saved.getUsername());
            assertTrue(activity.isFinishing());
            assertEquals(2009, shadowOf(activity).getResultCode());
        } finally {
            StubServer.stop();
        }
    }

    @Test
    public void directoryFailureAfterTheWizardLeftIsStillShown() throws Exception {
        // No directory server runs: the country request of the provider page is refused, and its
        // answer arrives after the user left the wizard.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup();
        settle(0);
        controller.get().findViewById(R.id.button_create_account_id).performClick();
        settle(0);
        controller.get().findViewById(R.id.account_info_text_next_id).performClick();
        assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.view_pager_login_id)).getCurrentItem());
        controller.pause().stop().destroy();

        settle(2000);
        assertEquals(controller.get().getString(R.string.toast_network_connection_error),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noInternetNoticeSurvivesRotation() throws Exception {
        // With no network, "create account" shows the notice; a rotation recreates it with its text.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup();
        settle(0);
        controller.get().findViewById(R.id.button_create_account_id).performClick();
        settle(0);
        assertNotNull(controller.get().getFragmentManager().findFragmentByTag("NoInternetConnectionDialogFragment"));

        controller.recreate();
        settle(0);
        DialogFragment notice = (DialogFragment) controller.get().getFragmentManager()
                .findFragmentByTag("NoInternetConnectionDialogFragment");
        TextView message = notice.getDialog().findViewById(R.id.message);
        assertEquals(controller.get().getString(R.string.no_internet_connection_dialog_msg),
                message.getText().toString());
    }

    @Test
    public void leavingTheWizardAnswersItsCaller() throws Exception {
        // Started at the app's first run (no back arrow): back asks the caller to exit.
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        settle(0);
        first.onBackPressed();
        assertTrue(first.isFinishing());
        assertEquals(2007, shadowOf(first).getResultCode());
        assertTrue(shadowOf(first).getResultIntent().getBooleanExtra("exit_valnorel", false));

        // From the accounts screen: a QR login goes to the scanner, and its account ends the wizard.
        LoginActivity fromList = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                        .putExtra("extra_show_back_navigation", true)
                        .putExtra("extra_started_from_accounts_list", true)).setup().get();
        settle(0);
        fromList.findViewById(R.id.imageview_qr_id).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(fromList).getNextStartedActivityForResult();
        assertEquals(com.google.zxing.client.android.CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(2008, scan.requestCode);
        shadowOf(fromList).receiveResult(scan.intent, 2009, null);
        assertTrue(fromList.isFinishing());
    }
}

/*
 * Exercises the accounts screen and the account form it opens in the preference host. Accounts are
 * written to AccountDatabase, the screen is built with Robolectric, and its two
 * AccountListFragment pages are read directly. Started activities are taken from the shadow rather
 * than launched. Where a test needs the form, it builds the host from the recorded intent and
 * feeds the form's result back. Tests that need a registered account first start PollEventsService
 * and then poll the core between main-looper runs. stopEngine runs the teardown after each test.
 */
package com.valnorel.android.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.SettingsActivityTest;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import valnorel.AccountBuilder;
import valnorel.CallTests;
import valnorel.CallManager;
import valnorel.VoipContext;
import valnorel.AccountConfig;
import valnorel.AccountDatabase;
import valnorel.AccountListFragment;
import valnorel.Protocol;
import valnorel.RegisteredUser;
import valnorel.RegistrationState;
import valnorel.TransportType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The accounts screen: its SIP and IAX lists, a tap that opens an account's settings, the add
 * button through the account wizard to the form, and the form that saves and registers a new
 * account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {

    /**
     * Runs after every test, failed ones included, and hands the cleanup to
     * CallTests.removeAccountsAndStopService.
     */
    @After
    public void stopEngine() throws Exception {
        CallTests.removeAccountsAndStopService();
    }

    /**
     * Stores a UDP account for sip.example with the given user and protocol, with enable-on-start
     * turned off, and returns its row id as an int. The account is not registered here; a test
     * that needs it online sends REGISTER_ACCOUNT itself.
     */
    private static int store(String username, Protocol protocol) {
        AccountConfig config = new AccountBuilder("sip.example", "secret", protocol,
                TransportType.E_TRANSPORT_UDP, username).createAccount(RuntimeEnvironment.getApplication());
        config.setEnableOnStart(false);
        return (int) AccountDatabase.getInstance().insertAccount(config);
    }

    /**
     * Idles after setup so that fragments added by posted transactions exist before page looks for
     * them.
     */
    private static AccountsActivity open() {
        AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The list of the page (0 SIP, 1 IAX). */
    private static ListView page(AccountsActivity activity, int position) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AccountListFragment
                    && ((position == 0) == (fragment instanceof valnorel.SipCallLogFragment))) {
                return fragment.getView().findViewById(R.id.account_list);
            }
        }
        throw new AssertionError("no page " + position);
    }

    /**
     * Inflates every position without a recycled view and reads its user label, so rows outside
     * the visible area are included.
     */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.account_list_item_user)).getText().toString());
        }
        return texts;
    }

    /**
     * Idles first so the dialog fragment's commit is applied, then requires the dialog to be
     * showing. It clicks the given button id and idles again so the click's posted work runs
     * before the caller checks anything.
     */
    private static void clickDialogButton(Activity activity, String tag, int button) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", dialog);
        assertTrue(dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a value into a form field as its dialog's OK does. */
    private static void enter(EditTextPreference pref, String value) {
        android.preference.Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
        // As in the dialog, a listener returning false vetoes the value and the field keeps its
        // old text. With no listener, the text is always set.
        if (listener == null || listener.onPreferenceChange(pref, value)) {
            pref.setText(value);
        }
    }

    @Test
    public void listsAccountsByProtocolAndOpensTheTappedOne() {
        // One account is stored per protocol, so each page must hold only its own protocol's
        // account.
        int sip = store("olga", Protocol.PROTO_SIP);
        store("paul", Protocol.PROTO_IAX);

        AccountsActivity activity = open();

        ListView sipList = page(activity, 0);
        List<String> sipRows = rows(sipList);
        assertTrue(sipRows.toString(), sipRows.contains("olga@sip.example"));
        assertFalse(sipRows.contains("paul@sip.example"));
        assertTrue(rows(page(activity, 1)).contains("paul@sip.example"));

        int row = sipRows.indexOf("olga@sip.example");
        sipList.performItemClick(sipList.getAdapter().getView(row, null, sipList), row, row);

        // The edit form is started for a result, with request code 2, tag 111, the edit action and
        // the account's id in EXTRA_UID.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        assertEquals(ValnorelPreferenceActivityContainer.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(111, started.intent.getIntExtra("PreferenceFragmentTag", 0));
        assertEquals("com.voxsun.www.ui.preferences.accountpreferences.action.edit",
                started.intent.getStringExtra("com.voxsun.www.ui.preferences.accountpreferences.extra.action"));
        assertEquals(sip, started.intent.getIntExtra(Intent.EXTRA_UID, -1));

        // The toolbar's up arrow must finish the accounts screen.
        SettingsActivityTest.upButton((ViewGroup) activity.findViewById(R.id.my_toolbar)).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addButtonLeadsThroughTheWizardToTheForm() {
        AccountsActivity activity = open();

        // The add button opens a provider choice and then a manual-setup choice, and the first
        // button of each leads on. The result is the form started with request code 1 and the add
        // action.
        activity.findViewById(R.id.fab).performClick();
        clickDialogButton(activity, "ChooseProviderDialogFragment", R.id.button1);
        clickDialogButton(activity, "ChooseManualDialogFragment", R.id.button1);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(111, started.intent.getIntExtra("PreferenceFragmentTag", 0));
        assertEquals("com.voxsun.www.ui.preferences.accountpreferences.action.add",
                started.intent.getStringExtra("com.voxsun.www.ui.preferences.accountpreferences.extra.action"));
    }

    @Test
    public void formSavesNewAccountWhichTheListRegisters() throws Exception {
        if (!PollEventsService.isRunning()) {
            Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        }
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
        AccountsActivity accounts = open();
        // Starts the add form the way the add button does, with first argument 0. The recorded
        // intent is then used to build the form activity itself.
        AccountsActivity.startAddAccount(0, accounts);
        ShadowActivity.IntentForResult request = shadowOf(accounts).getNextStartedActivityForResult();

        ValnorelPreferenceActivityContainer form =
                Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.preference.PreferenceFragment fragment =
                (android.preference.PreferenceFragment) form.getFragmentManager().findFragmentById(R.id.container);
        // Fills the name, host, user name and password through each field's change listener. The
        // back press below then saves the form.
        enter((EditTextPreference) fragment.findPreference(form.getString(R.string.pref_key_account_name)), "Quinn");
        enter((EditTextPreference) fragment.findPreference(form.getString(R.string.pref_key_host)), "sip.example");
        enter((EditTextPreference) fragment.findPreference(form.getString(R.string.pref_key_username)), "quinn");
        enter((EditTextPreference) fragment.findPreference(form.getString(R.string.pref_key_password)), "pw");
        // Back on a complete form is expected to save it and finish with RESULT_OK.
        form.onBackPressed();

        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // This build names an account after its user name.
        AccountConfig saved = AccountDatabase.getInstance().getAccountByName("quinn");
        assertNotNull(saved);
        assertEquals("quinn", saved.getUsername());
        assertEquals("sip.example", saved.getHost());
        assertEquals(Protocol.PROTO_SIP, saved.getType());

        // Feeds the form's result to the accounts screen as though the form had returned. The loop
        // then polls the core up to 100 × 100 ms for READY.
        shadowOf(accounts).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        RegisteredUser user = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            user = ValnorelApp.getInstance().core.findInfoByAccountId(saved.getAccountId());
            if (user != null && user.getStatus() == RegistrationState.READY) {
                break;
            }
            Thread.sleep(100);
        }
        assertNotNull(user);
        assertEquals(RegistrationState.READY, user.getStatus());
        // The new account must also appear on the SIP page.
        assertTrue(rows(page(accounts, 0)).contains("quinn@sip.example"));
    }

    @Test
    public void longPressedAccountIsDeletedFromListProviderAndEngine() throws Exception {
        // Long-pressing the row and confirming DeleteAccountFragment must remove the account from
        // the list, the content provider and the core. The engine must also trace that the
        // account's user was removed.
        RegisteredUser user = CallTests.startEngineWithAccount("wendy");
        int id = user.getAccountId();
        AccountsActivity activity = open();
        ListView list = page(activity, 0);
        int row = rows(list).indexOf("wendy@sip.example");
        assertTrue(row >= 0);

        // getChildAt indexes only the visible children, so the adapter position is shifted by the
        // first visible position.
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        clickDialogButton(activity, "DeleteAccountFragment", R.id.button1);

        // Deletion completes asynchronously, so the list is re-read for up to 50 × 100 ms.
        for (int i = 0; i < 50 && rows(page(activity, 0)).contains("wendy@sip.example"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertFalse(rows(page(activity, 0)).contains("wendy@sip.example"));
        // Queries the accounts provider directly by id; a deleted account must leave no row.
        android.database.Cursor left = RuntimeEnvironment.getApplication().getContentResolver()
                .query(AccountConfig.CONTENT_URI, null, "account_id=" + id, null, null);
        assertEquals(0, left.getCount());
        left.close();
        assertNull(ValnorelApp.getInstance().core.findInfoByAccountId(id));
        assertTrue("the engine still has user " + user.getUserId(),
                CallTests.awaitEngineTrace("user " + user.getUserId() + " removed"));
    }

    @Test
    public void formWithMissingFieldsIsNotSaved() {
        // Tag 112 with the add action opens an empty form, and only the user name is filled in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValnorelPreferenceActivityContainer.class)
                .putExtra("PreferenceFragmentTag", 112)
                .putExtra("com.voxsun.www.ui.preferences.accountpreferences.extra.action",
                        "com.voxsun.www.ui.preferences.accountpreferences.action.add");
        ValnorelPreferenceActivityContainer form =
                Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.preference.PreferenceFragment fragment =
                (android.preference.PreferenceFragment) form.getFragmentManager().findFragmentById(R.id.container);
        enter((EditTextPreference) fragment.findPreference(form.getString(R.string.pref_key_username)), "rita");

        form.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Back on an incomplete form must neither finish nor save. The dialog that appears must
        // name the missing host field.
        assertFalse(form.isFinishing());
        assertNull(AccountDatabase.getInstance().getAccountByName("rita"));
        // The discard dialog names what is missing.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        assertTrue(message, message.contains(form.getString(R.string.pref_label_host)));
    }

    @Test
    public void settingsOfAnAccountInACallAreNotSaved() throws Exception {
        if (!PollEventsService.isRunning()) {
            Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        }
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
        // Registers the stored account and waits for READY. This loop sleeps before each lookup,
        // so at least one 100 ms pause passes.
        int id = store("vera", Protocol.PROTO_SIP);
        new com.valnorel.android.phone.AccountManagementReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.valnorel.android.phone.REGISTER_ACCOUNT").putExtra("account_id", id));
        RegisteredUser user = null;
        for (int i = 0; i < 100 && (user == null || user.getStatus() != RegistrationState.READY); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            user = ValnorelApp.getInstance().core.findInfoByAccountId(id);
        }
        // simulateIncomingCall returns the id needed later to hang up. The loop then waits until
        // the call manager lists the call.
        int callId = VoipContext.getInstance().simulateIncomingCall(user.getUserId(), "Walt", "5550101");
        for (int i = 0; i < 50 && CallManager.getInstance().getAllCalls().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The finally block hangs up and waits for the call list to empty even if an assertion
        // fails, so stopEngine and later tests start with no call.
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValnorelPreferenceActivityContainer.class)
                    .putExtra("PreferenceFragmentTag", 111)
                    .putExtra("com.voxsun.www.ui.preferences.accountpreferences.extra.action",
                            "com.voxsun.www.ui.preferences.accountpreferences.action.edit")
                    .putExtra(Intent.EXTRA_UID, id);
            ValnorelPreferenceActivityContainer form =
                    Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            android.preference.PreferenceFragment fragment =
                    (android.preference.PreferenceFragment) form.getFragmentManager().findFragmentById(R.id.container);
            // Changing the password and pressing back during a call must keep the form open and
            // show the active-call toast. The stored password must stay the "secret" it was
            // created with.
            enter((EditTextPreference) fragment.findPreference(form.getString(R.string.pref_key_password)), "other");
            form.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(form.isFinishing());
            assertEquals(form.getString(R.string.toast_account_has_active_call), ShadowToast.getTextOfLatestToast());
            assertEquals("secret", AccountDatabase.getInstance().getAccountById(id).getPassword());
        } finally {
            VoipContext.getInstance().simulateRemoteHangup(callId);
            for (int i = 0; i < 50 && !CallManager.getInstance().getAllCalls().isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
        }
    }
}

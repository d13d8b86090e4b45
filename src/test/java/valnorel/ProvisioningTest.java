/*
 * Runs Robolectric tests of provisioning against a stub provisioning server, which is started
 * before each test with the temporary folder as its uploads directory and stopped after it. The
 * login tests drive the first-launch screen through logIn. They then poll with awaitAccount, which
 * runs main-looper tasks between short sleeps until the account database holds the expected name
 * or the time runs out. Other tests check that the unusable-settings dialog survives an activity
 * recreate, and that the startup reprovisioning action replaces a stored account's host and name
 * with the server's, which needs the poll-events service running first.
 */
package valnorel;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.valnorel.android.external.FirstLaunch;
import com.valnorel.android.phone.PollEventsService;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Provisioning from the provisioning server (the stub server): the first-launch login fetches the
 * user's accounts and saves them, asking again for credentials the server refuses; a later start
 * re-provisions the stored account with the server's current settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every server start
     * gets an empty uploads directory.
     */
    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        StubServer.start(uploads.getRoot());
    }

    @After
    public void stopServer() {
        // JUnit runs this after every test, also after a failed one.
        StubServer.stop();
    }

    /**
     * Polls ten times a second, so seconds times 10 rounds: with 10 it tries up to 100 times,
     * about 10 s of sleeping. Each round runs the main-looper tasks posted by the provisioning
     * flow, then looks the account up by display name. Returns null if none appears in time.
     */
    private static AccountConfig awaitAccount(String name, int seconds) throws InterruptedException {
        AccountConfig account = null;
        for (int i = 0; i < seconds * 10 && account == null; i++) {
            Thread.sleep(100);
            // Main-looper tasks run on the test thread here, and only when idled, so without this
            // the saved result would never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            account = AccountDatabase.getInstance().getAccountByName(name);
        }
        return account;
    }

    /**
     * Builds and fully sets up the first-launch activity, types the credentials into the login
     * dialog and clicks log in. The outcome arrives later, so callers poll afterwards.
     */
    private static FirstLaunch logIn(String username, String password) {
        FirstLaunch activity = Robolectric.buildActivity(FirstLaunch.class).setup().get();
        ((EditText) activity.findViewById(R.id.existing_user_dialog_user)).setText(username);
        ((EditText) activity.findViewById(R.id.existing_user_dialog_password)).setText(password);
        activity.findViewById(R.id.existing_user_dialog_log_in_button).performClick();
        return activity;
    }

    @Test
    public void firstLaunchLoginSavesTheProvisionedAccount() throws Exception {
        FirstLaunch activity = logIn("alice", "wonderland");

        // The account is found by the display name the server sends, which differs in case from
        // the login name.
        AccountConfig alice = awaitAccount("Alice", 10);
        assertNotNull(alice);
        assertEquals("alice", alice.getUsername());
        assertEquals("sip.provider.example", alice.getHost());
        assertTrue(alice.getBalanceUrl().startsWith("https://provisioning.example/balance.php"));
        // A successful login also closes the first-launch screen.
        assertTrue(activity.isFinishing());
        // The server's codecs, in its order: G.711 a-law, then u-law; GSM is sent unselected.
        List<Codec> codecs = AccountDatabase.getInstance().getAudioCodecsForAccount(alice.getAccountId());
        // Sorting by the codecs' natural order makes the list below independent of the database's
        // row order.
        Collections.sort(codecs);
        List<String> active = new ArrayList<>();
        for (Codec codec : codecs) {
            if (codec.active) {
                active.add(codec.encoding);
            }
        }
        // Only active codecs are collected, so a codec the server sends unselected is absent from
        // this string.
        assertEquals("[CODEC_PCMA, CODEC_PCMU]", active.toString());
    }

    @Test
    public void refusedCredentialsAreAskedForAgain() throws Exception {
        FirstLaunch activity = logIn("alice", "wrong");

        DialogFragment dialog = null;
        // Same polling as awaitAccount, here for the credentials dialog: up to 100 rounds of 100
        // ms.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ProviderCredentialsDialogFragment");
        }
        assertNotNull(dialog);
        assertEquals("Wrong username or password",
                ((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString());
        // The dialog keeps the username already entered, so only the password is typed again.
        assertEquals("alice", ((EditText) dialog.getDialog().findViewById(R.id.username)).getText().toString());
        ((EditText) dialog.getDialog().findViewById(R.id.password)).setText("wonderland");
        // Submits the dialog with the corrected password; the account should then be saved as in
        // the first test.
        dialog.getDialog().findViewById(R.id.button1).performClick();

        assertNotNull(awaitAccount("Alice", 10));
    }

    @Test
    public void unusableSettingsStayListedWhenTheScreenIsRecreated() {
        ActivityController<FirstLaunch> controller = Robolectric.buildActivity(FirstLaunch.class).setup();
        FirstLaunch activity = controller.get();
        // The errors are keyed by an integer (1 here), then by setting label, with the reason as
        // value; the test hands them straight to the activity instead of getting them from the
        // server.
        Map<String, String> unusable = new HashMap<>();
        unusable.put(activity.getString(R.string.pref_label_host), activity.getString(R.string.provisioning_missing_value));
        Map<Integer, Map<String, String>> errors = new HashMap<>();
        errors.put(1, unusable);
        activity.onUnavailableValues(errors);
        shadowOf(Looper.getMainLooper()).idle();

        // A rotation recreates the screen with the dialog on it.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The new activity is read from the controller, because the first one is destroyed.
        DialogFragment dialog = (DialogFragment) controller.get().getFragmentManager()
                .findFragmentByTag("ProvisioningErrorDialogController");
        assertNotNull(dialog);
        String list = ((TextView) dialog.getDialog().findViewById(R.id.provisioning_error_list)).getText().toString();
        // Each entry of the list is expected as the label, a colon and a space, then the reason.
        assertTrue(list, list.contains(activity.getString(R.string.pref_label_host) + ": "
                + activity.getString(R.string.provisioning_missing_value)));
    }

    @Test
    public void startReprovisionsStoredAccount() throws Exception {
        // Starts the service only if none is running yet, then waits up to about 5 s for it to be
        // ready.
        if (!PollEventsService.isRunning()) {
            Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        }
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
        // Stores an account with a stale host but the username and password the stub server
        // accepts.
        AccountConfig stale = new AccountBuilder("old.provider.example", "wonderland", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "alice").createAccount(RuntimeEnvironment.getApplication());
        int id = (int) AccountDatabase.getInstance().insertAccount(stale);
        // Saves the same login, so the action has credentials to send to the server.
        ProvisioningPrefs.saveCredentials(RuntimeEnvironment.getApplication(), "alice", "wonderland");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ReprovisioningStartupAction().perform(activity);

        AccountConfig updated = null;
        // Polls by id, because the name changes too; the loop stops once the host is replaced and
        // leaves the last read in updated for the checks below.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            updated = AccountDatabase.getInstance().getAccountById(id);
            if ("sip.provider.example".equals(updated.getHost())) {
                break;
            }
        }
        assertEquals("sip.provider.example", updated.getHost());
        // The display name also comes from the server and replaces the one the stale account had.
        assertEquals("Alice", updated.getName());
    }
}

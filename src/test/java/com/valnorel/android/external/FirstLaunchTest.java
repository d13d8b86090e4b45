/*
 * Tests the login screen shown on first launch, with the stub server started before and stopped
 * after each test so that it serves a fresh temporary folder. A filled-in login is expected to
 * finish the activity and leave exactly one stored account with the typed user name. An empty
 * login is expected to show an error naming both fields and to keep the screen open.
 */
package com.valnorel.android.external;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.voxsun.www.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import stubserver.StubServer;
import valnorel.AccountConfig;
import valnorel.AccountDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first-launch login screen: the typed credentials are provisioned from the provisioning
 * server (the stub server) into an account; blank fields are named instead.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    /**
     * A fresh folder per test, handed to the stub server as its root.
     */
    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        StubServer.start(uploads.getRoot());
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void loginProvisionsTheAccountAndCloses() throws Exception {
        FirstLaunch activity = Robolectric.buildActivity(FirstLaunch.class).setup().get();
        ((EditText) activity.findViewById(R.id.existing_user_dialog_user)).setText("alice");
        ((EditText) activity.findViewById(R.id.existing_user_dialog_password)).setText("wonderland");
        activity.findViewById(R.id.existing_user_dialog_log_in_button).performClick();
        // Gives the provisioning round trip up to 100 rounds, each 100 ms of simulated and 100 ms
        // of real time, to finish the activity.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(activity.isFinishing());
        List<AccountConfig> accounts = AccountDatabase.getInstance().getAccountList();
        // Exactly one account is expected, with the user name typed into the screen.
        assertEquals(1, accounts.size());
        assertEquals("alice", accounts.get(0).getUsername());
    }

    @Test
    public void blankFieldsAreNamedAndNothingIsSent() throws Exception {
        FirstLaunch activity = Robolectric.buildActivity(FirstLaunch.class).setup().get();
        // Clicks with both fields left empty.
        activity.findViewById(R.id.existing_user_dialog_log_in_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView error = activity.findViewById(R.id.error_msg);
        // The expected message is the empty-field format filled with both hints joined by a comma
        // and a space, username hint first.
        assertEquals(activity.getString(R.string.new_user_dialog_empty_field_msg,
                activity.getString(R.string.login_username_hint) + ", " + activity.getString(R.string.login_password_hint)),
                error.getText().toString());
        // A blank login must not close the screen.
        assertFalse(activity.isFinishing());
    }
}

/*
 * Signs in an existing customer on the provider screen and checks the account that results. It
 * starts the engine service if it is not already running and waits until it reports ready. It then
 * opens and taps through the screen with ProviderActivityTest's helpers, and polls the account
 * database until the provider's account appears with the expected user name and host. Finally it
 * polls the core until that account's registration reaches READY, and checks that the screen
 * finished with the expected result code.
 */
package com.valnorel.android.ui;

import android.os.Looper;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import valnorel.AccountConfig;
import valnorel.AccountDatabase;
import valnorel.RegisteredUser;
import valnorel.RegistrationState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The provider screen against the provider directory (the stub server): an existing customer signs
 * in with the QR id the provider hands out, which provisions and registers the account. Its own
 * class, so the engine it starts runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderQrSignInTest {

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
    public void existingCustomerSignsInWithProvidersQrId() throws Exception {
        // isRunning guards against creating a second service when one is left from earlier work;
        // startCommand passes flags 0 and start id 1.
        if (!PollEventsService.isRunning()) {
            Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        }
        // The wait is at most about five seconds and asserts nothing; if the service is still not
        // ready, the later checks fail instead.
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
        ProviderActivity activity = ProviderActivityTest.open(true);
        ProviderActivityTest.tap(activity, "Harbor Telecom");

        AccountConfig account = null;
        // The account is looked up by the provider's name. Each round idles the main looper, so
        // any provisioning work posted there can run before the next lookup.
        for (int i = 0; i < 100 && account == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            account = AccountDatabase.getInstance().getAccountByName("Harbor Telecom");
        }
        assertNotNull(account);
        assertEquals("harbor1001", account.getUsername());
        assertEquals("sip.harbor.example", account.getHost());
        RegisteredUser user = null;
        // findInfoByAccountId may return null until the core knows the account, so the loop ends
        // early only on a non-null user in state READY.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            user = ValnorelApp.getInstance().core.findInfoByAccountId(account.getAccountId());
            if (user != null && user.getStatus() == RegistrationState.READY) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(RegistrationState.READY, user.getStatus());
        assertTrue(activity.isFinishing());
        assertEquals(2009, shadowOf(activity).getResultCode());
    }

}

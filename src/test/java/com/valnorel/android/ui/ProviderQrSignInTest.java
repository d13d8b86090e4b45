package com.valnorel.android.ui;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.valnorel.android.voipproviders.ProviderXml;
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

    private static ProviderActivity open(boolean hasProvider) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProviderActivity.class)
                .putExtra("has_provider", hasProvider);
        ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static void tap(ProviderActivity activity, String providerName) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ProviderXml) list.getAdapter().getItem(i)).getProviderName().equals(providerName)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(providerName + " is not listed");
    }

    private static android.webkit.WebView firstWebView(WebViewActivity site) {
        android.view.ViewGroup content = site.findViewById(android.R.id.content);
        return (android.webkit.WebView) content.getChildAt(0);
    }

    @Test
    public void existingCustomerSignsInWithProvidersQrId() throws Exception {
        if (!PollEventsService.isRunning()) {
            Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        }
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
        ProviderActivity activity = open(true);
        tap(activity, "Harbor Telecom");

        AccountConfig account = null;
        for (int i = 0; i < 100 && account == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            account = AccountDatabase.getInstance().getAccountByName("Harbor Telecom");
        }
        assertNotNull(account);
        assertEquals("harbor1001", account.getUsername());
        assertEquals("sip.harbor.example", account.getHost());
        RegisteredUser user = null;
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

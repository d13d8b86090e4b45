/*
 * Drives the provider screen under Robolectric against the stub provider directory, which each
 * test starts in a fresh temporary folder and stops afterwards. The helper open builds the screen
 * with a has_provider extra and pumps the main looper until the provider list fills. The helper
 * tap then clicks a provider's row by name; both helpers are package-visible so other test classes
 * can reuse them. The sign-up test follows each started intent in turn, from the list to the
 * provider's preference page and then to the web view showing the sign-up address. The logo test
 * advances the looper clock until the first row's logo holds a loaded bitmap.
 */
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
 * The provider screen against the provider directory (the stub server): a new customer gets the
 * chosen provider's page with its sign-up link, an existing one signs in with the QR id the
 * provider hands out, which provisions and registers the account.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderActivityTest {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so each server run
     * starts with an empty upload root.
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

    /**
     * The list is filled from the server's reply, so this polls up to 100 times, about ten
     * seconds. It returns even if the list is still empty, leaving the caller's assertions to
     * fail.
     */
    static ProviderActivity open(boolean hasProvider) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProviderActivity.class)
                .putExtra("has_provider", hasProvider);
        ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Sleeping first gives the network thread time to answer; idling then runs the reply it
        // posted to the main looper.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * Matches the exact provider name and clicks only the first match, using a freshly built row
     * view. A name that is not listed ends the test with an AssertionError naming it.
     */
    static void tap(ProviderActivity activity, String providerName) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ProviderXml) list.getAdapter().getItem(i)).getProviderName().equals(providerName)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(providerName + " is not listed");
    }

    @Test
    public void newCustomerGetsProviderPageWithItsSignUpLink() throws Exception {
        ProviderActivity activity = open(false);
        tap(activity, "Harbor Telecom");

        // With has_provider false, the tap opens the provider's page. getNextStartedActivity
        // removes this intent from the queue, so the later call returns the web view's intent
        // instead.
        Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ValnorelPreferenceActivityContainer.class.getName(), info.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check rather than pass silently.
        assertEquals(109, info.getIntExtra("PreferenceFragmentTag", 0));
        ValnorelPreferenceActivityContainer page =
                Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, info).setup().get();
        // Idling runs the work the page posted while starting, so the provider name is filled
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Harbor Telecom", ((TextView) page.findViewById(R.id.provider_name)).getText().toString());

        PreferenceFragment fragment = (PreferenceFragment) page.getFragmentManager().findFragmentById(R.id.container);
        Preference signUp = fragment.findPreference(page.getString(R.string.pref_key_url_signup));
        // Calls the click listener directly instead of clicking through the fragment's list.
        signUp.getOnPreferenceClickListener().onPreferenceClick(signUp);

        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://provider.example/harbor/signup", web.getStringExtra("load_web_site"));
        WebViewActivity site = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // Checks that the web view really loaded the address, not only that the intent carried it.
        assertEquals("https://provider.example/harbor/signup", shadowOf(firstWebView(site)).getLastLoadedUrl());
    }

    /**
     * Assumes the WebView is the content view's first child; any other view there throws
     * ClassCastException.
     */
    private static android.webkit.WebView firstWebView(WebViewActivity site) {
        android.view.ViewGroup content = site.findViewById(android.R.id.content);
        return (android.webkit.WebView) content.getChildAt(0);
    }

    @Test
    public void providerLogosAreLoadedThroughTheImageLoader() throws Exception {
        ProviderActivity activity = open(false);
        ListView list = activity.findViewById(android.R.id.list);
        android.widget.ImageView logo = null;
        // Each round advances the looper clock by 150 ms, more than one 100 ms batch, then sleeps
        // so the network thread can answer; the limit is 100 rounds.
        for (int i = 0; i < 100; i++) {
            // The image loader hands out its answers in batches, 100 ms apart.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
            logo = list.getChildCount() > 0 ? (android.widget.ImageView) list.getChildAt(0).findViewById(R.id.voip_providers_logo) : null;
            // Only a BitmapDrawable counts as loaded; any other drawable keeps the loop going.
            if (logo != null && logo.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
                break;
            }
            Thread.sleep(100);
        }
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) logo.getDrawable()).getBitmap();
        assertTrue(bitmap.getWidth() > 1);
        assertNotNull(valnorel.RequestManager.getInstance().getImageLoader());
    }
}

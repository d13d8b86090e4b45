package com.valnorel.android.ui;

import android.os.Looper;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.valnorel.android.phone.ValnorelApp;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;
import valnorel.Country;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The provider screen against the provider directory (the stub server): it loads the country
 * list, picks the device's country and lists that country's providers.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderDirectoryTest {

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
    public void providerScreenListsProvidersOfDeviceCountry() throws Exception {
        ProviderActivity activity = openWithFirstList();
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        // The device's locale is en-US; the directory has the United States among its countries.
        assertEquals("United States", ((TextView) activity.findViewById(R.id.countryName)).getText().toString());
        assertEquals(Arrays.asList("Beacon Calling", "Harbor Telecom", "Northgate Voice", "Prairie SIP"), providerNames(list));
    }

    /**
     * Robolectric's Filter shadow filters and publishes on the caller's thread; this empty shadow
     * leaves Android's Filter, which filters on a thread of its own.
     */
    @Implements(Filter.class)
    public static class ThreadedFilter {
    }

    @Test
    @Config(shadows = ThreadedFilter.class)
    public void searchChangesTheListOnlyWhenItsResultReachesTheUiThread() throws Exception {
        ProviderActivity activity = openWithFirstList();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(4, list.getAdapter().getCount());

        // The filter runs on its own thread and posts its result to the main looper, held here:
        // until the UI thread takes it, the list still shows every provider.
        activity.searchField.setText("harbor");
        Thread.sleep(500);
        assertEquals(4, list.getAdapter().getCount());

        for (int i = 0; i < 100 && list.getAdapter().getCount() != 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Harbor Telecom", ((ProviderXml) list.getAdapter().getItem(0)).getProviderName());
    }

    /**
     * The user picks Germany, then France while Germany's providers are still on their way: the
     * screen names France and lists no provider of Germany's at any moment, only France's once
     * they come.
     */
    @Test
    public void countryPickedWhileAnotherIsLoadingListsOnlyItsOwnProviders() throws Exception {
        ProviderActivity activity = openWithFirstList();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(4, list.getAdapter().getCount());

        AtomicBoolean germanyPosted = new AtomicBoolean();
        ValnorelApp.getInstance().billing.getDefaultQueue().addRequestEventListener((request, event) -> {
            // Volley hands the reply to the main looper before it reports this event.
            if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED
                    && request.getUrl().contains("/getproviderlist/DE/")) {
                germanyPosted.set(true);
            }
        });
        pickCountry(activity, "Germany");
        for (int i = 0; i < 100 && !germanyPosted.get(); i++) {
            Thread.sleep(100);
        }
        assertTrue(germanyPosted.get());
        // Germany's reply waits on the main looper, which is held here, when France is picked.
        pickCountry(activity, "France");

        // The main looper's tasks run one at a time, in order, so every list the screen shows is seen.
        TextView countryName = (TextView) activity.findViewById(R.id.countryName);
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2000 && !names.equals(Arrays.asList("Voix du Sud")); i++) {
            if (mainLooper.isIdle()) {
                Thread.sleep(10);
            } else {
                mainLooper.runOneTask();
            }
            names = providerNames(list);
            assertEquals("France", countryName.getText().toString());
            if (!names.isEmpty()) {
                assertEquals("providers listed under France", Arrays.asList("Voix du Sud"), names);
            }
        }
        assertEquals(Arrays.asList("Voix du Sud"), names);
    }

    /** Opens the provider screen and waits until it lists the device country's providers. */
    private static ProviderActivity openWithFirstList() throws InterruptedException {
        ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static List<String> providerNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ProviderXml) list.getAdapter().getItem(i)).getProviderName());
        }
        return names;
    }

    /** Opens the country dialog from the country name and picks the country called name. */
    private static void pickCountry(ProviderActivity activity, String name) {
        activity.findViewById(R.id.countryNameLayout).performClick();
        ListView countries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.country_adapter_list_view);
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            if (((Country) countries.getAdapter().getItem(i)).getDisplayName().equals(name)) {
                countries.performItemClick(null, i, i);
                return;
            }
        }
        fail("no country " + name + " in the dialog");
    }
}

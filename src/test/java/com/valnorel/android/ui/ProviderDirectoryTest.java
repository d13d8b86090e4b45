package com.valnorel.android.ui;

import android.os.Looper;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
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
        ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The device's locale is en-US; the directory has the United States among its countries.
        assertEquals("United States", ((TextView) activity.findViewById(R.id.countryName)).getText().toString());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ProviderXml) list.getAdapter().getItem(i)).getProviderName());
        }
        assertEquals(Arrays.asList("Beacon Calling", "Harbor Telecom", "Northgate Voice", "Prairie SIP"), names);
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
        ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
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
}

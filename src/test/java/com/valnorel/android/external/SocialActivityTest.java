/*
 * Checks that each of the three rows on the social screen starts a view intent whose data has the
 * expected host.
 */
package com.valnorel.android.external;

import android.content.Intent;

import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The social screen of the drawer: each row opens its page in a browser.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialActivityTest {

    @Test
    public void eachRowOpensItsPage() {
        SocialActivity activity = Robolectric.buildActivity(SocialActivity.class).setup().get();
        // rows and hosts are parallel arrays: index i of one matches index i of the other.
        int[] rows = {R.id.facebook, R.id.twitter, R.id.instagram};
        String[] hosts = {"www.facebook.com", "twitter.com", "www.instagram.com"};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            // Each click's intent is taken from the started-activity queue right after it, so a
            // row that started nothing would give null and fail.
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(hosts[i], page.getData().getHost());
        }
    }
}

/*
 * Tests TimeLimitedVersionAction with Robolectric's clock set to a fixed moment before expiry,
 * running the action on two plain activities in turn. The first run shows a cancelable notice; the
 * second finds none, so the action keeps track of having shown it.
 */
package valnorel;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The time-limited version before its expiry date: the first start tells the user when it expires
 * and goes on; later starts go on without the notice.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialNoticeTest {

    @Test
    public void beforeExpiryTheNoticeShowsOnceAndStartsGoOn() throws Exception {
        Calendar beforeExpiry = Calendar.getInstance();
        // Calendar.set with these fields leaves seconds and milliseconds at their current values.
        beforeExpiry.set(2023, Calendar.JUNE, 1, 12, 0);
        SystemClock.setCurrentTimeMillis(beforeExpiry.getTimeInMillis());

        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        new TimeLimitedVersionAction().perform(first);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment notice = (DialogFragment) first.getFragmentManager().findFragmentByTag("TrialExpiredDialog");
        assertTrue(notice.getDialog().isShowing());
        // Cancelable lets the user dismiss the notice and go on.
        assertTrue(notice.isCancelable());

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        new TimeLimitedVersionAction().perform(second);
        shadowOf(Looper.getMainLooper()).idle();
        // The second start goes on without any notice fragment.
        assertNull(second.getFragmentManager().findFragmentByTag("TrialExpiredDialog"));
    }
}

package valnorel;

import android.os.Looper;

import com.valnorel.android.ui.privacy.PrivacyPolicyAndTermsActivity;
import com.voxsun.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The privacy policy: the version the vendor's server (the stub server) publishes, as the main
 * screen fetches it when the build shows the policy (show_privacy_policy_screen, off in this
 * build), and the terms screen that answers the main screen once the user agrees.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    @Test
    public void publishedPolicyVersionIsFetched() throws Exception {
        StubServer.start(uploads.getRoot());
        try {
            final AtomicReference<PolicyInfo> loaded = new AtomicReference<>();
            final CountDownLatch done = new CountDownLatch(1);
            new PrivacyPolicyFetcher(new PrivacyPolicyFetcher.PolicyListener() {
                @Override
                public void onPolicyLoaded(PolicyInfo policyInfo) {
                    loaded.set(policyInfo);
                    done.countDown();
                }

                @Override
                public void onError() {
                    done.countDown();
                }
            }).fetch();
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertNotNull(loaded.get());
            // "2.1" is kept as 21.
            assertEquals(21, loaded.get().getVersion());
        } finally {
            StubServer.stop();
        }
    }

    @Test
    public void agreeingToTheTermsAnswersTheMainScreen() {
        PrivacyPolicyAndTermsActivity activity =
                Robolectric.buildActivity(PrivacyPolicyAndTermsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.agree_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(PrivacyPolicyAndTermsActivity.RESULT_POLICY_ANSWERED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("privacy_policy_agreement", false));
    }
}

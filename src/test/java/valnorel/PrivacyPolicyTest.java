/*
 * Covers three privacy policy checks. The fetch test starts the stub server over a temporary
 * folder, runs PrivacyPolicyFetcher with a listener that stores the result and releases a latch on
 * either callback, and reads the version. The other two build PrivacyPolicyAndTermsActivity: one
 * inspects the spans and drawn pixels of its html_text view, the other clicks agree and reads the
 * activity's result.
 */
package valnorel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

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

    /**
     * A fresh folder for each test, removed afterwards; the stub server is started over its root.
     */
    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    @Test
    public void publishedPolicyVersionIsFetched() throws Exception {
        StubServer.start(uploads.getRoot());
        try {
            final AtomicReference<PolicyInfo> loaded = new AtomicReference<>();
            // Counted down on success and on error, so an error ends the wait at once and fails on
            // the null check instead of the timeout.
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
            // Fails if neither callback arrives within 10 s.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertNotNull(loaded.get());
            // "2.1" is kept as 21.
            assertEquals(21, loaded.get().getVersion());
        } finally {
            // Stopped in finally so the server does not outlive a failed test.
            StubServer.stop();
        }
    }

    @Test
    public void termsScreenLinksThePolicyAndTheTermsInTheAppsColour() {
        PrivacyPolicyAndTermsActivity activity =
                Robolectric.buildActivity(PrivacyPolicyAndTermsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView html = activity.findViewById(R.id.html_text);
        Spanned text = (Spanned) html.getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        // Exactly two links, in text order: the policy first, then the terms.
        assertEquals(2, links.length);
        assertEquals("Privacy policy", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("https://www.softphone.example/privacy-policy", links[0].getURL());
        assertEquals("Terms and conditions", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        assertEquals("https://www.softphone.example/terms-and-conditions", links[1].getURL());
        // Forcing the alpha byte to opaque makes the resource colour comparable with the span
        // colours and the ARGB_8888 pixels below.
        int colour = activity.getColor(R.color.primary_color) | 0xFF000000;
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            assertEquals(colour, span.getForegroundColor());
        }
        // Besides all matching the app colour, there must be exactly two colour spans.
        assertEquals(2, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
        // Drawn, the links show that colour, not the theme's link colour.
        Bitmap drawn = Bitmap.createBitmap(html.getWidth(), html.getHeight(), Bitmap.Config.ARGB_8888);
        html.draw(new Canvas(drawn));
        // Counts pixels that exactly match either colour; blended edge pixels match neither. At
        // least one pixel must be in the app colour and none in the theme's link colour.
        int linkColour = html.getLinkTextColors().getDefaultColor(), inColour = 0, inLinkColour = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                inColour += drawn.getPixel(x, y) == colour ? 1 : 0;
                inLinkColour += drawn.getPixel(x, y) == linkColour ? 1 : 0;
            }
        }
        assertTrue(inColour > 0);
        assertEquals(0, inLinkColour);
    }

    @Test
    public void agreeingToTheTermsAnswersTheMainScreen() {
        PrivacyPolicyAndTermsActivity activity =
                Robolectric.buildActivity(PrivacyPolicyAndTermsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.agree_button).performClick();

        assertTrue(activity.isFinishing());
        // The result code is the activity's own RESULT_POLICY_ANSWERED, with
        // privacy_policy_agreement set true in the result intent.
        assertEquals(PrivacyPolicyAndTermsActivity.RESULT_POLICY_ANSWERED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("privacy_policy_agreement", false));
    }
}

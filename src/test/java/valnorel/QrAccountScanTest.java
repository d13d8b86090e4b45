/*
 * Tests the QR scanning path by giving the zxing capture activity a PNG file to decode instead of
 * a camera frame, with a stub provisioning server running during each test. qrImage draws the
 * encoded code pixel by pixel into a bitmap and saves it, and scan launches the scanner with that
 * file's path as an extra. The success test then polls the account database and afterwards the
 * core's registration state. The failure tests check that the scanner finishes and which toast was
 * shown last.
 */
package valnorel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A provider's QR code scanned by the barcode scanner: its id is provisioned from the
 * provisioning server (the stub server) and becomes a registered account; a code the server does
 * not know is reported and the scanner closes.
 */
@RunWith(RobolectricTestRunner.class)
public class QrAccountScanTest {

    /**
     * Holds both the server's uploads directory and the QR image; JUnit deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        StubServer.start(folder.newFolder("uploads"));
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** A printed QR code holding the text, as a PNG file. */
    private File qrImage(String text) throws Exception {
        // Encodes the text into a 240 by 240 matrix in which a true cell is dark.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                // True cells become black pixels and false ones white, giving the decoder a
                // full-contrast image.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // newFile throws if the name already exists, so a test can call qrImage only once.
        File file = folder.newFile("qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, and the quality argument does not apply to it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private Activity scan(String text) throws Exception {
        // EXTRA_IMAGE carries the file path, so the scanner decodes this image.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
                .putExtra(CaptureActivity.EXTRA_IMAGE, qrImage(text).getPath());
        return Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
    }

    private static String scheme() {
        // The scheme is read from a string resource, so the codes match the scheme the app is
        // built with.
        return RuntimeEnvironment.getApplication().getString(R.string.config_qr_url_scheme);
    }

    @Test
    public void scannedProviderCodeBecomesRegisteredAccount() throws Exception {
        // The engine must be running for the new account to register; the wait allows about 5 s.
        if (!PollEventsService.isRunning()) {
            Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        }
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }

        // A valid code is the scheme, then "://", then the provider id the server looks up.
        Activity scanner = scan(scheme() + "://NORTHGATE-1001");

        AccountConfig account = null;
        for (int i = 0; i < 100 && account == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            account = AccountDatabase.getInstance().getAccountByName("Northgate Voice");
        }
        // The latest toast becomes the failure message, showing what the app reported if no
        // account was saved.
        assertNotNull(String.valueOf(ShadowToast.getTextOfLatestToast()), account);
        RegisteredUser user = null;
        // Registration goes on after the account is stored, so a second poll waits up to about 10
        // s for the core's user to reach READY.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            user = ValnorelApp.getInstance().core.findInfoByAccountId(account.getAccountId());
            if (user != null && user.getStatus() == RegistrationState.READY) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(RegistrationState.READY, user.getStatus());
        assertTrue(scanner.isFinishing());
        // The scanner must have set this result code before closing.
        assertEquals(2009, shadowOf(scanner).getResultCode());
    }

    @Test
    public void codeUnknownToServerIsReportedAndScannerCloses() throws Exception {
        Activity scanner = scan(scheme() + "://NOSUCHID");
        for (int i = 0; i < 100 && !scanner.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(scanner.isFinishing());
        assertEquals("Unknown QR code", ShadowToast.getTextOfLatestToast());
        // Nothing was stored under the unknown id.
        assertNull(AccountDatabase.getInstance().getAccountByName("NOSUCHID"));
    }

    @Test
    public void malformedCodeIsReportedAndScannerCloses() throws Exception {
        // The right scheme, but too short to hold an id after it.
        Activity scanner = scan(scheme() + ":1");
        // Only one idle and no waiting before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_qr_url_not_valid),
                ShadowToast.getTextOfLatestToast());
    }
}

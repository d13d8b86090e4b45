/*
 * Feeds the engine a certificate error directly and follows the screen it launches. The activity
 * intent recorded by Robolectric is built into CertErrorActivity, whose dialog fragment must name
 * the server host; pressing button1 trusts the certificate. The database must then hold the PEM
 * text. A repeated report of the same certificate must start no activity even after the engine's
 * in-memory accepted list is cleared.
 */
package com.valnorel.android.ui;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import valnorel.AccountDatabase;
import valnorel.CertRecord;
import valnorel.VoipContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A TLS server's untrusted certificate: the engine's report opens the certificate screen, trusting
 * stores the certificate, and the same certificate is not asked about again.
 */
@RunWith(RobolectricTestRunner.class)
public class CertErrorActivityTest {

    @Test
    public void untrustedCertificateIsAskedAboutOnceAndStoredWhenTrusted() {
        // System.nanoTime makes the PEM differ from run to run, so a record stored earlier in the
        // same database cannot satisfy these checks or suppress the dialog.
        String pem = "-----BEGIN CERTIFICATE-----\nMIIBstub" + System.nanoTime() + "\n-----END CERTIFICATE-----";
        VoipContext engine = VoipContext.getInstance();
        engine.onSecureCertError(1, "uma", "agent", "realm", "tls.provider.example", "tls-1", "uma",
                pem.getBytes(StandardCharsets.UTF_8));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CertErrorActivity.class.getName(), started.getComponent().getClassName());
        // The engine starts the activity from outside any activity, which Android allows only with
        // NEW_TASK set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        CertErrorActivity activity = Robolectric.buildActivity(CertErrorActivity.class, started).setup().get();
        // Idling lets the activity's dialog fragment be added before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("CertErrorDialogFragment");
        assertTrue(dialog.getDialog().isShowing());
        String message = ((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString();
        assertTrue(message, message.contains("tls.provider.example"));

        // button1 is the dialog's trust button; its click stores the certificate and finishes the
        // screen.
        dialog.getDialog().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        boolean stored = false;
        for (CertRecord record : AccountDatabase.getInstance().getAllCertificates()) {
            // Records are compared by their full PEM text, and any matching record counts.
            stored |= pem.equals(record.getCert());
        }
        assertTrue(stored);

        // A new detection asks about certificates again, except those already trusted.
        engine.getAcceptedCertificates().clear();
        engine.onSecureCertError(1, "uma", "agent", "realm", "tls.provider.example", "tls-1", "uma",
                pem.getBytes(StandardCharsets.UTF_8));
        // null means no activity was started after the first one was taken off the queue.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

/*
 * Shows a certificate error dialog for the TLS certificate info passed in the "info_parcel" extra.
 * Finishes at once when the parcel is absent or lacks a domain or a certificate.
 */
package com.valnorel.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.valnorel.android.context.database.model.TLSCertInfoModelParcel;

import valnorel.CertErrorDialog;

public class CertErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before any content exists, as the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TLSCertInfoModelParcel certInfoModelParcel =
                (TLSCertInfoModelParcel) getIntent().getParcelableExtra("info_parcel");
        if (certInfoModelParcel == null) {
            finish();
            return;
        }
        if (certInfoModelParcel.getDomain() != null && certInfoModelParcel.getCertificate() != null) {
            CertErrorDialog dialog = new CertErrorDialog(certInfoModelParcel, CertErrorActivity.this);
            dialog.show(getFragmentManager());
        } else {
            // error, can't continue without at least the affected domain and the cert
            finish();
        }

    }
}

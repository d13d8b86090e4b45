package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.voxsun.www.R;
import com.valnorel.android.context.database.model.TLSCertInfoModelParcel;

/**
 * Tells that a server's TLS certificate is not trusted and asks whether to trust it. Trusting
 * stores the certificate, which the engine loads with the other trusted ones, and restarts the
 * paused transport probe; declining lets the probe go on with the error. The activity finishes
 * when the dialog goes away.
 */
public class CertErrorDialog extends BaseDialogFragment {
    private final TLSCertInfoModelParcel certInfo;
    private final Activity activity;

    public CertErrorDialog(TLSCertInfoModelParcel certInfo, Activity activity) {
        this.certInfo = certInfo;
        this.activity = activity;
        tag = "CertErrorDialogFragment";
        setCancelable(false);
        builder()
                .setTitle(activity.getString(R.string.cert_error_dialog_title))
                .setMessage(activity.getString(R.string.cert_error_dialog_message, certInfo.getDomain()))
                .setPositiveButton(activity.getString(R.string.cert_error_dialog_trust))
                .setNegativeButton(activity.getString(R.string.button_cancel));
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);
        CertRecord record = new CertRecord();
        // -1 lets the table assign the id.
        record.setId(-1);
        record.setCert(certInfo.getCertificate());
        AccountDatabase.getInstance().insertCertificate(record);
        VoipContext.getInstance().restartProbe();
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        super.onNegativeButton(view, dialog);
        VoipContext.getInstance().resumeProbe();
    }

    @Override
    public void onDismiss() {
        activity.finish();
    }
}

/*
 * Wraps background provider loading in a modal spinner. Before the work it shows a non-cancelable
 * progress dialog and sends an analytics event; the work itself is delegated to runInBackground,
 * and afterwards the dialog is dismissed.
 */
package valnorel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class ProviderLoadTask extends AsyncTask<Void, Void, Void> {
    private ProgressDialog progressDialog;

    private ValnorelApp app;
    Activity mActivity;

    @Override
    protected Void doInBackground(Void... addFromServerBukt) {
        return runInBackground(addFromServerBukt);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        hideProgressDialog(aVoid);
    }

    /**
     * The default work does nothing and returns null; subclasses override this rather than
     * doInBackground.
     */
    protected Void runInBackground(Void... aVoid) {
        return null;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the work, so mActivity and app must be set before
        // execute().
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(app.getString(R.string.loading_data_message));

        progressDialog.show();
        AppUtils.sendEvent( "A Providers Category", "A Providers Event", "A Existing Provider");
    }

    protected void hideProgressDialog(Void addFromServerBukt) {
        progressDialog.dismiss();
    }
}

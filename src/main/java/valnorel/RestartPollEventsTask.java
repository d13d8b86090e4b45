/*
 * Restarts PollEventsService as an AsyncTask while showing a progress dialog that cannot be
 * cancelled. onPreExecute registers a receiver for the service's started and stopped broadcasts
 * and shows the dialog. doInBackground calls AppUtils.prepareForQuit and sends the service an
 * intent with internal_force_stop if the service is running; otherwise it starts the service
 * directly. The receiver starts the service again on the stopped broadcast. On the started
 * broadcast it dismisses the dialog, notifies the RestartListener and unregisters itself.
 * onRestartDone runs when doInBackground returns, not when the started broadcast arrives.
 */
package valnorel;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.phone.PollEventsService;

public class RestartPollEventsTask extends AsyncTask<Void, Void, Void> {

    private class ServiceStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("PollEventsService.SERVICE_STOPPED")) {
                // Starting the service again after the stopped broadcast completes the
                // stop-then-start cycle.
                context.startService(new Intent(context, PollEventsService.class));
            } else if (intent.getAction().equals("PollEventsService.SERVICE_STARTED")) {
                finish();
            }
        }
    }

    public static interface RestartListener {

        public void onRestartFinished();
    }

    private Context context;

    private RestartListener listener;

    private ProgressDialog progressDialog;

    /**
     * One receiver per task, so the same object is registered in onPreExecute and unregistered in
     * finish.
     */
    private final ServiceStateReceiver serviceReceiver = new ServiceStateReceiver();

    public RestartPollEventsTask(Context context) {
        this.context = context;
    }

    public RestartPollEventsTask(Context context, RestartListener listener) {
        this.context = context;
        this.listener = listener;
    }

    protected void onRestartDone(Void result) {}

    @Override
    protected Void doInBackground(Void... params) {
        return restartService(params);
    }

    @Override
    protected void onPreExecute() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("PollEventsService.SERVICE_STARTED");
        filter.addAction("PollEventsService.SERVICE_STOPPED");
        // Registered on the main thread before doInBackground begins, so state broadcasts sent
        // after the restart request are received.
        context.registerReceiver(serviceReceiver, filter);

        showProgressDialog();
    }

    @Override
    protected void onPostExecute(Void result) {
        onRestartDone(result);
    }

    protected Void restartService(Void... params) {

        if (PollEventsService.isRunning()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                AppUtils.logException("RestartPollEvents", e);
            }

            // Runs only when the service is running; the stop itself is left to the service that
            // receives the intent below.
            AppUtils.prepareForQuit();

            Intent i = new Intent(context, PollEventsService.class);
            i.putExtra("internal_force_stop", true);

            context.startService(i);

        } else {
            // When the service is not running, there is no stopped broadcast; the started
            // broadcast alone leads to finish.
            context.startService(new Intent(context, PollEventsService.class));
        }

        return null;
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        progressDialog.show();

        // After show, the dialog content is replaced with the progress_loading layout, whose text
        // includes the application name.
        View view = View.inflate(context, R.layout.progress_loading, null);
        TextView text = (TextView)view.findViewById(R.id.screen_wait_text);
        String appName = context.getResources().getString(R.string.application_name);
        String message = context.getString(R.string.poll_event_service_restart_dialog_msg, appName);
        text.setText(message);

        progressDialog.setContentView(view);
    }

    private void finish() {

        // Receivers registered without a handler get onReceive on the main thread, so the dialog
        // can be dismissed here directly.
        progressDialog.dismiss();

        if (listener != null) {
            listener.onRestartFinished();
        }

        context.unregisterReceiver(serviceReceiver);
    }
}

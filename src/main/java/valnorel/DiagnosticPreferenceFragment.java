/*
 * Runs the diagnostics settings for debug logs kept in the "log/" directory under the app files
 * path. Toggling the debug-log checkbox creates that directory if needed and starts or pauses
 * logging through VoipContext. The delete entry opens a delete dialog only while logging is
 * enabled. The send entry collects logs, offers to mail every file in the directory, then offers
 * to delete the current log file. The delete entry's summary, worked out once in onCreate, shows
 * the directory size in megabytes or a no-log message.
 */
package valnorel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.content.FileProvider;
import android.view.Window;
import android.widget.Toast;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class DiagnosticPreferenceFragment extends BasePreferenceFragment {

    private ValnorelApp app;
    private VoipContext logger;

    private CheckBoxPreference debugLogPref;
    private Preference deleteLogPref;
    private Preference sendLogPref;
    private Preference latencyPref;

    /**
     * Both singletons are taken when the fragment is constructed and are reused by all the
     * listeners below.
     */
    public DiagnosticPreferenceFragment() {
        app = ValnorelApp.getInstance();
        logger = VoipContext.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        debugLogPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_debug_log));
        debugLogPref.setOnPreferenceChangeListener(new DebugLogChangeListener());

        deleteLogPref = findPreference(getString(R.string.pref_key_delete_debug_log));
        deleteLogPref.setOnPreferenceClickListener(new DeleteLogClickListener());
        // The summary is computed only here, so it shows the log size from when the screen was
        // created.
        updateDeleteLogSummary();

        sendLogPref = findPreference(getString(R.string.pref_key_sent_debug_log));
        sendLogPref.setOnPreferenceClickListener(new SendLogClickListener());

        latencyPref = findPreference(getString(R.string.pref_key_latency_check));
        // The latency entry does nothing on click and returns false, so the click stays unhandled.
        latencyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });
    }

    @Override
    public int getPreferencesResId() {
        return R.xml.diagnostic_preference;
    }

    @Override
    public int getTitleResId() {
        return R.string.config_label_diagnostic;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences p, String key) {   }

    /**
     * Adds up the byte lengths of every file below f, recursing into subdirectories. The total is
     * a double so formatLogSize can divide it without integer truncation.
     */
    public double getDirectorySize(File f) {
        double size = 0;
        File[] files = f.listFiles();

        for (File file: files) {
            if (file.isFile()) {
                size += file.length();
            } else {
                size += getDirectorySize(file);
            }
        }

        return size;
    }

    private void updateDeleteLogSummary() {
        File logFiles = new File(FeatureFlags.getAppFilesPath() + "log/");
        String summary;

        if (logFiles.exists()) {
            if(logFiles.list().length != 0) {
                String logSizeStr = formatLogSize(logFiles);
                summary = getString(R.string.delete_debug_log_summary, logSizeStr);
                deleteLogPref.setSummary(summary);
            } else {
                summary = getString(R.string.delete_debug_log_file_not_existing_summary);
                deleteLogPref.setSummary(summary);
            }
        }
        else {
            summary = getString(R.string.delete_debug_log_file_not_existing_summary);
            deleteLogPref.setSummary(summary);
        }
    }

    private String formatLogSize(File f) {
        String sizeUnit = getString(R.string.network_statistics_megabyte);
        final double logSize = getDirectorySize(f);
        final double convertSize = 1024 * 1024;
        // Converts bytes to megabytes of 1024 * 1024 bytes with at most two decimals: 3670016
        // bytes gives 3.5 and so "3.5", and 1500000 bytes gives about 1.4305 and so "1.43".
        String formatedLogSize = new DecimalFormat("##.##").format(logSize / convertSize);

        return formatedLogSize + sizeUnit;
    }

    private void showSendLogDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.send_debug_log_mail_msg));
        // Back and outside touches do not close the dialog, so the user has to choose a button.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.send_mail),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Logging is paused and the checkbox is cleared before the files are mailed. A
                    // ServiceException is logged and the send still goes on.
                    logger.onPause();
                } catch (ServiceException e) {
                    AppUtils.logException("DiagnosticPreferenceFragment", e);
                }
                debugLogPref.setChecked(false);

                sendLogByEmail();
                dialog.dismiss();
                // The clear dialog appears right after the send intent starts, without waiting for
                // the mail app to return.
                showClearLogDialog();
            }
        });

        builder.setNegativeButton(getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    private void sendLogByEmail() {
        ArrayList<Uri> uris;
        File logFilesDir = new File(FeatureFlags.getAppFilesPath() + "log/");
        uris = getLogFileUris(logFilesDir);

        String address = getResources().getString(R.string.native_crash_email_destination_address);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        // The subject lists the app name and version, the library revision, the device
        // manufacturer, brand and model, and the Android release, one per line.
        intent.putExtra(Intent.EXTRA_SUBJECT, "Examplephone for Android debug log\n"
                + getString(R.string.about_title, getString(R.string.application_name), app.versionName) + "\n"
                + getString(R.string.about_label_library_revision, logger.getLibraryRevision() + "\n"
                + getString(R.string.about_label_manufacturer, Build.MANUFACTURER) + "\n"
                + getString(R.string.about_label_brand, Build.BRAND) + "\n"
                + getString(R.string.about_label_model, Build.MODEL) + "\n"
                + getString(R.string.sent_mail_android_version, Build.VERSION.RELEASE)));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the FileProvider URIs, and
        // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);

    }

    /**
     * Returns a content URI for each regular file directly in the directory and skips
     * subdirectories. The authority must match a FileProvider declared for the app, or
     * getUriForFile throws IllegalArgumentException.
     */
    private ArrayList<Uri> getLogFileUris(File logFilesDir) {
        ArrayList<Uri> uris = new ArrayList<Uri>();

        File[] logFilesNames = logFilesDir.listFiles();
        for (File fileName : logFilesNames) {
            if(!fileName.isDirectory()) {
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.voxsun.www.fileprovider", fileName);
                uris.add(uri);
            }
        }

        return uris;
    }

    private void showClearLogDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.clear_devug_log_msg));
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes deletes only the single file named by LogFileWriter, not the rest of the log
                // directory.
                File logFile = new File(LogFileWriter.getLogFilePath());
                logFile.delete();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.plain_no),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    class SendLogClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Logs are collected first so the directory check below sees them. The send dialog
            // appears only when the directory exists and holds at least one entry; otherwise a
            // toast says no log exists.
            LogCollector.collectLogs();
            File logFilesDir = new File(FeatureFlags.getAppFilesPath() + "log/");
            if(logFilesDir.exists()){
                if (logFilesDir.list().length != 0) {
                    showSendLogDialog();
                } else {
                    ToastUtils.showToast(getActivity(), R.string.delete_debug_log_file_not_existing_summary);
                }
            } else {
                ToastUtils.showToast(getActivity(), R.string.delete_debug_log_file_not_existing_summary);
            }
            // Returning false leaves the click unhandled by this listener.
            return false;
        }
    }

    class DeleteLogClickListener implements Preference.OnPreferenceClickListener {

        DeleteLogClickListener() {
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The enabled flag is read from the checkbox's SharedPreferences and is false when
            // unset.
            SharedPreferences sp = debugLogPref.getSharedPreferences();
            boolean isDebugLogEnabled = sp.getBoolean(getString(R.string.pref_key_enable_debug_log), false);

            if (isDebugLogEnabled) {
                DeleteDebugLogDialog deleteDialog = new DeleteDebugLogDialog(getActivity());
                deleteDialog.show(getFragmentManager());
            } else {
                Toast.makeText(getActivity(), getString(R.string.debug_log_not_enabled_msg),
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    class DebugLogChangeListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object isChecked) {
            File logFilesDir = new File(FeatureFlags.getAppFilesPath()+"log/");
            if(!logFilesDir.exists()){
                // mkdir creates only the last directory level.
                logFilesDir.mkdir();
            }
            // The method returns true whatever the service does, so the new checkbox state is
            // stored even when a ServiceException is caught and logged.
            try {
                if ((Boolean) isChecked) {
                    logger.startDebugLog();
                } else {
                    logger.onPause();
                }
            } catch (ServiceException e) {
                AppUtils.logException("DiagnosticPreferenceFragment", e);
            }

            return true;
        }
    }
}

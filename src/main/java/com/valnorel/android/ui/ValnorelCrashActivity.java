/*
 * Shows a crash report prompt with a send and a cancel button, and hands debug files to a mail app
 * addressed from the native_crash_email_destination_address resource. The presence of the
 * "is_native_crash" extra picks the path. For a native crash, every regular file in the dump
 * directory is attached, and afterwards a non-cancelable dialog offers to empty that directory.
 * Otherwise the debug log, when present, is attached, and the Exception in the "exception" extra
 * is logged through AppUtils. Files go out as FileProvider content URIs, and the mail app reads
 * them through the read grant on the send intent.
 */
package com.valnorel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.io.File;
import java.util.ArrayList;

import valnorel.AppUtils;
import valnorel.VoipContext;

public class ValnorelCrashActivity extends Activity {

    /**
     * Used only for the app version name in the mail subject.
     */
    private ValnorelApp app;
    /**
     * Supplies the debug log path and the library revision shown in the subject.
     */
    private VoipContext logManager;

    /**
     * Both singletons are fetched at construction, before onCreate runs, so every handler below
     * can use them.
     */
    public ValnorelCrashActivity() {
        this.app = ValnorelApp.getInstance();
        this.logManager = VoipContext.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.valnorel_crash_dialog_laout);

        Intent intent = getIntent();

        // Only the presence of the extra counts, not its value; the flag is final so both click
        // listeners can capture it.
        final boolean isNativeCrash = intent.hasExtra("is_native_crash");

        TextView tv = (TextView) findViewById(R.id.message);
        tv.setText(getString(R.string.send_debug_mail_dialog_msg));

        Button saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setText(getString(R.string.send_mail));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNativeCrash) {
                    // Takes all regular files directly in the dump directory; a missing directory
                    // gives an empty list and the mail still opens.
                    ArrayList<Uri> uris = collectFiles(new File(ValnorelApp.getDumpDir()));

                    sendCrashEmail(uris);
                    // This branch does not finish the activity itself: the dialog cannot be
                    // cancelled and its only button clears the directory and finishes.
                    showClearLogDialog(ValnorelApp.getDumpDir());
                } else {
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    // The debug log is attached when one has been written.
                    String debugLog = logManager.getDebugLogFilename();
                    if (debugLog != null) {
                        uris.add(FileProvider.getUriForFile(ValnorelCrashActivity.this, "com.voxsun.www.fileprovider", new File(debugLog)));
                    }
                    sendCrashEmail(uris);
                    // getIntent() is the intent read in onCreate, so the logged exception is the
                    // one passed when this screen was opened.
                    logCrash(getIntent());
                    finish();
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setText(getString(R.string.button_cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNativeCrash) {
                    // Declining a native report deletes the dump files without sending them;
                    // declining a non-native one only logs the exception.
                    clearDirectory(ValnorelApp.getDumpDir());
                } else {
                    logCrash(getIntent());
                }
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides any soft keyboard over this window each time the activity comes back to the front;
        // HIDE_NOT_ALWAYS leaves one that was shown with SHOW_FORCED.
        InputMethodManager inputMgr = (InputMethodManager) getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        inputMgr.hideSoftInputFromWindow(getWindow().getDecorView()
                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Builds a multi-attachment send intent. The recipient comes from a string resource, and the
     * subject carries the app name and version, library revision, device manufacturer, brand,
     * model and Android release. The body is a prompt for reproduction steps. An empty list still
     * opens the mail, with no attachments.
     */
    private void sendCrashEmail(ArrayList<Uri> uri) {
        String defaultMail = getResources().getString(R.string.native_crash_email_destination_address);
        Intent sendIntent = new Intent(
                Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("plain/text");
        sendIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{defaultMail});
        sendIntent
                .putExtra(
                        Intent.EXTRA_SUBJECT,
                        "Valnorel for Android crash report"
                                + "\n"
                                + getString(
                                R.string.about_title,
                                getString(R.string.application_name),
                                app.versionName)
                                + "\n"
                                + getString(
                                R.string.about_label_library_revision,
                                logManager.getLibraryRevision()
                                + "\n"
                                + getString(
                                R.string.about_label_manufacturer,
                                android.os.Build.MANUFACTURER)
                                + "\n"
                                + getString(
                                R.string.about_label_brand,
                                android.os.Build.BRAND)
                                + "\n"
                                + getString(
                                R.string.about_label_model,
                                android.os.Build.MODEL)
                                + "\n"
                                + getString(
                                R.string.sent_mail_android_version,
                                android.os.Build.VERSION.RELEASE))
                );
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Steps to reproduce the error:\n");
        sendIntent.putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, uri);

        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant covers the content URIs in EXTRA_STREAM; without it the receiving app
        // could not open them.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(sendIntent);
    }

    /**
     * Returns content URIs for the files directly under dir and skips subdirectories without
     * descending into them. listFiles gives null when dir is not a readable directory, which
     * yields an empty list. getUriForFile throws IllegalArgumentException for a file outside the
     * paths configured for that authority.
     */
    private ArrayList<Uri> collectFiles(File dir) {
        ArrayList<Uri> uris = new ArrayList<Uri>();

        File[] files = dir.listFiles();
        if (files == null) {
            return uris;
        }

        for (File file : files) {
            if (!file.isDirectory()) {
                uris.add(FileProvider.getUriForFile(this, "com.voxsun.www.fileprovider", file));
            }
        }

        return uris;
    }

    /**
     * The parameter is a directory path. The dialog's only button clears that directory, dismisses
     * the dialog and finishes the activity.
     */
    private void showClearLogDialog(final String uri) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.clear_devug_log_msg));
        dialog.setCancelable(false);
        dialog.setNeutralButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                clearDirectory(uri);
                paramDialogInterface.dismiss();
                ValnorelCrashActivity.this.finish();
            }
        });

        Dialog alerMessage = dialog.create();
        alerMessage.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alerMessage.show();
    }

    /**
     * Deletes only the direct entries of dirPath and ignores each delete result. A non-empty
     * subdirectory stays because File.delete fails on it, and a path that is not a directory is
     * left alone.
     */
    private void clearDirectory(String dirPath) {
        File dir = new File(dirPath);
        if (dir.isDirectory()) {
            String[] files = dir.list();
            for (int i = 0; i < files.length; i++) {
                new File(dirPath, files[i]).delete();
            }
        }
    }

    /**
     * Reads the Serializable under "exception" from the intent extras and passes it to
     * AppUtils.logException with this class's tag.
     */
    private void logCrash(Intent intent) {
        Bundle bundle = intent.getExtras();
        Exception e = (Exception) bundle.getSerializable("exception");
        AppUtils.logException("ValnorelCrashActivity", e);
    }
}

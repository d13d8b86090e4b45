package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.io.File;
import java.util.ArrayList;

/**
 * Offers to mail the crash dumps left in the dump directory. Sending opens the mail app with the
 * files attached and then asks whether to clear them; cancelling deletes them unsent.
 */
public class DebugMailDialog extends BaseDialogFragment {

    /**
     * The dump directory is read once, when the dialog object is created.
     */
    private final String dumpDir = ValnorelApp.getDumpDir();

    public DebugMailDialog(Activity activity) {
        builder()
                .setMessage(activity.getString(R.string.send_debug_mail_dialog_msg))
                .setPositiveButton(activity.getString(R.string.send_mail))
                .setNegativeButton(activity.getString(R.string.button_cancel));
        // Only the two buttons close it, so the dumps are either sent or deleted.
        setCancelable(false);
        tag = "DebugMailDialogController";
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);
        Activity activity = getActivity();
        sendDumps(activity);
        new ClearDebugLogDialog(activity).show(activity.getFragmentManager());
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        super.onNegativeButton(view, dialog);
        DebugMailStartupAction.clearDirectory(dumpDir);
    }

    /**
     * Attaches the plain files directly inside the dump directory; subdirectories are skipped.
     */
    private void sendDumps(Activity activity) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        File[] files = new File(dumpDir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    uris.add(FileProvider.getUriForFile(activity, "com.voxsun.www.fileprovider", file));
                }
            }
        }

        ValnorelApp app = ValnorelApp.getInstance();
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                activity.getString(R.string.native_crash_email_destination_address)});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Valnorel for Android crash report\n"
                + activity.getString(R.string.about_title,
                        activity.getString(R.string.application_name), app.versionName) + "\n"
                + activity.getString(R.string.about_label_manufacturer, Build.MANUFACTURER) + "\n"
                + activity.getString(R.string.about_label_model, Build.MODEL) + "\n"
                + activity.getString(R.string.sent_mail_android_version, Build.VERSION.RELEASE));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log2.log("DebugMailDialog", "No app to send the crash dumps: " + e.getMessage());
        }
    }
}

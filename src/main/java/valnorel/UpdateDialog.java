package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

/**
 * Dialogue for showing to the user that a new version is available
 */

public class UpdateDialog extends Dialog
{
    private ValnorelApp app = ValnorelApp.getInstance();
    // display the dialog only if we need it
    static boolean shouldShowUpdate = true;

    /**
     * The store link is built from this app's own package name, so it opens this app's page.
     */
    public UpdateDialog(final Context context)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_valnorel_dialog);

        Button update = (Button) findViewById(R.id.updateButton);
        update.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the store in its own task rather than on top of this app's back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=" + app.getPackageName()));

                // Null when no app handles market: links. The check avoids an
                // ActivityNotFoundException from startActivity.
                if (intent.resolveActivity(app.getPackageManager()) != null)
                {
                    context.startActivity(intent);
                }
                else
                {
                    ToastUtils.showToast(context, R.string.can_not_access_google_play_store);
                }

                // The dialog closes whether or not the store could be opened.
                UpdateDialog.this.dismiss();
            }
        });

        Button cancel = (Button) findViewById(R.id.cancelButton);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UpdateDialog.this.dismiss();
            }
        });

    }

    public static void setShouldShowUpdate(boolean value)
    {
        shouldShowUpdate = value;
    }

    /**
     * Compares two version strings with the dots removed. When their lengths differ,
     * the shorter one is padded with trailing zeros to the length of the longer one.
     *
     * @param currentVersion the installed version
     * @param anotherVersion the version to compare with
     * @return true if anotherVersion is newer than currentVersion
     */
    static boolean isNewerVersion(String currentVersion, String anotherVersion)
    {
        boolean result = true;
        int version = currentVersion.length();
        int anotherVersionLength = anotherVersion.length();

        // With equal lengths the whole values are compared: "5010" and "5011" give 5010 < 5011, so
        // true. Empty or non-digit input throws NumberFormatException.
        if (version == anotherVersionLength)
        {
            int current = Integer.valueOf(currentVersion);
            int another = Integer.valueOf(anotherVersion);
            result = current < another ? true : false;
        }
        else if (version > anotherVersionLength)
        {
            // The shorter other version is padded with trailing zeros: "3101" and "311" compare
            // 3101 with 3110, so true.
            int current = Integer.valueOf(currentVersion);
            int another = Integer.valueOf(padWithZeros(anotherVersion, version));
            result = current < another ? true : false;
        }
        else
        {
            // The shorter current version is padded with trailing zeros: "31" and "315" compare 310
            // with 315, so true.
            int current = Integer.valueOf(padWithZeros(currentVersion, anotherVersionLength));
            int another = Integer.valueOf(anotherVersion);
            result = current < another ? true : false;
        }
        return result;

    }

    private static String padWithZeros(String value, int length)
    {
        StringBuilder padded = new StringBuilder(value);
        while (padded.length() < length)
        {
            padded.append('0');
        }
        return padded.toString();
    }

}

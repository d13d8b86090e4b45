package valnorel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.voxsun.www.R;

/**
 * The time-limited version's notice. Before the expiry date it tells the user when the version
 * expires; after it, it says the version has expired and can only be closed by quitting the app.
 */
public class TrialExpiredDialog extends DialogFragment {
    private static final String ARG_EXPIRED = "expired";

    public TrialExpiredDialog() {
    }

    public TrialExpiredDialog(boolean expired) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_EXPIRED, expired);
        setArguments(args);
    }

    public void show(FragmentManager manager) {
        show(manager, "TrialExpiredDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments (never the case when built by the constructor) it counts as expired.
        boolean expired = getArguments() == null || getArguments().getBoolean(ARG_EXPIRED, true);
        String expireDate = AppUtils.getExpireDateString();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (expired) {
            // Neither back nor a touch outside closes it; the only way on is to quit.
            setCancelable(false);
            builder.setMessage(getString(R.string.limited_version_expired_msg, expireDate))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                            AppUtils.exitApp();
                        }
                    });
        } else {
            builder.setMessage(getString(R.string.limited_version_msg, expireDate))
                    .setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }
}

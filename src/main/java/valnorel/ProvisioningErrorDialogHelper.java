package valnorel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.voxsun.www.R;

import java.util.Map;

/**
 * Fills the provisioning error dialog with the settings that could not be used: per provisioned
 * account (by its position, counted from 1) one line per setting with the value that was given,
 * or the note that it was missing.
 */
public class ProvisioningErrorDialogHelper extends DialogHelper {
    private final Map<Integer, Map<String, String>> errors;

    public ProvisioningErrorDialogHelper(Context context, Map<Integer, Map<String, String>> errors) {
        super(context);
        this.errors = errors;
    }

    @Override
    protected void fillView(View view) {
        TextView list = (TextView) view.findViewById(R.id.provisioning_error_list);
        if (list == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Integer, Map<String, String>> account : errors.entrySet()) {
            if (account.getValue().isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(context.getString(R.string.provisioning_error_dialog_account, account.getKey() + 1));
            for (Map.Entry<String, String> setting : account.getValue().entrySet()) {
                text.append('\n').append(setting.getKey()).append(": ").append(setting.getValue());
            }
        }
        list.setText(text);
    }
}

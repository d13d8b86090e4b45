package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.voxsun.www.R;

/**
 * The app's standard dialog: a layout with a title (alertTitle), a message (message in
 * messagePanel) and a button panel (buttonPanel with button1 positive, button2 negative), filled
 * from {@link #builder()}. The positive button is always there (OK unless set) and the negative
 * one only when it has a text; both dismiss the dialog.
 */
public class BaseDialogFragment extends DialogFragmentBase implements DialogHelper.DialogButtonListener {

    private int layoutResource = R.layout.dialog_base;

    public BaseDialogFragment() {
    }

    /**
     * Replaces the dialog layout. It must hold the standard parts that should appear.
     */
    public void setLayoutResource(int layoutResource) {
        this.layoutResource = layoutResource;
    }

    public int getLayoutId() {
        return layoutResource;
    }

    /**
     * The helper that makes the framework dialog around the inflated layout. Subclasses return
     * their own to fill their parts of it.
     */
    public DialogHelper createHelper(Context context) {
        return new DialogHelper(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        View view = LayoutInflater.from(activity).inflate(getLayoutId(), null);
        Dialog dialog = createHelper(activity).createDialog(view);

        bindTitleAndMessage(view);
        bindButtons(view, dialog);
        onViewCreated(view);
        return dialog;
    }

    /**
     * Called once the standard parts of the view are filled and before the dialog is shown.
     * Subclasses hide, fill or rewire their own parts here; the base has nothing more to do.
     */
    public void onViewCreated(View view) {
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDismiss();
    }

    /**
     * Called whenever the dialog goes away: a button, back, a touch outside or dismiss(FM).
     */
    public void onDismiss() {
    }

    private void bindTitleAndMessage(View view) {
        Builder texts = builder();

        TextView title = (TextView) view.findViewById(R.id.alertTitle);
        if (title != null) {
            title.setText(texts.getTitle());
            title.setVisibility(texts.getTitle() != null ? View.VISIBLE : View.GONE);
        }

        TextView message = (TextView) view.findViewById(R.id.message);
        if (message != null) {
            message.setText(texts.getMessage());
        }
        View messagePanel = view.findViewById(R.id.messagePanel);
        if (messagePanel == null) {
            messagePanel = message;
        }
        if (messagePanel != null) {
            messagePanel.setVisibility(texts.getMessage() != null ? View.VISIBLE : View.GONE);
        }
    }

    private void bindButtons(final View view, final Dialog dialog) {
        Builder texts = builder();

        TextView positive = (TextView) view.findViewById(R.id.button1);
        if (positive != null) {
            String text = texts.getPositiveButton();
            positive.setText(text != null ? text : view.getContext().getString(android.R.string.ok));
            positive.setVisibility(View.VISIBLE);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPositiveButton(view, dialog);
                }
            });
        }

        TextView negative = (TextView) view.findViewById(R.id.button2);
        if (negative != null) {
            if (texts.getNegativeButton() != null) {
                negative.setText(texts.getNegativeButton());
                negative.setVisibility(View.VISIBLE);
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNegativeButton(view, dialog);
                    }
                });
            } else {
                negative.setVisibility(View.GONE);
            }
        }
    }
}

package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * Makes the framework dialog around a dialog fragment's inflated layout. Subclasses fill the parts
 * of the view that belong to them before the dialog is made.
 */
public class DialogHelper {

    /**
     * Told about the clicks on a dialog's buttons, with the dialog's view and the dialog.
     */
    public interface DialogButtonListener {
        void onPositiveButton(View view, Dialog dialog);

        void onNegativeButton(View view, Dialog dialog);
    }

    protected final Context context;

    public DialogHelper(Context context) {
        this.context = context;
    }

    /**
     * The view is the whole dialog, title and buttons included, so the window gets no title of
     * its own. An activity context becomes the owner activity.
     */
    public Dialog createDialog(View view) {
        fillView(view);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (context instanceof Activity) {
            dialog.setOwnerActivity((Activity) context);
        }
        onDialogCreated(dialog);
        return dialog;
    }

    /**
     * Fills this helper's parts of the view. The plain helper owns none.
     */
    protected void fillView(View view) {
    }

    /**
     * Adjusts the new dialog before it is shown. The plain helper leaves it as it is.
     */
    protected void onDialogCreated(Dialog dialog) {
    }
}

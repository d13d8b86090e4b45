/*
 * Window dialog without the platform title bar that lays out its own title, a content slot and up
 * to two buttons. The title, custom view and buttons are only stored until onCreate applies them,
 * so they must be set before the dialog is first shown. A custom view takes the content
 * placeholder's place at the same child index, and each button runs its action with this dialog.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.voxsun.www.R;

public class PreferenceDialog extends Dialog {

    /**
     * Whatever holds the content slot: the placeholder from the layout, then the custom view after
     * it is replaced.
     */
    private View contentView;
    private View customView;

    private CharSequence title;
    private DialogButton button1;
    private DialogButton button2;

    public PreferenceDialog(Context context) {
        super(context);
    }

    public PreferenceDialog(Context context, CharSequence title) {
        super(context);
        this.title = title;
    }

    /**
     * contentView is set in onCreate; before then it is null and this call throws
     * NullPointerException.
     */
    public void removeContent() {
        ViewGroup contentParent = getContentParent();
        contentParent.removeView(contentView);
    }

    public void setButton1(DialogButton button) {
        button1 = button;
    }

    public void setButton2(DialogButton button) {
        // Order rule: the second button can be set only after the first, otherwise
        // IllegalStateException.
        if (button1 == null) {
            throw new IllegalStateException("Button 1 must be added first.");
        }

        this.button2 = button;
    }

    public void setCustomView(View view) {
        customView = view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this
        // precedes setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);

        setContentView(R.layout.preference_dialog);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(this.title);
        title.setTextColor(ThemeColorResolver.getInstance().getColor(R.color.reverse_primary_background));

        contentView = findViewById(R.id.content);
        if (customView != null) {
            replaceContentWith(customView);
        }

        TextView button1 = (TextView) findViewById(R.id.button_1);
        View buttonDivider = findViewById(R.id.button_divider);
        TextView button2 = (TextView) findViewById(R.id.button_2);
        // Each button view is made visible only by bindButton; unused buttons keep their
        // visibility from the layout.
        if (this.button1 != null) {
            bindButton(button1, this.button1);
        }
        if (this.button2 != null) {
            bindButton(button2, this.button2);
            // The divider is shown only when a second button exists.
            buttonDivider.setVisibility(View.VISIBLE);
        }

    }

    private void bindButton(TextView button, final DialogButton buttonParams) {
        button.setText(buttonParams.getName());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action receives this dialog so it can dismiss or read it.
                buttonParams.getAction().perform(PreferenceDialog.this);
            }
        });
        button.setVisibility(View.VISIBLE);
    }

    private void replaceContentWith(View view) {
        ViewGroup contentParent = getContentParent();
        // The index is read before removal so the custom view takes the placeholder's exact
        // position.
        int indexInParent = contentParent.indexOfChild(contentView);

        ViewGroup customContentParent = (ViewGroup) view.getParent();
        // A view can have only one parent, and addView throws IllegalStateException if it is still
        // attached elsewhere.
        if (customContentParent != null) {
            customContentParent.removeView(view);
        }
        removeContent();
        contentParent.addView(view, indexInParent);
        contentView = view;
    }

    private ViewGroup getContentParent() {
        return (ViewGroup) contentView.getParent();
    }

    public interface DialogButtonAction {
        void perform(Dialog dialog);
    }

    public static class DialogButton {
        private String name;
        private DialogButtonAction action;

        public DialogButton(String name, DialogButtonAction action) {
            // Both the label and the action are required.
            if (name == null || action == null) {
                throw new IllegalArgumentException("Missing argument to create Button properties.");
            }

            this.name = name;
            this.action = action;
        }

        public String getName() {
            return name;
        }

        public DialogButtonAction getAction() {
            return action;
        }
    }

    /**
     * Action that only dismisses the dialog; PreferenceStyler uses it for cancel buttons.
     */
    public static class DismissAction implements DialogButtonAction {

        @Override
        public void perform(Dialog dialog) {
            dialog.dismiss();
        }

    }

}

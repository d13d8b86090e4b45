package valnorel;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * Base of the app's dialog fragments (framework DialogFragment): holds the texts set through
 * {@link #builder()} and shows or dismisses the dialog under its tag.
 */
public abstract class DialogFragmentBase extends DialogFragment {

    /**
     * The fragment tag the dialog is shown and found under. Subclasses set their own in the
     * constructor.
     */
    protected String tag = getClass().getSimpleName();

    private final Builder builder = new Builder();

    /**
     * The title, message and button texts, read when the dialog is created. Set them before the
     * dialog is shown.
     */
    public Builder builder() {
        return builder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            builder.setTitle(savedInstanceState.getString("DialogFragmentBase.title", builder.getTitle()))
                    .setMessage(savedInstanceState.getString("DialogFragmentBase.message", builder.getMessage()))
                    .setPositiveButton(savedInstanceState.getString("DialogFragmentBase.positive", builder.getPositiveButton()))
                    .setNegativeButton(savedInstanceState.getString("DialogFragmentBase.negative", builder.getNegativeButton()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("DialogFragmentBase.title", builder.getTitle());
        outState.putString("DialogFragmentBase.message", builder.getMessage());
        outState.putString("DialogFragmentBase.positive", builder.getPositiveButton());
        outState.putString("DialogFragmentBase.negative", builder.getNegativeButton());
    }

    /**
     * Adds the dialog to the given manager under {@link #tag}.
     */
    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, tag);
    }

    /**
     * Dismisses the dialog shown under {@link #tag} in the given manager. That may be another
     * instance than this one, when the manager has recreated the fragment; if none is found there,
     * this instance is dismissed if it is shown.
     */
    public void dismiss(FragmentManager fragmentManager) {
        Fragment shown = fragmentManager != null ? fragmentManager.findFragmentByTag(tag) : null;
        DialogFragment target = shown instanceof DialogFragment ? (DialogFragment) shown : this;
        if (target.isAdded()) {
            target.dismiss();
        }
    }

    /**
     * Texts of a dialog. Each setter returns the builder so the calls can be chained; a text left
     * null is not shown.
     */
    public static class Builder {
        private String title;
        private String message;
        private String positiveButton;
        private String negativeButton;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text) {
            this.positiveButton = text;
            return this;
        }

        public Builder setNegativeButton(String text) {
            this.negativeButton = text;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getPositiveButton() {
            return positiveButton;
        }

        public String getNegativeButton() {
            return negativeButton;
        }
    }
}

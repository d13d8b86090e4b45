package valnorel;

import android.os.Bundle;

/**
 * Base class for presenters that keep a reference to their UI model.
 */
public abstract class CallPresenter<U extends CallView> {

    private U model;

    /** Sets the ui model that this presenter will manipulate and show. */
    public void setModel(U model) {
        this.model = model;
    }

    /**
     * onRelease runs while the model is still set, so subclasses can use getModel there;
     * afterwards it returns null.
     */
    public final void release(U modelClassName) {
        onRelease(modelClassName);
        this.model = null;
    }
    public void onRelease(U modelClassName) {}
    public void onSaveInstanceState(Bundle outState) {}
    public void onRestoreInstanceState(Bundle state) {}
    public void onResume() {};
    public U getModel() { return model; }
}

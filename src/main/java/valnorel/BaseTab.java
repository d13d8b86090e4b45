package valnorel;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageButton;

import com.voxsun.www.R;

/**
 * One page of the main screen's tab pager: its icon in the tab strip, the fragment it shows, and
 * what the floating action button looks like and does while it is the current page.
 */
public abstract class BaseTab {

    protected final Context tabContext;

    protected BaseTab(Context context) {
        this.tabContext = context;
    }

    /**
     * Drawable shown for this tab in the tab strip.
     */
    public abstract int getIconResource();

    /**
     * Makes the fragment shown on this page; the pager calls it once per page instance.
     */
    public abstract Fragment createFragment();

    /**
     * Sets the floating action button's icon for this tab.
     */
    public abstract void bindButton(Context context, ImageButton button);

    /**
     * Handles a tap on the floating action button. Returns false to let the main screen open the
     * dialpad instead, which the tabs do unless they say otherwise.
     */
    public boolean handleTap() {
        return false;
    }

    /**
     * The dialpad icon of the floating action button.
     */
    public Drawable getDialIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.fab_ic_dial);
    }

    /**
     * The add icon of the floating action button.
     */
    public Drawable getAddIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.fab_ic_add);
    }
}

package valnorel;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import com.voxsun.www.R;

/**
 * Moves, shows and hides the main screen's floating action button. The button sits in the middle
 * of the screen (position 0), a quarter of the way to the end (1) or at the end (2); in between,
 * a page swipe moves it by its scroll offset.
 */
public class FabController {

    public static final int ALIGN_MIDDLE = 0;
    public static final int ALIGN_QUARTER_END = 1;
    public static final int ALIGN_END = 2;

    private static final int MOVE_DURATION = 300;
    private static final int SCALE_DURATION = 266;

    private final Activity activity;
    private final View container;
    private final ImageButton button;
    private final int buttonWidth;
    private final int marginEnd;
    private int screenWidth;

    public FabController(Activity activity, View container, ImageButton button) {
        this.activity = activity;
        this.container = container;
        this.button = button;
        final Resources resources = activity.getResources();
        this.buttonWidth = resources.getDimensionPixelSize(R.dimen.floating_action_button_width);
        this.marginEnd = resources.getDimensionPixelSize(R.dimen.floating_action_button_margin_right);
    }

    /**
     * Width of the area the button moves in; set once it is laid out. Until then every position
     * is the middle.
     */
    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setVisible(boolean visible) {
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the button's icon and its spoken description.
     */
    public void changeIcon(Drawable icon, String description) {
        if (button.getDrawable() != icon || !description.equals(button.getContentDescription())) {
            button.setImageDrawable(icon);
            button.setContentDescription(description);
        }
    }

    /**
     * Moves the button to one of the ALIGN_ positions, sliding when animate is set.
     */
    public void align(int position, boolean animate) {
        final float translationX = getTranslationX(position);
        if (animate) {
            container.animate().translationX(translationX).setDuration(MOVE_DURATION).start();
        } else {
            container.animate().cancel();
            container.setTranslationX(translationX);
        }
    }

    /**
     * Follows a swipe from the first page (middle) to the second (end): 0 keeps the middle, 1 is
     * the end, 0.5 half way.
     */
    public void setScrollOffset(float offset) {
        container.setTranslationX(offset * getTranslationX(ALIGN_END));
    }

    /**
     * Shows the button growing from nothing after the given delay in milliseconds.
     */
    public void scaleIn(int delayMs) {
        setVisible(true);
        container.animate().cancel();
        container.setScaleX(0f);
        container.setScaleY(0f);
        container.animate().scaleX(1f).scaleY(1f)
                .setStartDelay(delayMs)
                .setDuration(SCALE_DURATION)
                .setInterpolator(AnimationHelper.FAST_OUT_SLOW_IN)
                .start();
    }

    /**
     * Shrinks the button away and hides it when done.
     */
    public void scaleOut() {
        container.animate().cancel();
        container.animate().scaleX(0f).scaleY(0f)
                .setStartDelay(0)
                .setDuration(SCALE_DURATION)
                .setInterpolator(AnimationHelper.FAST_OUT_LINEAR_IN)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setVisible(false);
                        container.setScaleX(1f);
                        container.setScaleY(1f);
                    }
                })
                .start();
    }

    /**
     * Offset from the middle for a position. The end leaves the margin and half the button free,
     * so for a 1080 px wide area, a 168 px button and a 48 px margin the end is at 540 - 84 - 48 =
     * 408. In a right-to-left layout the offsets point the other way.
     */
    private float getTranslationX(int position) {
        float offset;
        switch (position) {
            case ALIGN_QUARTER_END:
                offset = screenWidth / 4f;
                break;
            case ALIGN_END:
                offset = screenWidth == 0 ? 0 : screenWidth / 2f - buttonWidth / 2f - marginEnd;
                break;
            case ALIGN_MIDDLE:
            default:
                offset = 0;
                break;
        }
        final boolean rtl = activity.getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        return rtl ? -offset : offset;
    }
}

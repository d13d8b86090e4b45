package valnorel;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Touch feedback for views before Lollipop, where ripple drawables don't exist: the view gets a
 * state list that shows the ripple colour, at the given alpha, while it is pressed (and, with
 * hover, while focused or hovered). Lollipop and later use ripple drawables from resources
 * instead.
 */
public final class RippleBuilder {

    private final View view;
    private int color = Color.BLACK;
    private float alpha = 0.2f;
    private boolean overlay;
    private boolean hover;
    private boolean borderless;

    private RippleBuilder(View view) {
        this.view = view;
    }

    /**
     * Starts a builder for the view (rippleColor/rippleAlpha/... then create()).
     */
    public static RippleBuilder on(View view) {
        return new RippleBuilder(view);
    }

    /**
     * Starts a builder for the view (color/alpha/... then build() or apply()).
     */
    public static RippleBuilder forView(View view) {
        return new RippleBuilder(view);
    }

    public RippleBuilder rippleColor(int color) {
        this.color = color;
        return this;
    }

    public RippleBuilder color(int color) {
        return rippleColor(color);
    }

    /**
     * Opacity of the feedback, 0 to 1.
     */
    public RippleBuilder rippleAlpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public RippleBuilder alpha(float alpha) {
        return rippleAlpha(alpha);
    }

    /**
     * Draws the feedback over the view's content (a FrameLayout's foreground) rather than behind
     * it.
     */
    public RippleBuilder rippleOverlay(boolean overlay) {
        this.overlay = overlay;
        return this;
    }

    /**
     * Also shows the feedback while the view is focused or hovered.
     */
    public RippleBuilder rippleHover(boolean hover) {
        this.hover = hover;
        return this;
    }

    public RippleBuilder hover(boolean hover) {
        return rippleHover(hover);
    }

    /**
     * Draws the feedback as a circle over the view instead of filling its rectangle.
     */
    public RippleBuilder borderless(boolean borderless) {
        this.borderless = borderless;
        return this;
    }

    /**
     * Whether a click waits for the feedback to finish. The state list shows with the press
     * itself and has nothing to wait for, so clicks are always delivered at once.
     */
    public RippleBuilder rippleDelayClick(boolean delayClick) {
        return this;
    }

    /**
     * Sets the feedback on the view and returns it.
     */
    public Drawable create() {
        final StateListDrawable states = new StateListDrawable();
        final Drawable pressed = createFeedback();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        if (hover) {
            states.addState(new int[]{android.R.attr.state_focused}, pressed);
            states.addState(new int[]{android.R.attr.state_hovered}, pressed);
        }
        if (overlay && view instanceof FrameLayout) {
            states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            ((FrameLayout) view).setForeground(states);
        } else {
            final Drawable current = view.getBackground();
            states.addState(new int[]{}, current != null ? current : new ColorDrawable(Color.TRANSPARENT));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(states);
            } else {
                view.setBackgroundDrawable(states);
            }
        }
        return states;
    }

    public Drawable build() {
        return create();
    }

    public Drawable apply() {
        return create();
    }

    private Drawable createFeedback() {
        final int alphaByte = Math.max(0, Math.min(255, Math.round(alpha * 255)));
        final int feedbackColor = Color.argb(alphaByte, Color.red(color), Color.green(color), Color.blue(color));
        if (borderless) {
            final GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(feedbackColor);
            return circle;
        }
        return new ColorDrawable(feedbackColor);
    }
}

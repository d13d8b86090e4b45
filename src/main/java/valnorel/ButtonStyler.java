/*
 * Builds in-call button backgrounds as state list drawables whose entries come from themed
 * resources, optionally wrapped in a ripple, and tints or untints one layer of an existing layered
 * background. Each private add helper loads a resource, tints it and appends one state entry. The
 * public builders call these helpers in a fixed order, because that order decides which entry
 * wins.
 */
package valnorel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;

import com.voxsun.www.R;

/**
 * Utility class to create drawables for buttons
 */
public final class ButtonStyler {
    /**
     * Only static helpers are offered, so no instance is ever created.
     */
    private ButtonStyler(){}

    /**
     * Returns a state list drawable for in call buttons
     */
    @RequiresApi(21)
    public static Drawable createStyledDrawable(Context context) {
        // The ripple uses the single accent color for every state.
        ColorStateList rippleColor = ColorStateList.valueOf(
                ThemeColorResolver.getInstance().getColor(R.color.incall_accent_color)
        );
        // A StateListDrawable uses the first entry whose state set matches, so the steps below run
        // from most to least specific: a checked and focused button matches the first entry, but
        // if the focused-only entry came first it would win and the checked look would be lost.
        StateListDrawable drawable = new StateListDrawable();


        // Replace checked and focused state colors
        addFocusCheckedState(context, drawable);


        // Replace unchecked and focused state colors
        addFocusedState(context, drawable);

        // Checked color
        addCheckedState(context, drawable);

        // Unchecked color
        addUncheckedState(context, drawable);

        // The state list becomes the ripple content and no mask is given.
        if (VersionCheck.isAtLeastLollipop()) {
            return new RippleDrawable(rippleColor, drawable, null);
        }

        return drawable;
    }

    /**
     * Only the focused and default entries are added, so a checked button looks the same as an
     * unchecked one.
     */
    @RequiresApi(21)
    public static Drawable createBasicDrawable(Context context) {
        ColorStateList rippleColor = ColorStateList.valueOf(
                ThemeColorResolver.getInstance().getColor(R.color.incall_accent_color)
        );

        StateListDrawable drawable = new StateListDrawable();

        // Replace unchecked and focused state colors
        addFocusedState(context, drawable);

        // Unchecked color
        addUncheckedState(context, drawable);

        if (VersionCheck.isAtLeastLollipop()) {
            return new RippleDrawable(rippleColor, drawable, null);
        }

        return drawable;
    }

    /**
     * Expects the view background to be a LayerDrawable with a layer of the given id. The layer is
     * wrapped so a tint list can be set, then stored back so the background draws the tinted
     * version.
     */
    public static void tintLayer(Context context, View view, int id) {
        LayerDrawable d = (LayerDrawable) view.getBackground();
        Drawable layerDrawable = d.findDrawableByLayerId(id);

        layerDrawable = DrawableCompat.wrap(layerDrawable);

        ColorStateList selectStates = ThemeColorResolver.getInstance().getColorStateList(R.color.selectable_icon_tint);
        DrawableCompat.setTintList(layerDrawable, selectStates);
        d.setDrawableByLayerId(id, layerDrawable);
    }

    /**
     * Reverses tintLayer by putting the unwrapped drawable back into the same layer.
     */
    public static void clearTint(View view, int id) {
        LayerDrawable d = (LayerDrawable) view.getBackground();
        Drawable layerDrawable = d.findDrawableByLayerId(id);

        layerDrawable = DrawableCompat.unwrap(layerDrawable);
        d.setDrawableByLayerId(id, layerDrawable);
    }

    private static void addFocusCheckedState(Context context, StateListDrawable drawable) {
        // Both states must hold at once for this entry to match.
        int[] STATE_FOCUS_CHECK = {android.R.attr.state_checked, android.R.attr.state_focused};

        Drawable check = ContextCompat.getDrawable(
                context,
                R.drawable.btn_checked_focused
        );
        DrawableTinter.applyTint(check, R.drawable.btn_checked_focused);

        drawable.addState(STATE_FOCUS_CHECK, check);


    }

    private static void addFocusedState(Context context, StateListDrawable drawable) {
        int[] STATE_FOCUS = {android.R.attr.state_focused};

        Drawable fused = ContextCompat.getDrawable(
                context,
                R.drawable.btn_unchecked_focused
        );
        DrawableTinter.applyTint(fused, R.drawable.btn_unchecked_focused);

        drawable.addState(STATE_FOCUS, fused);
    }

    private static void addCheckedState(Context context, StateListDrawable drawable) {
        int[] STATE_CHECK = {android.R.attr.state_checked};

        // The btn_checked resource must inflate to a LayerDrawable whose layer 0 is a
        // GradientDrawable, or the casts here throw ClassCastException; the same holds for
        // btn_unchecked below.
        LayerDrawable checked = (LayerDrawable) ContextCompat.getDrawable(
                context,
                R.drawable.btn_checked
        );
        DrawableTinter.applyTint(checked, R.drawable.btn_checked);

        int color = ThemeColorResolver.getInstance().getColor(R.color.button_checked_color);
        GradientDrawable inner = (GradientDrawable) checked.getDrawable(0);
        inner.setColor(color);

        drawable.addState(STATE_CHECK, checked);
    }

    private static void addUncheckedState(Context context, StateListDrawable drawable) {

        LayerDrawable unchecked = (LayerDrawable) ContextCompat.getDrawable(
                context,
                R.drawable.btn_unchecked
        );
        DrawableTinter.applyTint(unchecked, R.drawable.btn_unchecked);

        int color = ThemeColorResolver.getInstance().getColor(R.color.incall_background_color);
        GradientDrawable inner = (GradientDrawable) unchecked.getDrawable(0);
        inner.setColor(color);

        // An empty state set matches any state, so this entry is the fallback and must stay last.
        drawable.addState(new int[0], unchecked);
    }
}

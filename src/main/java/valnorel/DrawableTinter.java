/*
 * Recolors a drawable in place, according to the resource ID it was inflated from, using colors
 * from the ThemeColorResolver singleton. applyTint switches on the ID and casts the drawable to
 * the layout that resource has (layer list, state list, gradient, ripple or rotate). It then sets
 * fill colors, strokes or MULTIPLY color filters on particular layers or state children. The array
 * helpers pair state children with colors by index, so each color array must follow the child
 * order of its state list.
 */
package valnorel;

import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import com.voxsun.www.R;

/**
 * Applies current theme colors to the drawables
 * Helper class to set the color of all drawables in one place.
 */

public class DrawableTinter {
    /**
     * Each branch casts to the structure of that one resource, so the drawable must be the one
     * inflated from drawableId. An ID with no case leaves the drawable unchanged.
     */
    public static void applyTint(Drawable drawable, int drawableId) {
        ColorResolver resolver = ThemeColorResolver.getInstance();
        switch (drawableId) {
            case R.drawable.ic_tab_conversation:
            case R.drawable.ic_tab_contacts:
            case R.drawable.ic_voicemail:
            case R.drawable.ic_tab_recents:
            case R.drawable.ic_tab_favorites:
                // Child i of the state list takes colors[i], so the first state gets primary_light
                // and the next two get reverse_primary_light.
                applyColors(getChildDrawables(drawable), new int[]{resolver.getColor(R.color.primary_light), resolver.getColor(R.color.reverse_primary_light), resolver.getColor(R.color.reverse_primary_light)});
                break;
            case R.drawable.seek_bar:
                // Layer 0 of the seek bar is a gradient. Layer 1 is a nested layer list whose
                // index 0 is the progress background gradient and whose index 1 is a clip
                // drawable.
                GradientDrawable primarySeekbar = (GradientDrawable) ((LayerDrawable) drawable).getDrawable(0);
                primarySeekbar.setColor(resolver.getColor(R.color.seek_bar_progress_drawable_color));

                LayerDrawable secondarySeekbar = (LayerDrawable) ((LayerDrawable) drawable).getDrawable(1);
                GradientDrawable progressBackground = (GradientDrawable) secondarySeekbar.getDrawable(0);
                progressBackground.setColor(resolver.getColor(R.color.seek_bar_progress_drawable_color));

                ClipDrawable secondaryClip = (ClipDrawable) secondarySeekbar.getDrawable(1);
                // MULTIPLY multiplies each channel by the filter color, so white artwork becomes
                // exactly primary_light while darker pixels stay proportionally darker.
                secondaryClip.setColorFilter(resolver.getColor(R.color.primary_light), PorterDuff.Mode.MULTIPLY);
                break;
            case R.drawable.background_with_pressed_state:
            case R.drawable.background_viewpager_list_item_with_pressed_state:
            case R.drawable.background_preference_with_pressed_state:
                // The first state child gets primary_light and the second gets primary_background.
                applyColors(getChildDrawables(drawable), new int[]{resolver.getColor(R.color.primary_light), resolver.getColor(R.color.primary_background)});
                break;
            case R.drawable.color_picker_item_background_with_pressed_state:
                applyColors(getChildDrawables(drawable), new int[]{resolver.getColor(R.color.primary_light), resolver.getColor(R.color.color_picker_item_background_color)});
                break;
            case R.drawable.rounded_button_background:
                applyColors(getChildDrawables(drawable), new int[]{resolver.getColor(R.color.first_launch_button_background), resolver.getColor(R.color.primary_light)});
                break;
            case R.drawable.floating_action_button_background:
                // These backgrounds inflate to a bare GradientDrawable, so setColor replaces the
                // whole fill directly.
                GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                gradientDrawable.setColor(resolver.getColor(R.color.accent));
                break;
            case R.drawable.conversation_recipient_chip_background:
                GradientDrawable gradient = (GradientDrawable) drawable;
                gradient.setColor(resolver.getColor(R.color.primary_light));
                break;
            case R.drawable.seekbar_slider:
                // The whole drawable is filtered, so light pixels take on the accent color and
                // black pixels stay black.
                drawable.setColorFilter(resolver.getColor(R.color.accent), PorterDuff.Mode.MULTIPLY);
                break;
            case R.drawable.ic_menu_call:
            case android.R.drawable.ic_menu_send:
            case android.R.drawable.ic_menu_delete:
            case R.drawable.ic_call_log_delete:
            case R.drawable.ic_checked:
            case R.drawable.ic_action_bar_back:
                // All of these action icons share one tint, reverse_primary_light, applied as a
                // MULTIPLY filter over the full icon.
                drawable.setColorFilter(resolver.getColor(R.color.reverse_primary_light), PorterDuff.Mode.MULTIPLY);
                break;
            // Focused buttons have two layers. Layer 0 takes the state color (checked here, incall
            // background in the unchecked variant) and layer 1 takes the focus color.
            case R.drawable.btn_checked_focused:
                ((LayerDrawable) drawable).getDrawable(0).setColorFilter(resolver.getColor(R.color.button_checked_color), PorterDuff.Mode.MULTIPLY);
                ((LayerDrawable) drawable).getDrawable(1).setColorFilter(resolver.getColor(R.color.focus_color), PorterDuff.Mode.MULTIPLY);
                break;
            case R.drawable.btn_unchecked_focused:
                ((LayerDrawable) drawable).getDrawable(0).setColorFilter(resolver.getColor(R.color.incall_background_color), PorterDuff.Mode.MULTIPLY);
                ((LayerDrawable) drawable).getDrawable(1).setColorFilter(resolver.getColor(R.color.focus_color), PorterDuff.Mode.MULTIPLY);
                break;
            // The unfocused variants tint only layer 0.
            case R.drawable.btn_checked:
                ((LayerDrawable) drawable).getDrawable(0).setColorFilter(resolver.getColor(R.color.button_checked_color), PorterDuff.Mode.MULTIPLY);
                break;
            case R.drawable.btn_unchecked:
                ((LayerDrawable) drawable).getDrawable(0).setColorFilter(resolver.getColor(R.color.incall_background_color), PorterDuff.Mode.MULTIPLY);
                break;
            case R.drawable.call_list_ripple:
                ((RippleDrawable) drawable).getDrawable(0).setColorFilter(resolver.getColor(R.color.primary_background), PorterDuff.Mode.MULTIPLY);
                break;
            case R.drawable.progress_bar_drawable:
                // GradientDrawable.setColors exists from Jelly Bean on, so newer versions get a
                // three-stop start, center and end gradient. Older versions fall back to an SRC_IN
                // filter that paints every drawn pixel in the start color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    GradientDrawable gradientProgress = (GradientDrawable) ((RotateDrawable) drawable).getDrawable();
                    if (gradientProgress != null)
                        gradientProgress.setColors(new int[]{resolver.getColor(R.color.progress_bar_start_color), resolver.getColor(R.color.progress_bar_center_color), resolver.getColor(R.color.progress_bar_end_color)});
                } else {
                    if (drawable != null)
                        drawable.setColorFilter(resolver.getColor(R.color.progress_bar_start_color), PorterDuff.Mode.SRC_IN);
                }
                break;
            case R.drawable.dialpad_key_background:
                applyColors(getChildDrawables(drawable), new int[]{resolver.getColor(R.color.dialpad_key_background_onpressedstate), resolver.getColor(R.color.primary_light)});
                break;
            case R.drawable.preference_list_divider:
                // Layer 1 is set to alpha 130 of 255, about half opacity. Layer 0 keeps
                // primary_background when isDarkColor reports it dark; otherwise it uses
                // reverse_primary_background, so a white background switches to the reverse color.
                int color = resolver.getColor(R.color.primary_background);
                ((LayerDrawable) drawable).getDrawable(1).setAlpha(130);
                if (!ColorUtils.isDarkColor(color)) {
                    color = resolver.getColor(R.color.reverse_primary_background);
                }
                ((LayerDrawable) drawable).getDrawable(0).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                break;
            case R.drawable.nav_drawer_item_background_on_pressed_state:
                applyColors(getChildDrawables(drawable), new int[]{resolver.getColor(R.color.primary_light), resolver.getColor(R.color.transparent)});
                break;
            case R.drawable.ic_action_bar_bottom_dialer:
                applyColors(getChildDrawables(drawable), new int[]{resolver.getColor(R.color.primary_light), resolver.getColor(R.color.reverse_primary_light)});
                break;
            case R.drawable.edit_text_states:
                // Layer 0 of the edit text is a state list whose gradient children get 3-pixel
                // strokes in child order: focused, default, then disabled color. Their fills are
                // left as they are.
                applyStrokes(getChildDrawables((StateListDrawable) ((LayerDrawable) drawable).getDrawable(0)), new int[]{resolver.getColor(R.color.edit_text_state_focused_color), resolver.getColor(R.color.edit_text_state_default_color), resolver.getColor(R.color.disabled_edit_text)}, 3);
                break;
        }
    }

    /**
     * Reads the children from the constant state, which holds every state child and not just the
     * current one. The drawable must therefore be a StateListDrawable.
     */
    private static Drawable[] getChildDrawables(Drawable drawable) {
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) ((StateListDrawable) drawable).getConstantState();
        return drawableContainerState.getChildren();
    }

    /**
     * Child i gets colors[i]: ColorDrawable and GradientDrawable get a new fill, BitmapDrawable
     * gets a MULTIPLY filter, and other types are skipped. The loop runs over the child count, so
     * colors needs at least that many entries.
     */
    private static void applyColors(Drawable[] drawables, int[] colors) {
        for (int i = 0; i < (drawables.length); i++) {
            if (drawables[i] instanceof ColorDrawable)
                ((ColorDrawable) drawables[i]).setColor(colors[i]);
            else if (drawables[i] instanceof BitmapDrawable)
                drawables[i].setColorFilter(colors[i], PorterDuff.Mode.MULTIPLY);
            else if (drawables[i] instanceof GradientDrawable)
                ((GradientDrawable) drawables[i]).setColor(colors[i]);
        }
    }

    /**
     * Uses the same index pairing as applyColors, but only GradientDrawable children change,
     * getting a stroke of strokeWidth pixels.
     */
    private static void applyStrokes(Drawable[] drawables, int[] colors, int strokeWidth) {
        for (int i = 0; i < (drawables.length); i++) {
            if (drawables[i] instanceof GradientDrawable)
                ((GradientDrawable) drawables[i]).setStroke(strokeWidth, colors[i]);
        }
    }
}

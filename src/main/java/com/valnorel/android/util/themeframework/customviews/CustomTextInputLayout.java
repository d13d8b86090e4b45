/*
 * Themes the focused hint color of a TextInputLayout. At inflation it reads colorControlActivated
 * from the view's style, lets an app-namespace attribute on the tag override it, and resolves it
 * through ThemeColorResolver. It then writes a one-entry ColorStateList into the private
 * focusedTextColor field. setColorForParticularState writes defaultHintTextColor the same way from
 * code. Both reflective writes log and swallow failures, so the layout falls back to its stock
 * colors.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.annotation.ColorRes;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

import com.voxsun.www.R;

import java.lang.reflect.Field;

import valnorel.Log2;
import valnorel.ThemeColorResolver;

public class CustomTextInputLayout extends TextInputLayout {

    public CustomTextInputLayout(Context context) {
        super(context);
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyThemeAttributes(attrs);
    }

    /**
     * The state spec {0} matches every state, so the given value is stored as the hint color for
     * all states.
     */
    public void setColorForParticularState(@ColorRes int color) {
        try {
            // Private color state list field of TextInputLayout, set through reflection
            Field textColorField = TextInputLayout.class.getDeclaredField("defaultHintTextColor");
            textColorField.setAccessible(true);
            textColorField.set(this, new ColorStateList(new int[][]{new int[]{0}}, new int[]{color}));

        } catch (Exception exc) {
            Log2.logError("CustomTextInputLayout", exc.getMessage());
        }
    }

    private void applyThemeAttributes(AttributeSet attrs) {
        if (attrs != null) {
            int style = attrs.getStyleAttribute();
            int colorControlActivated = 0;
            if (style > 0) {
                TypedArray a = getContext().getTheme().obtainStyledAttributes(style, new int[]{R.attr.colorControlActivated});
                colorControlActivated = a.getResourceId(0, 0);
                a.recycle();
            }

            // Read from the app namespace rather than the android one, with the style value as
            // fallback.
            int colorControlActivatedTheme = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "colorControlActivated", colorControlActivated);

            ThemeColorResolver resolver = ThemeColorResolver.getInstance();
            int colorControlActivatedColor = resolver.getColor(colorControlActivatedTheme);

            // Zero from the resolver means no themed color, so the layout keeps its default
            // focused color.
            if (colorControlActivatedColor != 0) {
                applyColorState(this, colorControlActivatedColor);
            }
        }
    }

    /**
     * The field is looked up on TextInputLayout.class itself, so it is found even though the
     * instance is this subclass.
     */
    private void applyColorState(TextInputLayout textInputLayout,@ColorRes int color) {
        try {
            // Private color state list field of TextInputLayout, set through reflection
            Field textColorField = TextInputLayout.class.getDeclaredField("focusedTextColor");
            textColorField.setAccessible(true);
            textColorField.set(textInputLayout, new ColorStateList(new int[][]{new int[]{0}}, new int[]{color}));

        } catch (Exception exc) {
            Log2.logError("CustomTextInputLayout", exc.getMessage());
        }
    }
}

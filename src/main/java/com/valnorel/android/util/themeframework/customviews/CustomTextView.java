/*
 * Applies theme-resolved text size, text color, link color and background to a TextView inflated
 * from XML. Each attribute's resource id comes from the tag, falling back to the view's style, and
 * is passed to ThemeColorResolver. Nonzero results replace what super set, and a color state list
 * for the text color, when the resolver returns one, takes precedence over the plain color. In
 * edit mode the resolver is initialized with this view's context before any lookup. Views made
 * with only a Context are left unthemed.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import valnorel.DrawableTinter;
import android.support.annotation.RequiresApi;
import valnorel.ThemeColorResolver;

public class CustomTextView extends TextView {
    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyThemeAttributes(attrs);
    }

    @RequiresApi(21)
    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyThemeAttributes(attrs);
    }

    private void applyThemeAttributes(AttributeSet attrs) {
        if (attrs != null) {
            // Edit mode is the layout preview, so the resolver is initialized from this context
            // before its first lookup.
            if (isInEditMode()) {
                ThemeColorResolver.getInstance().initialize(getContext());
            }
            int style = attrs.getStyleAttribute();
            int textSizeDefault = 0;
            int textColorDefault = 0;
            int textColorLink = 0;
            int background = 0;
            // The style values read here serve only as fallbacks for the tag lookups below. For
            // example, a style textColor @color/x with no textColor on the tag resolves @color/x.
            if (style > 0) {
                TypedArray a = getContext().getTheme().obtainStyledAttributes(style, new int[]{android.R.attr.textSize, android.R.attr.textColor, android.R.attr.textColorLink, android.R.attr.background});
                textSizeDefault = a.getResourceId(0, 0);
                textColorDefault = a.getResourceId(1, 0);
                textColorLink = a.getResourceId(2, 0);
                background = a.getResourceId(3, 0);
                a.recycle();
            }

            int textSize = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textSize", textSizeDefault);
            int textColor = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textColor", textColorDefault);
            int textLink = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textColorLink", textColorLink);
            int backgroundColor = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", background);

            ThemeColorResolver resolver = ThemeColorResolver.getInstance();
            int textSizeColor = resolver.getTextSize(textSize);
            int textColorColor = resolver.getColor(textColor);
            int textLinkColor = resolver.getColor(textLink);
            int backgroundColorColor = resolver.getColor(backgroundColor);
            // Uses the same textColor id as the plain color, so one resource can supply per-state
            // colors.
            ColorStateList colorStateList = resolver.getColorStateList(textColor);

            if (textSizeColor != 0) {
                // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the resolved value is taken as dp.
                setTextSize(1, textSizeColor);
            }

            // This call and the one below may both run. The state list is set second and replaces
            // the single color.
            if (textColorColor != 0) {
                setTextColor(textColorColor);
            }

            if (colorStateList != null) {
                setTextColor(colorStateList);
            }

            if (backgroundColorColor != 0) {
                setBackgroundColor(backgroundColorColor);
            }

            if (textLinkColor != 0) {
                setLinkTextColor(textLinkColor);
            }

            // Runs after the possible setBackgroundColor, so it acts on the current background
            // drawable, keyed by the background resource id.
            DrawableTinter.applyTint(getBackground(), backgroundColor);
        }
    }
}

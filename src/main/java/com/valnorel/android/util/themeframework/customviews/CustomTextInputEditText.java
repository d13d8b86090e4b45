/*
 * Recolors a TextInputEditText when it is inflated from XML. It reads the resource ids behind text
 * size, text color, background and cursor drawable from the view's style, lets attributes written
 * on the tag override them, and passes each id to the ThemeColorResolver from getInstance. It
 * applies a result only when it is nonzero. The cursor is recolored separately: the TextView's
 * private cursor drawables are swapped for tinted copies. The Context-only constructor skips all
 * of this, so views built in code keep their platform look.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.voxsun.www.R;

import java.lang.reflect.Field;

import valnorel.DrawableTinter;
import valnorel.Log2;
import valnorel.ThemeColorResolver;

public class CustomTextInputEditText extends TextInputEditText {
    public CustomTextInputEditText(Context context) {
        super(context);
    }

    public CustomTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyThemeAttributes(attrs);
    }

    private void applyThemeAttributes(AttributeSet attrs) {
        if (attrs != null) {
            int style = attrs.getStyleAttribute();
            int textSizeDefault = 0;
            int textColorDefault = 0;
            int backgroundDefault = 0;
            int textCursorDrawable = 0;
            // getStyleAttribute gives 0 when the tag names no style. The four fallbacks then stay
            // 0, and only values written on the tag count.
            if (style > 0) {
                TypedArray a = getContext().getTheme().obtainStyledAttributes(style, new int[]{android.R.attr.textSize, android.R.attr.textColor, android.R.attr.background, android.R.attr.textCursorDrawable});
                // getResourceId yields 0 for a slot the style does not set with a resource
                // reference.
                textSizeDefault = a.getResourceId(0, 0);
                textColorDefault = a.getResourceId(1, 0);
                backgroundDefault = a.getResourceId(2, 0);
                textCursorDrawable = a.getResourceId(3, 0);
                // All four ids are copied out before recycling, since the TypedArray must not be
                // read afterwards.
                a.recycle();
            }

            // Looked up in the android namespace; when the tag lacks the attribute, the style
            // value read above is returned.
            int textSize = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textSize", textSizeDefault);
            int textColor = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textColor", textColorDefault);
            int background = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", backgroundDefault);
            int cursorDrawable = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textCursorDrawable", textCursorDrawable);

            ThemeColorResolver resolver = ThemeColorResolver.getInstance();
            int textSizeColor = resolver.getTextSize(textSize);
            int textColorColor = resolver.getColor(textColor);
            int backgroundColor = resolver.getColor(background);
            resolver.getColor(cursorDrawable);
            resolver.getColor(R.color.accent);

            // A zero from the resolver means no themed value, so the view keeps what super applied
            // from XML. Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the resolved size is taken as
            // dp.
            if (textSizeColor != 0) {
                setTextSize(1, textSizeColor);
            }

            if (textColorColor != 0) {
                setTextColor(textColorColor);
            }

            if (backgroundColor != 0) {
                setBackgroundColor(backgroundColor);
            }

            // Runs after any setBackgroundColor above, so it acts on whichever drawable is now the
            // background. It passes the background resource id, not the resolved color.
            DrawableTinter.applyTint(getBackground(), background);

            // Only a cursor drawable named in the style or on the tag leads to the cursor tint;
            // otherwise the platform cursor is left alone.
            if (cursorDrawable != 0) {
                applyCursorTint();
            }
        }
    }

    // Replaces the cursor drawables through reflection, since TextView exposes no setter for them
    private void applyCursorTint() {
        // Both drawables are built from the resource id the TextView already holds, so the cursor
        // keeps its shape and only its color changes. SRC_IN keeps each drawable's alpha and
        // replaces its color.
        try {
            Field drawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
            drawableResField.setAccessible(true);
            int drawableResId = drawableResField.getInt(this);

            Drawable drawable1 = ContextCompat.getDrawable(getContext(), drawableResId);
            Drawable drawable2 = ContextCompat.getDrawable(getContext(), drawableResId);
            drawable1.setColorFilter(ThemeColorResolver.getInstance().getColor(R.color.edit_text_cursor_color), PorterDuff.Mode.SRC_IN);
            drawable2.setColorFilter(ThemeColorResolver.getInstance().getColor(R.color.edit_text_cursor_color), PorterDuff.Mode.SRC_IN);
            // The cursor field is filled with a two-entry array, so two drawables are built and
            // filtered with the same color.
            final Drawable[] drawables = {drawable1, drawable2};

            // From Jelly Bean on, the cursor drawables are looked for on the object held in
            // mEditor; on older versions, on TextView itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Field editorField = TextView.class.getDeclaredField("mEditor");
                editorField.setAccessible(true);
                Object editor = editorField.get(this);

                // getDeclaredField on editor.getClass() searches only that exact class, so the
                // field must be declared there, not inherited.
                Field cursorDrawableField = editor.getClass().getDeclaredField("mCursorDrawable");
                cursorDrawableField.setAccessible(true);
                cursorDrawableField.set(editor, drawables);
            } else {
                Field cursorDrawableField = TextView.class.getDeclaredField("mCursorDrawable");
                cursorDrawableField.setAccessible(true);
                cursorDrawableField.set(this, drawables);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            Log2.logError("CustomEditText", exc.getMessage());
        }
    }
}

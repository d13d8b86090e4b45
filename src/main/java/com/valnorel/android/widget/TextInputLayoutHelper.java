/*
 * A text input layout that can show an extra helper line under its edit text, fading it in while
 * the field has focus and out when focus leaves. The line is built in the constructor only when
 * the helper text attribute is set. addView hooks any added EditText so that editing clears the
 * current error. When the line exists, focus changes also go through this view's listener list to
 * the fade logic. The helper line is attached as a child when shown or when an error is set, and
 * detached after it fades out.
 */
package com.valnorel.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.util.themeframework.customviews.CustomTextInputLayout;

import java.util.ArrayList;
import java.util.List;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import valnorel.Log2;
import android.support.annotation.Nullable;
import valnorel.Styleable;

public class TextInputLayoutHelper extends CustomTextInputLayout implements View.OnFocusChangeListener {

    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
    private static final String TAG = "TextInputLayoutHelper";

    /**
     * Called in order by onFocusChange; addHelperFocusListener skips any listener equal to one
     * already here.
     */
    private List<OnFocusChangeListener> helperFocusListeners = new ArrayList<>();
    private TextView helperText;
    private LinearLayout helperContainer;
    /**
     * True after a show request and false after a hide request. Starts false to match the
     * invisible, unattached container.
     */
    private boolean helperShown;

    public TextInputLayoutHelper(Context context) {
        this(context, null);
    }

    public TextInputLayoutHelper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextInputLayoutHelper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.TextInputLayoutHelper);
        final String helperText = typedArray.getString(1);
        // A size or color of 0 counts as unset. In that case the text keeps its default size, and
        // the color stays the secondary text color applied below.
        final float helperTextSize = typedArray.getDimension(2, 0f);
        final int helperTextColor = typedArray.getColor(3, 0);

        typedArray.recycle();

        if (helperText != null) {
            helperContainer = new LinearLayout(context);
            helperContainer.setOrientation(LinearLayout.HORIZONTAL);
            // Starts invisible and unattached; animateHelperVisibility attaches it and makes it
            // visible when focus arrives.
            helperContainer.setVisibility(View.INVISIBLE);

            this.helperText = new TextView(context);
            this.helperText.setText(helperText);
            if (helperTextSize != 0f) {
                this.helperText.setTextSize(TypedValue.COMPLEX_UNIT_PX, helperTextSize);
            }

            TypedArray themeArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColorSecondary});
            int colorSecondary = themeArray.getColor(0, this.helperText.getCurrentTextColor());
            this.helperText.setTextColor(colorSecondary);
            themeArray.recycle();
            if (helperTextColor != 0) {
                this.helperText.setTextColor(helperTextColor);
            }

            helperContainer.addView(this.helperText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            setPadding(this.helperText);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Runs for every child, including the helper container itself, which is not an EditText
        // and so gets no hooks.
        super.addView(child, index, params);
        if (child instanceof EditText) {
            EditText editText = (EditText) child;
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // NoOp
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // NoOp
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit clears a displayed error, so an error stays only until the user
                    // changes the text.
                    if (getError() != null) {
                        setError(null);
                    }
                }
            });

            if (helperContainer != null) {
                // Replaces any focus listener already set on the EditText. Other code should use
                // addHelperFocusListener to hear focus changes.
                editText.setOnFocusChangeListener(TextInputLayoutHelper.this);
                // A new anonymous listener is equal only to itself, so each EditText added here
                // registers one more fade listener.
                addHelperFocusListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        animateHelperVisibility(hasFocus);
                    }
                });

                // Aligns the helper line with the EditText's start and end padding and gives it
                // the same bottom padding.
                ViewCompat.setPaddingRelative(helperContainer, ViewCompat.getPaddingStart(editText), 0,
                        ViewCompat.getPaddingEnd(editText), editText.getPaddingBottom());
            }
        }
    }

    @Override
    public void setError(@Nullable CharSequence error) {
        super.setError(error);

        if (helperContainer != null) {
            if (error == null) {
                // Clearing the error also turns error display off.
                setErrorEnabled(false);
            } else {
                // Removing and re-adding makes the helper container the last child again. It is
                // re-added even while the helper is hidden, and then stays invisible.
                removeView(helperContainer);
                addView(helperContainer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
        }
    }

    public void addHelperFocusListener(OnFocusChangeListener listener) {
        boolean addListener = true;
        for (OnFocusChangeListener existingListener : helperFocusListeners) {
            // Duplicates are found with equals, not identity.
            if (existingListener.equals(listener)) {
                addListener = false;
            }
        }

        if (addListener) {
            helperFocusListeners.add(listener);
        }
    }

    /**
     * Sets the text of this layout's helper line. Without the helper text attribute there is no
     * such line (the design layout's constructor also calls this, before the line exists), and the
     * text goes to the design layout's own helper text.
     */
    @Override
    public void setHelperText(CharSequence helperText) {
        if (this.helperText != null) {
            this.helperText.setText(helperText);
        } else {
            super.setHelperText(helperText);
        }
    }

    private void setPadding(View view) {
        // Four density-independent pixels converted to pixels and truncated: density 2.0 gives 8,
        // density 1.5 gives 6.
        final int padding = (int) (4 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
    }

    private void animateHelperVisibility(boolean show) {
        if (DBG) {
            Log2.debug(TAG, Log2.format("helperContainer.getVisibility() = %d, show = %s",
                    helperContainer.getVisibility(), show));
        }

        // The requested state is tracked separately from visibility, which turns VISIBLE only when
        // the fade-in starts and INVISIBLE when the fade-out ends.
        if (show == helperShown) {
            // Repeated requests for the state already requested do nothing, so they start no new
            // fade.
            return;
        }
        helperShown = show;

        if (DBG) {
            Log2.debug(TAG, "Helper container will show/hide");
        }

        if (show) {
            // The container is detached after a fade-out ends, so showing again re-attaches it
            // first.
            if (helperContainer.getParent() == null) {
                addView(helperContainer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
            ViewCompat.animate(helperContainer).alpha(1f).setDuration(200).setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(View view) {
                    view.setVisibility(View.VISIBLE);
                }
            }).start();
        } else {
            ViewCompat.animate(helperContainer).alpha(0f).setDuration(200).setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    // If a show request arrived after this fade-out began, helperShown is true
                    // again, and the container is left attached and visible.
                    if (helperShown) {
                        return;
                    }
                    view.setVisibility(View.INVISIBLE);
                    removeView(helperContainer);
                }
            }).start();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        for (OnFocusChangeListener listener : helperFocusListeners) {
            listener.onFocusChange(view, hasFocus);
        }
    }
}

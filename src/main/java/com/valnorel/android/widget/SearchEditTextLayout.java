/*
 * A search bar that switches between a collapsed child and an expanded child holding the search
 * field, either at once or with a 200 ms cross-fade, and tracks whether it is expanded and whether
 * it is hidden. onFinishInflate looks up the children and wires the field, close button and back
 * button, so expandSearch and collapse rely on it having run first. While expanded, the bar's
 * elevation is zero; collapsing restores the elevation read at inflation and a rounded-corner
 * background. Focus on the field shows or hides the soft keyboard. Typing toggles the close
 * button. Back clicks and pre-IME keys go to optional listeners.
 */
package com.valnorel.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.voxsun.www.R;
import com.valnorel.android.util.themeframework.customviews.CustomFrameLayout;

import android.support.v4.view.ViewCompat;
import valnorel.UiHelper;
import valnorel.ViewAnimations;

public class SearchEditTextLayout extends CustomFrameLayout {
    protected boolean expanded = false;
    protected boolean hidden = false;

    private View collapsedView;
    private View expandedView;

    private ValueAnimator expandAnimator;
    /**
     * Copied from the margin layout params in onFinishInflate when params exist; otherwise they
     * stay 0.
     */
    private int topMargin;
    private int bottomMargin;
    private int leftMargin;
    private int rightMargin;
    /**
     * Elevation at inflation time, restored by collapse after expandSearch has set it to 0.
     */
    private float savedElevation;
    private OnKeyListener preImeKeyListener;
    private BackButtonListener backButtonListener;
    private EditText searchEditText;
    private ImageView closeButton;

    public SearchEditTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreImeKeyListener(OnKeyListener preImeKeyListener) {
        this.preImeKeyListener = preImeKeyListener;
    }

    public void setOnBackButtonClickedListener(BackButtonListener backButtonListener) {
        this.backButtonListener = backButtonListener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // A listener that returns true consumes the key before the input method sees it, e.g. to
        // handle back while the keyboard is up. Otherwise normal dispatch runs.
        if (preImeKeyListener != null && preImeKeyListener.onKey(this, event.getKeyCode(), event)) {
            return true;
        } else {
            return super.dispatchKeyEventPreIme(event);
        }
    }

    public void animateHide(ViewAnimations.AnimationListener listener) {
        ViewAnimations.fadeOutWithListener(this, 200, listener);
        // The flag changes as soon as the fade starts, not when it finishes.
        hidden = true;
    }

    public void animateShow() {
        ViewAnimations.fadeIn(this, 200);
        hidden = false;
    }

    public void setVisible(boolean visible) {
        if (visible) {
            setAlpha(1f);
            setVisibility(VISIBLE);
            hidden = false;
        } else {
            setAlpha(0f);
            setVisibility(GONE);
            hidden = true;
        }
    }

    public void expandSearch(boolean animate, boolean requestFocus) {
        // Visibilities for the expanded state are set up front on both paths.
        updateVisibility(true);

        if (animate) {
            animateExpand();
        } else {
            expandedView.setVisibility(VISIBLE);
            expandedView.setAlpha(1f);

            collapsedView.setVisibility(GONE);
        }

        // The current padding is read and written back relative to layout direction, with left as
        // start and right as end.
        int paddingTop = getPaddingTop();
        int paddingStart = getPaddingLeft();
        int paddingBottom = getPaddingBottom();
        int paddingEnd = getPaddingRight();
        ViewCompat.setElevation(this, 0f);
        ViewCompat.setPaddingRelative(this, paddingStart, paddingTop, paddingEnd, paddingBottom);
        ViewCompat.setElevation(this, 0f);
        if (requestFocus) {
            searchEditText.requestFocus();
        }
        expanded = true;
    }

    public void animateExpand() {
        ViewAnimations.crossFade(expandedView, collapsedView, 200);
        // startExpandAnimator runs this animator for 200 ms; animateCollapse uses 0 to 1 instead.
        expandAnimator = ValueAnimator.ofFloat(0.8f, 0f);
        startExpandAnimator(true);
    }

    public void collapse(boolean animate) {
        updateVisibility(false);

        if (animate) {
            animateCollapse();
        } else {
            collapsedView.setVisibility(VISIBLE);
            collapsedView.setAlpha(1f);

            expandedView.setVisibility(GONE);
        }

        expanded = false;

        ViewCompat.setElevation(this, savedElevation);
        setBackgroundResource(R.drawable.rounded_corner);
    }

    public void animateCollapse() {
        ViewAnimations.crossFade(collapsedView, expandedView, 200);
        expandAnimator = ValueAnimator.ofFloat(0f, 1f);
        startExpandAnimator(false);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    protected void onFinishInflate() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            // Assumes the parent supplies MarginLayoutParams; any other params type throws
            // ClassCastException here.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            topMargin = marginLayoutParams.topMargin;
            bottomMargin = marginLayoutParams.bottomMargin;
            leftMargin = marginLayoutParams.leftMargin;
            rightMargin = marginLayoutParams.rightMargin;
        }

        savedElevation = ViewCompat.getElevation(this);

        collapsedView = findViewById(R.id.action_bar_top_collapsed_id);

        expandedView = findViewById(R.id.search_box_expanded);
        // Looked up inside the expanded child, so that child must contain the field or the
        // listener setup below throws.
        searchEditText = (EditText) expandedView.findViewById(R.id.search_view_id);
        searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    UiHelper.showSoftKeyboard(v);
                } else {
                    UiHelper.hideSoftKeyboard(v);
                }
            }
        });

        closeButton = (ImageView) findViewById(R.id.search_close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher below, which hides this button again.
                searchEditText.setText(null);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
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
                // Empty text hides the close button and any text shows it, e.g. after the first
                // typed character.
                if (searchEditText.getText().toString().length() != 0) {
                    closeButton.setVisibility(VISIBLE);
                } else {
                    closeButton.setVisibility(GONE);
                }

            }
        });

        findViewById(R.id.search_back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backButtonListener != null) {
                    backButtonListener.onBackButtonClicked();
                }
            }
        });

        super.onFinishInflate();
    }

    private void startExpandAnimator(boolean halfExpanded) {
        // Does nothing when no animator has been created yet.
        if (expandAnimator != null) {
            expandAnimator.cancel();
            expandAnimator.setDuration(200);
            expandAnimator.start();
        }
    }


    private void updateVisibility(boolean expanding) {
        // Expanding shows the expanded child and hides the collapsed one with GONE, so it takes no
        // space. Collapsing does the reverse.
        int collapsedVisibility = expanding ? GONE : VISIBLE;
        int expandedVisibility = expanding ? VISIBLE : GONE;

        collapsedView.setVisibility(collapsedVisibility);

        expandedView.setVisibility(expandedVisibility);
    }

    public interface BackButtonListener {
        void onBackButtonClicked();
    }
}

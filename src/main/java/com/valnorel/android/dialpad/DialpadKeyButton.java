/*
 * A dialpad key that reports press-state changes to an OnPressedListener and adapts to touch
 * exploration. On Lollipop and later, changes are reported from setPressed; before that, they go
 * through a click listener set in the constructors. While touch exploration is on, entering hover
 * disables normal clicks. Leaving hover inside the padded hit area performs a synthetic press, or
 * a long click if the key was hovered long enough and has a long-hover description. During a long
 * hover that description temporarily replaces the content description. The accessibility click
 * action also maps to the synthetic press.
 */
package com.valnorel.android.dialpad;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.valnorel.android.util.themeframework.customviews.CustomFrameLayout;

import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import valnorel.VersionCheck;

public class DialpadKeyButton extends CustomFrameLayout implements View.OnClickListener {
    /**
     * Content area inside the padding, recomputed in onSizeChanged and used to decide whether a
     * hover exit counts as a press.
     */
    private Rect hitRect = new Rect();
    private OnPressedListener pressedListener;
    private CharSequence longHoverDescription;
    /**
     * Holds the normal content description while the long-hover description is shown, so it can be
     * restored afterwards.
     */
    private CharSequence savedContentDescription;
    private AccessibilityManager accessibilityManager;
    private boolean longHovered;
    private Runnable longHoverRunnable;
    /**
     * Clickable and long-clickable states saved on hover enter and restored on hover exit.
     */
    private boolean wasClickable;
    private boolean wasLongClickable;

    /**
     * Twice the system long-press timeout, e.g. a 400 ms timeout gives an 800 ms long hover.
     */
    private static final int hoverLongPressDelay = ViewConfiguration.getLongPressTimeout() * 2;

    public DialpadKeyButton(Context context) {
        super(context);
        setupClickListener();
        initAccessibilityManager(context);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClickListener();
        initAccessibilityManager(context);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupClickListener();
        initAccessibilityManager(context);
    }

    public void setOnPressedListener(OnPressedListener pressedListener) {
        this.pressedListener = pressedListener;
    }

    public void setLongHoverContentDescription(CharSequence description) {
        longHoverDescription = description;
        // If a long hover is already in progress, the new description is applied at once.
        if (longHovered) {
            super.setContentDescription(longHoverDescription);
        }
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // During a long hover, the new description is saved for restoring later instead of
        // replacing the long-hover text on screen.
        if (longHovered) {
            savedContentDescription = contentDescription;
        } else {
            super.setContentDescription(contentDescription);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // The listener is notified here only on Lollipop and later; earlier versions report the
        // press through onClick, so it isn't reported twice.
        if (VersionCheck.isAtLeastLollipop()) {
            if (pressedListener != null) {
                pressedListener.onPressedChanged(this, pressed);
            }
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        boolean result = false;
        // An accessibility click becomes a synthetic press and is consumed. Every other action
        // goes to the default handling.
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            performSyntheticPress();
            result = true;
        }
        if (!result) {
            result = super.performAccessibilityAction(action, arguments);
        }
        return result;
    }

    @Override
    public boolean onHoverEvent(@NonNull MotionEvent event) {

        // Before Jelly Bean only the default hover handling runs.
        if (VersionCheck.isBeforeJellyBean()) {
            return super.onHoverEvent(event);
        }

        if (accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled()) {
            final int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_HOVER_ENTER: {
                    wasClickable = isClickable();
                    wasLongClickable = isLongClickable();

                    // The long-hover timer is scheduled only when the key is long-clickable and
                    // has a long-hover description. The runnable is created once and reused.
                    if (wasLongClickable && longHoverDescription != null) {
                        if (longHoverRunnable == null) {
                            longHoverRunnable = new Runnable() {
                                @RequiresApi(16)
                                @Override
                                public void run() {
                                    setLongHovered(true);
                                    announceForAccessibility(longHoverDescription);
                                }
                            };
                        }
                        postDelayed(longHoverRunnable, hoverLongPressDelay);
                    }

                    // Clicks are disabled while hovered so an explored touch doesn't activate the
                    // key; the action fires on hover exit instead.
                    setClickable(false);
                    setLongClickable(false);
                    break;
                }
                case MotionEvent.ACTION_HOVER_EXIT: {
                    // Event coordinates are relative to this view, so leaving outside the padded
                    // area cancels without pressing.
                    if (hitRect.contains((int) event.getX(), (int) event.getY())) {
                        if (longHovered) {
                            performLongClick();
                        } else {
                            performSyntheticPress();
                        }
                    }
                    // Always runs on exit, cancelling a pending long hover and restoring the saved
                    // clickable states.
                    clearLongHover();
                    setClickable(wasClickable);
                    setLongClickable(wasLongClickable);
                    break;
                }
            }
        }

        return super.onHoverEvent(event);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The hit rect is the view insetted by its padding, e.g. width 200 with 10 px padding on
        // each side gives left 10 and right 190.
        hitRect.left = getPaddingLeft();
        hitRect.right = w - getPaddingRight();
        hitRect.top = getPaddingTop();
        hitRect.bottom = h - getPaddingBottom();
    }

    @Override
    public void onClick(View v) {
        if (pressedListener != null) {
            pressedListener.onPressedChanged(this, true);
        }
    }

    private void setupClickListener() {
        // A click listener is needed only before Lollipop, where setPressed does not notify the
        // listener.
        if (VersionCheck.isBeforeLollipop()) {
            setOnClickListener(this);
        }
    }

    private void initAccessibilityManager(Context context) {
        accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    private void setLongHovered(boolean longHovered) {
        // Acts only on an actual change, so a repeated true cannot overwrite the saved description
        // with the long-hover text.
        if (this.longHovered != longHovered) {
            this.longHovered = longHovered;
            if (longHovered) {
                savedContentDescription = getContentDescription();
                super.setContentDescription(longHoverDescription);
            } else {
                super.setContentDescription(savedContentDescription);
            }
        }
    }

    private void clearLongHover() {
        if (longHoverRunnable != null) {
            // Cancels the pending long-hover announcement before clearing the state.
            removeCallbacks(longHoverRunnable);
        }
        setLongHovered(false);
    }

    private void performSyntheticPress() {
        // Skipped if already pressed. Otherwise it goes pressed then released, so the listener
        // sees both states. Before Lollipop the listener is reported the press through onClick.
        if (!isPressed()) {
            setPressed(true);
            if (VersionCheck.isBeforeLollipop()) {
                onClick(this);
            }
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            setPressed(false);
        }
    }

    public interface OnPressedListener {
        void onPressedChanged(View view, boolean pressed);
    }
}

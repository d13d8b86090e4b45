/*
 * Draws a row of call-type arrow icons, one per call type added, from left to right with a fixed
 * margin after each. addCallType and clear keep running totals of width and height, and onMeasure
 * reports those totals directly. onDraw lays the icons out with the same widths and margin, so the
 * drawn row matches the measured size.
 */
package com.valnorel.android.calllog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.voxsun.www.R;

import java.util.ArrayList;
import java.util.List;

import valnorel.BitmapUtils;
import android.support.v4.content.ContextCompat;

/**
 * View that draws one or more symbols for different types of calls (missed calls, outgoing etc).
 */
public class CallTypeIconsView extends View {

    /**
     * Call types in the order they were added; onDraw draws them in this order.
     */
    private final List<Integer> callTypes = new ArrayList<>(3);
    private CallTypeIcons icons;
    /**
     * Kept in step with callTypes by addCallType and clear.
     */
    private int width;
    private int height;

    public CallTypeIconsView(final Context context) {
        super(context, null);
        // Each view loads and tints its own icon set.
        icons = new CallTypeIcons(context);
    }

    public CallTypeIconsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        icons = new CallTypeIcons(context);
    }

    /**
     * Clears the list of call type icons.
     */
    public void clear() {
        callTypes.clear();
        width = 0;
        // Zeroing the totals makes the next measure report an empty size.
        height = 0;
        invalidate();
    }

    /**
     * Adds an icon for the given call type.
     *
     * @param callType type of call (from the {@link android.provider.CallLog.Calls} class)
     */
    public void addCallType(final int callType) {
        callTypes.add(callType);

        final Drawable drawable = getIconForType(callType);
        // Every icon adds its margin, including the last. For example, two 24-pixel icons with a
        // 4-pixel margin give width 56 and height 24.
        width += drawable.getIntrinsicWidth() + icons.iconMargin;
        height = Math.max(height, drawable.getIntrinsicHeight());
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        int left = 0;
        final int count = callTypes.size();
        for (int i = 0; i < count; i++) {
            final int callType = callTypes.get(i);
            final Drawable drawable = getIconForType(callType);
            // Uses the same widths and margin as addCallType, so the row fits the measured width.
            final int right = left + drawable.getIntrinsicWidth();
            drawable.setBounds(left, 0, right, drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            left = right + icons.iconMargin;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The parent's measure specs are ignored, and the size is the accumulated icon totals.
        setMeasuredDimension(width, height);
    }

    private Drawable getIconForType(final int callType) {
        final Drawable icon;
        // Type 1 gets the incoming icon, 2 the outgoing icon, and 3 or any other value the missed
        // icon.
        switch (callType) {
            case 1:
                icon = icons.incomingIcon;
                break;
            case 2:
                icon = icons.outgoingIcon;
                break;
            case 3:
                icon = icons.missedIcon;
                break;
            default:
                icon = icons.missedIcon;
                break;
        }
        return icon;
    }

    static class CallTypeIcons {

        public final Drawable incomingIcon;
        public final Drawable outgoingIcon;
        public final Drawable missedIcon;
        public final int iconMargin;

        public CallTypeIcons(final Context context) {
            final Drawable incomingIcon = ContextCompat.getDrawable(context, R.drawable.ic_call_arrow);
            this.incomingIcon = incomingIcon == null ? null : incomingIcon;
            // The incoming arrow is tinted only when its drawable loaded.
            if (this.incomingIcon != null) {
                this.incomingIcon.setColorFilter(ContextCompat.getColor(context, R.color.call_log_incoming_call_icon),
                        PorterDuff.Mode.MULTIPLY);
            }
            // The outgoing icon is the same arrow resource rotated by 180 degrees.
            outgoingIcon = BitmapUtils.rotateDrawable(context.getResources(), R.drawable.ic_call_arrow, 180.0F);
            outgoingIcon.setColorFilter(ContextCompat.getColor(context, R.color.call_log_outgoing_call_icon),
                    PorterDuff.Mode.MULTIPLY);
            final Drawable missed = ContextCompat.getDrawable(context, R.drawable.ic_call_arrow);
            if (missed == null) {
                // A missing missed-call drawable makes the constructor throw.
                throw new IllegalArgumentException("Missed call icon is not available");
            }
            // mutate gives the missed icon its own drawable state, so its colour filter stays off
            // other drawables loaded from the same resource.
            missedIcon = missed.mutate();
            missedIcon.setColorFilter(ContextCompat.getColor(context, R.color.call_log_missed_call_icon),
                    PorterDuff.Mode.MULTIPLY);
            // The margin is a pixel size from a dimension resource; both layout and measuring add
            // it after each icon.
            iconMargin = context.getResources().getDimensionPixelSize(R.dimen.call_log_icon_margin);
        }
    }
}

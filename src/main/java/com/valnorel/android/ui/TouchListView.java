package com.valnorel.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import valnorel.DropListener;

/**
 * ListView whose rows can be reordered by drag and drop: a long press on a row picks it up, an
 * image of it follows the finger (the list scrolls near its edges), and on release the
 * {@link DropListener} gets the row's position and the position of the row under the finger.
 * Without a listener the list behaves as a plain ListView.
 */
public class TouchListView extends ListView {
    /** Drags within this fraction of the height from either edge scroll the list. */
    private static final float SCROLL_ZONE = 1f / 6f;

    private final int touchSlop;
    private final Paint dragPaint = new Paint();

    private DropListener dropListener;

    private int downX;
    private int downY;
    private int pendingPosition = INVALID_POSITION;
    private int dragPosition = INVALID_POSITION;
    private int dragY;
    private int dragOffsetY;
    private Bitmap dragBitmap;

    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            startDragging();
        }
    };

    public TouchListView(Context context) {
        this(context, null);
    }

    public TouchListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public TouchListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dragPaint.setAlpha(200);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragPosition != INVALID_POSITION) {
            // The row's own views get a cancel; the drag takes every later event.
            handleDragEvent(ev);
            return true;
        }
        watchForLongPress(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition != INVALID_POSITION) {
            handleDragEvent(ev);
            return true;
        }
        watchForLongPress(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY - dragOffsetY, dragPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(startDrag);
        stopDragging();
        super.onDetachedFromWindow();
    }

    /**
     * A press that stays within the touch slop for the long-press timeout starts a drag.
     */
    private void watchForLongPress(MotionEvent ev) {
        if (dropListener == null) {
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                removeCallbacks(startDrag);
                pendingPosition = pointToPosition(downX, downY);
                if (pendingPosition != INVALID_POSITION) {
                    postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pendingPosition != INVALID_POSITION
                        && (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)) {
                    cancelPending();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelPending();
                break;
        }
    }

    private void cancelPending() {
        removeCallbacks(startDrag);
        pendingPosition = INVALID_POSITION;
    }

    private void startDragging() {
        int position = pendingPosition;
        pendingPosition = INVALID_POSITION;
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null || dropListener == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return;
        }

        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        dragOffsetY = downY - row.getTop();
        dragY = downY;
        dragPosition = position;
        getParent().requestDisallowInterceptTouchEvent(true);
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        invalidate();
    }

    private void handleDragEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragY = (int) ev.getY();
                scrollNearEdges(dragY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                int from = dragPosition;
                int to = positionAt((int) ev.getY());
                stopDragging();
                if (dropListener != null && to != INVALID_POSITION) {
                    dropListener.onDrop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDragging();
                break;
        }
    }

    private void stopDragging() {
        dragPosition = INVALID_POSITION;
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        invalidate();
    }

    private void scrollNearEdges(int y) {
        int height = getHeight();
        int zone = (int) (height * SCROLL_ZONE);
        if (zone <= 0) {
            return;
        }
        // The closer to the edge, the faster: up to a quarter of the zone per move.
        if (y < zone) {
            scrollListBy(-Math.max(1, (zone - y) / 4));
        } else if (y > height - zone) {
            scrollListBy(Math.max(1, (y - (height - zone)) / 4));
        }
    }

    /**
     * The position of the row at y; above the first shown row that row, below the last one that
     * row.
     */
    private int positionAt(int y) {
        int count = getChildCount();
        if (count == 0 || getCount() == 0) {
            return INVALID_POSITION;
        }
        int first = getFirstVisiblePosition();
        for (int i = 0; i < count; i++) {
            if (y < getChildAt(i).getBottom()) {
                return Math.min(first + i, getCount() - 1);
            }
        }
        return Math.min(first + count - 1, getCount() - 1);
    }
}

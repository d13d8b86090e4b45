/*
 * Acts as a drop target for dragged favourites. Once given a controller, it listens for drag
 * events and dims its children to 0.6 alpha during a drag. It raises them to full alpha while a
 * tile is over it, and passes the drop position to the controller.
 */
package com.valnorel.android.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;

import valnorel.DragDropController;

/**
 * The area at the top of the lists that takes a dragged favourite tile away: it lights up while a
 * tile is over it and reports a drop on it to the drag controller.
 */
public class RemoveView extends FrameLayout implements View.OnDragListener {

    /**
     * Alpha for the children while a tile hovers over this view; NORMAL_ALPHA is used at every
     * other drag stage.
     */
    private static final float HIGHLIGHT_ALPHA = 1f;
    private static final float NORMAL_ALPHA = 0.6f;

    private DragDropController dragDropController;

    public RemoveView(Context context) {
        super(context);
    }

    public RemoveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragDropController(DragDropController controller) {
        dragDropController = controller;
        // Passing null removes the listener, so the view stops reacting to drags altogether.
        setOnDragListener(controller != null ? this : null);
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        // Android sends later drag events to a view only if it returned true for
        // ACTION_DRAG_STARTED; every branch here returns true.
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                setContentAlpha(NORMAL_ALPHA);
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                setContentAlpha(HIGHLIGHT_ALPHA);
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DRAG_ENDED:
                setContentAlpha(NORMAL_ALPHA);
                return true;
            case DragEvent.ACTION_DROP:
                setContentAlpha(NORMAL_ALPHA);
                if (dragDropController != null) {
                    // The event coordinates are floats relative to this view; the cast truncates
                    // them, so 12.7 becomes 12.
                    dragDropController.handleDragFinished((int) event.getX(), (int) event.getY(), true);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Alpha is set on each child rather than on this view, so the frame itself keeps full opacity.
     */
    private void setContentAlpha(float alpha) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(alpha);
        }
    }
}

package valnorel;

import com.valnorel.android.contacts.PhoneFavoriteSquareTileView;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the steps of dragging a favourite tile to every listener: the grid the drag starts in,
 * the screen that shows the remove area, and the remove area itself when the tile is dropped on
 * it. One drag at a time; a finish without a started drag is ignored.
 */
public class DragDropController {

    private final List<OnDragDropListener> listeners = new ArrayList<>();
    private PhoneFavoriteSquareTileView draggedView;

    public void addOnDragDropListener(OnDragDropListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnDragDropListener(OnDragDropListener listener) {
        listeners.remove(listener);
    }

    public boolean isDragging() {
        return draggedView != null;
    }

    public void handleDragStarted(int x, int y, PhoneFavoriteSquareTileView view) {
        draggedView = view;
        for (OnDragDropListener listener : new ArrayList<>(listeners)) {
            listener.onDragStarted(x, y, view);
        }
    }

    public void handleDragHovered(int x, int y) {
        if (draggedView == null) {
            return;
        }
        for (OnDragDropListener listener : new ArrayList<>(listeners)) {
            listener.onDragHovered(x, y, draggedView);
        }
    }

    /**
     * Ends the drag; droppedOnRemove when the tile was let go over the remove area.
     */
    public void handleDragFinished(int x, int y, boolean droppedOnRemove) {
        if (draggedView == null) {
            return;
        }
        draggedView = null;
        final List<OnDragDropListener> current = new ArrayList<>(listeners);
        if (droppedOnRemove) {
            for (OnDragDropListener listener : current) {
                listener.onDroppedOnRemove();
            }
        }
        for (OnDragDropListener listener : current) {
            listener.onDragFinished(x, y);
        }
    }
}

package valnorel;

import com.valnorel.android.contacts.PhoneFavoriteSquareTileView;

/**
 * Told about a favourite tile being dragged, through a DragDropController. Coordinates are in the
 * view that reported them.
 */
public interface OnDragDropListener {
    void onDragStarted(int x, int y, PhoneFavoriteSquareTileView view);

    void onDragHovered(int x, int y, PhoneFavoriteSquareTileView view);

    void onDragFinished(int x, int y);

    /**
     * The tile was dropped on the remove area; sent before onDragFinished.
     */
    void onDroppedOnRemove();
}

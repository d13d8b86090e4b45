package valnorel;

/**
 * Told when a dragged list row is dropped: from is the row's position, to the position of the row
 * it was dropped on (both in the list as it was before the drop).
 */
public interface DropListener {
    void onDrop(int from, int to);
}

package valnorel;

/**
 * Host of a list fragment: told when the list scrolls, for example to get the dialpad out of the
 * way.
 */
public interface OnListFragmentScrolledListener {
    /**
     * AbsListView.OnScrollListener state: 0 idle, 1 touch scroll, 2 fling.
     */
    void onListFragmentScrollStateChange(int scrollState);

    void onListFragmentScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount);
}

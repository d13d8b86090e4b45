/*
 * Placeholder fragment with no adapter and no view: both factory methods return null and item
 * selection does nothing.
 */
package valnorel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EmptyListFragment extends BaseFragment<ContactListAdapterBase> {

    @Override
    protected ContactListAdapterBase createAdapter() {
        return null;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    protected void onItemSelected(int id, long l) {

    }
}

/*
 * Call-list fragment for managing a conference. It supplies a ConferenceCallController as its
 * presenter, ConferenceCallItem as its row adapter and the manage_conference_label string as its
 * title.
 */
package valnorel;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.voxsun.www.R;

public class ManageConferenceFragment extends CallListFragment {

    @Override
    public CallPresenter createPresenter() {
        return createConferenceController();
    }

    /**
     * createPresenter delegates to this method, so overriding it changes which presenter the
     * fragment uses.
     */
    public CallListPresenter createConferenceController() {
        return new ConferenceCallController();
    }

    @Override
    protected int getTitleResId() {
        return R.string.manage_conference_label;
    }

    @Override
    protected CallListAdapter createAdapter(ListView listView, Context context, LayoutInflater inflater, ViewConfig viewConfig) {
        return new ConferenceCallItem(listView, context, inflater, viewConfig);
    }
}

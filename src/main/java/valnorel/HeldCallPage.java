/*
 * Call list fragment for held calls, titled by held_call_list_label, that pairs a
 * HeldCallListController presenter with HeldCallAdapter rows.
 */
package valnorel;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.voxsun.www.R;

public class HeldCallPage extends CallListFragment {

    @Override
    public CallPresenter createPresenter() {
        return createHeldCallController();
    }

    /**
     * Public factory used by createPresenter, so a subclass can return a different controller.
     */
    public CallListPresenter createHeldCallController() {
        return new HeldCallListController();
    }

    @Override
    protected int getTitleResId() {
        return R.string.held_call_list_label;
    }

    @Override
    protected CallListAdapter createAdapter(ListView listView, Context context, LayoutInflater layoutInflater, ViewConfig type) {
        return new HeldCallAdapter(listView, context, layoutInflater, type);
    }
}

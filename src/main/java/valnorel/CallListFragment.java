/*
 * Abstract fragment that hosts the call list and serves as the view of a CallListPresenter.
 * Whether the list is visible is saved in the instance state; after the fragment is recreated,
 * onResume replays that state through onVisibilityChanged. Showing the list sets up the action bar
 * and calls the presenter's init with the CallManager singleton, which makes the presenter
 * populate the list. The presenter then pushes calls through onCallsUpdated, and the adapter is
 * created from the subclass on the first such delivery. onCreateView must run before the list is
 * shown or fed calls, because the ListView is looked up there.
 */
package valnorel;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.voxsun.www.R;

import java.util.Collection;

public abstract class CallListFragment extends BaseCallFragment implements CallListPresenter.CallListView {

    private CallListAdapter adapter;
    private ListView listView;
    private boolean callListVisible;
    /**
     * True only when the fragment was recreated from saved state.
     */
    private boolean restored;
    private ViewConfig photoLoader;
    private int elevation;
    private LayoutInflater inflater;


    @Override
    public CallView getCallbacks() {
        return this.getCallListView();
    }

    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (savedState != null) {
            this.restored = true;
            this.callListVisible = savedState.getBoolean("key_call_list_is_visible");
        }

    }

    public void onResume() {
        super.onResume();
        if (this.restored) {
            this.onVisibilityChanged(this.callListVisible);
        }

    }

    public void onSaveInstanceState(Bundle state) {
        state.putBoolean("key_call_list_is_visible", this.callListVisible);
        super.onSaveInstanceState(state);
    }

    protected abstract CallListAdapter createAdapter(ListView listView, Context context, LayoutInflater inflater, ViewConfig photoLoader);

    protected abstract int getTitleResId();

    public CallListPresenter.CallListView getCallListView() {
        return this;
    }

    public void onVisibilityChanged(boolean visible) {
        this.callListVisible = visible;
        // The host activity must be an AppCompatActivity, or this cast fails.
        ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        if (visible) {
            if (actionBar != null) {
                actionBar.setTitle(this.getTitleResId());
                actionBar.setElevation((float) this.elevation);
                actionBar.setHideOffset(0);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.show();
            }

            CallManager callManager = CallManager.getInstance();
            ((CallListPresenter) this.getPresenter()).init(this.getActivity(), callManager);
            this.listView.requestFocus();
        } else if (actionBar != null) {
            actionBar.setElevation(0.0F);
            actionBar.hide();
        }

    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_list_fragment, container, false);
        this.listView = (ListView) view.findViewById(R.id.participant_list_id);
        // Cleared so that the next onCallsUpdated builds a fresh adapter bound to the ListView
        // just inflated.
        this.adapter = null;
        this.photoLoader = ViewConfig.getInstance(this.getActivity().getApplicationContext());
        this.elevation = (int) this.getResources().getDimension(R.dimen.incall_action_bar_elevation);
        // Rows are inflated with the application context, not the activity's.
        this.inflater = LayoutInflater.from(this.getActivity().getApplicationContext());
        return view;
    }

    public boolean isFragmentVisible() {
        return this.isVisible();
    }

    public void onCallsUpdated(Context context, Collection<Call> calls) {
        // Created lazily because the context is only known once the presenter delivers calls.
        if (this.adapter == null) {
            this.adapter = this.createAdapter(this.listView, context, this.inflater, this.photoLoader);
            this.listView.setAdapter(this.adapter);
        }

        this.adapter.setCalls(calls);
    }


}

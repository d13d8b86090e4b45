/*
 * Generic base for call fragments that ties a presenter to the fragment lifecycle. The presenter
 * is built in the constructor, given its view in onActivityCreated, resumed, saved and restored
 * with the fragment, and released in onDestroyView. The fragment's hidden flag is also stored in
 * the saved bundle and reapplied on recreation, and the fragment announces itself to its activity
 * on attach.
 */
package valnorel;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

public abstract class BaseCallFragment<T extends CallPresenter<U>, U extends CallView>
        extends Fragment {

    private T presenter;

    protected BaseCallFragment() {
        // Because this runs in the constructor, a subclass's createPresenter runs before that
        // subclass's own fields are initialized.
        presenter = createPresenter();
    }

    public abstract T createPresenter();

    public abstract U getCallbacks();

    public T getPresenter() {
        return presenter;
    }

    @Override
    public void onAttach(Context context) {
        // The hosting activity must implement FragmentCallback; otherwise the cast that follows
        // throws ClassCastException.
        super.onAttach(context);
        ((FragmentCallback) getActivity()).onFragment(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            presenter.onRestoreInstanceState(bundle);

            // onSaveInstanceState writes this key, so a fragment that was hidden at save time is
            // hidden again after recreation.
            boolean isHidden = bundle.getBoolean("key_fragment_hidden");
            if (isHidden) {
                getFragmentManager().beginTransaction().hide(this).commit();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The presenter receives its view only once the activity exists.
        presenter.setModel(getCallbacks());
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        presenter.onSaveInstanceState(bundle);
        bundle.putBoolean("key_fragment_hidden", isHidden());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.release(getCallbacks());
    }

}

package valnorel;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.voxsun.www.R;
import com.valnorel.android.util.EmptyContentView;

/**
 * Search of the contacts by name or number, typed in the search box. When nothing matches and the
 * text is a number or SIP address, the empty view offers to call it as typed.
 */
public class RegularSearchFragment extends SearchFragment implements EmptyContentView.OnActionClickListener {

    @Override
    protected void setupEmptyView(EmptyContentView emptyView) {
        emptyView.setImage(R.drawable.empty_contacts);
        emptyView.setActionClickedListener(this);
        updateEmptyView();
    }

    @Override
    public void setQueryString(String queryString) {
        super.setQueryString(queryString);
        updateEmptyView();
    }

    private void updateEmptyView() {
        final EmptyContentView emptyView = getEmptyView();
        if (emptyView == null) {
            return;
        }
        emptyView.setDescription(R.string.search_no_results);
        emptyView.setActionLabel(isCallable(getQueryString()) ? R.string.search_call_number : 0);
    }

    @Override
    public void onActionClicked() {
        final String query = getQueryString();
        if (getListener() != null && isCallable(query)) {
            getListener().onCallNumberDirectly(query);
        }
    }

    private static boolean isCallable(String text) {
        return !TextUtils.isEmpty(text)
                && (NumberUtils.isSipUri(text) || PhoneNumberUtils.isGlobalPhoneNumber(NumberUtils.normalizeNumber(text)));
    }
}

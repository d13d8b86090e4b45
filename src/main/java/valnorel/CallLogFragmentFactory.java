/*
 * Builds a CallLogFragment whose arguments hold filter type, row limit and date limit under the
 * keys the fragment reads. The shorter methods chain down to create with defaults of -1 for filter
 * and limit and 0 for date.
 */
package valnorel;

import android.os.Bundle;

public final class CallLogFragmentFactory {

    public static CallLogFragment createDefault() {
        return createWithFilter(-1);
    }

    public static CallLogFragment createWithFilter(int callTypeFilter) {
        return createWithFilterAndLimit(callTypeFilter, -1);
    }

    public static CallLogFragment createWithFilterAndLimit(int callTypeFilter, int logLimit) {
        return create(callTypeFilter, logLimit, 0L);
    }

    public static CallLogFragment create(int callTypeFilter, int logLimit, long dateLimit) {
        CallLogFragment callLogFragment = new CallLogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("filter_type", callTypeFilter);
        bundle.putInt("log_limit", logLimit);
        bundle.putLong("date_limit", dateLimit);
        callLogFragment.setArguments(bundle);
        return callLogFragment;
    }
}

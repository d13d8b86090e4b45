/*
 * Holds the three views of a call log row, looked up once by resource id so CallLogItemBinder can
 * fill them without searching again.
 */
package valnorel;

import android.view.View;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.calllog.CallTypeIconsView;

public class CallLogItemHolder {
    public final TextView nameView;
    public final CallTypeIconsView callTypeIcons;
    public final TextView dateView;

    private CallLogItemHolder(TextView nameView, CallTypeIconsView callTypeIcons, TextView dateView) {
        this.nameView = nameView;
        this.callTypeIcons = callTypeIcons;
        this.dateView = dateView;
    }

    /**
     * The view must contain all three ids; a missing one leaves its field null.
     */
    public static CallLogItemHolder create(View view) {
        return new CallLogItemHolder(
                (TextView) view.findViewById(R.id.call_log_name_id),
                (CallTypeIconsView) view.findViewById(R.id.call_log_item_call_type_icons_id),
                (TextView) view.findViewById(R.id.call_log_item_date_id)
        );
    }
}

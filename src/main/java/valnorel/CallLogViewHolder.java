/*
 * Caches the views of one call-log row. fromView resolves the six final views by id once. The
 * other fields are left unset by fromView. CallLogFragment reads callUri to find a row, and
 * rowView and actionsView to animate its expansion. CallLogViewBinder writes contactDescription
 * and reads the action buttons.
 */
package valnorel;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.widget.PresenceIconView;

final class CallLogViewHolder {
    LinearLayout videoCallButton;
    LinearLayout createContactButton;
    LinearLayout addToContactButton;
    final View rowView;
    final TextView dayGroupLabel;
    final QuickContactBadge contactBadge;
    final View primaryContactView;
    final CallLogItemHolder contactHolder;
    CharSequence contactDescription;
    String number;
    Uri[] recordingUris;
    int groupSize;
    int callTypeHint;
    View actionsView;
    LinearLayout sendMessageButton;
    LinearLayout detailsButton;
    PresenceIconView presenceIcon;
    final ImageView primaryActionButton;
    CallLogActionHandler actionHandler;
    Uri callUri;

    private CallLogViewHolder(QuickContactBadge contactBadge, View primaryContactView, CallLogItemHolder contactHolder, TextView dayGroupLabel, View rowView, ImageView primaryActionButton) {
        this.contactBadge = contactBadge;
        this.primaryContactView = primaryContactView;
        this.contactHolder = contactHolder;
        this.dayGroupLabel = dayGroupLabel;
        this.rowView = rowView;
        this.primaryActionButton = primaryActionButton;
    }

    /**
     * findViewById returns null for an id the layout lacks. CallLogItemHolder.create gets the
     * whole row view.
     */
    static CallLogViewHolder fromView(View view) {
        return new CallLogViewHolder(
                (QuickContactBadge) view.findViewById(R.id.call_log_item_quick_contact_photo_id),
                view.findViewById(R.id.call_log_item_primary_contact_view_id),
                CallLogItemHolder.create(view),
                (TextView) view.findViewById(R.id.call_log_item_day_group_label_id),
                view.findViewById(R.id.call_log_row_id),
                (ImageView) view.findViewById(R.id.primary_action_button_id));
    }
}

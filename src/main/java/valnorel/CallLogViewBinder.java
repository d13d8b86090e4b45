/*
 * Fills a call-log row's holder and accessibility text from a CallLogEntry. The header binder
 * draws the contact part. The display name prefers the cached name and otherwise asks the label
 * resolver with number, presentation and fallback label. bindViewHolder stores that name in the
 * holder, and setActionDescriptions reads it back to label each action button. If bindViewHolder
 * has not run first, the buttons get an empty name.
 */
package valnorel;

import android.content.res.Resources;
import android.provider.CallLog;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.voxsun.www.R;

class CallLogViewBinder {
    private final Resources resources;
    private final CallLogItemBinder headerFormatter;
    private final CallerLabelResolver numberFormatter;

    CallLogViewBinder(CallLogItemBinder headerFormatter, CallerLabelResolver numberFormatter, Resources resources) {
        this.headerFormatter = headerFormatter;
        this.numberFormatter = numberFormatter;
        this.resources = resources;
    }

    public void bindViewHolder(CallLogViewHolder viewHolder, CallLogEntry entry) {
        headerFormatter.bind(viewHolder.contactHolder, entry);
        viewHolder.contactBadge.setContentDescription(buildDetailsDescription(entry));
        CharSequence desc = buildHeaderDescription(entry);
        viewHolder.primaryContactView.setContentDescription(desc);
        viewHolder.contactDescription = getDisplayName(entry);
    }

    public void setActionDescriptions(CallLogViewHolder views) {
        CharSequence contactName;
        if (views.contactDescription == null) {
            contactName = "";
        } else {
            contactName = views.contactDescription;
        }
        // The details text is filled through getString format arguments and the others through
        // TextUtils.expandTemplate, so their resources use different placeholder styles.
        views.sendMessageButton.setContentDescription(TextUtils.expandTemplate(resources.getString(R.string.description_send_message_action), contactName));
        views.detailsButton.setContentDescription(resources.getString(R.string.description_details_action, contactName));
        views.videoCallButton.setContentDescription(TextUtils.expandTemplate(resources.getString(R.string.description_video_call_action), contactName));
        views.createContactButton.setContentDescription(TextUtils.expandTemplate(resources.getString(R.string.description_create_new_contact_action), contactName));
        views.addToContactButton.setContentDescription(TextUtils.expandTemplate(resources.getString(R.string.description_add_to_existing_contact_action), contactName));
    }

    private CharSequence buildDetailsDescription(CallLogEntry entry) {
        return resources.getString(R.string.description_details_action, getDisplayName(entry));
    }

    private CharSequence getDisplayName(CallLogEntry entry) {
        if (!TextUtils.isEmpty(entry.cachedName)) {
            return entry.cachedName;
        }
        return numberFormatter.resolve(entry.number, entry.presentation, entry.fallbackLabel);
    }

    private CharSequence buildHeaderDescription(CallLogEntry entry) {
        CharSequence contactName = getDisplayName(entry);
        CharSequence location = headerFormatter.getLabel(entry);
        CharSequence dateTime = headerFormatter.getRelativeDate(entry);
        SpannableStringBuilder description = new SpannableStringBuilder();
        // A call count prefix is added only when the entry covers more than one call. For example,
        // three call types gives a prefix built with 3.
        if (entry.callTypes.length > 1) {
            description.append(resources.getString(R.string.description_num_calls, Integer.valueOf(entry.callTypes.length)));
        }
        // The main sentence is added only when name, location and date are all non-null. Otherwise
        // the result is empty or holds just the count.
        if (contactName != null && location != null && dateTime != null) {
            int template = getCallTypeLabel(entry);
            description.append(TextUtils.expandTemplate(resources.getString(template), contactName, location, dateTime));
        }
        return description;
    }

    /**
     * Only the first call type matters. Missed and incoming pick their own templates, and every
     * other type reads as outgoing.
     */
    private int getCallTypeLabel(CallLogEntry entry) {
        int callType = getFirstCallType(entry.callTypes);
        return callType == CallLog.Calls.MISSED_TYPE ? R.string.description_incoming_missed_call : callType == CallLog.Calls.INCOMING_TYPE ? R.string.description_incoming_answered_call : R.string.description_outgoing_call;
    }

    private int getFirstCallType(int[] callTypes) {
        // An empty call-type array is treated as missed.
        return callTypes.length > 0 ? callTypes[0] : CallLog.Calls.MISSED_TYPE;
    }
}

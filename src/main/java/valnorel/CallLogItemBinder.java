/*
 * Fills a call log row from a CallLogEntry with up to three call type icons, a name line and a
 * subtitle. The subtitle joins the number's type label with a relative date. The name is the
 * cached name, or the CallerLabelResolver result when none is cached. The textParts list is reused
 * across binds, so one binder must not be used from several threads at once.
 */
package valnorel;

import android.content.res.Resources;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.voxsun.www.R;

import java.util.ArrayList;
import java.util.List;

class CallLogItemBinder {
    private final List<CharSequence> textParts;
    private final Resources resources;
    private final CallerLabelResolver resolver;

    public CallLogItemBinder(Resources resources) {
        this.textParts = new ArrayList<CharSequence>();
        this.resources = resources;
        this.resolver = new CallerLabelResolver(resources);
    }

    public void bind(CallLogItemHolder holder, CallLogEntry entry) {
        holder.callTypeIcons.clear();

        final int count = entry.callTypes.length;
        // Only the first three call types get icons.
        for (int i = 0; i < count && i < 3; i++) {
            holder.callTypeIcons.addCallType(entry.callTypes[i]);
        }

        holder.callTypeIcons.requestLayout();
        holder.callTypeIcons.setVisibility(View.VISIBLE);

        // The count is shown only when the icons cannot cover every call: 5 calls give three icons
        // plus the count 5, while 3 or fewer give no count.
        final Integer countToDisplay = (count > 3) ? count : null;
        bindDetails(holder, countToDisplay, buildSubtitle(entry));

        final CharSequence label = this.resolver.resolve(entry.number, entry.presentation, entry.fallbackLabel), name;
        if (TextUtils.isEmpty(entry.cachedName)) {
            name = label;
        } else {
            name = entry.cachedName;
        }
        holder.nameView.setText(name);
    }

    public CharSequence getRelativeDate(final CallLogEntry entry) {
        // Measured against the current time at minute resolution, in the abbreviated format.
        return DateUtils.getRelativeTimeSpanString(entry.date, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    public CharSequence getLabel(final CallLogEntry entry) {
        CharSequence typeLabel = null;
        // Empty numbers and SIP addresses get no phone type label.
        if (!TextUtils.isEmpty(entry.number) && !NumberUtils.isSipUri(entry.number.toString())) {
            typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(this.resources,
                    entry.numberType, entry.numberLabel);
        }

        CharSequence label = typeLabel;
        // With a cached name and no type label, the resolver's label fills the subtitle. With no
        // cached name, that label is already the name line, so it is not repeated here.
        if (!TextUtils.isEmpty(entry.cachedName) && TextUtils.isEmpty(typeLabel)) {
            label = this.resolver.resolve(entry.number, entry.presentation, entry.fallbackLabel);
        }
        return label;
    }

    private CharSequence buildSubtitle(final CallLogEntry entry) {
        this.textParts.clear();
        final CharSequence label = this.getLabel(entry);
        // The label is optional; the date is always added.
        if (!TextUtils.isEmpty(label)) this.textParts.add(label);
        final CharSequence relativeDate = this.getRelativeDate(entry);
        this.textParts.add(relativeDate);
        return LayoutSettings.join(this.resources, this.textParts);
    }

    private void bindDetails(CallLogItemHolder holder, Integer count, CharSequence subtitle) {
        final CharSequence text;

        if (count == null) {
            text = subtitle;
        } else {
            // The format string receives the count and the subtitle as its two arguments.
            text = this.resources.getString(R.string.call_log_item_count_and_date, count, subtitle);
        }

        holder.dateView.setText(text);
    }
}

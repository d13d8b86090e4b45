package valnorel;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.widget.PresenceIconView;
import com.voxsun.www.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Rows of a call log list. Consecutive calls with the same number make one row, which shows the
 * types of its calls, a day header where the day changes, and, when expanded, the row's actions.
 * Contacts of numbers the log has no name for are looked up in the background; the host is asked
 * to refresh the list when answers arrive.
 */
public class CallLogAdapter extends CursorAdapter implements CallLogGrouper.GroupingListener {

    /**
     * The host of the list.
     */
    public interface CursorListener {
        /**
         * Asks the host to show changed data: reload the log if it changed, else redraw the rows.
         */
        void applyPendingRefresh();
    }

    /**
     * Lets the host animate rows that open or close.
     */
    public interface RowListener {
        /**
         * A row's actions were just shown or hidden; the row has not been laid out again yet.
         */
        void onRowExpanded(View row);

        /**
         * The visible row of the call, or null.
         */
        View findItemViewByUri(Uri callUri);
    }

    private static final ExecutorService LOOKUP_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, "CallLogContactLookup");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Cached answer for numbers without a contact.
     */
    private static final ContactInfo NO_CONTACT = new ContactInfo();

    private final Activity activity;
    private final CursorListener cursorListener;
    private final ContactLookup contactLookup;
    private final RowListener rowListener;
    private final String defaultCountryIso;
    private final CallLogGrouper grouper = new CallLogGrouper(this);
    private final CallLogItemBinder itemBinder;
    private final CallLogViewBinder viewBinder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Start and length of each row's calls in the cursor, and the day group of each call.
     */
    private final List<int[]> rows = new ArrayList<>();
    private final Map<Integer, Integer> mergedGroups = new HashMap<>();
    private final Map<Uri, Integer> dayGroups = new HashMap<>();

    private final Map<String, ContactInfo> contacts = new HashMap<>();
    private final Set<String> pendingLookups = new HashSet<>();

    private int logLimit = -1;
    private boolean loading = true;
    private boolean paused;
    private int callLogSource = ContentQueryHelper.SOURCE_OWN;
    private Uri expandedCallUri;

    private CallLogAdapter(Activity activity, CursorListener cursorListener, ContactLookup contactLookup,
                           RowListener rowListener) {
        super(activity, null, 0);
        this.activity = activity;
        this.cursorListener = cursorListener;
        this.contactLookup = contactLookup;
        this.rowListener = rowListener;
        this.defaultCountryIso = CountryHelper.getCountryCode(activity);
        this.itemBinder = new CallLogItemBinder(activity.getResources());
        this.viewBinder = new CallLogViewBinder(itemBinder, new CallerLabelResolver(activity.getResources()),
                activity.getResources());
    }

    public static CallLogAdapter create(Activity activity, CursorListener cursorListener,
                                        ContactLookup contactLookup, RowListener rowListener) {
        return new CallLogAdapter(activity, cursorListener, contactLookup, rowListener);
    }

    /**
     * Most rows shown; 0 or less shows all.
     */
    public void setLogLimit(int logLimit) {
        this.logLimit = logLimit;
    }

    /**
     * While loading, the list doesn't count as empty, so no empty view flashes before the data.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * While paused (the screen is not in front), no contact lookups are started.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * The screen is back: lookups resume and the rows are drawn again.
     */
    public void refreshState() {
        paused = false;
        notifyDataSetChanged();
    }

    /**
     * Before a reload after a change: contacts are looked up afresh, so edited contacts show.
     */
    public void applyPendingChanges() {
        paused = false;
        contacts.clear();
    }

    /**
     * 1 for the app's own log, 2 for the app's and the platform's. Another source gives other
     * rows, so the open row is closed.
     */
    public void setCallLogSource(int source) {
        if (source != callLogSource) {
            callLogSource = source;
            expandedCallUri = null;
        }
    }

    public void collapseExpandedRows() {
        if (expandedCallUri != null) {
            expandedCallUri = null;
            notifyDataSetChanged();
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        rows.clear();
        mergedGroups.clear();
        dayGroups.clear();
        if (cursor != null) {
            grouper.groupCalls(cursor);
            buildRows(cursor.getCount());
        }
        super.changeCursor(cursor);
    }

    @Override
    public void onGroupingStarted() {
        mergedGroups.clear();
        dayGroups.clear();
    }

    @Override
    public void onItemGrouped(Uri callUri, int dateGroup) {
        dayGroups.put(callUri, dateGroup);
    }

    @Override
    public void onGroupMerged(int position, int length, boolean allowMerge) {
        mergedGroups.put(position, length);
    }

    private void buildRows(int count) {
        int position = 0;
        while (position < count) {
            final Integer merged = mergedGroups.get(position);
            final int length = merged != null ? merged : 1;
            rows.add(new int[]{position, length});
            position += length;
        }
    }

    @Override
    public int getCount() {
        if (getCursor() == null) {
            return 0;
        }
        return logLimit > 0 ? Math.min(logLimit, rows.size()) : rows.size();
    }

    @Override
    public boolean isEmpty() {
        return !loading && getCount() == 0;
    }

    @Override
    public Object getItem(int position) {
        final Cursor cursor = getCursor();
        if (cursor == null || position >= rows.size()) {
            return null;
        }
        cursor.moveToPosition(rows.get(position)[0]);
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        final Cursor cursor = (Cursor) getItem(position);
        return cursor != null ? cursor.getLong(0) : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Cursor cursor = getCursor();
        final int[] row = rows.get(position);
        final View view = convertView != null ? convertView : newView(activity, cursor, parent);
        bindRow(view, cursor, position, row[0], row[1]);
        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = LayoutInflater.from(context).inflate(R.layout.call_log_list_item, parent, false);
        final CallLogViewHolder holder = CallLogViewHolder.fromView(view);
        holder.presenceIcon = (PresenceIconView) view.findViewById(R.id.presence_icon_id);
        holder.actionHandler = new CallLogActionHandler(activity);
        holder.primaryActionButton.setOnClickListener(holder.actionHandler);
        holder.primaryContactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpansion(view);
            }
        });
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Rows are bound by getView, which knows the row's group; this binds a single call.
        bindRow(view, cursor, -1, cursor.getPosition(), 1);
    }

    private void bindRow(View view, Cursor cursor, int position, int start, int length) {
        final CallLogViewHolder holder = (CallLogViewHolder) view.getTag();

        final int[] callTypes = new int[length];
        final Uri[] callUris = new Uri[length];
        for (int i = 0; i < length; i++) {
            cursor.moveToPosition(start + i);
            callTypes[i] = cursor.getInt(4);
            callUris[i] = CallLogColumns.getCallUri(cursor);
        }
        cursor.moveToPosition(start);
        final CallLogEntry entry = readEntry(cursor, callTypes, callUris);

        holder.number = entry.number.toString();
        holder.callUri = callUris[0];
        holder.groupSize = length;
        holder.callTypeHint = callTypes[0];
        holder.actionHandler.bind(holder.number, callUris);

        viewBinder.bindViewHolder(holder, entry);
        bindDayHeader(holder, position, callUris[0]);
        bindContactBadge(holder, entry);
        bindPresence(holder);
        bindActions(holder, callUris[0].equals(expandedCallUri), entry);
    }

    /**
     * The row's entry from the cursor at its newest call, completed with a looked-up contact when
     * the log has no name for the number.
     */
    private CallLogEntry readEntry(Cursor cursor, int[] callTypes, Uri[] callUris) {
        final String number = cursor.getString(1);
        final long date = cursor.getLong(2);
        final long duration = cursor.getLong(3);
        String name = cursor.getString(5);
        int numberType = cursor.getInt(6);
        String numberLabel = cursor.getString(7);
        final int presentation = CallLogColumns.getNumberPresentation(cursor);
        final String callCountry = CallLogColumns.getCountryIso(cursor);
        final String countryIso = TextUtils.isEmpty(callCountry) ? defaultCountryIso : callCountry;

        Uri lookupUri = null;
        Uri photoUri = null;
        final ContactInfo contact = getContact(number, countryIso);
        if (contact != null && contact != NO_CONTACT) {
            if (TextUtils.isEmpty(name)) {
                name = contact.name;
                numberType = contact.type;
                numberLabel = contact.label;
            }
            lookupUri = contact.lookupUri;
            photoUri = contact.photoUri;
        }
        final CharSequence formatted = number == null || NumberUtils.isSipUri(number)
                ? number : ContactLookup.formatNumber(number, countryIso);
        return new CallLogEntry(number, presentation, formatted, countryIso, callUris, callTypes, date,
                duration, name, numberType, numberLabel, lookupUri, photoUri, 0f, null, null);
    }

    /**
     * The cached contact of the number, or null while it is being looked up; starts the lookup
     * when it is not cached.
     */
    private ContactInfo getContact(final String number, final String countryIso) {
        if (TextUtils.isEmpty(number)) {
            return NO_CONTACT;
        }
        final ContactInfo cached = contacts.get(number);
        if (cached != null || paused || pendingLookups.contains(number)) {
            return cached;
        }
        pendingLookups.add(number);
        LOOKUP_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final ContactInfo found = contactLookup.lookup(number, countryIso);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pendingLookups.remove(number);
                        contacts.put(number, found != null ? found : NO_CONTACT);
                        if (found != null && !paused) {
                            cursorListener.applyPendingRefresh();
                        }
                    }
                });
            }
        });
        return null;
    }

    /**
     * A header above the first row of each day group: today, yesterday, older.
     */
    private void bindDayHeader(CallLogViewHolder holder, int position, Uri callUri) {
        if (holder.dayGroupLabel == null) {
            return;
        }
        final Integer group = dayGroups.get(callUri);
        boolean show = group != null;
        if (show && position > 0) {
            final Cursor cursor = getCursor();
            cursor.moveToPosition(rows.get(position - 1)[0]);
            final Integer previous = dayGroups.get(CallLogColumns.getCallUri(cursor));
            show = !group.equals(previous);
        }
        if (show) {
            final int text = group == 0 ? R.string.call_log_header_today
                    : group == 1 ? R.string.call_log_header_yesterday : R.string.call_log_header_other;
            holder.dayGroupLabel.setText(text);
            holder.dayGroupLabel.setVisibility(View.VISIBLE);
        } else {
            holder.dayGroupLabel.setVisibility(View.GONE);
        }
    }

    private void bindContactBadge(CallLogViewHolder holder, CallLogEntry entry) {
        if (holder.contactBadge == null) {
            return;
        }
        if (entry.lookupUri != null) {
            holder.contactBadge.assignContactUri(entry.lookupUri);
        } else {
            holder.contactBadge.assignContactFromPhone(entry.number.toString(), true);
        }
        if (entry.photoUri != null) {
            holder.contactBadge.setImageURI(entry.photoUri);
        } else {
            holder.contactBadge.setImageResource(R.drawable.img_no_image_automirrored);
        }
    }

    /**
     * With presence on, the row's icon follows the presence of its number as the active account
     * watches it; the icon stops following the number the row showed before.
     */
    private void bindPresence(CallLogViewHolder holder) {
        final PresenceWatcherManager presence = PresenceWatcherManager.getInstance();
        presence.removeListener(holder.presenceIcon);
        final Account account = ValnorelApp.getInstance().core.getActiveAccount();
        final PresenceInfo watched = FeatureFlags.isPresenceEnabled() && account != null
                && !TextUtils.isEmpty(holder.number)
                ? presence.createEntry(holder.number, account.getRegisteredUser().getAccountId(), false, true)
                : null;
        if (watched != null) {
            presence.addListenerFor(watched, holder.presenceIcon);
            holder.presenceIcon.setPresence(watched);
            holder.presenceIcon.setVisibility(View.VISIBLE);
        } else {
            holder.presenceIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the row's actions, inflating them the first time they are shown.
     */
    private void bindActions(CallLogViewHolder holder, boolean expanded, CallLogEntry entry) {
        if (expanded && holder.actionsView == null) {
            final ViewStub stub = (ViewStub) holder.rowView.findViewById(R.id.call_log_item_actions_stub_id);
            holder.actionsView = stub.inflate();
            holder.videoCallButton = (LinearLayout) holder.actionsView.findViewById(R.id.video_call_action);
            holder.createContactButton = (LinearLayout) holder.actionsView.findViewById(R.id.create_new_contact_action);
            holder.addToContactButton = (LinearLayout) holder.actionsView.findViewById(R.id.add_to_existing_contact_action);
            holder.sendMessageButton = (LinearLayout) holder.actionsView.findViewById(R.id.call_log_item_send_message_action_id);
            holder.detailsButton = (LinearLayout) holder.actionsView.findViewById(R.id.call_log_item_details_action_id);
            holder.createContactButton.setOnClickListener(holder.actionHandler);
            holder.addToContactButton.setOnClickListener(holder.actionHandler);
            holder.sendMessageButton.setOnClickListener(holder.actionHandler);
            holder.detailsButton.setOnClickListener(holder.actionHandler);
            // Video calls are offered by the in-call screen once a call runs, not from the log.
            holder.videoCallButton.setVisibility(View.GONE);
        }
        if (holder.actionsView == null) {
            return;
        }
        if (expanded) {
            final boolean hasContact = entry != null && entry.lookupUri != null;
            holder.createContactButton.setVisibility(hasContact ? View.GONE : View.VISIBLE);
            holder.addToContactButton.setVisibility(hasContact ? View.GONE : View.VISIBLE);
            holder.sendMessageButton.setVisibility(FeatureFlags.isSipMessagingEnabled() ? View.VISIBLE : View.GONE);
            viewBinder.setActionDescriptions(holder);
            holder.actionsView.setVisibility(View.VISIBLE);
            holder.actionsView.setAlpha(1f);
        } else {
            holder.actionsView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the clicked row's actions, closing those of another row, or closes them when the row
     * was the open one.
     */
    private void toggleExpansion(View view) {
        final CallLogViewHolder holder = (CallLogViewHolder) view.getTag();
        final Uri previous = expandedCallUri;
        if (previous != null && !previous.equals(holder.callUri)) {
            expandedCallUri = null;
            final View previousView = rowListener.findItemViewByUri(previous);
            if (previousView != null) {
                bindActions((CallLogViewHolder) previousView.getTag(), false, null);
                rowListener.onRowExpanded(previousView);
            }
        }
        final boolean expand = !holder.callUri.equals(previous);
        expandedCallUri = expand ? holder.callUri : null;
        if (expand) {
            // Binds the whole row, so the actions fit the current contact of the number.
            final int position = findRow(holder.callUri);
            if (position >= 0) {
                final int[] row = rows.get(position);
                bindRow(view, getCursor(), position, row[0], row[1]);
            }
        } else {
            bindActions(holder, false, null);
        }
        rowListener.onRowExpanded(view);
    }

    private int findRow(Uri callUri) {
        final Cursor cursor = getCursor();
        for (int i = 0; i < getCount(); i++) {
            cursor.moveToPosition(rows.get(i)[0]);
            if (callUri.equals(CallLogColumns.getCallUri(cursor))) {
                return i;
            }
        }
        return -1;
    }
}

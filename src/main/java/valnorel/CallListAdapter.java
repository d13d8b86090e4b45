/*
 * Abstract list adapter that shows calls together with contact details. setCalls reconciles a new
 * call collection against two structures kept in step: the ordered items list and the itemsById
 * map, both keyed by call id. Existing items are updated, new ones are appended and missing ones
 * are dropped, and the list is re-sorted by contact name only when something was added. getView
 * binds each row and asks ContactPhotoCache for contact info through a weakly held
 * ContactLookupListener. Results come back through updateContactInfo, which redraws just that row
 * through refreshCall. Subclasses supply the row layout via inflateView.
 */
package valnorel;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.voxsun.www.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class CallListAdapter extends BaseAdapter {

    /**
     * Holds exactly the CallItem objects that are in items, keyed by call id. updateCalls keeps
     * the two in step.
     */
    private final HashMap<String, CallItem> itemsById = new HashMap();
    protected TaskExecutor executor;
    protected final Context context;
    private List<CallItem> items;
    private final ListView listView;
    private final LayoutInflater inflater;
    private final ViewConfig photoLoader;

    CallListAdapter(ListView listView, Context context, LayoutInflater inflater, ViewConfig photoLoader) {
        this.executor = new AsyncExecutor();
        this.items = new ArrayList();
        this.listView = listView;
        this.context = context;
        this.inflater = inflater;
        this.photoLoader = photoLoader;
    }

    public void setCalls(Collection<Call> calls) {
        this.updateCalls(calls);
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        // The id is the position, so ids change whenever the list is re-sorted or items are
        // removed.
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        if (convertView == null) {
            row = this.inflateView(this.inflater, parent);
        } else {
            row = convertView;
        }

        CallItem item = this.items.get(position);
        Call call = item.getCall();
        ContactPhotoCache.ContactInfo contactInfo = item.getContactInfo();
        ContactPhotoCache cache = ContactPhotoCache.getInstance(this.context);
        // The flag is set only in updateContactInfo, once a result has arrived. Until then every
        // bind of the row sends a new request, and after that no more are sent.
        if (!item.isLoading()) {
            cache.requestContactPhoto(item.getCall(), new ContactLookupListener(this));
        }

        // The call's display name goes into the parameter that populateView uses as a fallback
        // when there is no contact name.
        this.populateView(row, contactInfo.name, contactInfo.number, contactInfo.label, contactInfo.lookupKey, contactInfo.photoUri, call.getDisplayName());
        // The tag maps a row back to its call for refreshCall and getCallFromView.
        row.setTag(call);
        return row;
    }

    private void updateContactInfo(String key, ContactPhotoCache.ContactInfo contactInfo) {
        // Results for ids no longer in the adapter, such as removed calls, are ignored.
        if (this.itemsById.containsKey(key)) {
            CallItem item = this.itemsById.get(key);
            item.setContactInfo(contactInfo);
            item.setLoading(true);
            this.refreshCall(key);
        }

    }

    private void updateCalls(Collection<Call> calls) {
        ContactPhotoCache cache = ContactPhotoCache.getInstance(this.context);
        // Collects every id in this update so that items whose id is absent can be removed
        // afterwards.
        HashSet existingSet = new HashSet(calls.size());
        boolean shouldSort = false;
        Iterator newEntriesIter = calls.iterator();

        CallItem item;
        while (newEntriesIter.hasNext()) {
            Call entryCall = (Call) newEntriesIter.next();
            String callId = entryCall.getId();
            existingSet.add(callId);
            // Cached info is preferred. Without it the info is built directly from the call.
            ContactPhotoCache.ContactInfo contactInfo = cache.getCachedInfo(callId);
            if (contactInfo == null) {
                contactInfo = ContactPhotoCache.getContactInfo(this.context, entryCall);
            }

            if (this.itemsById.containsKey(callId)) {
                // An existing item keeps its list position; only its call and contact info are
                // replaced. Its loading flag is left as it was.
                item = this.itemsById.get(callId);
                item.setCall(entryCall);
                item.setContactInfo(contactInfo);
            } else {
                item = new CallItem(entryCall, contactInfo);
                this.items.add(item);
                this.itemsById.put(entryCall.getId(), item);
                // Sorting happens only when an item was added, so a name change on an existing
                // item does not reorder the list.
                shouldSort = true;
            }
        }

        // Removal goes through the iterator so the map can be changed while it is walked.
        // items.remove finds the matching item through CallItem.equals, which compares call ids.
        Iterator<Map.Entry<String, CallItem>> entriesIter = this.itemsById.entrySet().iterator();

        while (entriesIter.hasNext()) {
            Map.Entry<String, CallItem> entry = entriesIter.next();
            if (!existingSet.contains((String) entry.getKey())) {
                CallItem removed = entry.getValue();
                this.items.remove(removed);
                entriesIter.remove();
            }
        }

        if (shouldSort) {
            this.sortCalls();
        }

        this.notifyDataSetChanged();
    }

    private void sortCalls() {
        Collections.sort(this.items, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                return this.compareItems((CallItem) lhs, (CallItem) rhs);
            }

            public int compareItems(CallItem lhs, CallItem rhs) {
                // A null name sorts as "", so unnamed contacts come first. For example, null,
                // "bob" and "Alice" sort to null, "Alice", "bob". The sort is stable, so equal
                // names keep their previous order.
                String n1 = lhs.getContactInfo().name;
                if (n1 == null) {
                    n1 = "";
                }
                String n2 = rhs.getContactInfo().name;
                if (n2 == null) {
                    n2 = "";
                }
                return n1.compareToIgnoreCase(n2);
            }
        });
    }

    private void populateView(View row, String contactName, String contactPhoneNum, String contactTypeLabel, String lookupKey, Uri photoUri, String number) {
        CharSequence contactPhoneNumAccessibility = contactPhoneNum;
        ImageView contactPhotoView = (ImageView) row.findViewById(R.id.callerPhoto);
        TextView contactNameView = (TextView) row.findViewById(R.id.caller_name_id);
        TextView contactPhoneNumView = (TextView) row.findViewById(R.id.caller_number_id);
        TextView contactTypeLabelView = (TextView) row.findViewById(R.id.caller_number_type_id);
        // A default-photo request built from the name and lookup key is passed only when there is
        // no photo URI.
        ViewConfig.DefaultPhotoRequest dc = photoUri == null ? new ViewConfig.DefaultPhotoRequest(contactName, lookupKey, true) : null;
        this.photoLoader.loadPhoto(contactPhotoView, photoUri, true, dc);

        // Without a contact name, the row shows a caller name formatted from the display name and
        // number, and hides the number and label fields.
        if (TextUtils.isEmpty(contactName)) {
            contactNameView.setText(ActivityLookup.formatCallerName(number, contactPhoneNum));
            contactPhoneNumView.setVisibility(View.GONE);
            contactTypeLabelView.setVisibility(View.GONE);
        } else {
            contactNameView.setText(contactName);
            if (!TextUtils.isEmpty(contactPhoneNum)) {
                contactPhoneNumView.setVisibility(View.VISIBLE);
                // On API 23 and above, the number is wrapped as left-to-right text so it stays in
                // order in right-to-left layouts. It is also marked as a telephone number for
                // text-to-speech. Below API 23 the plain number is shown.
                if (Build.VERSION.SDK_INT >= 23) {
                    contactPhoneNum = BidiFormatter.getInstance().unicodeWrap(contactPhoneNum, TextDirectionHeuristics.LTR);
                    contactPhoneNumAccessibility = PhoneNumberUtils.createTtsSpannable((String) contactPhoneNum);
                }

                contactPhoneNumView.setText(contactPhoneNumAccessibility);
                contactTypeLabelView.setVisibility(View.VISIBLE);
                contactTypeLabelView.setText(contactTypeLabel);
            } else {
                contactPhoneNumView.setVisibility(View.GONE);
                contactTypeLabelView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Rebinds only the visible row for one call instead of redrawing the whole list. Child index i
     * maps to adapter position firstItem + i. For example, with positions 4 to 7 visible, the loop
     * covers children 0 to 3, and a match at child 2 redraws position 6.
     */
    private void refreshCall(String matchedId) {
        int firstItem = this.listView.getFirstVisiblePosition();
        int lastItem = this.listView.getLastVisiblePosition();

        for (int i = 0; i <= lastItem - firstItem; ++i) {
            View view = this.listView.getChildAt(i);
            if (((Call) view.getTag()).getId().equals(matchedId)) {
                this.getView(i + firstItem, view, this.listView);
                break;
            }
        }

    }

    static Call getCallFromView(View contactView) {
        // On API 21 and above the call is read from the view's own tag; below that it is read from
        // the tag of the view's parent.
        return Build.VERSION.SDK_INT >= 21 ? (Call) contactView.getTag() : (Call) ((View) contactView.getParent()).getTag();
    }

    protected abstract View inflateView(LayoutInflater inflater, ViewGroup parent);

    /**
     * Equality and hash use only the call id. This lets items.remove match an item by id even
     * after its Call object has been replaced.
     */
    class CallItem {

        private Call call;
        private ContactPhotoCache.ContactInfo contactInfo;
        private boolean loading = false;

        CallItem(Call call, ContactPhotoCache.ContactInfo contactInfo) {
            this.call = call;
            this.contactInfo = contactInfo;
        }

        public boolean equals(Object o) {
            return o instanceof CallItem ? ((CallItem) o).getCall().getId().equals(this.call.getId()) : false;
        }

        public int hashCode() {
            return this.call.getId().hashCode();
        }

        public Call getCall() {
            return this.call;
        }

        public void setCall(Call call) {
            this.call = call;
        }

        ContactPhotoCache.ContactInfo getContactInfo() {
            return this.contactInfo;
        }

        void setContactInfo(ContactPhotoCache.ContactInfo contactInfo) {
            this.contactInfo = contactInfo;
        }

        boolean isLoading() {
            return this.loading;
        }

        void setLoading(boolean isLoading) {
            this.loading = isLoading;
        }
    }

    /**
     * Static and holding the adapter weakly, so pending lookups do not keep the adapter alive. If
     * the adapter has been collected, results are dropped.
     */
    static class ContactLookupListener implements ContactPhotoCache.ContactPhotoListener {


        private final WeakReference<CallListAdapter> adapterRef;

        ContactLookupListener(CallListAdapter adapter) {

            this.adapterRef = new WeakReference(adapter);
        }

        public void onInfoLoaded(String callId, ContactPhotoCache.ContactInfo lookup) {
            this.deliver(callId, lookup);

        }

        public void onPhotoChanged(String callId, ContactPhotoCache.ContactInfo updateInfo) {
            // Photo updates take the same path as the first result, so they also redraw the row.
            this.deliver(callId, updateInfo);
        }

        private void deliver(String callId, ContactPhotoCache.ContactInfo contactInfo) {
            CallListAdapter adapter = (CallListAdapter) this.adapterRef.get();
            if (adapter != null) {
                adapter.updateContactInfo(callId, contactInfo);
            }

        }
    }
}

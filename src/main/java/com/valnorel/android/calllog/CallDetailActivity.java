/*
 * Shows the details of one or more call-log entries whose URIs arrive in the intent extra
 * "EXTRA_CALL_LOG_URIS". Each resume loads every entry on a background task. Loading reads the row
 * from the app's own provider or the system call log, looks up the caller's contact and joins the
 * stored call statistics. The first entry fills the header (name, number, photo, call-back
 * button), and the whole array feeds the history list. If any URI cannot be read, a toast appears
 * and the screen closes. The delete menu action removes every listed entry on another task and
 * then finishes the activity.
 */
package com.valnorel.android.calllog;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.voxsun.www.R;

import java.util.ArrayList;

import valnorel.AccountCache;
import valnorel.AccountConfig;
import valnorel.AccountWidget;
import valnorel.AsyncTaskExecutor;
import valnorel.AsyncTaskExecutors;
import valnorel.CallBackIntentFactory;
import valnorel.CallDetailHistoryAdapter;
import valnorel.CallLogColumns;
import valnorel.CallLogEntry;
import valnorel.CallStatisticsTable;
import valnorel.CallTypeResources;
import valnorel.CallerLabelResolver;
import valnorel.ContactInfo;
import valnorel.ContactLookup;
import valnorel.ContactNumberValidator;
import valnorel.CountryHelper;
import valnorel.DrawableTinter;
import android.support.v4.view.ViewCompat;
import android.support.annotation.RequiresApi;
import valnorel.ThemeHelper;
import valnorel.ThemedActivity;
import valnorel.VersionCheck;
import valnorel.ViewConfig;
import android.support.v4.text.BidiFormatter;
import android.support.v4.text.TextDirectionHeuristicsCompat;

/**
 * Displays the details of a one or more calls made to or from a single number.
 */
public class CallDetailActivity extends ThemedActivity {
    /**
     * Runs both the load task and the delete task.
     */
    private AsyncTaskExecutor taskExecutor;

    /**
     * The device country code. It is the fallback when an entry has no country ISO, and
     * ContactLookup also receives it.
     */
    private String defaultRegion;
    private CallTypeResources callTypeResources;
    private CallerLabelResolver numberLabelFormatter;
    private LayoutInflater layoutInflater;
    private Resources resources;
    private ViewConfig contactPhotoLoader;
    private View callBackButton;
    private TextView callerNameView;
    private TextView callerNumberView;
    private QuickContactBadge callerPhotoBadge;
    private ContactLookup contactLookup;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.call_details_options, menu);
        // The delete icon's tint is applied after inflation and before the menu is returned.
        DrawableTinter.applyTint(menu.findItem(R.id.menu_remove_from_call_log).getIcon(), R.drawable.ic_call_log_delete);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Home finishes the activity but still falls through to the superclass, whose
                // return value is used.
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Deletes every URI from the intent on a background task; CallLogDeleteTask finishes the
     * activity afterwards.
     */
    public void onMenuRemoveFromCallLog(final MenuItem menuItem) {
        taskExecutor.execute(new CallLogDeleteTask(), getCallLogUris());
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.call_detail);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resources = getResources();

        final LinearLayout header = (LinearLayout) findViewById(R.id.caller_information_id);
        final float z = resources.getDimension(R.dimen.call_detail_translation_z);
        // The header's elevation comes from a dimension resource and is applied through
        // ViewCompat.
        ViewCompat.setElevation(header, z);

        taskExecutor = AsyncTaskExecutors.createDefault();
        callTypeResources = new CallTypeResources(resources);
        numberLabelFormatter = new CallerLabelResolver(resources);
        callerPhotoBadge = (QuickContactBadge) findViewById(R.id.call_detail_quick_contact_photo_id);
        // The badge overlay is cleared only on Lollipop and later.
        if (VersionCheck.isAtLeastLollipop()) {
            AccountWidget.setBadgeOverlay(callerPhotoBadge, null);
        }
        if (VersionCheck.isAtLeastMarshmallow()) {
            // setPrioritizedMimeType exists only from API 23, hence the Marshmallow check and the
            // @RequiresApi helper.
            applyPhotoMimeType(callerPhotoBadge, "vnd.android.cursor.item/phone_v2");
        }
        callerNameView = (TextView) findViewById(R.id.call_detail_caller_name_id);
        callerNumberView = (TextView) findViewById(R.id.call_detail_caller_number_id);
        callBackButton = findViewById(R.id.call_back_id);

        defaultRegion = CountryHelper.getCountryCode(this);
        contactPhotoLoader = ViewConfig.getInstance(this);
        // defaultRegion must already be set here, because the lookup is built with it.
        contactLookup = new ContactLookup(this, defaultRegion);
        setSupportActionBar((Toolbar) findViewById(R.id.call_detail_toolbar));
        ThemeHelper.setupHomeUpIndicator(getSupportActionBar(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so entries and contact details changed elsewhere are shown on
        // return; each resume starts a new task.
        loadCallDetails(getCallLogUris());
    }

    @RequiresApi(23)
    private void applyPhotoMimeType(QuickContactBadge photoBadge, String mimeType) {
        photoBadge.setPrioritizedMimeType(mimeType);
    }

    private void loadCallDetails(final Uri... callLogUris) {
        taskExecutor.execute(new CallDetailLoadTask(), callLogUris);
    }

    private Uri[] getCallLogUris() {
        final ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra("EXTRA_CALL_LOG_URIS");
        // A missing extra yields an empty array. The load task then gets zero entries, and
        // bindCallDetails shows the error and finishes.
        return uris != null ? uris.toArray(new Uri[uris.size()]) : new Uri[0];
    }

    private void bindContactInfo(final Uri lookupUri, final Uri photoUri, final String displayName, final String lookupKey) {
        // Type 2 is chosen when the photo URI is a contact URI, 1 otherwise, and handed to the
        // photo request.
        final int placeholderType = ViewConfig.isContactUri(photoUri) ? 2 : 1;
        final ViewConfig.PhotoRequest request = new ViewConfig.PhotoRequest(displayName, lookupKey, placeholderType, true);

        callerPhotoBadge.assignContactUri(lookupUri);
        callerPhotoBadge.setContentDescription(resources.getString(R.string.description_contact_details, displayName));
        contactPhotoLoader.loadPhoto(callerPhotoBadge, photoUri, true, request);
    }

    private CallLogEntry loadCallDetailRecord(final Uri callLogUri) {
        final ContentResolver resolver = getContentResolver();
        // The authority selects the projection: the app provider's named projection or the plain
        // call-log projection.
        final boolean accountUri = callLogUri.getAuthority().equals("com.voxsun.www.provider");
        final String[] columns = accountUri ? CallLogColumns.getNamedProjection() : CallLogColumns.getProjection();

        CallLogEntry result = null;
        final Cursor cursor = resolver.query(callLogUri, columns, null, null, null);

        try {
            if (cursor == null || !cursor.moveToFirst()) {
                // The exception escapes this method after the finally closes the cursor;
                // queryCallDetails catches it and fails the whole batch.
                throw new IllegalArgumentException("Cannot find content: " + callLogUri);
            }

            final Uri callUri = CallLogColumns.getCallUri(cursor);
            // Number, date, duration and type are read at fixed indexes 1 to 4, so both
            // projections must keep these columns in that order.
            final String phoneNo = cursor.getString(1);
            final int presentation = CallLogColumns.getNumberPresentation(cursor);
            final long timestamp = cursor.getLong(2);
            final long duration = cursor.getLong(3);
            final int callType = cursor.getInt(4);
            final String callCountry = CallLogColumns.getCountryIso(cursor);

            // When the entry has no country ISO, the device country code is used instead. The value
            // feeds the contact lookup and is stored in the entry.
            final String countryIso = TextUtils.isEmpty(callCountry) ? defaultRegion : callCountry;

            // Query the contacts provider for caller details only if we have a valid number
            final ContactInfo contactInfo = ContactNumberValidator.isValidNumber(phoneNo, presentation) ? contactLookup.lookup(phoneNo, countryIso) : null;

            CharSequence displayLabel = null;
            String name = "";
            int numberType = 0;
            String label = "";
            Uri photoUri = null;
            Uri lookupUri = null;

            if (contactInfo != null) {
                displayLabel = contactInfo.displayLabel;
                name = contactInfo.name;
                numberType = contactInfo.type;
                label = contactInfo.label;
                photoUri = contactInfo.photoUri;
                lookupUri = contactInfo.lookupUri;
            } else {
                // Without a contact, the label is resolved from number and presentation alone.
                // displayLabel is still null at this point.
                displayLabel = numberLabelFormatter.resolve(phoneNo, presentation, displayLabel);
            }

            // The statistics row is matched on a different id column depending on the source. For
            // example, a system call URI ending in /42 gives "native_dialer_id = 42".
            final String recordIdColumn = accountUri ? "local_call_log_id" : "native_dialer_id";
            final String callIdColumn = recordIdColumn + " = " + callUri.getLastPathSegment();

            float averageDuration = 0;
            String mostRecentDestination = null;
            String account = null;

            final Cursor statisticsCursor = resolver.query(CallStatisticsTable.CONTENT_URI, CallStatisticsTable.COLUMNS, callIdColumn, null, null);
            // Statistics are optional; without a row, the average stays 0 and destination and
            // account stay null.
            if (statisticsCursor != null && statisticsCursor.getCount() > 0) {
                if (statisticsCursor.moveToFirst()) {
                    try {
                        averageDuration = statisticsCursor.getFloat(1);
                        mostRecentDestination = statisticsCursor.getString(2);

                        final int accountIdNumber = statisticsCursor.getInt(3);
                        final AccountConfig accountData = AccountCache.getInstance().getAccount(accountIdNumber);
                        // The account name is null when the cache has no account for the stored
                        // id.
                        account = accountData != null ? accountData.getName() : null;
                    } finally {
                        statisticsCursor.close();
                    }
                }
            }
            // Closes the cursor in the cases the inner finally never reached, such as a zero row
            // count.
            if (statisticsCursor != null && !statisticsCursor.isClosed()) {
                statisticsCursor.close();
            }

            // A single call becomes an entry with one-element URI and type arrays.
            result = new CallLogEntry(phoneNo, presentation, displayLabel, countryIso, new Uri[]{callUri},
                    new int[]{callType}, timestamp, duration, name, numberType, label,
                    lookupUri, photoUri, averageDuration, mostRecentDestination, account);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Shows a toast and closes the screen; this is used when nothing could be loaded.
     */
    private void showLoadError(final Context context) {
        Toast.makeText(context, R.string.toast_call_detail_error, Toast.LENGTH_SHORT).show();
        finish();
    }


    /**
     * Loads entries off the main thread and binds them on the main thread in onPostExecute.
     */
    class CallDetailLoadTask extends AsyncTask<Uri, Void, CallLogEntry[]> {

        private CallDetailLoadTask() {}

        @Override
        protected CallLogEntry[] doInBackground(Uri... callLogUris) {
            return queryCallDetails(callLogUris);
        }

        @Override
        protected void onPostExecute(CallLogEntry[] callLogEntries) {
            bindCallDetails(callLogEntries);
        }

        private CharSequence getPhoneTypeLabel(final CallLogEntry entry) {
            // The phone type label is produced only when the entry has a cached contact name;
            // otherwise it is empty.
            return TextUtils.isEmpty(entry.cachedName) ? "" : ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, entry.numberType, entry.numberLabel);
        }

        protected CallLogEntry[] queryCallDetails(final Uri... callLogUris) {
            // Entries are loaded in URI order. One unreadable URI makes the result null, not a
            // partial array.
            final int length = callLogUris.length;
            final CallLogEntry[] callLogEntries = new CallLogEntry[length];

            try {
                for (int i = 0; i < length; i++) {
                    callLogEntries[i] = loadCallDetailRecord(callLogUris[i]);
                }
            } catch (final IllegalArgumentException e) {
                return null;
            }
            return callLogEntries;
        }

        protected void bindCallDetails(final CallLogEntry[] callDetails) {
            final Context context = CallDetailActivity.this;

            if (callDetails != null && callDetails.length != 0) {
                // Only the first entry feeds the header, photo and call-back button; all entries
                // go to the history list.
                final CallLogEntry callLogEntry = callDetails[0];
                final Uri lookupUri = callLogEntry.lookupUri;
                final Uri photoUri = callLogEntry.photoUri;
                final CharSequence typeLabelText = getPhoneTypeLabel(callLogEntry);
                final CharSequence numberText = numberLabelFormatter.resolve(callLogEntry.number, callLogEntry.presentation, callLogEntry.fallbackLabel);
                // The number is wrapped as left-to-right text so digits and symbols keep their
                // order inside right-to-left layouts.
                final String numberLabel = BidiFormatter.getInstance().unicodeWrap(numberText.toString(), TextDirectionHeuristicsCompat.LTR);

                // With a contact name, the name goes on the top line and "type number" below it.
                // Without one, the number takes the top line.
                if (!TextUtils.isEmpty(callLogEntry.cachedName)) {
                    callerNameView.setText(callLogEntry.cachedName);
                    final String phoneNumberLabelString = typeLabelText + " " + numberLabel;
                    callerNumberView.setText(phoneNumberLabelString);
                } else {
                    callerNameView.setText(numberLabel);
                    if (!TextUtils.isEmpty(typeLabelText)) {
                        callerNumberView.setText(typeLabelText);
                        callerNumberView.setVisibility(View.VISIBLE);
                    } else {
                        callerNumberView.setVisibility(View.GONE);
                    }
                }

                callBackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final String number = callLogEntry.number.toString();
                        // Calling back sends a broadcast built from the first entry's number
                        // rather than starting an activity.
                        final Intent sendIntent = CallBackIntentFactory.create(number).toIntent(context);
                        context.sendBroadcast(sendIntent);
                    }
                });

                final ListView listView = (ListView) findViewById(R.id.call_detail_call_log_list_id);
                if (listView != null) {
                    listView.setAdapter(new CallDetailHistoryAdapter(context, layoutInflater, callTypeResources, callDetails));
                }

                // The lookup key is null when there is no contact, and the number stands in for
                // the display name.
                final String key = (lookupUri == null) ? null : ContactLookup.getLookupKey(lookupUri);
                final String name = TextUtils.isEmpty(callLogEntry.cachedName) ?
                        callLogEntry.number.toString() : callLogEntry.cachedName.toString();
                bindContactInfo(lookupUri, photoUri, name, key);
            } else {
                showLoadError(context);
            }
        }
    }

    class CallLogDeleteTask extends AsyncTask<Uri, Void, Void> {

        private CallLogDeleteTask() {}

        @Override
        protected Void doInBackground(Uri... callLogUris) {
            return deleteCallLogEntries(callLogUris);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onCallLogsDeleted(aVoid);
        }

        protected Void deleteCallLogEntries(Uri... callLogUris) {
            final ContentResolver resolver = getContentResolver();
            for (Uri uri : callLogUris) {
                final String authority = uri.getAuthority();
                final boolean accountUri = authority.equals("com.voxsun.www.provider");

                // App-provider URIs are deleted as given.
                if (accountUri) {
                    resolver.delete(uri, null, null);
                } else {
                    final Uri parsedUri = CallLog.Calls.CONTENT_URI;
                    // Other URIs are mapped to the system calls table by their trailing id. For
                    // example, a URI ending in /17 deletes the row where _id=17.
                    final long id = ContentUris.parseId(uri);
                    resolver.delete(parsedUri, "_id=" + id, null);
                }
            }
            return null;
        }

        protected void onCallLogsDeleted(Void result) {
            // Runs after every delete has been issued, closing the now-stale detail screen.
            finish();
        }
    }
}

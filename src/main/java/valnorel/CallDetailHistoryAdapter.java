/*
 * Backs a call-history list in which position 0 is a header row and each later position shows one
 * call log entry, so every position is shifted by one against the entries array. An entry row
 * shows the call type icon and label, the date, the duration, the network quality and the codec
 * and account. It also shows a link that starts a StatsLoadTask, which queries two
 * content-provider tables for that call in the background and then shows a
 * NetworkStatisticsDialog. Rows are recycled through two view types, so getView must set every
 * visible field again on a reused row.
 */
package valnorel;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.calllog.CallTypeIconsView;

public class CallDetailHistoryAdapter extends BaseAdapter {
  private final Context context;
  private final LayoutInflater inflater;
  private final CallTypeResources callTypes;
  private final CallLogEntry[] entries;
  private final int rippleColor;

  public CallDetailHistoryAdapter(Context context, LayoutInflater inflater, CallTypeResources callTypes, CallLogEntry[] entries) {
    this.context = context;
    this.inflater = inflater;
    this.callTypes = callTypes;
    this.entries = entries;
    // Resolved once here and used only by the pre-Lollipop ripple branch in getView.
    rippleColor = ContextCompat.getColor(context, R.color.call_detail_history_full_ripple_color);
  }

  @Override
  public int getCount() {
    // One row more than there are entries because of the header, e.g. 3 entries give 4 rows.
    return entries.length + 1;
  }

  @Override
  public Object getItem(int position) {
    // The header has no data item; position 1 maps to entries[0].
    return position == 0 ? null : entries[position - 1];
  }

  @Override
  public long getItemId(int position) {
    // The header gets id -1, and an entry row gets its index in the entries array.
    return position == 0 ? -1 : position - 1;
  }

  @Override
  public View getView(int position, View rowView, ViewGroup parent) {
    if (position == 0) {
      // getItemViewType keeps header and item views apart, so a recycled view passed in at
      // position 0 is always a header and needs no binding.
      if (rowView == null) {
        rowView = inflater.inflate(R.layout.call_detail_history_header, parent, false);
      }
    } else {
      // A recycled view is reused as is, because view type 1 guarantees it was inflated from the
      // item layout.
      final View itemView = rowView != null ? rowView : inflater.inflate(R.layout.call_detail_history_item, parent, false);
      final CallLogEntry entry = entries[position - 1];

      CallTypeIconsView callTypeIconView = itemView.findViewById(R.id.call_type_icon_id);
      TextView callTypeTextView = itemView.findViewById(R.id.call_type_text_id);
      TextView dateView = itemView.findViewById(R.id.date_id);
      TextView durationView = itemView.findViewById(R.id.duration_id);

      // Only the first call type of the entry drives the icon, the label and the duration rule;
      // the icon view is cleared before the type is added so that a recycled row drops its
      // previous icon.
      int callType = entry.callTypes[0];
      // Set the call type.
      callTypeIconView.clear();
      callTypeIconView.addCallType(callType);
      callTypeTextView.setText(callTypes.getCallTypeText(callType));
      // Start and end are both entry.date, so a single instant is formatted with weekday, date,
      // year and time.
      dateView.setText(DateUtils.formatDateRange(context, entry.date, entry.date, DateUtils.FORMAT_SHOW_TIME
          | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
      // The duration is made VISIBLE again in the else branch because a recycled row may have been
      // set to GONE for a type that hides it.
      if (CallTypeResources.hidesDuration(callType)) {
        durationView.setVisibility(View.GONE);
      } else {
        durationView.setVisibility(View.VISIBLE);
        durationView.setText(formatDuration(entry.duration));
      }

      // The stub exists only the first time a row is bound; inflating it replaces it with the
      // layout under the inflated id, which later binds of the same row look up instead.
      ViewStub stub = itemView.findViewById(R.id.call_detail_history_stats_id);
      final View statsView = stub != null ? stub.inflate() : itemView.findViewById(R.id.inflated_call_detail_history_stats_id);

      TextView networkQualityView = statsView.findViewById(R.id.network_quality_id);
      TextView codecAndAccountView = statsView.findViewById(R.id.codec_and_account_name_id);
      TextView fullstatisticsLink = statsView.findViewById(R.id.full_network_statistics_id);

      networkQualityView.setVisibility(View.VISIBLE);
      fullstatisticsLink.setVisibility(View.VISIBLE);
      // A new listener is attached on every bind so that it captures this row's entry and not the
      // entry of a recycled row; only the entry's first URI is loaded.
      fullstatisticsLink.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          new StatsLoadTask().execute(entry.uris[0]);
        }
      });

      // Only freshly inflated rows get the ripple set up.
      if (rowView == null) {
        // Lollipop and later get a ripple drawable; older versions get a RippleBuilder overlay in
        // the cached colour at 20% alpha.
        if (VersionCheck.isAtLeastLollipop()) {
          ViewUtils.setRipple(context, fullstatisticsLink, R.drawable.ripple_grey_400);
        } else {
          RippleBuilder.on(fullstatisticsLink)
                  .rippleColor(rippleColor)
                  .rippleAlpha(0.2f)
                  .rippleOverlay(true)
                  .create();
        }
      }

      // The float is inserted as text, e.g. 4.5f becomes "4.5".
      networkQualityView.setText(context.getString(R.string.call_detail_network_quality, Float.toString(entry.networkQuality)));

      // The line is hidden only when both values are missing; a missing codec shows as an empty
      // string and a missing account shows as the unknown string.
      if (entry.codec == null && entry.accountName == null) {
        codecAndAccountView.setVisibility(View.GONE);
      } else {
        String notApplicable = context.getString(R.string.unknown);
        String codec = entry.codec != null ? entry.codec : "";
        String accName = entry.accountName != null ? entry.accountName : notApplicable;
        codecAndAccountView.setVisibility(View.VISIBLE);
        codecAndAccountView.setText(context.getString(R.string.call_detail_codec_and_account, codec, accName));
      }
      rowView = itemView;
    }

    return rowView;
  }

  @Override
  public int getItemViewType(int position) {
    // Type 0 is the header and type 1 is an entry row, matching the count of 2 below.
    return position == 0 ? 0 : 1;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  /**
   * Splits whole seconds into minutes and leftover seconds, e.g. 125 gives 2 and 5, while 45 gives
   * 0 and 45.
   */
  private CharSequence formatDuration(long elapsedSeconds)
  {
    long minutes = 0;
    long seconds = elapsedSeconds;

    if (seconds >= 60)
    {
      minutes = seconds / 60;
      seconds -= minutes * 60;
    }

    return context.getString(R.string.call_detail_duration_format, minutes, seconds);
  }

  /**
   * doInBackground runs loadDetails off the UI thread, and onPostExecute hands the result to
   * showDetails on the UI thread.
   */
  class StatsLoadTask extends AsyncTask<Uri, Integer, CallInfo> {

    private StatsLoadTask() {}

    @Override
    protected CallInfo doInBackground(Uri... params) {
      return loadDetails(params);
    }

    @Override
    protected void onPostExecute(CallInfo callInfo) {
      showDetails(callInfo);
    }

    /**
     * The URI's last path segment is the call id, and its authority decides which id column both
     * queries match; a table with no matching row leaves its record freshly constructed.
     */
    protected CallInfo loadDetails(Uri... params) {
      String callId = params[0].getLastPathSegment();
      String authority = params[0].getAuthority();
      Cursor callLogCursor = queryCallLog(callId, authority);
      Cursor remoteStatsCursor = queryStats(callId, authority);
      NetworkStatistics callLog = new NetworkStatistics();
      RemoteNetworkStatistics stats = new RemoteNetworkStatistics();
      readCursor(callLogCursor, callLog);
      readCursor(remoteStatsCursor, stats);
      return new CallInfo(callLog, stats);
    }

    protected void showDetails(CallInfo callInfo) {
      // A null result opens no dialog.
      if (callInfo != null) {
        final NetworkStatisticsDialog dialog = new NetworkStatisticsDialog(context);
        dialog.update(context, callInfo);
        dialog.show();
      }
    }

    /**
     * Only the first row is read, and the cursor is closed in finally even if fromCursor throws; a
     * null cursor leaves the record untouched.
     */
    private void readCursor(Cursor cursor, DbRecord record) {
      if (cursor != null) {
        try {
          if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            record.fromCursor(cursor);
          }
        } finally {
          cursor.close();
        }
      }
    }

    private Cursor queryCallLog(String id, String authority) {
      return query2(id, NetworkStatistics.CONTENT_URI, authority, NetworkStatistics.COLUMNS);
    }

    private Cursor queryStats(String id, String authority) {
      return query2(id, RemoteNetworkStatistics.CONTENT_URI, authority, RemoteNetworkStatistics.COLUMNS);
    }

    private Cursor query2(String id, Uri uri, String authority, String[] columns) {
      // When the authority equals the fixed provider authority, the call is matched by
      // local_call_log_id, otherwise by native_dialer_id; the id is passed as a bind argument, not
      // concatenated into the selection.
      String selection = (authority.equals("com.voxsun.www.provider") ? "local_call_log_id" : "native_dialer_id") + "=?";
      return context.getContentResolver().query(uri, columns, selection, new String[]{id}, null);
    }
  }
}

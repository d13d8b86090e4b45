/*
 * Singleton, created by init, that posts the missed-call notification and asks the poll events
 * service to refresh the registration notification. init builds the helper, which takes the
 * notification manager and the core session registry, and starts a background query for new missed
 * calls in the call log; results come back through onResult. updateRegisteredNotification skips
 * work when the active account's user id and status match the last ones seen; otherwise it starts
 * the poll service with a show-init-text extra. Missed calls accumulate in an in-memory count that
 * picks the title.
 */
package valnorel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.voxsun.www.R;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;

/**
 * Class that helps updates the notifications eg missed calls and registered
 * notification
 * 
 * 
 */
public class NotificationHelper implements ResultCallback {
	/**
	 * Debug level 1 enables the basic trace; level 2 also enables the verbose detail.
	 */
	private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
	private static final boolean VERBOSE = ValnorelApp.getDebugLevel() >= 2;
	private static final String TAG = "NotificationMgr";
	final static String[] CALLER_ID_PROJECTION = new String[] { "number", "display_name", };

	private static final String[] CALL_LOG_PROJECTION = new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, };

	private static NotificationHelper instance = null;
	private NotificationManager notificationManager;
	private Intent pollIntent;
	private SessionRegistry accountManager;
	private Context context;
	private RegistrationState registrationState = RegistrationState.NOT_REGISTERED;
	private int lastUserId = 0;
	private ValnorelApp app = ValnorelApp.getInstance();

	NotificationHelper( Context theContext ) {
		context = theContext;
		notificationManager = (NotificationManager)theContext.getSystemService( Context.NOTIFICATION_SERVICE );
		accountManager = app.core;
		ensurePollIntent();
	}

	@Override
	public void onResult( int theToken, Object theCookie, CallerInfo theAccountHolder ) {
		if( theCookie != this ) {
			Log2.s( TAG, "onQueryComplete: caller-id query from unknown source! " + "cookie = " + theCookie );
		}
	}

	/**
	 * Updates the registered notification
	 */
	public void updateRegisteredNotification( boolean shouldShowInitText ) {
		Account account = accountManager.getActiveAccount();
		if( DBG ) {
			Log2.s( TAG, "updateUserRegisteredNotification " + "showInitText=" + shouldShowInitText );
		}

		if( account != null ) {

			RegisteredUser user = account.getRegisteredUser();
			// Because lastUserId starts at 0, the first call with an account always records the
			// user; a repeat with the same id and status returns early.
			if( ( lastUserId > 0 ) && lastUserId == user.getUserId() && registrationState.equals( user.getStatus() ) ) {
				if( VERBOSE ) {
					Log2.s( TAG, "lastUserId=" + lastUserId );
					Log2.s( TAG, "lastStatus=" + registrationState );
					Log2.s( TAG, "No need to update. Everything is it was last time." );

				}
				return;
			}

			lastUserId = user.getUserId();
			registrationState = user.getStatus();

		}
		ensurePollIntent();

		// The shared intent still carries the extra from the previous call, so it is cleared and
		// then set to the new value.
		if( pollIntent.hasExtra( "EXTRA_SHOW_INIT_TEXT" ) )
			pollIntent.removeExtra( "EXTRA_SHOW_INIT_TEXT" );

		pollIntent.putExtra( "EXTRA_SHOW_INIT_TEXT", shouldShowInitText );
		// With no active account the service is still started, carrying only the flag.
		context.startService( pollIntent );
	}

	/**
	 * Shows the missed call notification
	 * 
	 * @param theName
	 * @param theNumber
	 * @param theCallId
	 * @param theTime
	 */
	void showMissedCallNotification( String theName, String theNumber, String theCallId, long theTime ) {
		missedCallCount += 1;

		// Names that are null or have no visible characters fall back to the number, then to the
		// unknown label.
		if( theName == null || !TextUtils.isGraphic( theName ) ) {
			theName = !TextUtils.isEmpty( theNumber ) ? theNumber : context.getString( R.string.unknown );
		}

		int resourceId = R.string.notification_missedCallsTitle;
		String title = theName;
		// With one missed call the singular title shows the caller name; from the second on the
		// plural title shows a count text, e.g. the third call formats the missed-calls message
		// with 3.
		if( missedCallCount == 1 ) {
			resourceId = R.string.notification_missedCallTitle;
		} else {
			title = context.getString( R.string.notification_missedCallsMsg, missedCallCount );
		}

		Intent intent = AppUtils.createMainIntent( context );

		NotificationCompat.Builder builder = new NotificationCompat.Builder( context, AppInitializer.CHANNEL_MISSED_CALLS );
		// A random request code keeps each pending intent distinct instead of matching an earlier
		// one.
		builder.setContentIntent( PendingIntent.getActivity( context, AppUtils.generateRandomId(), intent, 0 ) ).setContentTitle( context.getText( resourceId ) ).setContentText( title )
			.setSmallIcon( android.R.drawable.stat_notify_missed_call )
			.setTicker( context.getString( R.string.notification_missedCallTicker, theName ) );
		builder.setWhen( theTime );
		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		setNotificationFlags( notification );
		// Fixed id 1 makes each missed call replace the previous notification rather than add a
		// new one.
		notificationManager.notify( 1, notification );
	}

	private int missedCallCount = 0;
	ContactQueryHandler queryHandler = null;

	/**
	 * Ensures that the poll intent is created before using.
	 */
	private void ensurePollIntent() {
		if( pollIntent == null ) {
			pollIntent = new Intent( context, PollEventsService.class );
		}
	}

	private void startCallLogQuery() {

		queryHandler = new ContactQueryHandler( this, context.getContentResolver() );
		// Selects call-log rows that are of missed type and still marked new, in the provider's
		// default order.
		queryHandler.startQuery( -1, null, CallLog.Calls.CONTENT_URI, CALL_LOG_PROJECTION, CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE + " AND " + CallLog.Calls.NEW + "=1", null, CallLog.Calls.DEFAULT_SORT_ORDER );
	}

	/**
	 * Returns the instance of the notification helper
	 * 
	 * @return NotificationHelper the instance
	 */
	public static NotificationHelper getInstance() {
		// Null until init has been called.
		return instance;
	}

	/**
	 * 
	 * Initialized and sets the notification helper instance.
	 * 
	 * @param context
	 */
	public static void init( Context context ) {
		// Each init replaces the instance, dropping the previous count and registration tracking.
		instance = new NotificationHelper( context );
		instance.startCallLogQuery();
	}

	/** apply notification lights to flags and defaults */
	private static void setNotificationFlags( Notification notification ) {
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
	}
}

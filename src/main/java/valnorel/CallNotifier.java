package valnorel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.BidiFormatter;
import android.support.v4.text.TextDirectionHeuristicsCompat;
import android.text.TextUtils;

import com.voxsun.www.R;
import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.incallui.ClearMissedCallsService;
import com.valnorel.android.incallui.NotificationBroadcastReceiver;

/**
 * Keeps one ongoing-call notification in step with the call that pickPrimaryCall chooses, and
 * posts missed-call notifications under a separate id.
 */
public class CallNotifier implements CallManager.CallUpdateListener, InCallPresenter.CallStateListener {

    /**
     * Means that no call notification is posted. This id is never passed to notify, so
     * cancelOngoingNotification skips cancel while it is set.
     */
    private static final int NO_NOTIFICATION = 1287346;

    private static final int IN_CALL_NOTIFICATION = 1287347;

    private static final int INCOMING_CALL_NOTIFICATION = 1287348;

    private static final int MISSED_CALL_NOTIFICATION = 1287349;

    private static final int CONTENT_INTENT_REQUEST_CODE = 1287400;

    private final Context context;

    private final NotificationManager notificationManager;

    private String currentCallId = null;

    private final ContactPhotoCache contactLookup;

    /**
     * These fields cache what the last ongoing notification showed. hasNotificationChanged
     * compares against them and then overwrites them on every call.
     */
    private int lastState = 1;

    private int shownNotificationId = NO_NOTIFICATION;

    private Bitmap avatar;

    private String displayName;

    /**
     * Counts missed calls since the last clearMissedCallCount. It is 1 for a single-caller title
     * with call-back actions and 2 or more for the counted title.
     */
    private int unreadMissedCalls = 0;

    private String lastStatusText = null;

    private int lastIcon = 0;

    public CallNotifier(Context context, ContactPhotoCache cache) {
        this.context = context;
        contactLookup = cache;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        shownNotificationId = NO_NOTIFICATION;
    }

    @Override
    public void onCallListChanged(int event, int call, CallManager callManager) {
        updateNotification(callManager);
    }

    public void updateNotification(CallManager callManager) {
        refreshCall(callManager);
    }

    @Override
    public void onCallUpdated(Call call) {

    }

    /**
     * Progress 0 stops listening to the tracked call, then rebuilds from the current call list.
     * Tracking moves to the new primary call, or the notification is cancelled if none is left.
     */
    @Override
    public void onCallProgress(int progress) {
        if (progress == 0) {
            if (currentCallId != null) {
                CallManager.getInstance().removeCallListener(currentCallId, this);
            }
            updateNotification(CallManager.getInstance());
        }
    }

    /**
     * Both callbacks post a missed-call notification with call type 1 and the call's creation time
     * as the timestamp. Each post raises unreadMissedCalls by one.
     */
    void watchContact(final Call call) {

        contactLookup.requestContactPhoto(call, new ContactPhotoCache.ContactPhotoListener() {

            @Override
            public void onInfoLoaded(String callId, ContactPhotoCache.ContactInfo info) {
                showMissedCallNotification(info.name, info.number, 1, info.photo, null, call.getCreationTime());
            }

            @Override
            public void onPhotoChanged(String callId, ContactPhotoCache.ContactInfo info) {
                showMissedCallNotification(info.name, info.number, 1, info.photo, null, call.getCreationTime());
            }
        });
    }

    /**
     * After this reset, the next missed call gets the single-call title and the call-back and
     * message actions again.
     */
    void clearMissedCallCount() {
        unreadMissedCalls = 0;
        notificationManager.cancel(MISSED_CALL_NOTIFICATION);
    }

    private void refreshCall(CallManager callManager) {
        Call call = pickPrimaryCall(callManager);
        if (call != null) {
            startTrackingCall(call);
        } else {
            cancelOngoingNotification();
        }
    }

    /**
     * Order of preference: getCallWithStateThree, getCallWithStateFive, getCallWithStateThreeOnly,
     * then getPrimaryCall. A null manager gives null, which makes refreshCall cancel the
     * notification.
     */
    private Call pickPrimaryCall(CallManager callManager) {
        if (callManager == null) {
            return null;
        }
        Call result = callManager.getCallWithStateThree();
        if (result == null) {
            result = callManager.getCallWithStateFive();
        }
        if (result == null) {
            result = callManager.getCallWithStateThreeOnly();
        }
        if (result == null) {
            result = callManager.getPrimaryCall();
        }
        return result;
    }

    private void startTrackingCall(Call call) {
        // The old listener is dropped first, so this notifier listens to at most one call id at a
        // time.
        if (!TextUtils.isEmpty(currentCallId)) {
            CallManager.getInstance().removeCallListener(currentCallId, this);
        }
        currentCallId = call.getId();
        CallManager.getInstance().addCallListener(call.getId(), this);
        contactLookup.requestContactPhoto(call, new ContactPhotoCache.ContactPhotoListener() {

            @Override
            public void onInfoLoaded(String callId, ContactPhotoCache.ContactInfo info) {
                // The call can end before contact info arrives. It is looked up again by id, and
                // the result is dropped if it is gone.
                Call cursor = CallManager.getInstance().getCallById(callId);
                if (cursor != null) {
                    showOngoingNotification(cursor, info);
                }
            }

            @Override
            public void onPhotoChanged(String callId, ContactPhotoCache.ContactInfo info) {
                Call cursor = CallManager.getInstance().getCallById(callId);
                if (cursor != null) {
                    showOngoingNotification(cursor, info);
                }
            }
        });
    }

    private int iconFor(Call call) {
        int iconId;
        // state 6: on hold; call state 3: video
        if (call.getState() == 6) {
            iconId = R.drawable.ic_phone_paused_white_24dp;
        } else if (call.getCallState() == 3) {
            iconId = R.drawable.ic_videocam;
        } else {
            iconId = R.drawable.ic_call_white_24dp;
        }
        return iconId;
    }

    /**
     * Info that arrives for a call that is no longer primary is ignored. Incoming calls (state 3
     * or 4) use their own id only while the in-call UI is hidden; otherwise both kinds share
     * IN_CALL_NOTIFICATION.
     */
    private void showOngoingNotification(Call call, ContactPhotoCache.ContactInfo info) {
        Call primary = pickPrimaryCall(CallManager.getInstance());
        if (primary == null || !primary.getId().equals(call.getId())) {
            return;
        }

        int state = primary.getState();
        int icon = iconFor(primary);
        Bitmap avatarBitmap = loadAvatar(info, primary);
        String statusText = statusTextFor(primary);
        String nameText = displayNameFor(info, primary);

        boolean isIncoming = state == 3 || state == 4;
        int targetId = !isIncoming || InCallPresenter.getInstance().isActivityVisible()
                ? IN_CALL_NOTIFICATION
                : INCOMING_CALL_NOTIFICATION;

        // Skips the rebuild when nothing visible changed. The comparison also records the new
        // values, even for video calls that are not posted below.
        if (!hasNotificationChanged(icon, statusText, avatarBitmap, nameText, state, targetId)) {
            return;
        }

        // Scaling comes after the change check, so the cache keeps the unscaled bitmap, which is
        // compared by reference.
        if (avatarBitmap != null) {
            avatarBitmap = scaleLargeIcon(avatarBitmap);
        }

        NotificationCompat.Builder builder = createNotificationBuilder();
        builder.setContentIntent(createContentIntent());

        // When the in-call UI is hidden, an incoming call also brings up the in-call activity, as
        // well as posting the notification.
        if (targetId == INCOMING_CALL_NOTIFICATION) {
            Intent intent = InCallPresenter.getInstance().createInCallIntent(false, false);
            context.startActivity(intent);
        }

        builder.setContentTitle(statusText);
        builder.setSmallIcon(icon);
        builder.setContentText(nameText);
        builder.setLargeIcon(avatarBitmap);
        builder.setColor(ContextCompat.getColor(context, R.color.incall_notification_color));

        // For video calls (call state 3), nothing is posted or cancelled here.
        boolean hasVideo = primary.getCallState() == 3;
        if (!hasVideo) {
            addStateActions(primary, state, builder);
            setContactUri(builder, info, primary);

            Notification notification = builder.build();
            // Switching between the incoming and in-call ids cancels the old one first, so only
            // one call notification is visible.
            if (shownNotificationId != targetId) {
                notificationManager.cancel(shownNotificationId);
            }
            notificationManager.notify(targetId, notification);
            shownNotificationId = targetId;
        }
    }

    /**
     * Precedence: incoming (3 or 4), on hold (6), dialing (5), video request (call state 3),
     * otherwise ongoing.
     */
    private String statusTextFor(Call call) {
        int state = call.getState();
        boolean isIncoming = state == 3 || state == 4;
        int resId = R.string.notification_ongoing_call;
        if (isIncoming) {
            resId = R.string.notification_incoming_call;
        } else if (state == 6) {
            resId = R.string.notification_on_hold;
        } else if (state == 5) {
            resId = R.string.notification_dialing;
        } else if (call.getCallState() == 3) {
            resId = R.string.notification_requesting_video_call;
        }
        return context.getString(resId);
    }

    /**
     * Gives the conference title, then the contact name, then the formatted display name. Returns
     * null when all of these are empty.
     */
    private String displayNameFor(ContactPhotoCache.ContactInfo info, Call call) {
        String result;
        if (call.isConference()) {
            result = context.getResources().getString(R.string.card_title_conf_call);
        } else if (!TextUtils.isEmpty(info.name)) {
            result = info.name;
        } else {
            String displayName = ActivityLookup.formatDisplayName(call.getDisplayName(), info.number);
            result = TextUtils.isEmpty(displayName)
                    ? null
                    : BidiFormatter.getInstance().unicodeWrap(displayName, TextDirectionHeuristicsCompat.LTR);
        }
        return result;
    }

    /**
     * The avatar is compared by reference. A change of notification id always counts as changed,
     * so moving between incoming and in-call is reposted.
     */
    private boolean hasNotificationChanged(int newIcon, String newText, Bitmap newAvatar, String newDisplayName, int newState, int newId) {
        boolean textChanged = newDisplayName != null && !newDisplayName.equals(displayName)
                || newDisplayName == null && displayName != null;
        boolean changed = lastIcon != newIcon
                || !ObjectsHelper.equal(lastStatusText, newText)
                || lastState != newState
                || avatar != newAvatar
                || textChanged;
        if (shownNotificationId != newId) {
            changed = true;
        }
        lastIcon = newIcon;
        lastStatusText = newText;
        lastState = newState;
        avatar = newAvatar;
        displayName = newDisplayName;
        return changed;
    }

    private Bitmap scaleLargeIcon(Bitmap source) {
        Bitmap result;
        if (source == null) {
            result = null;
        } else {
            // The dimensions are truncated to whole pixels before the circle crop.
            int height = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_height);
            int width = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
            result = BitmapUtils.cropToCircle(source, width, height);
        }
        return result;
    }

    private NotificationCompat.Builder createNotificationBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppInitializer.CHANNEL_CALLS);
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_HIGH);
        return builder;
    }

    /**
     * With a fixed request code and flags 0, repeated calls with an equal intent get back the same
     * existing PendingIntent.
     */
    private PendingIntent createContentIntent() {
        Intent intent = InCallPresenter.getInstance().createInCallIntent(false, false);
        return PendingIntent.getActivity(context, CONTENT_INTENT_REQUEST_CODE, intent, 0);
    }

    private void addStateActions(Call call, int state, NotificationCompat.Builder builder) {
        // state 2: connected, 6: on hold, 5: dialing, 3 and 4: incoming
        if (state == 2) {
            // The chronometer counts from the call timer's start, and only while connected (state
            // 2).
            builder.setUsesChronometer(true);
            builder.setWhen(call.getCallTimer().getTime());
        } else {
            builder.setUsesChronometer(false);
        }
        if (state == 2 || state == 6 || state == 5) {
            addEndCallAction(builder);
        } else if (state == 3 || state == 4) {
            addDismissAction(builder);
            // An incoming call with video started offers both voice and video answer. Any other
            // incoming call gets a single answer action.
            if (call.isVideoStarted()) {
                addAnswerVoiceAction(builder);
                addAnswerVideoAction(builder);
            } else {
                addAnswerAction(builder);
            }
        }
    }

    private void addEndCallAction(NotificationCompat.Builder builder) {
        PendingIntent intent = broadcastIntent(context, "com.valnorel.android.incallui.ACTION_HANG_UP_ONGOING_CALL");
        builder.addAction(R.drawable.ic_call_end_white_24dp, context.getText(R.string.notification_action_end_call), intent);
    }

    private void addDismissAction(NotificationCompat.Builder builder) {
        PendingIntent intent = broadcastIntent(context, "com.valnorel.android.incallui.ACTION_DECLINE_INCOMING_CALL");
        builder.addAction(R.drawable.ic_close_dk, context.getText(R.string.notification_action_dismiss), intent);
    }

    private void addAnswerVideoAction(NotificationCompat.Builder builder) {
        PendingIntent intent = broadcastIntent(context, "com.valnorel.android.incallui.ACTION_ANSWER_INCOMING_CALL");
        builder.addAction(R.drawable.ic_videocam, context.getText(R.string.notification_action_answer_video), intent);
    }

    private void addAnswerVoiceAction(NotificationCompat.Builder builder) {
        PendingIntent intent = broadcastIntent(context, "com.valnorel.android.incallui.ACTION_ANSWER_INCOMING_CALL");
        builder.addAction(R.drawable.ic_call_white_24dp, context.getText(R.string.notification_action_answer_voice), intent);
    }

    private void addAnswerAction(NotificationCompat.Builder builder) {
        PendingIntent intent = broadcastIntent(context, "com.valnorel.android.incallui.ACTION_ANSWER_INCOMING_CALL");
        builder.addAction(R.drawable.ic_call_white_24dp, context.getText(R.string.notification_action_answer), intent);
    }

    /**
     * The contact lookup URI is preferred, and a tel: URI from the number is the fallback. With
     * neither, no person is attached.
     */
    private void setContactUri(NotificationCompat.Builder builder, ContactPhotoCache.ContactInfo info, Call call) {
        if (info.lookupUri != null) {
            builder.addPerson(info.lookupUri.toString());
        } else if (!TextUtils.isEmpty(call.getNumber())) {
            Uri uri = Uri.fromParts("tel", call.getNumber(), null);
            builder.addPerson(uri.toString());
        }
    }

    private void cancelOngoingNotification() {
        if (!TextUtils.isEmpty(currentCallId)) {
            CallManager.getInstance().removeCallListener(currentCallId, this);
            currentCallId = null;
        }
        // Skips cancelling the sentinel id, then resets to it, so a repeat call is harmless.
        if (shownNotificationId != NO_NOTIFICATION) {
            notificationManager.cancel(shownNotificationId);
        }
        shownNotificationId = NO_NOTIFICATION;
    }

    /**
     * The count is raised before building, so this post already includes the current call. The
     * caller falls back from a display name with visible characters, to the formatted number, to
     * the unknown label.
     */
    private void showMissedCallNotification(String displayName, String phoneNumber, int callType, Drawable callerPhoto, Bitmap contactPhoto, long timestamp) {
        PendingIntent pendingIntent = UiHelper.createMainPendingIntent(context);
        int callCount = ++unreadMissedCalls;
        String caller = displayName != null && TextUtils.isGraphic(displayName)
                ? displayName
                : !TextUtils.isEmpty(phoneNumber)
                ? BidiFormatter.getInstance().unicodeWrap(phoneNumber, TextDirectionHeuristicsCompat.LTR)
                : context.getString(R.string.unknown);

        int notificationTitle;
        String messageText;
        if (callCount == 1) {
            notificationTitle = R.string.notification_missedCallTitle;
            messageText = caller;
        } else {
            notificationTitle = R.string.notification_missedCallsTitle;
            messageText = context.getString(R.string.notification_missedCallsMsg, Integer.valueOf(callCount));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppInitializer.CHANNEL_MISSED_CALLS);

        builder.setSmallIcon(R.drawable.stat_notify_missed_call)
                .setTicker(context.getString(R.string.notification_missedCallTicker, caller))
                .setWhen(timestamp)
                .setContentText(context.getText(notificationTitle))
                .setContentTitle(messageText)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDeleteIntent(createClearMissedIntent());

        // The call-back and message actions and the caller photo appear only for the first unread
        // missed call, with a number and call type 1. A contact bitmap wins over the drawable, and
        // only BitmapDrawable photos are used.
        if (callCount == 1 && !TextUtils.isEmpty(phoneNumber) && callType == 1) {
            builder.addAction(R.drawable.ic_call_24dp,
                    context.getString(R.string.notification_missed_call_call_back),
                    ActionBroadcastReceiver.getCallPendingIntent(context, phoneNumber, "A Dial Event", "A Dial from Call Log"));

            builder.addAction(R.drawable.ic_text_holo_dark, context.getString(R.string.notification_missed_call_message), ActionBroadcastReceiver.getSendMessagePendingIntent(context, phoneNumber));

            if (contactPhoto != null) {
                builder.setLargeIcon(contactPhoto);
            } else if (callerPhoto instanceof BitmapDrawable) {
                builder.setLargeIcon(((BitmapDrawable) callerPhoto).getBitmap());
            }
        }

        Notification notification = builder.build();
        applyAlertFlags(notification);
        notificationManager.notify(MISSED_CALL_NOTIFICATION, notification);
    }

    /**
     * Swiping the missed-call notification away starts ClearMissedCallsService.
     */
    private PendingIntent createClearMissedIntent() {
        Intent intent = new Intent(context, ClearMissedCallsService.class);
        intent.setAction("com.valnorel.android.intent.CLEAR_MISSED_CALLS");
        return PendingIntent.getService(context, 0, intent, 0);
    }

    /**
     * Cancels both call notification ids without an instance, leaving the missed-call notification
     * and any instance's shownNotificationId untouched.
     */
    static void cancelCallNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(IN_CALL_NOTIFICATION);
        manager.cancel(INCOMING_CALL_NOTIFICATION);
    }

    /**
     * All use request code 0. The intents differ by action, so each action gets its own
     * PendingIntent.
     */
    private static PendingIntent broadcastIntent(Context context, String action) {
        Intent intent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    private static void applyAlertFlags(Notification n) {
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        n.defaults |= Notification.DEFAULT_LIGHTS;
    }

    private Bitmap loadAvatar(ContactPhotoCache.ContactInfo info, Call call) {
        Bitmap avatarBitmap = null;
        // A contact photo that is a BitmapDrawable overrides the conference image.
        if (call.isConference()) {
            avatarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_conference);
        }
        if (info.photo != null && info.photo instanceof BitmapDrawable) {
            avatarBitmap = ((BitmapDrawable) info.photo).getBitmap();
        }
        return avatarBitmap;
    }
}

/*
 * Handles call and send-message broadcasts carrying a number extra, built by the static create and
 * get helpers here. onReceive first runs the dial gate in canDial (an account exists, the network
 * is allowed, no blocking active call) and then routes by action. Calls go through placeCall,
 * which resolves the user id and STUN readiness, then starts a peer lookup, returns to the in-call
 * screen or transfers the primary call depending on the shared event-bus mode. Messages open an
 * existing conversation thread or a new compose screen. Dialer numbers matching configured unlock
 * phrases set app flags instead of calling.
 */
package com.valnorel.android.context;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.voxsun.www.R;
import com.valnorel.android.incallui.InCallActivity;
import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.UnlockMessageActivity;

import valnorel.AccountCache;
import valnorel.AppUtils;
import valnorel.Account;
import valnorel.AccountDatabase;
import valnorel.AsyncExecutor;
import valnorel.Call;
import valnorel.CallManager;
import valnorel.CallTransferAction;
import valnorel.Conversation;
import valnorel.FeatureFlags;
import valnorel.InCallPresenter;
import valnorel.PeerInfoAction;
import valnorel.PeerInfoFallbackAction;
import valnorel.PhoneNumber;
import valnorel.PresenceInfo;
import valnorel.PresenceWatcherManager;
import valnorel.RegisteredUser;
import valnorel.TaskExecutor;
import valnorel.ToastUtils;

public class ActionBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();

    // Intents without the number extra are ignored, and the dial gate runs before the action is
    // checked, so it also blocks message intents.
    if (intent.hasExtra("EXTRA_NUMBER")) {
      if (!canDial(true)) { return; }

      if (action.equals("com.valnorel.android.context.ACTION_CALL")) {
        // The analytics event is sent only when placeCall reports true.
        if (placeCall(context, intent)) {
          AppUtils.sendEvent("A Call Category", intent.getStringExtra("EXTRA_ANALYTICS_ACTION"),
              intent.getStringExtra("EXTRA_ANALYTICS_LABEL"));
        }
      } else if (action.equals("com.valnorel.android.context.ACTION_SEND_MESSAGE")) {
        final String number = intent.getStringExtra("EXTRA_NUMBER");
        final ContentResolver cResolver = context.getContentResolver();
        // Matches the recipient exactly; for an existing conversation the first column of the
        // first row is used as the thread id, and a null cursor starts nothing.
        final Cursor cursor = cResolver.query(Conversation.CONTENT_URI, Conversation.PROJECTION,
            "(recipient=  ?)", new String[] { number }, null);
        if (cursor != null) {
          if (cursor.getCount() == 0) {
            context.startActivity(ComposeMessageActivity.createComposeIntent(context, number));
          } else {
            cursor.moveToFirst();
            context.startActivity(ComposeMessageActivity.createThreadIntent(context, cursor.getLong(0)));
          }
          cursor.close();
        }
      }
    }
  }

  /**
   * Returns false only for a stopped polling service, an unlock-phrase match, a missing active
   * account or no primary call to transfer; any other mode value returns true without doing
   * anything.
   */
  private boolean placeCall(Context context, Intent intent) {
    if (!PollEventsService.isRunning()) {
      ToastUtils.showToast(context, R.string.call_not_send_service_not_running);
      return false;
    } else {
      final String number = intent.getStringExtra("EXTRA_NUMBER");

      // Unlock phrases are checked only for dialer-originated calls, and a match swallows the
      // call.
      if (intent.getBooleanExtra("EXTRA_PLACE_CALL_FROM_DIALER", false)
          && handleUnlockPhrase(context, number)) { return false; }

      int uId = intent.getIntExtra("EXTRA_USER_ID", -1);
      final PhoneNumber phoneNumber = new PhoneNumber(context, number);

      TaskExecutor taskExecutor;
      boolean fallback = false;

      // -1 is the extra's default, meaning no user id was supplied, so the active account provides
      // both id and fallback flag; a supplied id with no matching account keeps fallback false and
      // still proceeds.
      if (uId == -1) {
        Account account = ValnorelApp.getInstance().core.getActiveAccount();
        if (account == null) {
          ToastUtils.showToast(context, R.string.call_not_send_missing_default_account);
          return false;
        }
        RegisteredUser credentials = account.getRegisteredUser();
        uId = credentials.getUserId();
        fallback = credentials.isStunReady();
      } else {
        Account account = ValnorelApp.getInstance().core.findAccountByUserId(uId);
        if (account != null) {
          RegisteredUser credentials = account.getRegisteredUser();
          fallback = credentials.isStunReady();
        }
      }

      taskExecutor = new AsyncExecutor();
      int callmode = ValnorelApp.getInstance().getEventBus().value;

      // 1: place a new call, 2: transfer the primary call to the number
      if (callmode == 1) {
        if (fallback) {
          taskExecutor.submit(new PeerInfoFallbackAction(uId, phoneNumber.getString()));
        } else {
          // An existing call in state three brings InCallActivity forward instead of dialing;
          // NEW_TASK is required when starting an activity from a non-activity context.
          Call call = CallManager.getInstance().getCallWithStateThree();

          if (call != null) {
            final Intent activityIntent = new Intent(context, InCallActivity.class);
            activityIntent.setAction("android.intent.action.MAIN");
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
            return true;
          }

          taskExecutor.submit(new PeerInfoAction(uId, phoneNumber.getString()));
        }
      } else if (callmode == 2) {
        // The mode is reset to 1 before the primary-call check, so even a failed transfer leaves
        // the next dial placing a new call.
        ValnorelApp.getInstance().getEventBus().value = 1;

        CallManager callManager = CallManager.getInstance();
        Call call = callManager.getPrimaryCall();

        if (call == null) { return false; }
        taskExecutor.submit(new CallTransferAction(call, phoneNumber.getString()));
        callManager.updateCall(call);
        InCallPresenter.getInstance().startInCallActivity(false, false);
      }
    }
    return true;
  }

  private boolean handleUnlockPhrase(Context context, String number) {
    boolean show = false;

    // Each phrase works only when its boolean resource enables it, and comparison ignores case.
    if (context.getResources().getBoolean(R.bool.allow_phrase_unlock_valnorel_gold)
        && (number.equalsIgnoreCase(context.getResources().getString(R.string.phrase_to_unlock_valnorel_gold)))) {
      ValnorelApp app = ValnorelApp.getInstance();
      AccountDatabase settings = app.settings;
      app.setValnorelGoldFlag(true);
      // Purchase status is read after the flag is set and copied into the wideband codec setting.
      settings.setWidebandCodecsEnabled("is_enabled", app.isValnorelGoldPurchased());
      show = true;
      showUnlockMessage(context, "EXTRA_SHOW_UNLOCK_VALNOREL_GOLD");

      PresenceInfo status = PresenceWatcherManager.getInstance().getOwnPresence();
      PresenceWatcherManager.getInstance().setOwnPresence(status);
    } else if (context.getResources().getBoolean(R.bool.allow_phrase_unlock_debug_mode)
        && (number.equalsIgnoreCase(context.getResources().getString(R.string.phrase_to_unlock_debug_mode)))) {
      ValnorelApp.getInstance().setWifiOnly(true);
      show = true;
      showUnlockMessage(context, "EXTRA_SHOW_UNLOCK_DEBUG_MODE");
    }
    return show;
  }

  private void showUnlockMessage(Context context, String message) {
    Intent unlockIntent = new Intent(context, UnlockMessageActivity.class);
    unlockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    unlockIntent.putExtra(message, true);
    context.startActivity(unlockIntent);
  }

  /**
   * Checks short-circuit in this order, so at most one toast shows: no account, wrong network,
   * then active call.
   */
  public static boolean canDial(boolean showToast) {
    return !isNoAccount(showToast) && !isWrongNetworkType(showToast) && !hasActiveCall(showToast);
  }

  /**
   * Request code 0 and the fixed action and class give every call PendingIntent the same identity,
   * so FLAG_UPDATE_CURRENT replaces the extras of one already handed out; a notification made for
   * number A would dial B after B's intent is created.
   */
  public static PendingIntent getCallPendingIntent(Context context, String number,
      String actionAnalytics, String acctionLabel) {
    return PendingIntent.getBroadcast(context, 0,
        createCallIntent(context, number, actionAnalytics, acctionLabel), PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public static Intent createCallIntent(Context context, String number, String actionAnalytics,
      String acctionLabel) {
    Intent intent = new Intent("com.valnorel.android.context.ACTION_CALL");
    intent.putExtra("EXTRA_NUMBER", number);
    intent.putExtra("EXTRA_ANALYTICS_ACTION", actionAnalytics);
    intent.putExtra("EXTRA_ANALYTICS_LABEL", acctionLabel);
    // The explicit class makes only this receiver get the broadcast.
    intent.setClass(context, ActionBroadcastReceiver.class);
    return intent;
  }

  /**
   * Shares one identity for every number in the same way as getCallPendingIntent.
   */
  public static PendingIntent getSendMessagePendingIntent(Context context, String number) {
    return PendingIntent.getBroadcast(context, 0, createSendMessageIntent(context, number), PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public static Intent createSendMessageIntent(Context context, String number) {
    Intent intent = new Intent("com.valnorel.android.context.ACTION_SEND_MESSAGE");
    intent.setClass(context, ActionBroadcastReceiver.class);
    intent.putExtra("EXTRA_NUMBER", number);
    return intent;
  }

  private static boolean isWrongNetworkType(boolean showToast) {
    if (!ValnorelApp.getInstance().callManager.isNetworkAllowed()) {
      if (showToast)
        ToastUtils.showAppToast(R.string.wrong_wireless_network_type);
      return true;
    }
    return false;
  }

  private static boolean isNoAccount(boolean showToast) {
    if (AccountCache.getInstance().size() == 0) {
      if (showToast)
        ToastUtils.showAppToast(R.string.toast_no_account_to_dial);
      return true;
    }
    return false;
  }

  private static boolean hasActiveCall(boolean showToast) {
    // A primary call blocks dialing only when FeatureFlags.isAvailable() is false.
    if (!FeatureFlags.isAvailable() && CallManager.getInstance().getPrimaryCall() != null) {
      if (showToast)
        ToastUtils.showAppToast(R.string.toast_has_active_call);
      return true;
    }
    return false;
  }
}

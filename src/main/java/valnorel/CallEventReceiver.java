/*
 * Listens for local broadcasts about calls and turns each one into updates on the shared
 * CallManager and its Call objects. The constructor registers for seven actions, and tearDown
 * later unregisters through the same context. For state changes, onReceive switches on the method
 * id to find or build a call. In many cases it also picks a CallStateHandler, which runs last and
 * only when both the call and the handler are set; other cases act directly or submit tasks
 * instead. The remaining actions write network, security or ZRTP data into one channel's state of
 * a found call and then fire a listener on that call.
 */
package valnorel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.voxsun.www.R;
import com.valnorel.android.context.database.model.NetworkStatisticParcel;
import com.valnorel.android.context.database.model.RemoteNetworkStatisticsDataParcel;

public class CallEventReceiver extends BroadcastReceiver
{

    public CallEventReceiver(Context context)
    {
        // The context is kept so tearDown can unregister from the same LocalBroadcastManager
        // instance.
        this.context = context;
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");
        intentfilter.addAction("com.voxsun.wwwCallbackIntentAction.CALL_NETWORK_STATISTICS_CHANGED");
        intentfilter.addAction("com.voxsun.wwwCallbackIntentAction.CALL_NETWORK_QUALITY_LEVEL_CHANGED");
        intentfilter.addAction("com.voxsun.wwwCallbackIntentAction.CALL_NETWORK_REMOTE_STATISTICS_CHANGED");
        intentfilter.addAction("com.voxsun.wwwCallbackIntentAction.CALL_SECURITY_LEVEL_CHANGED");
        intentfilter.addAction("com.voxsun.wwwCallbackIntentAction.CALL_ZRTP_SUCCESS");
        intentfilter.addAction("com.voxsun.wwwCallbackIntentAction.CALL_ZRTP_FAILED");
        // Registration happens in the constructor, so broadcasts arrive as soon as the object
        // exists, until tearDown is called.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentfilter);
    }

    @Override
    public void onReceive(Context context1, Intent intent)
    {
        // The manager singleton is fetched once and shared by every branch and handler below.
        CallManager callmanager = CallManager.getInstance();
        if(intent.getAction().equals("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED"))
        {
            // A state change without a methodId extra is dropped without any effect.
            if(intent.hasExtra("methodId"))
            {
                // An id not listed below, 0 included, reaches default and does nothing.
                int methodId = intent.getIntExtra("methodId", 0);
                // Each case sets call and may set callstatehandler; the pair is used once, after
                // the switch.
                CallStateHandler callstatehandler = null;
                String cause = null;
                Call call;
                switch(methodId)
                {
                // Ids 1, 2 and 26 build a fresh Call from the extras instead of looking one up;
                // the other ids find an existing call by callId.
                case 1:
                    call = createCall(context1, intent);
                    callstatehandler = new CallDisconnectHandler();
                    break;

                case 2:
                    call = createCall(context1, intent);
                    callstatehandler = AbstractCallHandler.createFor(callmanager);
                    break;

                case 3:
                    // Ids 3, 4 and 11 only pair the found call with a fixed handler; if the call
                    // is missing, the shared step after the switch skips it.
                    call = findCall(callmanager, intent);
                    callstatehandler = new CallFailedHandler();
                    break;

                case 4:
                    call = findCall(callmanager, intent);
                    callstatehandler = new ConditionalEndHandler();
                    break;

                case 5:
                    call = findCall(callmanager, intent);
                    // Only a found call in state 6 that is not on hold gets CallConnectHandler and
                    // a reset video session; every other case runs no handler.
                    if(call != null && call.getState() == 6 && !call.isOnHold())
                    {
                        callstatehandler = new CallConnectHandler();
                        if(call.hasVideoSession())
                            call.getVideoSession().reset();
                    } else
                    {
                        callstatehandler = null;
                    }
                    // Mute is cleared on every found call, whether or not a handler was chosen.
                    if(call != null)
                        call.setMuted(false);
                    break;

                case 6:
                case 7:
                    call = findCall(callmanager, intent);
                    if(call != null)
                    {
                        // Ids 6 and 7 store the audio_codec extra on the call and then run
                        // CallConnectHandler; a missing call skips both.
                        call.setCallLog((CodecType)intent.getSerializableExtra("audio_codec"));
                        callstatehandler = new CallConnectHandler();
                    }
                    break;

                case 8:
                {
                    call = findCall(callmanager, intent);
                    // The cause is read only when the call is found; otherwise cause stays null
                    // and the fallback text below is used.
                    if(call != null && intent.hasExtra("cause"))
                    {
                        cause = intent.getStringExtra("cause");
                        call.setExtraInfo(new ErrorInfo(4, cause));
                    }
                    // The transfer failure is reported on the call returned by
                    // getCallWithStateSix, which may differ from the call named in the intent;
                    // with a cause X the text is transfer_failed_cause filled with X, and with
                    // none it is filled with "Rejected".
                    Call call1 = callmanager.getCallWithStateSix();
                    if(call1 != null && call1.hasVideoSession())
                    {
                        call1.getVideoSession().failTransfer(context1.getString(R.string.transfer_failed_cause,
                                cause == null ? "Rejected" : cause));
                    }
                    // CallAcceptedHandler is set even when call is null; the check after the
                    // switch then skips it.
                    callstatehandler = new CallAcceptedHandler();
                    break;
                }

                case 9:
                case 10:
                    call = findCall(callmanager, intent);
                    if(call != null && intent.hasExtra("cause"))
                    {
                        // A call in state 7 gets 2 in its ErrorInfo and any other state gets 3;
                        // without a cause extra there is no ErrorInfo and no handler.
                        int direction = call.getState() == 7 ? 2 : 3;
                        String reason = intent.getStringExtra("cause");
                        call.setExtraInfo(new ErrorInfo(direction, reason));
                        callstatehandler = new CallAcceptedHandler();
                    }
                    break;

                case 11:
                    call = findCall(callmanager, intent);
                    callstatehandler = new CallEndUnholdHandler();
                    break;

                case 12:
                    call = findCall(callmanager, intent);
                    if(call == null)
                        break;
                    // For a call in state 6, a muted call first puts a different primary call on
                    // hold and then gets ConditionalEndHandler; an unmuted call connects and its
                    // video session resets.
                    if(call.getState() == 6)
                    {
                        if(call.isMuted())
                        {
                            Call primaryCall = callmanager.getPrimaryCall();
                            if(primaryCall != null && !primaryCall.equals(call))
                                Call.resolveCallable(primaryCall).hold();
                            callstatehandler = new ConditionalEndHandler();
                        } else
                        {
                            callstatehandler = new CallConnectHandler();
                            if(call.hasVideoSession())
                                call.getVideoSession().reset();
                        }
                    }
                    // The hold flag is cleared whatever the call's state. A call in the
                    // conference (9) runs no handler, so the screen is told here.
                    call.setOnHold(false);
                    if(call.getState() == 9)
                        callmanager.updateCall(call);
                    break;

                case 13:
                {
                    call = findCall(callmanager, intent);
                    if(call == null)
                        break;
                    // Ids 13, 14 and 15 change the found call's video session and push the call to
                    // the manager with updateCall; they run no handler.
                    String transferName = intent.getStringExtra("transfer_name");
                    String transferNumber = intent.getStringExtra("transfer_number");
                    call.getVideoSession().startTransfer(transferNumber, transferName);
                    callmanager.updateCall(call);
                    break;
                }

                case 14:
                    call = findCall(callmanager, intent);
                    if(call == null)
                        break;
                    call.getVideoSession().finish();
                    callmanager.updateCall(call);
                    break;

                case 15:
                {
                    call = findCall(callmanager, intent);
                    if(intent.hasExtra("cause"))
                        cause = intent.getStringExtra("cause");
                    // With a cause extra the message is transfer_failed_cause filled with it,
                    // otherwise the plain transfer_failed string; the message is built even when
                    // no call is found.
                    String message = cause != null ? context1.getString(R.string.transfer_failed_cause, cause)
                            : context1.getString(R.string.transfer_failed);
                    if(call != null)
                    {
                        call.getVideoSession().failTransfer(message);
                        callmanager.updateCall(call);
                    }
                    break;
                }

                case 16:
                {
                    String peer = intent.getStringExtra("peer");
                    String peerNumber = intent.getStringExtra("peer_number");
                    String newCallId = intent.getStringExtra("newCallId");
                    // Id 16 looks up the call by oldCallId, not callId; if that call is missing,
                    // nothing else happens.
                    call = callmanager.getCallById(intent.getStringExtra("oldCallId"));
                    if(call == null)
                        break;
                    // The new call is added to the manager first, and ConditionalEndHandler runs
                    // on it at once, outside the shared handler step.
                    Call newCall = call.createSimilar(newCallId, peer, peerNumber);
                    callmanager.addCall(newCall);
                    (new ConditionalEndHandler()).handle(callmanager, newCall);
                    (new AsyncExecutor()).submit(new CallPrepareAction(call));
                    callstatehandler = new CallRingingHandler();
                    break;
                }

                case 17:
                    // Without video support, id 17 does nothing; with it, the camera is
                    // initialized before the lookup, even if the call then turns out to be
                    // missing.
                    if(FeatureFlags.isVideoSupported())
                    {
                        CameraController.initialize();
                        call = findCall(callmanager, intent);
                        if(call == null)
                            break;
                        // A call whose video has started starts it; any other found call has video
                        // declined synchronously through DirectExecutor, is removed from the
                        // manager and is then pushed with updateCall.
                        if(call.isVideoStarted())
                        {
                            call.startVideo();
                            break;
                        }
                        (new DirectExecutor()).submit(new CallDeclineAction(call));
                        call.removeFromManager();
                        callmanager.updateCall(call);
                        break;
                    }
                    call = null;
                    break;

                case 24:
                    call = findCall(callmanager, intent);
                    if(call != null)
                        call.setCallLog((CodecType)intent.getSerializableExtra("audio_codec"));
                    break;

                case 25:
                {
                    String userId = intent.getStringExtra("userId");
                    String peer = intent.getStringExtra("peer");
                    (new AsyncExecutor()).submit(new PeerInfoAction(Integer.valueOf(userId), peer));
                    call = null;
                    break;
                }

                case 26:
                    call = createCall(context1, intent);
                    callstatehandler = AbstractCallHandler.createFor(callmanager);
                    break;

                default:
                    call = null;
                    break;
                }
                // This shared step runs only when a case set both a handler and a call.
                if(callstatehandler != null && call != null)
                    callstatehandler.handle(callmanager, call);
            }
        } else
        if(intent.getAction().equals("com.voxsun.wwwCallbackIntentAction.CALL_NETWORK_QUALITY_LEVEL_CHANGED"))
        {
            // Each remaining action finds the call by callId, updates the state of the channel
            // named in callChannel, then fires one of the call's listeners; an unknown call id
            // drops the broadcast.
            Call call = findCall(callmanager, intent);
            if(call != null)
            {
                call.getCallStats().getChannelState((ChannelType)intent.getSerializableExtra("callChannel"))
                        .setNetworkQuality((NetQuality)intent.getSerializableExtra("networkQualityLevel"));
                call.runStateListener();
            }
        } else
        if(intent.getAction().equals("com.voxsun.wwwCallbackIntentAction.CALL_NETWORK_STATISTICS_CHANGED"))
        {
            Call call = findCall(callmanager, intent);
            if(call != null)
            {
                CallNetworkState callnetworkstate = call.getCallStats().getChannelState((ChannelType)intent.getSerializableExtra("callChannel"));
                // The networkStatisticsData parcel must be present, since a null parcel makes the
                // next line throw NullPointerException.
                NetworkStatisticParcel networkstatisticparcel = (NetworkStatisticParcel)intent.getParcelableExtra("networkStatisticsData");
                callnetworkstate.updateMediaStats(networkstatisticparcel.getTotalInputPackets(), networkstatisticparcel.getTotalInputBytes(),
                        networkstatisticparcel.getTotalInputPayloadBytes(), networkstatisticparcel.getCurrentInputBitrate(),
                        networkstatisticparcel.getAverageInputBitrate(), networkstatisticparcel.getTotalOutputPackets(),
                        networkstatisticparcel.getTotalOutputBytes(), networkstatisticparcel.getTotalOutputPayloadBytes(),
                        networkstatisticparcel.getCurrentOutputBitrate(), networkstatisticparcel.getAverageOutputBitrate(),
                        networkstatisticparcel.getInputLossPermill(), networkstatisticparcel.getInputJitterMs());
                call.runConferenceListener();
            }
        } else
        if(intent.getAction().equals("com.voxsun.wwwCallbackIntentAction.CALL_SECURITY_LEVEL_CHANGED"))
        {
            Call call = findCall(callmanager, intent);
            if(call != null)
            {
                call.getCallStats().getChannelState((ChannelType)intent.getSerializableExtra("callChannel"))
                        .setSecurityMode((CallSecurityMode)intent.getSerializableExtra("securityLevel"));
                call.runHoldListener();
            }
        } else
        if(intent.getAction().equals("com.voxsun.wwwCallbackIntentAction.CALL_ZRTP_SUCCESS"))
        {
            Call call = findCall(callmanager, intent);
            if(call != null)
            {
                CallNetworkState callnetworkstate = call.getCallStats().getChannelState((ChannelType)intent.getSerializableExtra("callChannel"));
                callnetworkstate.setZrtpSas(intent.getStringExtra("zrtpSas"));
                // If an extra is missing, cache mismatch defaults to true, while known-peer and
                // peer-knows-us default to false.
                callnetworkstate.setZrtpCacheMismatch(intent.getBooleanExtra("zrtpCacheMismatch", true));
                callnetworkstate.setZrtpKnownPeer(intent.getBooleanExtra("zrtpKnownPeer", false));
                callnetworkstate.setZrtpPeerKnowsUs(intent.getBooleanExtra("zrtpPeerKnowsUs", false));
                call.runDtmfListener();
            }
        } else
        if(intent.getAction().equals("com.voxsun.wwwCallbackIntentAction.CALL_ZRTP_FAILED"))
        {
            Call call = findCall(callmanager, intent);
            if(call != null)
            {
                call.getCallStats().getChannelState((ChannelType)intent.getSerializableExtra("callChannel"))
                        .setZrtpFailureCause(intent.getStringExtra("cause"));
                call.runRecordingListener();
            }
        } else
        if(intent.getAction().equals("com.voxsun.wwwCallbackIntentAction.CALL_NETWORK_REMOTE_STATISTICS_CHANGED"))
        {
            Call call = findCall(callmanager, intent);
            if(call != null)
            {
                // Remote statistics always go to the audio channel; no callChannel extra is read
                // here.
                CallNetworkState callnetworkstate = call.getCallStats().getChannelState(ChannelType.E_CHANNEL_AUDIO);
                RemoteNetworkStatisticsDataParcel remotenetworkstatisticsdataparcel = (RemoteNetworkStatisticsDataParcel)intent.getParcelableExtra("remoteNetworkStatisticsData");
                callnetworkstate.updateNetworkStats(remotenetworkstatisticsdataparcel.getRemotePacketsLostPermil(),
                        remotenetworkstatisticsdataparcel.getRemoteTotalPacketsLost(),
                        remotenetworkstatisticsdataparcel.getRemoteJitter(),
                        remotenetworkstatisticsdataparcel.getRemoteRoundTripTime());
                call.runMuteListener();
            }
        }
    }

    /**
     * After this call LocalBroadcastManager delivers no more broadcasts to onReceive.
     */
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    private Call createCall(Context context1, Intent intent)
    {
        String callId = intent.getStringExtra("callId");
        int userId = intent.getIntExtra("userId", 0);
        String peer = intent.getStringExtra("peer");
        String peerNumber = intent.getStringExtra("peer_number");
        // The userId defaults to 0 when absent, and peer_number falls back to peer.
        if(peerNumber == null)
            peerNumber = peer;
        // The account lookup may return null; computeFlags accepts that, and the Call receives it
        // as is.
        RegisteredUser registereduser = AccountRegistry.getInstance().findInfoByUserId(userId);
        int flags = computeFlags(registereduser);
        return new Call(context1, callId, peer, peerNumber, registereduser, flags);
    }

    // Capability flags of a new call, depending on the protocol and the enabled features.
    private int computeFlags(RegisteredUser registereduser)
    {
        // Example: a SIP account with video supported and extended features off gives 0x1923 | 4 |
        // 0xc0 = 0x19e7; with extended features also on, the result is 0x1de7.
        int flags = 0x1923;
        // The SIP bit needs a known account, so a null registereduser leaves it unset.
        if(registereduser != null && registereduser.getAccount().getType().equals(Protocol.PROTO_SIP))
            flags |= 4;
        if(FeatureFlags.isVideoSupported())
            flags |= 0xc0;
        if(FeatureFlags.isExtendedFeaturesEnabled())
            flags |= 0x400;
        return flags;
    }

    private Call findCall(CallManager callmanager, Intent intent)
    {
        String callId = intent.getStringExtra("callId");
        // Returns null for an unknown id; callers test for that before touching the call.
        return callmanager.getCallById(callId);
    }

    private final Context context;
}

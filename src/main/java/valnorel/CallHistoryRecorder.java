/*
 * Writes one call-log entry per call as call states change. Each state change asks the shared
 * ContactPhotoCache for contact info, and its onInfoLoaded callback builds the entry. The entry
 * holds the duration, display number, a numeric call type, the mean audio quality, the account id,
 * the codec name and the audio media and network stats, and it is stored through
 * ContentQueryHelper. The other listener callbacks do nothing. The lastNumber field is the only
 * state kept between callbacks, and it stops a second write for the same call.
 */
package valnorel;

import android.content.Context;

import com.voxsun.www.R;

public class CallHistoryRecorder implements CallManager.CallStateListener {

    private final Context context;
    /**
     * Id of the call most recently written to the log. Only a repeat of this id is skipped, so a
     * call that comes back after a different call has been logged would be written again.
     */
    private String lastNumber;

    public CallHistoryRecorder(Context context) {
        this.context = context;
    }

    @Override
    public void onCallAdded(Call call) {
    }

    @Override
    public void onAttached(CallManager callManager) {
    }

    @Override
    public void onCallRemoved(Call call) {
    }

    @Override
    public void onCallStateChanged(final Call call) {
        final ContactPhotoCache cache = ContactPhotoCache.getInstance(this.context);
        cache.requestContactPhoto(call, new ContactPhotoCache.ContactPhotoListener() {
            @Override
            public void onInfoLoaded(String callId, ContactPhotoCache.ContactInfo info) {
                // Several state changes for one call each trigger a lookup, and all of them land
                // here. Only the first one for a new id writes an entry.
                if (!callId.equals(lastNumber)) {
                    lastNumber = callId;
                    // Call.getDuration is in milliseconds; the call log keeps seconds.
                    long duration = call.getDuration() / 1000L;
                    String number = CallHistoryRecorder.this.getDisplayNumber(call);
                    int type = CallHistoryRecorder.this.getCallType(call);

                    NetQualityCounter counter = call.getCallStats().getChannelState(ChannelType.E_CHANNEL_AUDIO).getQualityCounter();
                    int total = counter.getChangeCount();
                    // The mean quality level, rounded to two decimals. For example, a sum of 37
                    // over 10 changes gives 370 + 0.5, truncated to 370 and stored as 3.7.
                    float ratio = (float) ((int) ((float) counter.getNetQualitySum() / total * 100.0F + 0.5) / 100.0);

                    RegisteredUser account = call.getContactInfo();
                    // Stays 0 when the call carries no registered user.
                    int accountId = 0;

                    if (account != null)
                        accountId = account.getAccountId();

                    String classicCodecName = CodecNameFormatter.getCodecName(call.getCallLog());

                    MediaStats mediaStats = call.getCallStats().getChannelState(ChannelType.E_CHANNEL_AUDIO).getMediaStats();
                    NetworkStats networkStats = call.getCallStats().getChannelState(ChannelType.E_CHANNEL_AUDIO).getNetworkStats();
                    // The timestamp is the time the entry is written, not the time the call
                    // started.
                    CallLogEntry callLogInfo = new CallLogEntry(CallHistoryRecorder.this.context, info, number, type, System.currentTimeMillis(), duration, ratio, classicCodecName, accountId, mediaStats, networkStats);
                    ContentQueryHelper.addEntry(CallHistoryRecorder.this.context, callLogInfo);
                }

            }

            @Override
            public void onPhotoChanged(String callId, ContactPhotoCache.ContactInfo info) {
            }
        });
    }

    private String getDisplayNumber(Call call) {
        String number = call.getNumber();
        // A null or empty number is shown as the localized "unknown" string.
        if (number == null || number.equals(""))
            number = this.context.getString(R.string.unknown);

        return number;
    }

    private int getCallType(Call call) {
        // Returns 3 when shouldStartVideo is true, whatever isVideoEnabled says. Otherwise it
        // returns 1 when isVideoEnabled is true and 2 in every other case.
        int type = 2;
        if (call.shouldStartVideo()) {
            type = 3;
        } else {
            boolean incoming = call.isVideoEnabled();
            if (incoming)
                type = 1;
        }

        return type;
    }
}

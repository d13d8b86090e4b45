/*
 * Shows call network statistics in a title-less dialog over a translucent black window, holding
 * references to its value TextViews, section layouts and labels. The constructor inflates the
 * layout, binds every value view and fills each with zero-valued text. Callers then push data
 * through one of two update overloads. The full one fills media, security, codec, sample rate and
 * remote stats. The CallInfo one fills only media and remote stats, hides the codec, sample rate
 * and security sections and switches labels to their last-value strings. Touching the content
 * hides the dialog.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.voxsun.www.R;

public class NetworkStatisticsDialog extends Dialog implements View.OnTouchListener {

    /**
     * Kept so both update overloads can request a redraw of the whole content after changing its
     * text.
     */
    private final View rootView;

    //Input stats;

    private TextView totalInputPacketsValue;

    private TextView totalInputBytesValue;

    private TextView totalInputBytesPayloadValue;

    private TextView currentInputBitrateValue;

    private TextView averageInputBitrateValue;

    //Output stats;

    private TextView totalOutputPacketsValue;
    private TextView totalOutputBytesValue;
    private TextView totalOutputBytesPayloadValue;
    private TextView currentOutputBitrateValue;
    private TextView averageOutputBitrateValue;


    //Codec info
    private final LinearLayout codecLayout;
    private TextView codecType;

    private final LinearLayout sampleRateLayout;
    private TextView sampleRateValue;

    //Remote stats;

    private TextView currentInputJitterMsValue;

    private TextView currentOutgoingJitterMsValue;

    private TextView currentPacketsLostPermilValue;

    private TextView totalPacketsLostValue;

    private TextView currentRoundtripTimeMsValue;

    private TextView currentInputLossPermillValue;

    //Security

    private final LinearLayout securityLayout;

    private ImageView securityIcon;
    private TextView securityText;


    //Labels
    private final TextView currentInputBitrateLabel;
    private final TextView currentOutputBitrateLabel;

    private final TextView currentInputJitterLabel;
    private final TextView currentInputLossLabel;

    private TextView outgoingJitterLabel;
    private TextView packetsLostLabel;
    private TextView roundtripLabel;

    public NetworkStatisticsDialog(Context context) {
        super(context);
        // The no-title feature has to be requested before setContentView is called below,
        // otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.statistics_layout, (ViewGroup) this.findViewById(R.id.main));

        rootView = view;
        // Any touch that reaches the content root goes to onTouch, which hides the dialog.
        rootView.setOnTouchListener(this);

        // bindViews searches the inflated view directly, so it works before that view becomes the
        // dialog's content.
        bindViews(context, rootView);

        Drawable backgroundDrawable = new ColorDrawable(Color.BLACK);
        // Alpha 130 out of 255 makes the black background about 51 percent opaque, so what lies
        // behind the dialog stays faintly visible.
        backgroundDrawable.setAlpha(130);
        getWindow().setBackgroundDrawable(backgroundDrawable);
        setContentView(rootView);

        // These lookups use the dialog's findViewById, which searches its content view, so they
        // must stay after setContentView.
        codecLayout = (LinearLayout)findViewById(R.id.network_statistics_codec_layout);
        sampleRateLayout = (LinearLayout)findViewById(R.id.network_statistics_sample_rate);
        securityLayout = (LinearLayout)findViewById(R.id.network_statistics_security_layout);

        currentInputBitrateLabel = (TextView)findViewById(R.id.currentInputBitrate);
        currentOutputBitrateLabel = (TextView)findViewById(R.id.currentOutputBitrate);
        currentInputJitterLabel = (TextView)findViewById(R.id.currentInputJitterMs);
        currentInputLossLabel = (TextView)findViewById(R.id.currentInputLossPermill);

        outgoingJitterLabel = (TextView)findViewById(R.id.currentOutgoingInterarrivalJitterMs);
        packetsLostLabel  = (TextView)findViewById(R.id.currentPacketsLostPermil);
        roundtripLabel = (TextView)findViewById(R.id.currentRoundtripTimeMs);

    }

    /**
     * Each helper overwrites only its own group of views. postInvalidate then queues one redraw of
     * the root after all text has changed.
     */
    public void update(Context context, MediaStats stats, NetworkStats networkStats,
                       Drawable icon, CallSecurityMode securityMode, CodecType codecType) {
        updateInputStats(context, stats);
        updateSecurity(context, icon, securityMode);
        updateCodec(codecType);
        updateSampleRate(context, codecType);
        updateRemoteStats(context, networkStats);
        rootView.postInvalidate();
    }

    /**
     * Only callInfo.inputStats and callInfo.remoteStats are shown. resetLabels then hides the
     * codec, sample rate and security sections and relabels the rate, jitter, loss and roundtrip
     * rows. Nothing in this overload makes those sections visible again.
     */
    public void update(Context context, CallInfo callInfo) {
        updateInputStats(context, callInfo.inputStats);
        updateRemoteStats(context, callInfo.remoteStats);
        resetLabels();
        rootView.postInvalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning true marks the event as consumed. hide keeps the dialog and its bound views,
        // so a later show reuses them with their last values.
        hide();
        return true;
    }

    private void resetLabels(){
        codecLayout.setVisibility(View.GONE);
        sampleRateLayout.setVisibility(View.GONE);
        securityLayout.setVisibility(View.GONE);

        // Labels switch to their last-value string resources, replacing whatever text the layout
        // gave them.
        currentInputBitrateLabel.setText(R.string.last_input_bitrate);
        currentOutputBitrateLabel.setText(R.string.last_output_bitrate);
        currentInputJitterLabel.setText(R.string.last_input_jitter_ms);
        currentInputLossLabel.setText(R.string.last_input_loss_permill);

        outgoingJitterLabel.setText(R.string.last_input_jitter_ms);
        packetsLostLabel.setText(R.string.last_input_loss_permill);
        roundtripLabel.setText(R.string.last_outgoing_roundtrip_time);
    }

    private void bindViews(Context context, View view){
        totalInputPacketsValue = (TextView)view.findViewById(R.id.totalInputPacketsValue);
        totalInputBytesValue = (TextView)view.findViewById(R.id.totalInputBytesValue);
        totalInputBytesPayloadValue = (TextView)view.findViewById(R.id.totalInputBytesPayloadValue);
        currentInputBitrateValue = (TextView)view.findViewById(R.id.currentInputBitrateValue);
        averageInputBitrateValue = (TextView)view.findViewById(R.id.averageInputBitrateValue);
        totalOutputPacketsValue = (TextView)view.findViewById(R.id.totalOutputPacketsValue);
        totalOutputBytesValue = (TextView)view.findViewById(R.id.totalOutputBytesValue);
        totalOutputBytesPayloadValue = (TextView)view.findViewById(R.id.totalOutputBytesPayloadValue);
        currentOutputBitrateValue = (TextView)view.findViewById(R.id.currentOutputBitrateValue);
        averageOutputBitrateValue = (TextView)view.findViewById(R.id.averageOutputBitrateValue);
        currentInputLossPermillValue = (TextView)view.findViewById(R.id.currentInputLossPermillValue);
        currentInputJitterMsValue  = (TextView)view.findViewById(R.id.currentInputJitterMsValue);
        currentOutgoingJitterMsValue = (TextView)view.findViewById(R.id.currentOutgoingInterarrivalJitterMsValue);
        currentPacketsLostPermilValue  = (TextView)view.findViewById(R.id.currentPacketsLostPermilValue);
        currentRoundtripTimeMsValue = (TextView)view.findViewById(R.id.currentRoundtripTimeMsValue);
        totalPacketsLostValue  = (TextView)view.findViewById(R.id.totalPacketsLostValue);

        securityText = (TextView)view.findViewById(R.id.network_statistics_security_text);
        securityIcon = (ImageView)view.findViewById(R.id.network_statistics_security_icon);
        codecType = (TextView)view.findViewById(R.id.network_statistics_codec_type);
        sampleRateValue = (TextView)view.findViewById(R.id.network_statistics_sample_rate_value);

        // Initial values are zero passed through the same formatters the updates use, so units
        // appear from the first display; for example, total packets lost becomes "0 " followed by
        // the percent string.
        totalInputPacketsValue.setText(String.valueOf(0L));
        totalInputBytesValue.setText(NetworkFormatter.formatBytes(context, 0L));
        totalInputBytesPayloadValue.setText(NetworkFormatter.formatBytes(context, 0L));
        currentInputBitrateValue.setText(NetworkFormatter.formatBitRate(context, 0L));
        averageInputBitrateValue.setText(NetworkFormatter.formatBitRate(context, 0L));
        totalOutputPacketsValue.setText(String.valueOf(0L));
        totalOutputBytesValue.setText(NetworkFormatter.formatBytes(context, 0L));
        totalOutputBytesPayloadValue.setText(NetworkFormatter.formatBytes(context, 0L));
        currentOutputBitrateValue.setText(NetworkFormatter.formatBitRate(context, 0L));
        averageOutputBitrateValue.setText(NetworkFormatter.formatBitRate(context, 0L));
        currentInputLossPermillValue.setText(String.valueOf(0));
        currentInputJitterMsValue.setText(formatMilliseconds(0L, context));
        currentOutgoingJitterMsValue.setText(formatMilliseconds(0L, context));
        currentPacketsLostPermilValue.setText(String.valueOf(0));
        currentRoundtripTimeMsValue.setText(formatMilliseconds(0L, context));
        totalPacketsLostValue.setText(formatPercent(0L, context));
    }

    /**
     * Fills both the input and the output media counters, plus input loss and jitter, all from one
     * MediaStats, which must be non-null.
     */
    private void updateInputStats(Context context, MediaStats stats){
        totalInputPacketsValue.setText(String.valueOf(stats.getTotalInputPackets()));
        totalInputBytesValue.setText(NetworkFormatter.formatBytes(context, stats.getTotalInputBytes()));
        totalInputBytesPayloadValue.setText(NetworkFormatter.formatBytes(context, stats.getTotalInputPayloadBytes()));
        currentInputBitrateValue.setText(NetworkFormatter.formatBitRate(context, stats.getCurrentInputBitrate()));
        averageInputBitrateValue.setText(NetworkFormatter.formatBitRate(context, stats.getAverageInputBitrate()));
        totalOutputPacketsValue.setText(String.valueOf(stats.getTotalOutputPackets()));
        totalOutputBytesValue.setText(NetworkFormatter.formatBytes(context, stats.getTotalOutputBytes()));
        totalOutputBytesPayloadValue.setText(NetworkFormatter.formatBytes(context, stats.getTotalOutputPayloadBytes()));
        currentOutputBitrateValue.setText(NetworkFormatter.formatBitRate(context, stats.getCurrentOutputBitrate()));
        averageOutputBitrateValue.setText(NetworkFormatter.formatBitRate(context, stats.getAverageOutputBitrate()));
        currentInputLossPermillValue.setText(String.valueOf(stats.getInputLossPermill()));
        currentInputJitterMsValue.setText(formatMilliseconds(stats.getInputJitterMs(), context));
    }
    /**
     * The interarrival jitter goes to the outgoing jitter row, and the total packets lost is shown
     * with the percent suffix.
     */
    private void updateRemoteStats(Context context, NetworkStats stats){
        currentOutgoingJitterMsValue.setText(formatMilliseconds(stats.getInterarrivalJitterMs(), context));
        currentRoundtripTimeMsValue.setText(formatMilliseconds(stats.getRoundtripTimeMs(), context));
        currentPacketsLostPermilValue.setText(String.valueOf(stats.getPacketsLostPermil()));
        totalPacketsLostValue.setText(formatPercent(stats.getTotalPacketsLost(), context));
    }

    /**
     * callSecurityMode must be non-null because equals is called on it. Any mode other than the
     * three named ones shows the none text. The icon is set exactly as passed.
     */
    private void updateSecurity(Context context, Drawable icon, CallSecurityMode callSecurityMode) {
        securityIcon.setImageDrawable(icon);

        if(callSecurityMode.equals(CallSecurityMode.E_CALL_SECURITY_ZRTP_UNCOFRIMED)){
            securityText.setText(context.getString(R.string.network_statistics_unconfirmed));
        }else if(callSecurityMode.equals(CallSecurityMode.E_CALL_SECURITY_SDES_SRTP)){
            securityText.setText(context.getString(R.string.network_statistics_sdes));
        }else if(callSecurityMode.equals(CallSecurityMode.E_CALL_SECURITY_ZRTP_SRTP)){
            securityText.setText(context.getString(R.string.network_statistics_zrtp));
        }else{
            securityText.setText(context.getString(R.string.network_statistics_none));
        }
    }

    private void updateCodec(CodecType codecType){
        this.codecType.setText(CodecNameFormatter.getCodecName(codecType));
    }

    /**
     * A null codec leaves the previous sample rate text unchanged; until a non-null codec arrives,
     * that is the layout's own text. Example: CODEC_OPUS_SUPER gives "24 " followed by the
     * kilohertz string.
     */
    private void updateSampleRate(Context context, CodecType codecType) {
        if(codecType != null){
            String sampleRate = new StringBuilder()
                    .append(codecSampleRate(codecType))
                    .append(" ").append(context.getString(R.string.network_statistics_kilohertz))
                    .toString();
            sampleRateValue.setText(sampleRate);
        }
    }

    /**
     * Only called with a non-null codec, since a switch on a null enum throws. G722, Speex wide,
     * Opus wide and AMR-WB give 16; any codec not listed falls to 8.
     */
    private static int codecSampleRate(CodecType codecType) {
        switch (codecType) {
            case CODEC_G722:
            case CODEC_SPEEX_WIDE:
            case CODEC_OPUS_WIDE:
            case CODEC_AMR_WB:
                return 16;
            case CODEC_OPUS_SUPER:
                return 24;
            case CODEC_SPEEX_ULTRA:
                return 32;
            case CODEC_OPUS_FULL:
                return 48;
            default:
                return 8;
        }
    }

    /**
     * Appends a space and the localized percent string to the raw number with no scaling; 3
     * becomes "3 " plus that string.
     */
    private static String formatPercent(long percent, Context context) {
        return Long.toString(percent)
                + " " + context.getString(R.string.network_statistics_percent);
    }

    /**
     * Same pattern with the milliseconds string: 120 gives "120 " followed by that string.
     */
    private static String formatMilliseconds(long milliseconds, Context context) {
        return Long.toString(milliseconds)
                + " " + context.getString(R.string.network_statistics_milliseconds);
    }
}

/*
 * A preference row that edits a video bitrate, kept in default shared preferences under
 * video_bitrate_int_value in bits per second, with 256000 when unset. A click opens a seek bar
 * dialog whose progress is the rate in kilobits. Each move goes through onValueChanged, which
 * records the chosen rate in selectedBitrate and updates the label. The OK button saves
 * selectedBitrate, refreshes the summary through onConfirm and closes the dialog.
 */
package com.valnorel.android.preferences.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.voxsun.www.R;
import com.valnorel.android.preferences.api.PreferenceWrapper;

import valnorel.PreferenceDescription;
import valnorel.PreferenceDialog.DialogButton;
import valnorel.PreferenceDialog.DialogButtonAction;
import valnorel.PreferenceStyler;
import valnorel.SeekBarPreferenceDialog;
import valnorel.SeekBarPreferenceDialog.ProgressListener;

public class BitratePreference
    extends PreferenceWrapper
    implements Preference.OnPreferenceClickListener, ProgressListener {

    public BitratePreference(Context context) {
        super(context);
    }

    public BitratePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BitratePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rebuilds the summary from the stored value, so it must run after saveBitrate for the row to
     * show the new rate.
     */
    @Override
    public void onConfirm() {
        int bitratePref = loadBitrate();
        PreferenceDescription description = getSummaryHelper();
        description.setPrimaryText(formatBitrate(bitratePref));
        setSummary(description.toString());
    }

    @Override
    public void initialize() {
        super.initialize();
        setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        showBitrateDialog();
        // Returning false leaves the click open to Preference's default handling after the dialog
        // is shown.
        return false;
    }

    @Override
    public void onValueChanged(int progressValue) {
        // Progress at or below 64 is raised to 64000 bits per second; above that, progress counts
        // kilobits. Trace for 1500: toBitsPerSecond(1500000) gives 1500000000, dividing by 1000
        // gives 1500000, formatBitrate shows that as "1.5 Mbits", and selectedBitrate becomes
        // 1500000.
        int valueBitsPerSecond;

        if (progressValue <= 64) {
            valueBitsPerSecond = toBitsPerSecond(64000);
            selectedBitrate = 64000;
        } else {
            valueBitsPerSecond = toBitsPerSecond(progressValue * 1000);
            selectedBitrate = progressValue * 1000;
        }

        int valueKbit = valueBitsPerSecond / 1000;
        bitrateDialog.setValueText(formatBitrate(valueKbit));
    }

    private void showBitrateDialog() {
        Context context = getContext();
        String label = context.getString(R.string.button_ok);
        int bitrateInt = loadBitrate();
        DialogButton okButton = new DialogButton(label, new BitrateDialogListener());
        DialogButton cancelButton = PreferenceStyler.createCancelButton(context);
        String title = context.getString(R.string.video_bitrate);
        bitrateDialog = new SeekBarPreferenceDialog(context, title, 256,
                                                    2000);
        bitrateDialog.setCanceledOnTouchOutside(true);
        bitrateDialog.setCancelable(true);
        bitrateDialog.setProgressListener(this);
        bitrateDialog.setButton1(okButton);
        bitrateDialog.setButton2(cancelButton);
        bitrateDialog.setValueText(formatBitrate(bitrateInt));
        // OK without moving the bar keeps the stored rate.
        selectedBitrate = bitrateInt;
        // The stored rate is divided by 1000 with integer truncation, so the default 256000 puts
        // the bar at 256 and 256999 would too.
        bitrateDialog.setProgress(toDialogProgress(bitrateInt));
        bitrateDialog.show();
    }

    class BitrateDialogListener implements DialogButtonAction {

        @Override
        public void perform(Dialog dialog) {
            SeekBarPreferenceDialog seekbarDialog = (SeekBarPreferenceDialog) dialog;
            // This saves selectedBitrate: the stored rate the dialog opened with, or the rate
            // onValueChanged chose since.
            saveBitrate(selectedBitrate);
            onConfirm();
            seekbarDialog.dismiss();
        }
    }

    private int toDialogProgress(int bitrateValue) {
        return bitrateValue / 1000;
    }

    private int loadBitrate() {
        Context context    = getContext();
        int bitrateInt     = PreferenceManager.getDefaultSharedPreferences(context)
            .getInt("video_bitrate_int_value", 256000);
        int bitrateValue   = bitrateInt;

        return bitrateValue;
    }

    /**
     * Takes bits per second. Below 1000 kilobits the text is whole kilobits, so 256000 gives "256
     * Kbits". Otherwise it shows megabits as a double, so 1000000 gives "1.0 Mbits" and 1234567
     * gives "1.234 Mbits".
     */
    private String formatBitrate(int bitrateInt) {
        int bitrateKbit = bitrateInt / 1000;
        return (bitrateKbit < 1000) ? (String.valueOf(bitrateKbit) + " Kbits") : (String.valueOf((double)bitrateKbit / 1000.0) + " Mbits");
    }

    private int toBitsPerSecond(int rateInKbits) {
        return rateInKbits * 1000;
    }

    private void saveBitrate(int rateBits) {
        Context context         = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("video_bitrate_int_value", rateBits);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the loadBitrate inside the onConfirm that follows already sees the new rate.
        editor.apply();
    }

    /**
     * Rate in bits per second that OK will save; it is set when the dialog opens and again on each
     * bar move.
     */
    private int selectedBitrate;
    /**
     * Dialog from the latest showBitrateDialog; onValueChanged writes to it, so it is usable only
     * after a dialog has been shown.
     */
    private SeekBarPreferenceDialog bitrateDialog;
}

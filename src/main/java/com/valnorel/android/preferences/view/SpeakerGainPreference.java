/*
 * A preference row that edits a speaker gain, stored as an int in default shared preferences with
 * 0 when unset. A click opens a seek bar dialog whose progress is the gain plus 20, and
 * onValueChanged converts each position back to update the label. OK converts the final position,
 * saves it, refreshes the summary with onConfirm and passes it to the engine through applyGain.
 * applyGain turns speaker gain off at 0 and otherwise enables it at that value.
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

import valnorel.AppUtils;
import valnorel.PreferenceDescription;
import valnorel.PreferenceDialog.DialogButton;
import valnorel.PreferenceDialog.DialogButtonAction;
import valnorel.PreferenceStyler;
import valnorel.SeekBarPreferenceDialog;
import valnorel.SeekBarPreferenceDialog.ProgressListener;
import valnorel.ServiceException;
import valnorel.VoipContext;

public final class SpeakerGainPreference extends PreferenceWrapper implements Preference.OnPreferenceClickListener, ProgressListener {

    public SpeakerGainPreference(Context context) {
        super(context);
    }

    public SpeakerGainPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SpeakerGainPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads the gain back from preferences, so the summary shows whatever saveGain stored last.
     */
    @Override
    public void onConfirm() {
        int gainInt = loadGain();
        PreferenceDescription description = getSummaryHelper();
        description.setPrimaryText(formatGain(gainInt).toString());
        setSummary(description.toString());
    }

    @Override
    public void initialize() {
        super.initialize();
        setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        showGainDialog();
        // Returning false leaves the click open to Preference's default handling.
        return false;
    }

    @Override
    public void onValueChanged(int progressValue) {
        // Example: progress 25 becomes gain 5, and the label shows 5 followed by the unit string.
        int value = fromDialogProgress(progressValue);
        gainDialog.setValueText(formatGain(value));
    }

    /**
     * A gain of 0 only calls enableSpeakerGain(false) and never calls setSpeakerGain. Any other
     * value, including a negative one such as -3, enables gain and then sets it. A
     * ServiceException is logged, and the saved preference is not rolled back.
     */
    public void applyGain(int value) {
        VoipContext context = VoipContext.getInstance();

        try {
            if(value == 0) {
                context.enableSpeakerGain(false);
            } else {
                context.enableSpeakerGain(true);
                context.setSpeakerGain(value);
            }
        } catch(ServiceException exc) {
            AppUtils.logException("SpeakerGainPreference", exc);
        }
    }

    private void showGainDialog() {
        Context context     = getContext();
        String label        = context.getString(R.string.button_ok);
        int gain            = loadGain();
        DialogButton okButton = new DialogButton(label, new GainDialogListener());
        DialogButton cancelButton = PreferenceStyler.createCancelButton(context);
        String title = context.getString(R.string.pref_label_set_speaker_gain);
        gainDialog = new SeekBarPreferenceDialog(context, title,  2, 40);
        gainDialog.setCanceledOnTouchOutside(true);
        gainDialog.setCancelable(true);
        gainDialog.setProgressListener(this);
        gainDialog.setButton1(okButton);
        gainDialog.setButton2(cancelButton);
        gainDialog.setValueText(formatGain(gain));
        // A stored gain of 0 puts the bar at 20, and a gain of -5 puts it at 15.
        gainDialog.setProgress(toDialogProgress(gain));
        gainDialog.show();
    }

    // dialog progress is the gain shifted up by 20
    private int fromDialogProgress(int progress) {
        return progress - 20;
    }

    private int toDialogProgress(int value) {
        return value + 20;
    }

    class GainDialogListener implements DialogButtonAction {

        @Override
        public void perform(Dialog dialog) {
            SeekBarPreferenceDialog seekbarDialog = (SeekBarPreferenceDialog)dialog;
            // The value comes from the bar itself rather than from a field, so the saved gain is
            // the final position even if no move was reported.
            int value = fromDialogProgress(seekbarDialog.getProgress());

            // Saving comes before onConfirm because onConfirm reloads the gain from preferences to
            // build the summary. applyGain runs last, and a failure there does not undo the save.
            saveGain(value);
            onConfirm();
            applyGain(value);
            seekbarDialog.dismiss();
        }
    }

    /**
     * The number comes first and no space is added, so any spacing must be in the string resource.
     */
    private CharSequence formatGain(int gain) {
        int stringResId = R.string.speaker_gain_db_value;
        return String.valueOf(gain) + getContext().getString(stringResId);
    }

    /**
     * The key literal must match the one in saveGain exactly; the two are written separately, and
     * a change to only one would split reads from writes.
     */
    private int loadGain() {
        Context context         = getContext();
        String preferenceName   = "speaker_g\u0430in";
        int defaultGainValue    = 0;
        return PreferenceManager.getDefaultSharedPreferences(context)
                                          .getInt(preferenceName, defaultGainValue);
    }

    private void saveGain(int value) {
        Context context                 = getContext();
        String preferenceName           = "speaker_g\u0430in";
        SharedPreferences prefs         = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(preferenceName, value);
        // commit writes synchronously. The in-memory value is updated in any case, so the
        // onConfirm that follows reads the new gain.
        editor.commit();
    }

    /**
     * Dialog from the latest showGainDialog; onValueChanged writes to it, so it is usable only
     * after a dialog has been shown.
     */
    private SeekBarPreferenceDialog gainDialog;
}

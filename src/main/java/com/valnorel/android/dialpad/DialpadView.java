package com.valnorel.android.dialpad;

import android.content.Context;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.voxsun.www.R;

import valnorel.TonePlayer;

/**
 * The twelve-key dialpad with its digits field, as laid out in XML (the keys one to nine, zero,
 * star and pound, and the digits field). A key press types its character into the digits field
 * at the cursor and, when enabled, plays the key's DTMF tone and gives a short vibration.
 */
public class DialpadView extends LinearLayout implements DialpadKeyButton.OnPressedListener {

    private static final int[] KEY_IDS = {
            R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound
    };
    private static final String KEY_CHARS = "0123456789*#";
    private static final int[] TONES = {
            ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
            ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
            ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
            ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P
    };

    private static final int TONE_LENGTH_MS = 150;
    private static final long VIBRATE_MS = 30;

    private EditText digits;
    private TonePlayer tonePlayer;
    private boolean tonesEnabled;
    private boolean vibrationEnabled;

    public DialpadView(Context context) {
        super(context);
    }

    public DialpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialpadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        digits = (EditText) findViewById(R.id.digits);
        for (int id : KEY_IDS) {
            final View key = findViewById(id);
            if (key instanceof DialpadKeyButton) {
                ((DialpadKeyButton) key).setOnPressedListener(this);
            }
        }
    }

    /**
     * The field the typed digits go into.
     */
    public EditText getDigits() {
        return digits;
    }

    /**
     * Releases every key, so none stays drawn as pressed after the dialpad slid away mid-press.
     */
    public void resetKeypad() {
        for (int id : KEY_IDS) {
            final View key = findViewById(id);
            if (key != null) {
                key.setPressed(false);
            }
        }
    }

    public void setKeypadTonesEnabled(boolean enabled) {
        tonesEnabled = enabled;
    }

    public void setKeypadVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    /**
     * Frees the tone generator while the dialpad is not in front; the next tone makes a new one.
     */
    public void release() {
        if (tonePlayer != null) {
            tonePlayer.release();
            tonePlayer = null;
        }
    }

    @Override
    public void onPressedChanged(View view, boolean pressed) {
        if (!pressed) {
            return;
        }
        for (int i = 0; i < KEY_IDS.length; i++) {
            if (view.getId() == KEY_IDS[i]) {
                keyPressed(i);
                return;
            }
        }
    }

    private void keyPressed(int key) {
        if (digits != null) {
            // Replaces a selection, else inserts at the cursor (at the end when there is none).
            final Editable text = digits.getText();
            int start = digits.getSelectionStart();
            int end = digits.getSelectionEnd();
            if (start < 0) {
                start = end = text.length();
            }
            text.replace(Math.min(start, end), Math.max(start, end), KEY_CHARS.substring(key, key + 1));
        }
        if (tonesEnabled) {
            if (tonePlayer == null) {
                tonePlayer = new TonePlayer(getContext());
            }
            tonePlayer.startTone(TONES[key], TONE_LENGTH_MS);
        }
        if (vibrationEnabled) {
            final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VIBRATE_MS);
            }
        }
    }
}

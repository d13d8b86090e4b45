package com.valnorel.android.incallui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.voxsun.www.R;

import valnorel.BaseCallFragment;
import valnorel.CallPresenter;
import valnorel.CallView;
import valnorel.DialpadTonePlayer;

/**
 * The in-call dialpad. Pressing a key plays its DTMF tone and sends the digit to the call; the
 * tone stops when the key is released. The digits sent so far are shown above the keys and kept
 * by InCallActivity across recreation.
 */
public class DialpadFragment extends BaseCallFragment
        implements DialpadTonePlayer.TonePlayerListener, View.OnTouchListener,
        View.OnClickListener {

    private static final int[] KEY_IDS = {
            R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound
    };
    private static final String KEY_CHARS = "0123456789*#";

    /**
     * Delay between the rows of keys when the dialpad slides in, in milliseconds.
     */
    private static final long ROW_DELAY_MS = 33;

    private TextView dtmfDigits;
    private String pendingText;
    private View pressedKey;

    @Override
    public CallPresenter createPresenter() {
        return new DialpadTonePlayer();
    }

    @Override
    public CallView getCallbacks() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.incall_dialpad_fragment, container, false);
        dtmfDigits = (TextView) view.findViewById(R.id.dtmf_digits);
        for (int id : KEY_IDS) {
            View key = view.findViewById(id);
            if (key != null) {
                key.setOnTouchListener(this);
                key.setOnClickListener(this);
            }
        }
        if (pendingText != null) {
            dtmfDigits.setText(pendingText);
            pendingText = null;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        dtmfDigits = null;
        super.onDestroyView();
    }

    /**
     * A press plays and sends the digit; lifting the finger (or losing the touch) stops the tone.
     * The key stays marked after the finger lifts, so that the click that follows is skipped.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                char digit = getKeyChar(view);
                if (digit != 0) {
                    pressedKey = view;
                    startDigit(digit);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedKey == view) {
                    if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        pressedKey = null;
                    }
                    getTonePlayer().stopDigitTone();
                }
                break;
            default:
                break;
        }
        // The key still gets the touch, for its pressed state and its click.
        return false;
    }

    /**
     * A click that did not come with a touch (accessibility or a keyboard) plays the whole key
     * press at once.
     */
    @Override
    public void onClick(View view) {
        if (pressedKey == view) {
            pressedKey = null;
            return;
        }
        char digit = getKeyChar(view);
        if (digit != 0) {
            startDigit(digit);
            getTonePlayer().stopDigitTone();
        }
    }

    /**
     * Replaces the digits shown; before the view exists the text is kept for it.
     */
    public void setDtmfText(String text) {
        if (dtmfDigits != null) {
            dtmfDigits.setText(text);
        } else {
            pendingText = text;
        }
    }

    public String getDtmfText() {
        if (dtmfDigits == null) {
            return pendingText;
        }
        return dtmfDigits.getText().toString();
    }

    /**
     * Lets the rows of keys rise into place one after the other.
     */
    public void animateShowDialpad() {
        View view = getView();
        if (view == null) {
            return;
        }
        float offset = view.getResources().getDisplayMetrics().density * 40f;
        for (int i = 0; i < KEY_IDS.length; i++) {
            View key = view.findViewById(KEY_IDS[i]);
            if (key == null) {
                continue;
            }
            // Keys 1-3 form the first row and *, 0, # the last one.
            int row = i >= 1 && i <= 9 ? (i - 1) / 3 : 3;
            key.setAlpha(0f);
            key.setTranslationY(offset);
            key.animate().alpha(1f).translationY(0f).setStartDelay(row * ROW_DELAY_MS).start();
        }
    }

    private void startDigit(char digit) {
        getTonePlayer().playDigitTone(digit);
        if (dtmfDigits != null) {
            dtmfDigits.append(String.valueOf(digit));
        }
    }

    private DialpadTonePlayer getTonePlayer() {
        return (DialpadTonePlayer) getPresenter();
    }

    /**
     * The key's character, or 0 for a view that is no key.
     */
    private static char getKeyChar(View view) {
        int id = view.getId();
        for (int i = 0; i < KEY_IDS.length; i++) {
            if (KEY_IDS[i] == id) {
                return KEY_CHARS.charAt(i);
            }
        }
        return 0;
    }
}

package com.valnorel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.valnorel.android.util.themeframework.customviews.CustomTextInputEditText;

@SuppressWarnings("unused")
public class BackAwareEditText extends CustomTextInputEditText {

    /**
     * When null, back presses are not reported.
     */
    private BackPressedListener backPressedListener;

    public BackAwareEditText(Context context) {
        super(context);
    }

    public BackAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackAwareEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs before the IME, so back is seen even while the keyboard is open. The listener fires
     * once per press, on key up. The event still goes to super, so the keyboard closes as usual.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

            if (backPressedListener != null) {
                backPressedListener.onBackPressed(this);
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Set the {@link BackPressedListener} to be notified when back
     * button is pressed when this EditText is in focus.
     */
    public void setBackPressedListener(BackPressedListener backPressedListener) {
        this.backPressedListener = backPressedListener;
    }

    /**
     * Notifies the listener when the hardware back button is pressed.
     */
    public interface BackPressedListener {

        void onBackPressed(BackAwareEditText editText);
    }
}

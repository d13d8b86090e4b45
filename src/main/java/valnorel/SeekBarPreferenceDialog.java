/*
 * Preference dialog whose content is a seek bar and a value label. Every progress change is passed
 * to an optional ProgressListener, which can update the label through setValueText; getProgress
 * reads the chosen value.
 */
package valnorel;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.voxsun.www.R;

public class SeekBarPreferenceDialog extends PreferenceDialog {

    private SeekBar seekBar;
    private TextView valueText;
    private ProgressListener listener;

    public SeekBarPreferenceDialog(Context context, CharSequence title, int initialValue, int maxValue) {
        super(context, title);

        View content = View.inflate(context, R.layout.preference_dialog_seekbar, null);
        seekBar = (SeekBar) content.findViewById(R.id.seekbar);
        valueText = (TextView) content.findViewById(R.id.seekbar_value);

        // The listener field is still null here, so the initial setMax and setProgress changes are
        // not forwarded to anyone.
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler());
        seekBar.setMax(maxValue);
        // setMax comes before setProgress so the initial value is not clamped to the default
        // maximum of 100.
        seekBar.setProgress(initialValue);

        setCustomView(content);
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void setValueText(CharSequence value) {
        valueText.setText(value);
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    class SeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // User and programmatic changes are forwarded alike, because fromUser is not checked.
            if (listener != null) {
                listener.onValueChanged(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    public interface ProgressListener {
        void onValueChanged(int progress);
    }

}

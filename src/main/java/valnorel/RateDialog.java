/*
 * Asks whether the user is happy with the app, using three custom answer buttons, and writes the
 * rating-prompt state through the caller's preference editor. Yes turns the prompt off for good
 * and shows a later prompt. The middle answer records the time it was asked and shows a rate
 * prompt. No turns off further prompts and the dissatisfied path. Every dismissal marks both
 * prompts as shown and stores the time.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.voxsun.www.R;

public class RateDialog extends BaseDialogFragment implements
		View.OnClickListener {

	private SharedPreferences.Editor prefsEditor;
	/**
	 * Milliseconds since the epoch of the last prompt; set on dismissal and by the middle answer.
	 */
	private long lastPromptTime = 0;
	
	public RateDialog(Context context, SharedPreferences.Editor prefsEditor) {
		builder().setTitle(context.getString(R.string.are_you_happy_with, context.getString(R.string.app_name)));
		this.prefsEditor = prefsEditor;
		tag = "RateDialogFragment";
	}

	@Override
	public int getLayoutId() {
		return R.layout.rating_check_buttons;
	}

	@Override
	public void onViewCreated(View view) {
		Context context = view.getContext();

		view.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
		TextView title = (TextView) view.findViewById(R.id.alertTitle);
		title.setSingleLine(false);

		TextView yesButton = (TextView) view.findViewById(R.id.rating_button_yes);
		TextView yesButNoButton = (TextView) view.findViewById(R.id.rating_button_yes_but_no);
		TextView noButton = (TextView) view.findViewById(R.id.rating_button_no);
		yesButton.setText(context.getString(R.string.yes));
		yesButNoButton.setText(context.getString(R.string.yes_but_no));
		noButton.setText(context.getString(R.string.not_at_all));

		yesButton.setOnClickListener(this);
		yesButNoButton.setOnClickListener(this);
		noButton.setOnClickListener(this);
	}

	@Override
	public void onDismiss() {
		// commit writes synchronously; all three keys are written on every dismissal that has an
		// editor.
		lastPromptTime = System.currentTimeMillis();
		if (prefsEditor != null) {
			prefsEditor.putBoolean("second_prompt", true);
			prefsEditor.putLong("dateemailsent", lastPromptTime);
			prefsEditor.putBoolean("first_prompt", true);
			prefsEditor.commit();
		}
	}


	@Override
	public void onClick(View v) {
		Activity activity = ActivityLookup.findActivity(v.getContext());

		switch (v.getId()) {
		case R.id.rating_button_yes:
			if (prefsEditor != null) {
				prefsEditor.putBoolean("dontshowagain", true);
			}
			// Called even when prefsEditor is null.
			AppRater.showLaterPrompt(activity, prefsEditor);
			break;
		case R.id.rating_button_yes_but_no:
			if (prefsEditor != null) {
				prefsEditor.putBoolean("emailsent", true);
				prefsEditor.putBoolean("first_prompt", true);
				lastPromptTime = System.currentTimeMillis();
				prefsEditor.putLong("dateemailsent", lastPromptTime);
			}
			AppRater.showRatePrompt(v.getContext(), prefsEditor);
			break;
		case R.id.rating_button_no:
			if (prefsEditor != null) {
				prefsEditor.putBoolean("dontshowagain", true);
				prefsEditor.putBoolean("first_prompt", true);
				prefsEditor.putBoolean("showifdissatisfied", false);
				// Unlike the other answers, this one shows the rate prompt only when an editor
				// exists.
				AppRater.showRatePrompt(v.getContext(), prefsEditor);
			}
			break;
		}
		if (prefsEditor != null) {
			// Saves the flags set in the switch asynchronously before the dialog closes.
			prefsEditor.apply();
		}

		// Without an activity there is no fragment manager, so the dialog is not dismissed here.
		if (activity != null) {
			dismiss(activity.getFragmentManager());
		}
	}
}

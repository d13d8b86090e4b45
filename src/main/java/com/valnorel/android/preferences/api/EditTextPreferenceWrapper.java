/*
 * Text-entry preference whose summary shows the stored text and whose edit dialog is a custom
 * EditTextPreferenceDialog wrapped around the framework's own EditText. initialize installs a
 * DialogCallbackAdapter as the change listener, which setText calls after every stored change.
 * onConfirm rebuilds the summary from getText(). OK goes through DismissClickListener to
 * onDialogClosed(true), the framework path that saves the edited text through setText; Cancel
 * comes from PreferenceStyler.
 */
package com.valnorel.android.preferences.api;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.voxsun.www.R;

import java.lang.reflect.Field;

import valnorel.DialogCallbackAdapter;
import valnorel.EditTextPreferenceDialog;
import valnorel.PreferenceDialog;
import valnorel.ActionListener;
import valnorel.PreferenceDescription;
import valnorel.PreferenceStyler;
import valnorel.DrawableTinter;

public class EditTextPreferenceWrapper extends EditTextPreference implements
		PreferenceDescription.DialogConfirmCallback
{
	/**
	 * Composes the summary text; subclasses reach it through getSummaryHelper.
	 */
	private PreferenceDescription summaryHelper;
	private ActionListener changeListener;

	public EditTextPreferenceWrapper(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		summaryHelper = new PreferenceDescription(context, attrs);
		initialize();
	}

	public EditTextPreferenceWrapper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		summaryHelper = new PreferenceDescription(context, attrs);
		initialize();
	}

	public EditTextPreferenceWrapper(Context context)
	{
		super(context);
		summaryHelper = new PreferenceDescription();
		initialize();
	}

	@Override
	public void onConfirm()
	{
		// Feeds the raw stored text to the summary; PasswordPreference overrides this method to
		// mask it.
		summaryHelper.setPrimaryText(getText());
		setSummary(summaryHelper.toString());
	}

	@Override
	public void setText(String text)
	{
		// The superclass persists the text first so the listener sees the new value.
		super.setText(text);
		if (changeListener != null) {
			changeListener.onAction();
		}
	}

	protected void setChangeListener(ActionListener listener)
	{
		this.changeListener = listener;
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		View view = super.onCreateView(parent);
		PreferenceStyler.styleTexts(view, getContext().getResources());
		view.setBackgroundResource(R.drawable.background_preference_with_pressed_state);
		DrawableTinter.applyTint(view.getBackground(), R.drawable.background_preference_with_pressed_state);
		return view;
	}

	@Override
	protected void showDialog(Bundle state)
	{
		Context context = getContext();
		String ok = context.getString(R.string.button_ok);
		PreferenceDialog.DialogButton okButton = new PreferenceDialog.DialogButton(ok, new DismissClickListener());
		PreferenceDialog.DialogButton cancelButton = PreferenceStyler.createCancelButton(context);

		EditTextPreferenceDialog preferenceDialog = new EditTextPreferenceDialog(context, getTitle());
		EditText editText = getEditText();

		// setSingleLine replaces the transformation method, which would drop password masking, so
		// password fields skip it.
		if (!PasswordTransformationMethod.getInstance().equals(editText.getTransformationMethod())) {
			editText.setSingleLine();
		}
		applyCursorDrawable(editText);
		// This EditText belongs to the superclass and is reused across dialogs; onDialogClosed
		// reads its text.
		preferenceDialog.setEditText(editText);
		preferenceDialog.setText(getText());
		preferenceDialog.setButton1(okButton);
		preferenceDialog.setButton2(cancelButton);
		// Runs after setText so a saved dialog state wins over the stored value.
		if (state != null) {
			preferenceDialog.onRestoreInstanceState(state);
		}
		// Forces the soft keyboard open when the dialog appears.
		configureDialog(preferenceDialog);
		// Dismissal is reported to the DialogPreference handling inherited by this preference.
		preferenceDialog.setOnDismissListener(this);
		preferenceDialog.show();
	}

	protected PreferenceDescription getSummaryHelper()
	{
		return summaryHelper;
	}

	private void applyCursorDrawable(EditText editText)
	{
		try {
			// Sets the private TextView field that holds the cursor drawable resource to this
			// app's cursor.
			Field cursorField = TextView.class.getDeclaredField("mCursorDrawableRes");
			cursorField.setAccessible(true);
			cursorField.set(editText, R.drawable.edittext_cursor);
		} catch (Exception ignored) {
			// Reflection failures are ignored; the default cursor stays.
		}
	}

	private void configureDialog(Dialog dialog)
	{
		Window window = dialog.getWindow();
		window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	class DismissClickListener implements PreferenceDialog.DialogButtonAction
	{
		private DismissClickListener()
		{
		}

		@Override
		public void perform(Dialog dialog)
		{
			// Passing true makes EditTextPreference take the EditText's text, check it with
			// callChangeListener and store it via setText, which fires this class's listener.
			onDialogClosed(true);
			dialog.dismiss();
		}
	}

	private void initialize()
	{
		// Installs the listener first, then builds an initial summary from the stored text.
		setChangeListener(new DialogCallbackAdapter(this));
		onConfirm();
	}
}

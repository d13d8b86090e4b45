/*
 * List preference that replaces the framework picker with a PreferenceDialog holding a ListView of
 * the entries, with the current entry marked by a CheckableImageView. Tapping a row runs
 * onItemClick, which offers the value to callChangeListener, stores it through setValue and closes
 * the dialog. setValue then fires the DialogCallbackAdapter installed by initialize. onConfirm
 * builds the summary from the entry matching the stored value and is rerun whenever the row view
 * is created. The dialog field holds the dialog most recently built by showDialog.
 */
package com.valnorel.android.preferences.api;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.voxsun.www.R;

import valnorel.CheckableImageView;
import valnorel.DialogCallbackAdapter;
import valnorel.PreferenceDialog;
import valnorel.ActionListener;
import valnorel.PreferenceDescription;
import valnorel.PreferenceStyler;
import valnorel.DrawableTinter;

public class ListPreferenceWrapper extends ListPreference implements
		AdapterView.OnItemClickListener, PreferenceDescription.DialogConfirmCallback
{
	private PreferenceDescription summaryHelper;
	/**
	 * Set by showDialog; onItemClick dismisses it, so it must exist before any list tap.
	 */
	private Dialog dialog;
	private ActionListener changeListener;

	public ListPreferenceWrapper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		summaryHelper = new PreferenceDescription(context, attrs);
		initialize();
	}

	public ListPreferenceWrapper(Context context)
	{
		super(context);
		summaryHelper = new PreferenceDescription();
		initialize();
	}

	@Override
	public void onConfirm()
	{
		CharSequence[] entries = getEntries();
		// findIndexOfValue gives -1 for a null or unknown value, which leaves the summary
		// untouched.
		int position = findIndexOfValue(getValue());
		if (position >= 0) {
			// Update only if the value is among the entries.
			summaryHelper.setPrimaryText(entries[position].toString());
			setSummary(summaryHelper.toString());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Assumes entry values run parallel to the entries: row 2 stores entry value 2, which must
		// be a String.
		String value = (String) getEntryValues()[position];
		// A rejecting change listener leaves the value alone, but the dialog still closes.
		if (callChangeListener(value)) {
			setValue(value);
		}
		dialog.dismiss();
	}

	@Override
	public void setValue(String value)
	{
		// Persists first so the listener sees the new value.
		super.setValue(value);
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
		// Refreshes the summary so a value changed while the row was off screen is shown.
		onConfirm();
		view.setBackgroundResource(R.drawable.background_preference_with_pressed_state);
		DrawableTinter.applyTint(view.getBackground(), R.drawable.background_preference_with_pressed_state);
		return view;
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		// Leaves room for multi-line summaries, such as the two-line ones of
		// ListPreferenceWithOther.
		summary.setMaxLines(8);
	}

	class ItemAdapter extends ArrayAdapter<CharSequence>
	{
		/**
		 * Position of the row to show as checked; -1 checks none.
		 */
		private int defaultValue;

		public ItemAdapter(Context context, int resource, int textViewResourceId,
				CharSequence[] objects, int defaultValue)
		{
			super(context, resource, textViewResourceId, objects);
			this.defaultValue = defaultValue;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			CheckableImageView imageView = (CheckableImageView) view.findViewById(R.id.list_image_id);
			// Rows are recycled, so each must be set both ways; with defaultValue 2, only row 2 is
			// checked.
			imageView.setChecked(position == defaultValue);
			return view;
		}
	}

	@Override
	protected void showDialog(Bundle state)
	{
		// Built anew each time so the check mark follows the current value.
		dialog = createDialog();
		if (state != null) {
			dialog.onRestoreInstanceState(state);
		}
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	private void initialize()
	{
		setChangeListener(new DialogCallbackAdapter(this));
	}

	private Dialog createDialog()
	{
		Context context = getContext();
		CharSequence[] entries = getEntries();
		// Read once, so the marked row reflects the value at the moment the dialog opens.
		int selectedPosition = findIndexOfValue(getValue());
		ListAdapter adapter = new ItemAdapter(context,
				R.layout.preference_list_item, R.id.list_textview_id,
				entries, selectedPosition);
		View view = createListView(context, adapter);
		PreferenceDialog preferenceDialog = new PreferenceDialog(context, getTitle());
		preferenceDialog.setCustomView(view);
		PreferenceDialog.DialogButton button = PreferenceStyler.createCancelButton(context);
		// Only a cancel button is added; a choice is made by tapping a row.
		preferenceDialog.setButton1(button);
		return preferenceDialog;
	}

	private View createListView(Context context, ListAdapter adapter)
	{
		View view = View.inflate(context, R.layout.preference_list, null);
		ListView listView = (ListView) view.findViewById(R.id.dialog_list);
		Resources resources = context.getResources();
		// getDimension returns pixels as a float, which is truncated here to whole pixels.
		int dividerHeight = (int) resources.getDimension(R.dimen.preference_list_divider_height);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Apply themed divider
		listView.setDivider(ContextCompat.getDrawable(context, R.color.preference_list_divider));
		listView.setDividerHeight(dividerHeight);
		return view;
	}
}

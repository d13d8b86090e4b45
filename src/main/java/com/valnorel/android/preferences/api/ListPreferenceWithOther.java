/*
 * List preference whose summary is the selected entry followed, on a new line, by a fixed label
 * string.
 */
package com.valnorel.android.preferences.api;

import android.content.Context;
import android.util.AttributeSet;

import com.voxsun.www.R;

public class ListPreferenceWithOther extends ListPreferenceWrapper
{
	private Context context;

	public ListPreferenceWithOther(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		// Runs after context is set, because onConfirm reads it.
		onConfirm();
	}

	public ListPreferenceWithOther(Context context)
	{
		super(context);
		this.context = context;
		onConfirm();
	}

	@Override
	public void onConfirm()
	{
		CharSequence[] entries = getEntries();
		int position = findIndexOfValue(getValue());
		if (position >= 0) {
			// Update only if the value is among the entries.
			setSummary(entries[findIndexOfValue(getValue())].toString() +
					"\n" + context.getString(R.string.pref_label_number_rewriting_countries_list_summary));
		}
	}
}

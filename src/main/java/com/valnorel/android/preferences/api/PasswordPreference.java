/*
 * Text preference whose summary masks the stored password with one asterisk per character.
 */
package com.valnorel.android.preferences.api;

import android.content.Context;
import android.util.AttributeSet;

import valnorel.PreferenceDescription;

public class PasswordPreference extends EditTextPreferenceWrapper
{
	public PasswordPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public PasswordPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PasswordPreference(Context context)
	{
		super(context);
	}

	@Override
	public void onConfirm()
	{
		PreferenceDescription summaryHelper = getSummaryHelper();
		String password = getText();
		if (password != null) {
			// The regex "." matches each character except line terminators, so "abc1" shows as
			// "****"; with no stored password the summary is left alone.
			summaryHelper.setPrimaryText(password.replaceAll(".", "*"));
			setSummary(summaryHelper.toString());
		}
	}
}

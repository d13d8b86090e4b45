/*
 * Category header that ignores the framework's view and shows its own layout with tinted top and
 * bottom dividers.
 */
package com.valnorel.android.preferences.api;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.voxsun.www.R;

import valnorel.DrawableTinter;

public class PreferenceCategoryWrapper extends PreferenceCategory
{
	public PreferenceCategoryWrapper(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public PreferenceCategoryWrapper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PreferenceCategoryWrapper(Context context)
	{
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// The result is discarded; the category row comes entirely from the layout inflated below.
		super.onCreateView(parent);
		// Inflated with no parent, so the layout attributes on the root are not applied.
		View view = View.inflate(getContext(), R.layout.preference_category_wrapper, null);
		View topDivider = view.findViewById(R.id.top_category_divider);
		// Each divider view must exist in this layout, or findViewById returns null before the
		// tint is applied.
		DrawableTinter.applyTint(topDivider.getBackground(), R.drawable.preference_list_divider);
		View bottomDivider = view.findViewById(R.id.bottom_category_divider);
		DrawableTinter.applyTint(bottomDivider.getBackground(), R.drawable.preference_list_divider);
		return view;
	}
}

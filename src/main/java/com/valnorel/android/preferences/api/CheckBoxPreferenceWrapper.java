/*
 * Checkbox preference that tints its box with the theme accent, styles its row, and passes clicks
 * and binding to a PremiumPreferenceHandler. Each constructor builds a PreferenceDescription, then
 * initialize installs a DialogCallbackAdapter as the change listener, which notifyChanged calls on
 * every change. onCreateView stores the row so redraw can rebind it later. The row's own click
 * listener routes taps to onClick(View), which also reapplies the summary color.
 */
package com.valnorel.android.preferences.api;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.voxsun.www.R;

import valnorel.DialogCallbackAdapter;
import valnorel.ActionListener;
import valnorel.PreferenceDescription;
import valnorel.PreferenceStyler;
import valnorel.PremiumPreferenceHandler;
import valnorel.PreferenceLockHandler;
import valnorel.DrawableTinter;
import valnorel.ColorResolver;
import valnorel.ThemeColorResolver;

public class CheckBoxPreferenceWrapper extends CheckBoxPreference implements
		View.OnClickListener, PreferenceDescription.DialogConfirmCallback
{
	private PreferenceDescription summaryHelper;
	private ActionListener changeListener;
	private TextView summaryView;
	/**
	 * Created in initialize; onCreateView, onClick and redraw all call it without a null check.
	 */
	private PreferenceLockHandler pressHelper;
	/**
	 * Row from the latest onCreateView; it is null until then, which makes redraw a no-op.
	 */
	private View view;

	public CheckBoxPreferenceWrapper(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		summaryHelper = new PreferenceDescription(context, attrs);
		initialize();
	}

	public CheckBoxPreferenceWrapper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		summaryHelper = new PreferenceDescription(context, attrs);
		initialize();
	}

	public CheckBoxPreferenceWrapper(Context context)
	{
		super(context);
		summaryHelper = new PreferenceDescription();
		initialize();
	}

	/**
	 * Empty, so the call in initialize leaves the summary as the superclass set it.
	 */
	@Override
	public void onConfirm()
	{
	}

	@Override
	public void onClick(View v)
	{
		// CheckBoxPreference.onClick toggles and persists the checked state before the handler is
		// told of the click.
		super.onClick();
		applySummaryColor();
		pressHelper.onPreferenceClicked(getContext(), this);
	}

	public void redraw()
	{
		if (view != null) {
			pressHelper.bindPreferenceView(view, this);
		}
	}

	protected void setChangeListener(ActionListener listener)
	{
		this.changeListener = listener;
	}

	@Override
	public View onCreateView(ViewGroup parent)
	{
		View view = super.onCreateView(parent);
		Resources resources = getContext().getResources();
		CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
		int accentColor = ThemeColorResolver.getInstance().getColor(R.color.accent);
		// Accent color for both checked and default state.
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_checked },
				new int[] {}
		};
		int[] colors = new int[] {
				accentColor,
				accentColor
		};
		// ColorStateList picks the first matching state set, and the empty set matches any state.
		ColorStateList list = new ColorStateList(states, colors);
		CompoundButtonCompat.setButtonTintList(checkBox, list);
		// Assigned before applySummaryColor below and reused by every later onClick.
		summaryView = (TextView) view.findViewById(android.R.id.summary);
		PreferenceStyler.styleTexts(view, resources);
		// Replaces the list's usual item click handling for this row with onClick(View).
		view.setOnClickListener(this);
		view.setBackgroundResource(R.drawable.background_preference_with_pressed_state);
		DrawableTinter.applyTint(view.getBackground(), R.drawable.background_preference_with_pressed_state);
		applySummaryColor();
		this.view = view;
		pressHelper.bindPreferenceView(view, this);
		return view;
	}

	@Override
	protected void notifyChanged()
	{
		super.notifyChanged();
		// Guards any call that arrives before initialize has installed the listener.
		if (changeListener != null) {
			changeListener.onAction();
		}
	}

	private void initialize()
	{
		// The order is listener first, then onConfirm, then the handler that onCreateView and
		// onClick need.
		setChangeListener(new DialogCallbackAdapter(this));
		onConfirm();
		pressHelper = new PremiumPreferenceHandler();
	}
	
	private void applySummaryColor()
	{
		ColorResolver colorResolver = ThemeColorResolver.getInstance();
		// Resolved on every call so the current theme colors apply.
		summaryView.setTextColor(colorResolver.getColorStateList(R.color.preference_texts));
	}
}

/*
 * Preference row with themed styling whose clicks and binding go to a PremiumPreferenceHandler.
 * Each constructor builds a PreferenceDescription and calls initialize, which installs a
 * DialogCallbackAdapter as the change listener, sets an initial summary and creates the handler.
 * notifyChanged passes every change to that listener. onCreateView keeps the row so redraw can
 * rebind it later.
 */
package com.valnorel.android.preferences.api;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.voxsun.www.R;

import valnorel.DialogCallbackAdapter;
import valnorel.ActionListener;
import valnorel.PreferenceDescription;
import valnorel.PreferenceStyler;
import valnorel.PremiumPreferenceHandler;
import valnorel.PreferenceLockHandler;
import valnorel.DrawableTinter;

public class PreferenceWrapper extends Preference implements PreferenceDescription.DialogConfirmCallback
{
	private PreferenceDescription summaryHelper;
	private ActionListener changeListener;
	private PreferenceLockHandler pressHelper;
	private View view;

	public PreferenceWrapper(Context context)
	{
		super(context);
		summaryHelper = new PreferenceDescription();
		initialize();
	}

	public PreferenceWrapper(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		summaryHelper = new PreferenceDescription(context, attrs);
		initialize();
	}

	public PreferenceWrapper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		summaryHelper = new PreferenceDescription(context, attrs);
		initialize();
	}

	@Override
	public void onConfirm()
	{
		// Folds the current summary into summaryHelper as its primary text; with no summary set,
		// the helper's existing text is used as it is.
		CharSequence summary = getSummary();
		if (summary != null) {
			summaryHelper.setPrimaryText(summary.toString());
		}
		setSummary(summaryHelper.toString());
	}

	protected PreferenceDescription getSummaryHelper()
	{
		return summaryHelper;
	}

	public void redraw()
	{
		if (view != null) {
			pressHelper.bindPreferenceView(view, this);
		}
	}

	/**
	 * Public, so calling it again replaces both the listener and the handler; onConfirm runs
	 * before the handler exists and does not use it.
	 */
	public void initialize()
	{
		setChangeListener(new DialogCallbackAdapter(this));
		onConfirm();
		pressHelper = new PremiumPreferenceHandler();
	}

	protected void setChangeListener(ActionListener listener)
	{
		this.changeListener = listener;
	}

	@Override
	public View onCreateView(ViewGroup parent)
	{
		View view = super.onCreateView(parent);
		Context context = getContext();
		PreferenceStyler.styleTexts(view, context.getResources());
		view.setBackgroundResource(R.drawable.background_preference_with_pressed_state);
		DrawableTinter.applyTint(view.getBackground(), R.drawable.background_preference_with_pressed_state);
		this.view = view;
		// Stored before binding so redraw can repeat this binding later.
		pressHelper.bindPreferenceView(view, this);
		return view;
	}

	@Override
	protected void onClick()
	{
		// Framework click handling runs before the handler sees the click.
		super.onClick();
		pressHelper.onPreferenceClicked(getContext(), this);
	}

	@Override
	protected void notifyChanged()
	{
		super.notifyChanged();
		// Guards any call that arrives before initialize has set the listener.
		if (changeListener != null) {
			changeListener.onAction();
		}
	}
}

package com.valnorel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.valnorel.android.util.themeframework.customviews.CustomLinearLayout;

import valnorel.PointHolder;

/**
 * LinearLayout that monitors for {@link android.view.MotionEvent#ACTION_DOWN
 * MotionEvent.ACTION_DOWN} events and then stores the raw X and Y of the
 * resulting event.
 */
public class ActivityTouchLinearLayout extends CustomLinearLayout {
	public ActivityTouchLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Records the raw screen position of each touch down. It returns false so the event is never
	 * intercepted and children still receive it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			PointHolder.getInstance()
					.setPoint((int) ev.getRawX(), (int) ev.getRawY());
		}

		return false;
	}
}

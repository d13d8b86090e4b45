package valnorel;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager, which allows enabling/disabling swiping.
 *
 */

public class SwipeableViewPager extends ViewPager
{
	/**
	 * Defaults to false, so swiping is off until setSwipeEnabled(true) is called.
	 */
	private boolean swipeEnabled;

	public SwipeableViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/*
	 * Override onInterceptTouchEvent to disable swipe gesture
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Returning false without calling super lets child views receive every touch while paging
		// is off.
		return this.swipeEnabled ? super.onInterceptTouchEvent(event) : false;
	}

	/*
	 * Override onTouchEvent to disable swipe gesture
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return this.swipeEnabled ? super.onTouchEvent(event) : false;
	}

	/**
	 * Set swipe enabled state
	 *
	 * @param value true to allow swiping
     */
	public void setSwipeEnabled(boolean value)
	{
		this.swipeEnabled = value;
	}
}

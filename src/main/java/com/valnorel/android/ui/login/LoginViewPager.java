/*
 * Calls setSwipeEnabled(false) as soon as it is inflated, so every login pager starts with swiping
 * off.
 */
package com.valnorel.android.ui.login;

import android.content.Context;
import android.util.AttributeSet;

import valnorel.SwipeableViewPager;

public class LoginViewPager extends SwipeableViewPager {
    public LoginViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSwipeEnabled(false);
    }
}

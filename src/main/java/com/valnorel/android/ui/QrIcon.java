/*
 * An ImageView that hides itself when it is built if the boolean resource
 * show_qr_button_in_search_field is false; each of its constructors runs this check.
 */
package com.valnorel.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.voxsun.www.R;

import android.widget.ImageView;

public class QrIcon extends ImageView {

	public QrIcon(Context context) {
		super(context);
		updateVisibility(context);
	}

	public QrIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateVisibility(context);
	}

	public QrIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateVisibility(context);
	}

	private void updateVisibility(Context context) {
		if(!context.getResources().getBoolean(R.bool.show_qr_button_in_search_field)) {
			this.setVisibility(GONE);
		}
	}

}

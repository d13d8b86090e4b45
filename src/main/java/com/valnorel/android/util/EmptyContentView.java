/*
 * Inflates empty_content_view into this vertical, centred layout and keeps its image, message and
 * action views. Each setter shows or hides one part by resource id, with 0 meaning GONE. Taps on
 * the action are passed on to the optional listener.
 */
package com.valnorel.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.voxsun.www.R;

/**
 * What a list shows when it has nothing to show: a picture, a line of text and an optional action
 * (for example asking for a permission or adding a contact). Resource id 0 hides a part.
 */
public class EmptyContentView extends LinearLayout implements View.OnClickListener {

    /**
     * Told when the user taps the action.
     */
    public interface OnActionClickListener {
        void onActionClicked();
    }

    private ImageView imageView;
    private TextView descriptionView;
    private TextView actionView;
    private OnActionClickListener listener;

    public EmptyContentView(Context context) {
        this(context, null);
    }

    public EmptyContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // With attachToRoot true, the inflated views become children of this layout, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.empty_content_view, this, true);
        imageView = (ImageView) findViewById(R.id.empty_list_view_image);
        descriptionView = (TextView) findViewById(R.id.empty_list_view_message);
        actionView = (TextView) findViewById(R.id.empty_list_view_action);
        // The view itself handles the action's clicks and forwards them through onClick.
        actionView.setOnClickListener(this);
    }

    public void setImage(int drawableRes) {
        imageView.setImageResource(drawableRes);
        // GONE rather than INVISIBLE, so a hidden picture takes no space in the centred column.
        imageView.setVisibility(drawableRes == 0 ? GONE : VISIBLE);
    }

    public void setDescription(int textRes) {
        if (textRes == 0) {
            // The old text is cleared as well as hidden, so the view holds no text while it is
            // gone.
            descriptionView.setText(null);
            descriptionView.setVisibility(GONE);
        } else {
            descriptionView.setText(textRes);
            descriptionView.setVisibility(VISIBLE);
        }
    }

    public void setActionLabel(int textRes) {
        if (textRes == 0) {
            actionView.setText(null);
            actionView.setVisibility(GONE);
        } else {
            actionView.setText(textRes);
            actionView.setVisibility(VISIBLE);
        }
    }

    public void setActionClickedListener(OnActionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps made before a listener is set are ignored.
        if (listener != null) {
            listener.onActionClicked();
        }
    }
}

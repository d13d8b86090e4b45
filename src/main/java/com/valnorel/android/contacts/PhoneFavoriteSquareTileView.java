package com.valnorel.android.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.voxsun.www.R;

import valnorel.ContactEntry;

/**
 * A square tile of the favourites grid: the contact's photo filling the tile with the name over
 * its lower edge. It is as tall as it is wide.
 */
public class PhoneFavoriteSquareTileView extends FrameLayout {

    private ImageView photoView;
    private TextView nameView;
    private ContactEntry contact;

    public PhoneFavoriteSquareTileView(Context context) {
        super(context);
    }

    public PhoneFavoriteSquareTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        photoView = (ImageView) findViewById(R.id.contact_tile_image);
        nameView = (TextView) findViewById(R.id.contact_tile_name);
    }

    /**
     * Shows the contact, or an empty tile for null.
     */
    public void loadFromContact(ContactEntry entry) {
        contact = entry;
        if (entry == null) {
            nameView.setText(null);
            photoView.setImageDrawable(null);
            setContentDescription(null);
            return;
        }
        nameView.setText(entry.name);
        if (entry.photoUri != null) {
            photoView.setImageURI(entry.photoUri);
        } else {
            photoView.setImageResource(R.drawable.img_no_image_automirrored);
        }
        setContentDescription(entry.name);
    }

    public ContactEntry getContactEntry() {
        return contact;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

/*
 * An ImageView that shows the icon for a presence state. The state is either set directly through
 * setPresence or pushed through the PresenceListener callback. Both routes look up the drawable in
 * the shared PresenceIconCache and replace the current image with it.
 */
package com.valnorel.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import valnorel.PresenceInfo;
import valnorel.PresenceListener;
import valnorel.PresenceIconCache;

public class PresenceIconView extends ImageView implements PresenceListener {

    public PresenceIconView(Context context) {
        super(context);
    }

    public PresenceIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PresenceIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPresence(PresenceInfo presence) {
        setPresenceIcon(presence);
    }

    @Override
    public void onPresenceChanged(PresenceInfo presence) {
        setPresenceIcon(presence);
    }

    private void setPresenceIcon(PresenceInfo presence) {
        // Each update asks the cache again; the view stores nothing itself.
        Drawable presenceDrawable = PresenceIconCache.getInstance().getDrawable(presence);
        setImageDrawable(presenceDrawable);
    }
}

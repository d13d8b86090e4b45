package valnorel;

import android.widget.ImageView;

/**
 * potentialUri arrives untyped, so implementations must check what it holds.
 */
public interface ImageLoader {

    /**
     * Loads the image for {@code potentialUri} into {@code imageView}.
     */
    void load(int defaultResourceID, Object potentialUri, ImageView imageView, boolean addMarginIfNoPhoto);
}

/*
 * Reports an oval outline that covers the whole drawable bounds, on API level 21 and later.
 */
package valnorel;

import android.annotation.TargetApi;
import android.graphics.Outline;

@TargetApi(21)
@PlatformImpl
class RingOutlineDrawable extends GradientRingDrawable {

    @Override
    public void getOutline(Outline outline) {
        copyBounds(boundsRect);
        outline.setOval(boundsRect);
    }
}

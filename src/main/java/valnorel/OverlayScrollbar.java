/*
 * Tracks a scrollbar thumb drawn at the right edge of a list view and fades it out. setState moves
 * between numbered states, repainting the list or the thumb's area and cancelling pending fade
 * callbacks on the handler. FadeRunnable drives state 4, computing a falling alpha and
 * invalidating the list until the alpha reaches zero, then returns the scrollbar to state 0.
 */
package valnorel;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.AbsListView;

/*
 *  Scrollbar thumb drawn over a list, with a fade-out state.
 */
class OverlayScrollbar {
    /**
     * Equals the literal case 4 in setState, so the two must change together.
     */
    private static int FADE_STATE = 4;
    private Drawable thumb;
    private int mState;
    private Handler mHandler;
    private FadeRunnable fadeRunnable;
    private int thumbHeight;
    private int thumbWidth;
    private int thumbTop;
    private AbsListView listView;

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        switch (state) {
            case 0:
                mHandler.removeCallbacks(fadeRunnable);
                listView.invalidate();
                break;
            case 2:
                // Lays out the thumb only on entering state 2, then falls through to case 3 to
                // cancel any pending fade.
                if (mState != 2) {
                    layoutThumb();
                }
            case 3:
                mHandler.removeCallbacks(fadeRunnable);
                break;
            case 4:
                final int width = listView.getWidth();
                // Repaints only the thumb's rectangle at the right edge, from thumbTop down by
                // thumbHeight.
                listView.invalidate(width - thumbWidth, thumbTop, width, thumbTop + thumbHeight);
                break;
        }

        mState = state;
    }

    private void layoutThumb() {
        int winHeight = listView.getWidth();
        thumb.setBounds(winHeight - thumbWidth, 0, winHeight, thumbHeight);
        thumb.setAlpha(208);
    }

    public class FadeRunnable implements Runnable {
        long fadeDuration;
        OverlayScrollbar scrollbar;
        long mStartTime;

        public void run() {
            if (scrollbar.getState() != FADE_STATE) {
                startFade();
            } else if (getAlpha() > 0) {
                scrollbar.listView.invalidate();
            } else {
                scrollbar.setState(0);
            }
        }

        void startFade() {
            fadeDuration = 200;
            mStartTime = SystemClock.uptimeMillis();
            scrollbar.setState(FADE_STATE);
        }

        int getAlpha() {
            if (scrollbar.getState() != FADE_STATE) {
                return 208;
            }

            final long now = SystemClock.uptimeMillis();
            final long deadline = mStartTime + fadeDuration;

            if (now > deadline) {
                return 0;
            } else {
                // Linear fade from 208 to 0 over fadeDuration; with the 200 ms set by startFade,
                // 50 ms elapsed gives 208 - 208*50/200 = 156.
                return (int) (208 - 208 * (now - mStartTime) / fadeDuration);
            }
        }
    }
}

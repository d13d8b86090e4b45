package valnorel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView implementation that scrolls to
 * a pending position when its children are laid out.
 */
public class ScrollToPositionListView extends ListView {
    /**
     * -1 means no scroll is pending.
     */
    private int pendingPosition;
    private boolean smoothScroll;

    public ScrollToPositionListView(Context context) {
        super(context);

        this.pendingPosition = -1;
    }

    public ScrollToPositionListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.pendingPosition = -1;
    }

    public ScrollToPositionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.pendingPosition = -1;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        // A pending position is consumed after the normal layout, so each request moves the list
        // at most once.
        if (this.pendingPosition != -1) {
            final int pendingPosition = this.pendingPosition;
            this.pendingPosition = -1;

            // The +1 counts the first visible row as not visible, so a target there still scrolls
            // into place.
            final int firstVisible = this.getFirstVisiblePosition() + 1;
            final int lastVisible = this.getLastVisiblePosition();

            // if the item is already visible, don't do anything
            if (pendingPosition < firstVisible || pendingPosition > lastVisible) {
                // The target lands a third of the way down, e.g. 300 px in a 900 px tall list.
                final int offset = (int) (this.getHeight() * 0.33f);

                if (!this.smoothScroll) {
                    this.setSelectionFromTop(pendingPosition, offset);
                    // Lays out again so the jump takes effect within this pass.
                    super.layoutChildren();
                } else {
                    // Twice the visible span. For example, rows 10..20 on screen give firstVisible
                    // 11 and an overshoot of 18.
                    final int overshoot = (lastVisible - firstVisible) * 2;

                    if (pendingPosition < firstVisible) {
                        // if the pendingPosition is far off the
                        // current position, first scroll near the target

                        // add 2x the screen size
                        int tmp = pendingPosition + overshoot;
                        // Clamps to the last row.
                        if (tmp >= this.getCount()) {
                            tmp = this.getCount() - 1;
                        }

                        // Jumps only if the clamped spot is still above the screen, leaving about
                        // two screens to animate.
                        if (tmp < firstVisible) {
                            this.setSelection(tmp);
                            super.layoutChildren();
                        }
                    } else {
                        // subtract 2x the screen size
                        int tmp = pendingPosition - overshoot;
                        // Clamps to the first row.
                        if(tmp < 0) {
                            tmp = 0;
                        }

                        // Jumps only if the clamped spot is still below the screen.
                        if (tmp > lastVisible) {
                            this.setSelection(tmp);
                            super.layoutChildren();
                        }
                    }

                    // and scroll to the correct position
                    this.smoothScrollToPositionFromTop(pendingPosition, offset);
                }

            }
        }
    }
}

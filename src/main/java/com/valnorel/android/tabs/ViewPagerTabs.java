/*
 * Builds a horizontally scrolling row of equal-width tabs from a pager adapter and keeps it in
 * step with the pager's page callbacks. setViewPager stores the pager, rebuilds the tabs and sizes
 * the badge-count array to the page count. Once this view is registered as the pager's listener,
 * page events move the underline drawn by the inner strip, scroll the row so the current tab stays
 * centred, and mark the selected tab. A tab click calls setCurrentItem on the pager, which then
 * produces those same events.
 */
package com.valnorel.android.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.voxsun.www.R;

import valnorel.TabPagerAdapter;
import valnorel.ThemeColorResolver;

/**
 * The strip of tabs above a ViewPager: one tab per page, an underline under the current page that
 * follows a swipe, and a count badge a page can show (missed calls on the recents tab). A tab
 * shows the page's icon when the pager's adapter is a TabPagerAdapter, else the page title.
 * Clicking a tab selects its page. Add it to the pager as its OnPageChangeListener.
 */
public class ViewPagerTabs extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private static final String BADGE_TAG = "badge";

    /**
     * The only child of this scroll view; tabs are added in page order, so a child index is also a
     * page index.
     */
    private final TabStrip tabStrip;
    private ViewPager pager;
    /**
     * One slot per tab, replaced whenever the tabs are rebuilt; its length also bounds
     * setBadgeCount, so counts set before any tabs exist are ignored.
     */
    private int[] badgeCounts = new int[0];

    public ViewPagerTabs(Context context) {
        this(context, null);
    }

    public ViewPagerTabs(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerTabs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stretches the strip to at least this view's width, so that a few weight-1 tabs share the
        // whole width instead of packing to the left.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds a tab for each page of the pager's adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        // The pager must be stored before addTabs runs, because addTabs reads its current item.
        pager = viewPager;
        addTabs(viewPager.getAdapter());
    }

    /**
     * The tabs come from the given adapter rather than the pager's own; a TabPagerAdapter makes
     * every tab an icon.
     */
    public void setViewPager(ViewPager viewPager, TabPagerAdapter adapter) {
        pager = viewPager;
        addTabs(adapter);
    }

    /**
     * Shows the count on the tab at the given index; 0 hides the badge.
     */
    public void setBadgeCount(int count, int tabIndex) {
        // An index outside the tabs, including any call before setViewPager, is dropped without
        // effect.
        if (tabIndex < 0 || tabIndex >= badgeCounts.length) {
            return;
        }
        badgeCounts[tabIndex] = count;
        final View tab = tabStrip.getChildAt(tabIndex);
        if (tab != null) {
            // Every tab built by createTab has a view with this tag, so the lookup finds it.
            final TextView badge = (TextView) tab.findViewWithTag(BADGE_TAG);
            badge.setText(String.valueOf(count));
            // A negative count is hidden just like 0, but its text is still set.
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The strip keeps the page and fraction so that its underline can slide between two tabs.
        tabStrip.onPageScrolled(position, positionOffset);
        final View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Keeps the current tab in view while the strip is wider than the screen.
            final int offset = (int) (positionOffset * tab.getWidth());
            // This centres the moving tab: a 200px tab at left 400 in a 600px view at offset 0.5
            // gives 400 + 100 - 200 = 300. The scroll view clamps the value to its scroll range.
            scrollTo(tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The icon or title mirrors this selected state through setDuplicateParentStateEnabled.
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void addTabs(PagerAdapter adapter) {
        // Old tabs are removed and the badge counts start again from zero, so earlier badges are
        // lost.
        tabStrip.removeAllViews();
        if (adapter == null) {
            badgeCounts = new int[0];
            return;
        }
        final int count = adapter.getCount();
        badgeCounts = new int[count];
        for (int i = 0; i < count; i++) {
            // Width 0 with weight 1 gives each tab an equal share of the strip.
            tabStrip.addView(createTab(adapter, i),
                    new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Marks the current tab and places the underline at once instead of waiting for the first
        // page callback.
        final int current = pager.getCurrentItem();
        onPageSelected(current);
        tabStrip.onPageScrolled(current, 0);
    }

    /**
     * position is final so the click listener can capture it.
     */
    private View createTab(PagerAdapter adapter, final int position) {
        final Context context = getContext();
        final FrameLayout tab = new FrameLayout(context);
        tab.setBackgroundResource(R.drawable.view_pager_tab_background);
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager != null) {
                    pager.setCurrentItem(position);
                }
            }
        });

        final FrameLayout.LayoutParams centered = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // Only a TabPagerAdapter supplies icons; any other adapter gets the page title as text.
        if (adapter instanceof TabPagerAdapter) {
            final ImageView icon = new ImageView(context);
            icon.setImageResource(((TabPagerAdapter) adapter).getPageIcon(position));
            icon.setDuplicateParentStateEnabled(true);
            tab.addView(icon, centered);
        } else {
            final TextView title = new TextView(context);
            title.setText(adapter.getPageTitle(position));
            title.setGravity(Gravity.CENTER);
            title.setAllCaps(true);
            title.setTextColor(ThemeColorResolver.getInstance().getColor(R.color.tab_text_color));
            title.setDuplicateParentStateEnabled(true);
            tab.addView(title, centered);
        }

        final TextView badge = new TextView(context);
        // This tag is what setBadgeCount searches for.
        badge.setTag(BADGE_TAG);
        badge.setBackgroundResource(R.drawable.tab_unread_count_background);
        badge.setTextColor(ContextCompat.getColor(context, R.color.tab_unread_count_text_color));
        badge.setGravity(Gravity.CENTER);
        // The badge stays hidden until setBadgeCount receives a positive count.
        badge.setVisibility(View.GONE);
        final FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        tab.addView(badge, badgeParams);
        return tab;
    }

    /**
     * The row of tabs; draws the underline of the current page, moved along by the swipe offset.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint underlinePaint = new Paint();
        private final int underlineHeight;
        /**
         * The last page index and fraction from onPageScrolled; onDraw reads them.
         */
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // Without this, a LinearLayout with no background skips onDraw and the underline would
            // never appear.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            underlineHeight = context.getResources().getDimensionPixelSize(R.dimen.tab_selected_underline_height);
            underlinePaint.setColor(ThemeColorResolver.getInstance().getColor(R.color.tab_selected_underline_color));
        }

        void onPageScrolled(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final View tab = getChildAt(position);
            // An empty strip, or a position past the last tab, draws no underline.
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            final View next = getChildAt(position + 1);
            if (next != null && offset > 0f) {
                // Both edges move toward the next tab by the fraction: with tabs at 0..200 and
                // 200..400 and an offset of 0.25, the underline spans 50..250.
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            // The bar fills the bottom underlineHeight pixels of the strip.
            canvas.drawRect(left, getHeight() - underlineHeight, right, getHeight(), underlinePaint);
        }
    }
}

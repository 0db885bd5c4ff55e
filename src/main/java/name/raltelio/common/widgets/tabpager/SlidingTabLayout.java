/*
 * Builds one TextView tab for each page the pager's adapter reports when setViewPager runs, in a
 * horizontal strip that draws a bottom border, dividers between tabs and a bar under the selected
 * tab. The layout puts its own page listener on the pager, moves the bar on each page selection
 * and passes every callback on to the listener given to setOnPageChangeListener. Tabs are built
 * only in setViewPager, so a change in the adapter's page count or titles shows only after it is
 * called again.
 */
package name.raltelio.common.widgets.tabpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable strip of tabs, one for each page of a ViewPager, titled by the adapter's page
 * titles. The selected tab is underlined, tabs are parted by dividers, and a click on a tab goes
 * to its page (RenameableViewPager.onTabClick, where renaming may start).
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * The scroll view's one child, holding the tabs and drawing the border, dividers and
     * indicator.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the full width when the tabs are narrower than the
        // view.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setDividerColors(int... colors) {
        // Only the first colour is used, for every divider.
        tabStrip.dividerColor = colors[0];
        tabStrip.invalidate();
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first colour is used, for the bar under any selected tab.
        tabStrip.indicatorColor = colors[0];
        tabStrip.invalidate();
    }

    public void setBottomBorderColor(int color) {
        tabStrip.borderColor = color;
        tabStrip.invalidate();
    }

    /** Shows the pager's current pages as tabs and follows its page changes. */
    public void setViewPager(ViewPager pager) {
        // Old tabs are removed first, so a null pager leaves an empty strip.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager == null) return;
        // This replaces any page listener set on the pager directly; other code hears page changes
        // through setOnPageChangeListener.
        pager.setOnPageChangeListener(new PageListener());
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gets no tabs.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // A final copy so each click listener keeps its own page index.
            final int position = i;
            TextView tab = createTab(adapter.getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // viewPager is read at click time, so it is the pager of the latest
                    // setViewPager call.
                    if (viewPager instanceof RenameableViewPager)
                        ((RenameableViewPager) viewPager).onTabClick(position);
                    else
                        viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
        // Marks the current page's tab and scrolls it into view.
        tabStrip.select(pager.getCurrentItem());
    }

    private TextView createTab(CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        // light on the strip's primary colour
        tab.setTextColor(Color.WHITE);
        tab.setAllCaps(true);
        // 16 dp on each side, e.g. 32 pixels at density 2.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);
        return tab;
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Scroll and state callbacks are only passed on; the strip changes only in
            // onPageSelected.
            if (pageChangeListener != null)
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.select(position);
            if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final float density = getResources().getDisplayMetrics().density;
        int dividerColor, indicatorColor, borderColor;
        private int selected = 0;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        void select(int position) {
            selected = position;
            View tab = getChildAt(position);
            // Centres the tab in the view: a tab at left 500, 200 wide, in a 600 wide view gives
            // 500 - (600 - 200) / 2 = 300. Without a child at that position nothing scrolls, and
            // the bar is not drawn.
            if (tab != null) smoothScrollTo(tab.getLeft() - (SlidingTabLayout.this.getWidth() - tab.getWidth()) / 2, 0);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            paint.setColor(borderColor);
            // A one dp border along the bottom.
            canvas.drawRect(0, height - density, getWidth(), height, paint);
            paint.setColor(dividerColor);
            // Dividers start at the second tab, on each tab's left edge, over the middle half of
            // the height.
            for (int i = 1; i < getChildCount(); i++) {
                int x = getChildAt(i).getLeft();
                canvas.drawRect(x, height / 4f, x + density, height * 3 / 4f, paint);
            }
            View tab = getChildAt(selected);
            if (tab != null) {
                paint.setColor(indicatorColor);
                // A three dp bar over the bottom of the selected tab, drawn after the border so it
                // covers it.
                canvas.drawRect(tab.getLeft(), height - 3 * density, tab.getRight(), height, paint);
            }
        }
    }
}

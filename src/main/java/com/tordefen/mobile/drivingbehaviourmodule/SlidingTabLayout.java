/*
 * Keeps a horizontal row of equal-width tab labels in step with a ViewPager. setViewPager fills
 * the row from the pager's adapter and installs an InternalViewPagerListener. That listener
 * records the selected page in selectedPosition, redraws, and forwards every event to the listener
 * given to setOnPageChangeListener. dispatchDraw paints dividers and the indicator over the tabs,
 * but only once a TabColorizer is set. The pager needs its adapter before setViewPager is called,
 * since the tabs are built from it at once.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.Utils;

/**
 * Row of tabs for a ViewPager: one tab per page, titled by the adapter's getPageTitle, with an
 * indicator under the selected tab. A tap on a tab selects its page. The page-change listener set
 * through setOnPageChangeListener is kept here, so it still gets the pager's events after any later
 * setViewPager call.
 */
public class SlidingTabLayout extends LinearLayout {

    /**
     * Colours of the indicator under the selected tab and of the dividers between tabs.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * Each tab's click listener reads this field when tapped, so a tap always moves the pager
     * given to the latest setViewPager.
     */
    private ViewPager viewPager;
    /**
     * May be null, and then events stop in InternalViewPagerListener. It is read at event time, so
     * it can be set before or after setViewPager.
     */
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
    private TabColorizer tabColorizer;
    /**
     * Child index that gets the indicator; if no child has this index, no indicator is drawn.
     */
    private int selectedPosition;
    /**
     * Reused for every rectangle; only its colour changes between rectangles.
     */
    private final Paint paint = new Paint();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        // Lets this layout take part in drawing, since the dividers and indicator are painted by
        // the layout itself rather than by a child.
        setWillNotDraw(false);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager's page changes.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, so calling this again, or with null, never leaves tabs from
        // an earlier pager.
        removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // A ViewPager keeps one listener set this way, so this replaces any other listener set
            // on the pager directly.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) Utils.getPixelDimensionByDip(12, getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 shares the row equally: four tabs in a 400 px row get 100 px
            // each, whatever their titles.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Starts the indicator on the pager's current page rather than on whatever index was
        // stored before.
        selectedPosition = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (tabColorizer == null) {
            return;
        }
        int height = getHeight();
        float indicator = Utils.getPixelDimensionByDip(3, getContext());
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            // Each tab after the first gets a 1 px divider at its left edge, over the middle half
            // of the height: with height 48 it spans y 12 to 36.
            if (i > 0) {
                paint.setColor(tabColorizer.getDividerColor(i));
                canvas.drawRect(tab.getLeft(), height / 4, tab.getLeft() + 1, height * 3 / 4, paint);
            }
            if (i == selectedPosition) {
                paint.setColor(tabColorizer.getIndicatorColor(i));
                // The indicator is 3 dp high, flush with the bottom and as wide as the selected
                // tab.
                canvas.drawRect(tab.getLeft(), height - indicator, tab.getRight(), height, paint);
            }
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only selection moves the indicator; scroll events are forwarded without a redraw, so
            // the indicator jumps rather than slides.
            selectedPosition = position;
            invalidate();
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}

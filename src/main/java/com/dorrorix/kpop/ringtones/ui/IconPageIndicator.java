/*
 * A row of icons kept in step with a ViewPager. setViewPager moves the listener registration to
 * the new pager and builds the icons. notifyDataSetChanged rebuilds one equal-width icon for each
 * adapter page. The pager's callbacks update the selection and are then passed on to mListener.
 * setViewPager must be called before notifyDataSetChanged, which reads mViewPager and its adapter.
 */
package com.dorrorix.kpop.ringtones.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * One icon per page of a ViewPager whose adapter is an IconPagerAdapter. The current page's icon
 * is selected, tapping an icon selects its page, and the pager's events are passed on to the
 * listener given by setOnPageChangeListener.
 */
public class IconPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;

    public IconPageIndicator(Context context) {
        this(context, null);
    }

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager view) {
        // Detaches from the old pager so its page changes stop reaching this indicator.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void notifyDataSetChanged() {
        removeAllViews();
        // The pager's adapter must implement IconPagerAdapter, or this cast fails.
        IconPagerAdapter adapter = (IconPagerAdapter) mViewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy for each pass of the loop, so each click listener selects its own page.
            final int page = i;
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(adapter.getIconResId(i));
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(page);
                }
            });
            // Width 0 with weight 1 shares the row equally, e.g. four icons get a quarter each.
            addView(icon, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // The new icons start unselected, so the pager's current page is marked again.
        setCurrentItem(mViewPager.getCurrentItem());
    }

    public void setCurrentItem(int item) {
        for (int i = 0; i < getChildCount(); i++) {
            // Only the child at item is selected; an item outside the range leaves every icon
            // unselected.
            getChildAt(i).setSelected(i == item);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The selection is updated before the event is passed on.
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}

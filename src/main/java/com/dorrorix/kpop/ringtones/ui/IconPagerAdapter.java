package com.dorrorix.kpop.ringtones.ui;

/**
 * A pager adapter that gives IconPageIndicator one icon per page.
 */
public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}

/*
 * Pager adapter with four pages. Positions equal to Commons.TopNewFrg or TopDownFrg get a
 * ListDataTopFragment with the position stored in its arguments, SearchFrag gets SearchFragment,
 * and any other position gets ListFragment. Every tab uses the star icon.
 */
package com.dorrorix.kpop.ringtones.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorrorix.kpop.ringtones.R;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.ui.IconPagerAdapter;

public class FragmentAdapterManager extends FragmentPagerAdapter implements IconPagerAdapter {
    public FragmentAdapterManager(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == Commons.TopNewFrg || position == Commons.TopDownFrg) {
            Fragment listDataTopFragment = new ListDataTopFragment();
            Bundle bundle = new Bundle();
            // ListDataTopFragment reads this back through getTopTypeByValue, so the position must
            // equal a TOP_TYPE value; any other value falls back to NEW.
            bundle.putInt(ListDataTopFragment.TOP_TYPE.class.getSimpleName(), position);
            listDataTopFragment.setArguments(bundle);
            return listDataTopFragment;
        } else if (position == Commons.SearchFrag) {
            return new SearchFragment();
        } else {
            return new ListFragment();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public int getIconResId(int position) {
        return R.drawable.star;
    }
}

/*
 * Builds a home screen around a ViewPager fed by a FragmentAdapterManager, with an
 * IconPageIndicator bound to it, and hands the pager to the main activity. The inflated view is
 * kept in rootView so later onCreateView calls reuse it. Page changes arrive through the indicator
 * and are forwarded to the activity, which records the selected index, notifies its listeners and
 * shows the search box or top bar, while the shared RingtonePlayer is reset.
 */
package com.dorrorix.kpop.ringtones.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrorix.kpop.ringtones.MainActivity;
import com.dorrorix.kpop.ringtones.R;
import com.dorrorix.kpop.ringtones.RingtonePlayer;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.ui.IconPageIndicator;

public class MainFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

	private View rootView;
	private FragmentAdapterManager mAdapter;
	private ViewPager mPager;
	private IconPageIndicator mIconIndicator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree, pager and adapter are built only once; later calls return the cached
		// view.
		if (rootView == null) {
	        rootView = inflater.inflate(R.layout.fragment_home, null);

			mAdapter = new FragmentAdapterManager(getFragmentManager());

			try {

				mPager = rootView.findViewById(R.id.pager);
				mPager.setAdapter(mAdapter);

				// Opens on the ringtone list page rather than index 0.
				mPager.setCurrentItem(Commons.ListRingtoneFrag);

				mIconIndicator = rootView.findViewById(R.id.iconIndicator);
				mIconIndicator.setViewPager(mPager);
				// Page-change callbacks reach this fragment through the indicator.
				mIconIndicator.setOnPageChangeListener(MainFragment.this);
				getMainActivity().setViewPagerMain(mPager);

			} catch (Exception e) {
				Commons.LOG(getClass().getName(), "Error: .... ", e);
			}
		} else {
			// A view can have only one parent, so the cached view is detached from its old
			// container before the framework attaches it again.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		MainActivity mainActivity = getMainActivity();
		// When isScroll() is true, arriving at the search page from the top/new page (unless the
		// last item was already search) sends the pager back to the ringtone list without
		// animation and skips the steps below.
		if(mainActivity.isScroll()){
			if(mainActivity.getCurrentListenerItem() == Commons.TopNewFrg && Commons.SearchFrag == position && mainActivity.getLastItem() != Commons.SearchFrag){
				mainActivity.setCurrentItem(Commons.ListRingtoneFrag,false);
				return;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("keyCurrentIndexFrag", position);
		
		mainActivity.doFragmentListener(position);
		mainActivity.putListBundle(MainFragment.class.toString(), bundle);
		
		// Any playback is reset on every page change that reaches this point.
		RingtonePlayer.getInstance().reset();
		// Only the search page shows the edit text; every other index, including unlisted ones,
		// shows the top bar.
		switch (position) {
		case Commons.SearchFrag:
			mainActivity.setVisibilityEditText(View.VISIBLE);
			break;
		case Commons.ListRingtoneFrag:
			mainActivity.setVisibilityViewTopBar(View.VISIBLE);
			break;
		case Commons.TopNewFrg:
			mainActivity.setVisibilityViewTopBar(View.VISIBLE);
			break;
		default:
			mainActivity.setVisibilityViewTopBar(View.VISIBLE);
			break;
		}
	}
}

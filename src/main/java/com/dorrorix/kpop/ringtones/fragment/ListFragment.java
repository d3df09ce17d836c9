/*
 * Shows downloaded ringtones followed by default ones, using the online defaults when there are
 * any and the bundled offline set otherwise. The list is built in processCreateView. It is rebuilt
 * when an "UpdateListView" broadcast names this class, or when the main activity passes
 * Commons.ListRingtoneFrag to updateListener. The header buttons switch the pager to the top page
 * whose index equals the TOP_TYPE value. The receiver is registered through the base onCreateView
 * hook and unregistered in onDestroy.
 */
package com.dorrorix.kpop.ringtones.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.kpop.ringtones.R;
import com.dorrorix.kpop.ringtones.RingtonePlayer;
import com.dorrorix.kpop.ringtones.adapter.ListRingtoneAdapter;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.listener.FragmentListener;
import com.dorrorix.kpop.ringtones.model.Ringtone;

import java.util.ArrayList;
import java.util.List;

public class ListFragment extends AdsBaseFragment {

    private RelativeLayout btnTopContainer;
    /**
     * Static scroll index kept apart from ListDataTopFragment's own, so the two lists restore
     * positions independently.
     */
    public static int currentScrollIndex = 0;
    private View.OnClickListener newClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadDataTop(ListDataTopFragment.TOP_TYPE.NEW);
        }
    };
    private View.OnClickListener downClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadDataTop(ListDataTopFragment.TOP_TYPE.DOWN);
        }
    };
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            currentScrollIndex = firstVisibleItem;
        }
    };

    private BroadcastReceiver update = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast lists class simple names under "keyNotGetBroadCast". The list reloads
            // only when that list contains "ListFragment", and a broadcast without the extra is
            // ignored.
            List<String> listClass = intent.getStringArrayListExtra("keyNotGetBroadCast");
            if (listClass != null) {
                if (listClass.contains(ListFragment.class.getSimpleName())) {
                    List<Ringtone> ringtones = loadRingtones();
                    loadData(ringtones);
                }
            }
        }
    };

    private FragmentListener updateListener = new FragmentListener() {
        @Override
        public void onListener(Integer data) {
            // data is unboxed for the comparison; other values leave the list unchanged.
            if (data == Commons.ListRingtoneFrag) {
                loadData(loadRingtones());
            }
        }
    };

    private void loadDataTop(ListDataTopFragment.TOP_TYPE page) {
        // Uses 1 or 2 as the pager index and switches without smooth scrolling.
        getMainActivity().setCurrentItem(page.getVal(), false);
    }

    @Override
    protected void registerReceiver() {
        getContext().registerReceiver(update, new IntentFilter("UpdateListView"));
    }

    @Override
    protected void unregisterReceiver() {
        // unregisterReceiver throws when the receiver was never registered, which happens if setup
        // failed before registerReceiver ran. The exception is logged.
        try {
            getContext().unregisterReceiver(update);
        } catch (Exception e) {
            Commons.LOG(e, "unregisterReceiver");
        }

    }

    @Override
    protected void processCreateView(View root) {
        try {
            Typeface typeface = getMainActivity().getFontHelve();
            this.mListView = root.findViewById(R.id.listview_ringtone);
            this.mListView.setVisibility(View.VISIBLE);
            this.waitProgressBar = root.findViewById(R.id.progress_bar_loading);
            waitProgressBar.setVisibility(View.GONE);
            btnTopContainer = root.findViewById(R.id.header);
            LinearLayout btnList = btnTopContainer.findViewById(R.id.header_button);
            btnList.findViewById(R.id.topNew_action).setOnClickListener(newClick);
            btnList.findViewById(R.id.topDownd_action).setOnClickListener(downClick);
            TextView titleNewTop = btnTopContainer.findViewById(R.id.title_topNew);
            TextView titleDownload = btnTopContainer.findViewById(R.id.title_download);
            titleNewTop.setTypeface(typeface);
            titleDownload.setTypeface(typeface);
            // Keyed by class simple name, so a new view replaces this fragment's earlier player
            // listener.
            RingtonePlayer.getInstance().setOnPlayRingStateListener(getClass().getSimpleName(), playRingtone);
            loadData(loadRingtones());
            getMainActivity().setFragmentListener(getClass().getName(), updateListener);
        } catch (Exception e) {
            Commons.LOG(e, "Error: ");
        }
    }

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_home_list, container, false);
    }


    /**
     * Duplicates are found through Ringtone.equals, and existing entries win. For example, [A, B]
     * plus [B, C] gives [A, B, C], keeping the downloaded B.
     */
    private void addList(List<Ringtone> ringtones, List<Ringtone> add) {
        for (Ringtone curRingTone : add) {
            if (!ringtones.contains(curRingTone)) {
                ringtones.add(curRingTone);
            }
        }
    }

    private List<Ringtone> loadRingtones() {
        List<Ringtone> ringtones = new ArrayList<>();
        List<Ringtone> downloadedRingtones = Commons.dataDownloaded();
        List<Ringtone> defaultOnlines = Commons.dataDefaultOnline();
        if (!downloadedRingtones.isEmpty()) {
            ringtones.addAll(downloadedRingtones);
        }
        // The offline defaults are used only when the online default list is empty.
        if (!defaultOnlines.isEmpty()) {
            addList(ringtones, defaultOnlines);
        } else {
            addList(ringtones, Commons.dataDefaultOffline(getContext()));
        }

        return ringtones;
    }

    private void loadData(List<Ringtone> ringtones) {
        if (ringtones == null) {
            ringtones = new ArrayList<Ringtone>();
        }
        if (mListView.getAdapter() == null) {
            ListRingtoneAdapter adapter = new ListRingtoneAdapter(getMainActivity(), ringtones);
            adapter.setLoadViewListener(loadListener);
            // The scroll listener is attached only when the adapter is first created.
            mListView.setOnScrollListener(scrollListener);
            mListView.setAdapter(adapter);
        } else {
            ((ListRingtoneAdapter) mListView.getAdapter()).setList(ringtones);
        }
        this.mListView.setSelection(currentScrollIndex);
        // A non-empty list fills its parent, while an empty one wraps its content and collapses.
        if (ringtones.size() > 0) {
            this.mListView.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        } else if (ringtones.size() == 0) {
            this.mListView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }
    }
}

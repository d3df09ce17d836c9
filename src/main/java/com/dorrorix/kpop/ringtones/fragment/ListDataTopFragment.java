/*
 * Shows either the newest or the most downloaded ringtones. processCreateView reads the type from
 * its arguments, binds the header buttons, and registers a player listener under a key made from
 * the class name and type. processLoadData highlights the chosen button, resets the player and
 * starts a background ListTask. When the server flag is active, it also shows the bundled default
 * list right away. ListTask delivers its result through loadData on the main thread, which
 * replaces whatever list is showing.
 */
package com.dorrorix.kpop.ringtones.fragment;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.kpop.ringtones.MainApplication;
import com.dorrorix.kpop.ringtones.R;
import com.dorrorix.kpop.ringtones.RingtonePlayer;
import com.dorrorix.kpop.ringtones.RingtonePreferences;
import com.dorrorix.kpop.ringtones.adapter.ListRingtoneAdapter;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.defaultdata.DefaultDataLoader;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.request.HttpGetService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ListDataTopFragment extends AdsBaseFragment {
    /**
     * Static, so both top instances share it and it outlives view recreation. If NEW is scrolled
     * to item 20 and DOWN is then loaded, DOWN also opens at item 20.
     */
    public static int currentScrollIndex = 0;
    private RelativeLayout btnNew, btnDown;
    /**
     * For example "ListDataTopFragment1" for NEW and "ListDataTopFragment2" for DOWN, so the two
     * instances keep separate player listeners. The key is removed in onDestroyView.
     */
    private String playEventKey = "";
    private ListTask listTask;
    private View.OnClickListener newClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            processLoadData(TOP_TYPE.NEW);
        }
    };
    private View.OnClickListener downClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            processLoadData(TOP_TYPE.DOWN);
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

    private void processLoadData(TOP_TYPE type) {
        if (type == TOP_TYPE.NEW) {
            btnNew.setBackgroundResource(R.drawable.bg_btn_top_selected);
            btnDown.setBackgroundResource(R.drawable.bg_btn_top);
        } else {
            btnNew.setBackgroundResource(R.drawable.bg_btn_top);
            btnDown.setBackgroundResource(R.drawable.bg_btn_top_selected);
        }
        RingtonePlayer.getInstance().reset();
        // The thread pool lets this fetch run alongside other AsyncTasks instead of queueing
        // behind them. The earlier fetch is cancelled, so its list cannot land after this one.
        if (listTask != null) {
            listTask.cancel(true);
        }
        listTask = ListTask.newTask(ListDataTopFragment.this);
        listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type);
        // This bundled list appears at once. onPostExecute runs only after this method returns, so
        // the fetched list always arrives later and overwrites it.
        if (RingtonePreferences.getInstance().isActiveServer()) {
            if (type == TOP_TYPE.NEW) {
                loadData(DefaultDataLoader.loadDefaultRingtonesTopnew(getContext()));
            } else {
                loadData(DefaultDataLoader.loadDefaultRingtonesTopDown(getContext()));
            }
        }
    }

    @Override
    protected void processCreateView(View root) {
        try {
            Typeface typeface = getMainActivity().getFontHelve();
            mListView = root.findViewById(R.id.listview_ringtone);
            mListView.setVisibility(View.VISIBLE);
            mListView.setOnScrollListener(scrollListener);
            waitProgressBar = root.findViewById(R.id.progress_bar_loading);
            waitProgressBar.setVisibility(View.GONE);
            RelativeLayout header = root.findViewById(R.id.header);
            LinearLayout btnList = header.findViewById(R.id.header_button);
            btnNew = btnList.findViewById(R.id.topNew_action);
            btnDown = btnList.findViewById(R.id.topDownd_action);
            btnNew.setOnClickListener(newClick);
            btnDown.setOnClickListener(downClick);
            TextView titleNewTop = header.findViewById(R.id.title_topNew);
            TextView titleDownload = header.findViewById(R.id.title_download);
            titleNewTop.setTypeface(typeface);
            titleDownload.setTypeface(typeface);
            // The value comes from the pager position set in FragmentAdapterManager.getItem.
            int typeValue = getArguments().getInt(ListDataTopFragment.TOP_TYPE.class.getSimpleName());
            processLoadData(TOP_TYPE.getTopTypeByValue(typeValue));
            playEventKey = getClass().getSimpleName() + TOP_TYPE.getTopTypeByValue(typeValue).getVal();
            RingtonePlayer.getInstance().setOnPlayRingStateListener(playEventKey, playRingtone);
            ((MainApplication) getActivity().getApplication()).recordEvent("TOP_TYPE", "ClickTop", TOP_TYPE.getTopTypeByValue(typeValue).name(), String.valueOf(typeValue));
        } catch (Exception e) {
            Commons.LOG(e, "Error: ");
        }
    }

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_home_list, container, false);
    }

    @Override
    public void onDestroyView() {
        RingtonePlayer.getInstance().removePlayListener(playEventKey);
        super.onDestroyView();
    }

    /**
     * getVal serves as the argument value here and as the pager index in ListFragment.loadDataTop.
     */
    public enum TOP_TYPE {
        NEW(1), DOWN(2);

        /**
         * Unknown values fall back to NEW, so both 0 and 3 give NEW.
         */
        public static TOP_TYPE getTopTypeByValue(int value) {
            for (TOP_TYPE type : TOP_TYPE.values()) {
                if (type.getVal() == value) {
                    return type;
                }

            }
            return TOP_TYPE.NEW;
        }

        int val;

        TOP_TYPE(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the base onResume has requested the banner, and hides any waiting bar left
        // showing from before.
        waitProgressBar.setVisibility(View.GONE);
    }

    /**
     * A null list is shown as empty. The adapter is built once with loadListener, later lists are
     * swapped in through setList, and the shared scroll index is restored each time.
     */
    private void loadData(List<Ringtone> ringtones) {
        if (ringtones == null) {
            ringtones = new ArrayList<>();
        }
        if (mListView.getAdapter() == null) {
            ListRingtoneAdapter adapter = new ListRingtoneAdapter(getMainActivity(), ringtones);
            adapter.setLoadViewListener(loadListener);
            mListView.setAdapter(adapter);
        } else {
            ((ListRingtoneAdapter) mListView.getAdapter()).setList(ringtones);
        }
        mListView.setSelection(currentScrollIndex);
    }


    /**
     * Static with a WeakReference, so a pending fetch does not keep the fragment alive. Each UI
     * step first checks the fragment, its context and the main activity.
     */
    private static class ListTask extends AsyncTask<TOP_TYPE, ProgressBar, List<Ringtone>> {

        public static ListTask newTask(ListDataTopFragment fragment) {
            return new ListTask(fragment);
        }

        private WeakReference<ListDataTopFragment> weakReference;

        private ListTask(ListDataTopFragment fragment) {
            this.weakReference = new WeakReference<ListDataTopFragment>(fragment);
        }

        @Override
        public void onPreExecute() {
            ListDataTopFragment fragment = weakReference.get();
            if (fragment != null && fragment.getContext() != null && fragment.getMainActivity() != null) {
                fragment.waitProgressBar.setVisibility(View.VISIBLE);
                super.onPreExecute();
            } else {
                this.cancel(true);
            }

        }


        @Override
        public List<Ringtone> doInBackground(TOP_TYPE... params) {
            if (params[0] == TOP_TYPE.NEW) {
                return HttpGetService.topnewRingtone();
            } else {
                return HttpGetService.topdownRingtone();
            }
        }

        @Override
        public void onPostExecute(List<Ringtone> ringtones) {
            ListDataTopFragment fragment = weakReference.get();
            if (fragment != null && fragment.getContext() != null && fragment.getMainActivity() != null) {
                fragment.waitProgressBar.setVisibility(View.GONE);
                fragment.loadData(ringtones);
            } else {
                this.cancel(true);
            }
        }
    }

}

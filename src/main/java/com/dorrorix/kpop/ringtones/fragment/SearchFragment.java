/*
 * Shows a ringtone search screen. An empty query shows keywords, with defaults first and then the
 * list from the server. A non-empty query first lists matching offline ringtones and then fetches
 * server results page by page as the list is scrolled to its end. doSearch cancels running tasks
 * and resets the paging state. SearchRingtoneTask and SearchTrendTask run on the thread pool, hold
 * the fragment weakly and deliver results through loadData, which creates the adapter once and
 * afterwards replaces or appends rows. Row clicks play or open a ringtone, or run a new search
 * with a keyword row's name.
 */
package com.dorrorix.kpop.ringtones.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dorrorix.kpop.ringtones.R;
import com.dorrorix.kpop.ringtones.RequestRingtoneActivity;
import com.dorrorix.kpop.ringtones.RingtonePlayer;
import com.dorrorix.kpop.ringtones.RingtonePreferences;
import com.dorrorix.kpop.ringtones.adapter.ListRingtoneAdapter;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.common.InternetChecker;
import com.dorrorix.kpop.ringtones.defaultdata.DefaultDataLoader;
import com.dorrorix.kpop.ringtones.listener.LoadViewListener;
import com.dorrorix.kpop.ringtones.listener.SearchListener;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.request.HttpGetService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchFragment extends AdsBaseFragment {

    /**
     * Static, so it is shared by all instances and outlives view recreation; it is set on every
     * scroll, reset to 0 by doSearch and applied by loadData through setSelection.
     */
    private static int currentScrollIndex;
    /**
     * Trimmed current query; while it is empty, reaching the end of the list loads nothing more.
     */
    private String keepKeySearch = "";
    /**
     * Set when a page comes back null or empty, which stops load-more until the next search resets
     * it.
     */
    private boolean isLastPage = false;
    /**
     * Last requested page; doSearch resets it to 0 and onPreExecute increments it, so a new search
     * asks for page 1.
     */
    private int lastPage = 0;
    private SearchRingtoneTask searchRingtoneTask;
    private SearchTrendTask searchTrendTask;
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        // Start time of the last load-more, used to throttle requests.
        private long lastRun = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int first, int visibleCount, int total) {
            SearchFragment.currentScrollIndex = first;
            // Paging is considered only when the list overflows the screen, and fires when the
            // last row is visible: first 12, visibleCount 8, total 20 gives 12 + 8 == 20.
            if (visibleCount < total) {
                if (total != 0 && first + visibleCount == total) {
                    // load more
                    long checkCurrent = System.currentTimeMillis();
                    // At most one load-more starts per second, only for a non-empty query that has
                    // not hit its last page; the new task replaces the searchRingtoneTask
                    // reference.
                    if (!isLastPage && keepKeySearch != null && keepKeySearch.length() > 0 && checkCurrent - lastRun > 1000) {
                        lastRun = checkCurrent;
                        searchRingtoneTask = new SearchRingtoneTask(SearchFragment.this);
                        searchRingtoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keepKeySearch);
                    }
                }
            }
        }
    };
    private SearchListener searchListener = new SearchListener() {
        @Override
        public void doSearch(String query) {
            // The earlier query's tasks are cancelled, so their late results cannot replace this
            // one's list; a cancelled search task never hides the waiting bar, so it is hidden here.
            if (searchRingtoneTask != null) {
                searchRingtoneTask.cancel(true);
                hideWaitingBar();
            }
            if (searchTrendTask != null) {
                searchTrendTask.cancel(true);
            }
            SearchFragment.currentScrollIndex = 0;
            lastPage = 0;
            isLastPage = false;
            // A query of only spaces trims to empty and falls into keyword mode.
            keepKeySearch = query.trim();
            if (keepKeySearch.length() == 0 || keepKeySearch.isEmpty()) {
                loadKeyword();
            } else {
                // Offline matching is a case-insensitive substring test: "lov" matches "My Love
                // Song".
                List<Ringtone> listOffline = Commons.dataDefaultOffline(getMainActivity()) ;
                List<Ringtone> listSearch = new ArrayList<>();
                for(Ringtone r: listOffline){
                    if(r.getName().toLowerCase().contains(keepKeySearch.toLowerCase())){
                        listSearch.add(r);
                    }
                }
                // Offline matches are shown at once; a non-empty page 1 from the server later
                // replaces them, while an empty one leaves them in place and marks the last page.
                loadData(listSearch, false);
                if (InternetChecker.isNetworkConnected(getContext())) {
                    searchRingtoneTask = new SearchRingtoneTask(SearchFragment.this);
                    searchRingtoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keepKeySearch);
                }
            }
        }
    };
    private LoadViewListener loadListenerSearch = new LoadViewListener() {
        @Override
        public void setListener(View currentView) {
            // The ringtone is read from holder.layout's tag at click time rather than captured
            // here, so a recycled row acts on the item it currently shows.
            final ListRingtoneAdapter.ViewHolder holder = (ListRingtoneAdapter.ViewHolder) currentView.getTag();
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Ringtone ringtoneItem = (Ringtone) holder.layout.getTag();
                    // Rows whose isRingtone() is false act as keywords: with a non-null url their
                    // name is put in the search box and searched; otherwise the click does
                    // nothing.
                    if (ringtoneItem.isRingtone()) {
                        int vId = v.getId();
                        if (v.getId() == R.id.btn_click_detail || v.getId() == R.id.btn_click_img) {
                            goToDetailActivity(ringtoneItem, false, holder.position);
                        } else if (vId == R.id.icon_list_ringtone_status) {
                            playRingtone(holder.proBarTime, (ImageView) v, ringtoneItem, holder.position);
                        } else {
                            playRingtone(holder.proBarTime, holder.imgStatus, ringtoneItem, holder.position);
                        }
                        // Only one row at a time shows the detail button: it is hidden in every
                        // attached child, then shown on the clicked row; getChildAt returns null
                        // for indexes beyond the attached rows, and those are skipped.
                        if (holder.btnClick.getVisibility() == View.GONE) {
                            for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
                                View itemView = mListView.getChildAt(i);
                                if (itemView != null) {
                                    itemView.findViewById(R.id.btn_click_detail).setVisibility(View.GONE);
                                }
                            }
                            holder.btnClick.setVisibility(View.VISIBLE);
                        }
                    } else if (ringtoneItem.getUrl() != null) {
                        getMainActivity().setTextSearch(ringtoneItem.getName(), false);
                        searchListener.doSearch(ringtoneItem.getName());
                    }
                }
            };
            holder.layout.setOnClickListener(listener);
            holder.imgStatus.setOnClickListener(listener);
            holder.tvRingtoneName.setOnClickListener(listener);
            holder.btnClick.setOnClickListener(listener);
            holder.btnClick.findViewById(R.id.btn_click_img).setOnClickListener(listener);

            Ringtone ringtone = (Ringtone) holder.layout.getTag();
            if (ringtone != null) {
                // When this row holds the item whose id matches currentPlay, the player is pointed
                // at this row's progress bar and icon, so a redrawn row keeps showing playback.
                if (String.valueOf(currentPlay).equals(ringtone.getId())) {
                    RingtonePlayer.getInstance().setChangeView(holder.proBarTime, holder.imgStatus);
                    holder.btnClick.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    private BroadcastReceiver update = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter is refreshed only when the broadcast's "keyNotGetBroadCast" list
            // contains this class's simple name.
            List<String> tmpListSkip = intent.getStringArrayListExtra("keyNotGetBroadCast");
            if (tmpListSkip != null && tmpListSkip.contains(SearchFragment.class.getSimpleName())) {
                if (mListView != null) {
                    if (mListView.getAdapter() != null) {
                        ((ListRingtoneAdapter) mListView.getAdapter()).notifyDataSetChanged();
                    }
                }
            }
        }
    };

    @Override
    protected void registerReceiver() {
        getContext().registerReceiver(update, new IntentFilter("UpdateListView"));
    }

    @Override
    protected void unregisterReceiver() {
        // unregisterReceiver throws when the receiver is not registered, so the failure is logged
        // instead of propagating.
        try {
            getContext().unregisterReceiver(update);
        } catch (Exception ex) {
            Commons.LOG(ex, "unregisterReceiver");
        }
    }

    private void loadKeyword() {
        // Server keywords are requested every time; when they arrive they replace the default list
        // that is loaded below.
        searchTrendTask = new SearchTrendTask(SearchFragment.this);
        searchTrendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // default keyword list with a trends header
        if(RingtonePreferences.getInstance().isActiveServer()) {
            List<Ringtone> listDefault = new ArrayList<>();
            listDefault.add(Ringtone.newRingtone("", "search_trends", null));
            listDefault.addAll(DefaultDataLoader.loadDefaultKeywords(getContext()));
            loadData(listDefault, false);
        }
    }

    @Override
    protected void processCreateView(View currentView) {
        try {
            mListView = currentView.findViewById(R.id.listsearch_ringtone);
            mListView.setVisibility(View.VISIBLE);
            waitProgressBar = currentView.findViewById(R.id.progress_bar_loading);
            waitProgressBar.setVisibility(View.GONE);
            // Registered under the class's simple name, the same key onDestroyView uses to remove
            // it.
            RingtonePlayer.getInstance().setOnPlayRingStateListener(getClass().getSimpleName(), playRingtone);
            getMainActivity().setSearchListener(getClass().getName(), searchListener);
            // Restores the search key held by the activity; null becomes empty, which loads
            // keywords.
            String s = getMainActivity().getSetSearchKey();
            searchListener.doSearch(s == null ? "" : s);
            currentView.findViewById(R.id.layout_add_request).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), RequestRingtoneActivity.class);
                    getActivity().startActivity(intent);
                }
            });
            getMainApplication().recordScreen(this.getClass().getSimpleName());
        } catch (Exception e) {
            Commons.LOG(e, "Error: ");
        }
    }

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }


    // Load dữ liệu định dạng Category thành List data có dạng
    // Gồm nhạc chuông và phần header
    // Để đưa đọc vào ListView
    private void loadData(List<Ringtone> rtList, boolean isAddData) {
        // A null list, which SearchTrendTask can pass on, is treated as empty so the adapter and
        // size checks below still work.
        if (rtList == null) {
            rtList = new ArrayList<Ringtone>();
        }
        // The first call creates the adapter and attaches the scroll listener; later calls append
        // rows for pages after the first, or replace the list.
        if (mListView.getAdapter() == null) {
            ListRingtoneAdapter adapter = new ListRingtoneAdapter(getMainActivity(), rtList);
            adapter.setLoadViewListener(loadListenerSearch);
            mListView.setOnScrollListener(scrollListener);
            mListView.setAdapter(adapter);
        } else {

            ListRingtoneAdapter adapter = (ListRingtoneAdapter) mListView.getAdapter();
            if (isAddData) {
                adapter.updateData(rtList);
            } else {
                adapter.setList(rtList);
            }
        }
        mListView.setSelection(currentScrollIndex);
        // The list fills its parent when it has rows and wraps its content when empty.
        if (rtList.size() > 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (rtList.size() == 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelled tasks get onCancelled instead of onPostExecute, so no result reaches the
        // destroyed view.
        if (searchTrendTask != null) {
            searchTrendTask.cancel(true);
            searchTrendTask = null;
        }
        if (searchRingtoneTask != null) {
            searchRingtoneTask.cancel(true);
            searchRingtoneTask = null;
        }
        RingtonePlayer.getInstance().removePlayListener(this.getClass().getSimpleName());
        super.onDestroyView();
    }

    private static class SearchRingtoneTask extends AsyncTask<String, ProgressBar, List<Ringtone>> {

        /**
         * Held weakly so a running request does not keep the fragment alive; every callback checks
         * it again.
         */
        private WeakReference<SearchFragment> weakReference;
        /**
         * This task's page, fixed in onPreExecute before the request starts.
         */
        private int page;

        public SearchRingtoneTask(SearchFragment fragment) {
            super();
            weakReference = new WeakReference<SearchFragment>(fragment);
        }

        @Override
        protected void onPreExecute() {
            SearchFragment frag = weakReference.get();
            if (frag != null && frag.getContext() != null) {
                frag.waitProgressBar.setVisibility(View.VISIBLE);
                // The page counter advances on the main thread, before the request, and each task
                // keeps its own page; page 1 is the first.
                frag.lastPage = frag.lastPage + 1;
                page = frag.lastPage;
            }
        }

        @Override
        protected List<Ringtone> doInBackground(String... params) {

            SearchFragment frag = weakReference.get();
            if (frag != null && frag.getContext() != null) {
                String key = "";
                if (params.length > 0) {
                    key = params[0];
                }
                List<Ringtone> listRingtone;
                // The top-download and top-new keys fetch only on page 1; any later page returns
                // an empty list, which marks the last page and stops paging.
                if (key.equals(Commons.TOPDOWNKEY)) {
                    listRingtone = new ArrayList<>();
                    if (page == 1) {
                        listRingtone = HttpGetService.topdownRingtone();
                    }
                } else if (key.equals(Commons.TOPNEWKEY)) {
                    listRingtone = new ArrayList<>();
                    if (page == 1) {
                        listRingtone = HttpGetService.topnewRingtone();
                    }
                } else {
                    listRingtone = HttpGetService.searchRingtone(key, page);
                }
                return listRingtone;
            } else {
                // With the fragment gone the task cancels itself, so onCancelled runs instead of
                // onPostExecute.
                cancel(true);
            }
            return Collections.emptyList();
        }

        @Override
        protected void onPostExecute(List<Ringtone> result) {
            SearchFragment frag = weakReference.get();
            if (frag != null && frag.getContext() != null && frag.getMainActivity() != null) {
                // A non-empty result replaces the list on page 1 and is appended on later pages,
                // so page 3 calls loadData(result, true); a null or empty result marks the last
                // page.
                if (result != null && result.size() > 0) {
                    frag.loadData(result, page > 1);
                    frag.isLastPage = false;
                } else {
                    frag.isLastPage = true;
                }
                // Every task that reaches onPostExecute with the fragment present hides the
                // progress bar and closes the search input, whatever its result.
                frag.waitProgressBar.setVisibility(View.GONE);
                frag.getMainActivity().hideInputSearch();
            } else {
                cancel(true);
            }
            return;
        }
    }

    private static class SearchTrendTask extends AsyncTask<String, Void, List<Ringtone>> {

        private WeakReference<SearchFragment> weakReference;

        public SearchTrendTask(SearchFragment fragment) {
            super();
            weakReference = new WeakReference<SearchFragment>(fragment);
        }

        @Override
        protected List<Ringtone> doInBackground(String... params) {
            // The keyword request runs without checking the fragment; the check is made only when
            // the result is delivered.
            return HttpGetService.getKeywords();
        }

        @Override
        protected void onPostExecute(List<Ringtone> result) {
            SearchFragment frag = weakReference.get();
            if (frag != null && frag.getContext() != null) {
                // The keyword list replaces whatever the list currently shows, including offline
                // or search results.
                frag.loadData(result, false);
            }
            return;
        }
    }
}

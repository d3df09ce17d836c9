/*
 * Base fragment for screens that show a ringtone list, a banner ad and shared playback.
 * onCreateView detaches any earlier root and inflates a new one through the subclass getRootView.
 * It then runs initAds, processCreateView and registerReceiver, and reads the listen limit and
 * interstitial flag from preferences. Row taps go through loadListener into goToDetailActivity or
 * playRingtone, and the playRingtone listener drives screen-on and the waiting bar from player
 * events. The banner is requested on every onResume, paused in onPause, and torn down by removeAds
 * in both onDestroyView and onDestroy.
 */
package com.dorrorix.kpop.ringtones.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.dorrorix.kpop.ringtones.DetailActivity;
import com.dorrorix.kpop.ringtones.R;
import com.dorrorix.kpop.ringtones.RingtonePlayer;
import com.dorrorix.kpop.ringtones.RingtonePreferences;
import com.dorrorix.kpop.ringtones.adapter.ListRingtoneAdapter;
import com.dorrorix.kpop.ringtones.ads.InterstitialManager;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.common.InternetChecker;
import com.dorrorix.kpop.ringtones.listener.LoadViewListener;
import com.dorrorix.kpop.ringtones.model.Ringtone;

public abstract class AdsBaseFragment extends BaseFragment {
    protected ListView mListView;
    protected View rootView = null;
    protected Activity activity;
    protected AdView mAdView = null;
    protected View mLayoutAdmob = null;
    protected View mLayoutAdd = null;
    protected boolean isAddAdmob = false;
    /**
     * Id of the ringtone this fragment last started, or -1 for none. loadListener compares it as a
     * string with Ringtone.getId to rebind a recycled row to the player, and removeAds resets it.
     */
    protected long currentPlay = -1;
    /**
     * maxListen starts at 0 and is passed as the default to the "max_listen" lookup, so a missing
     * key keeps whatever value it already held.
     */
    protected int currentPosition = -1, maxListen;
    protected boolean isSupportInter;
    protected ProgressBar waitProgressBar;
    /**
     * Player callbacks: the waiting bar and keep-screen-on start only for online ringtones. onStop
     * clears screen-on and hides the bar, while onPlay and onError only hide the bar.
     */
    protected RingtonePlayer.OnPlayRingStateListener playRingtone = new RingtonePlayer.OnPlayRingStateListener() {
        @Override
        public void onBeforePlay(Ringtone ringtone) {
            if (ringtone != null && ringtone.isOnline()) {
                getMainActivity().keepScreenOn();
                showWaitingBar();
            }
        }

        @Override
        public void onStop(Ringtone ringtone) {
            getMainActivity().clearScreenOn();
            hideWaitingBar();
        }

        @Override
        public void onPause(Ringtone ringtone) {

        }

        @Override
        public void onError(Ringtone ringtone) {
            hideWaitingBar();
        }

        @Override
        public void onResume(Ringtone ringtone) {

        }

        @Override
        public void onPlay(Ringtone ringtone) {
            hideWaitingBar();
        }
    };
    /**
     * Called for each row view. It relies on the adapter having tagged the row with its ViewHolder
     * and holder.layout with its Ringtone.
     */
    protected LoadViewListener loadListener = new LoadViewListener() {
        @Override
        public void setListener(View convertView) {
            final ListRingtoneAdapter.ViewHolder holder = (ListRingtoneAdapter.ViewHolder) convertView.getTag();
            final Ringtone ringtone = (Ringtone) holder.layout.getTag();
            View.OnClickListener onclick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int vId = v.getId();
                    // The detail and image buttons open the detail screen without autoplay. A tap
                    // on the status icon passes that icon as the view to update, and any other tap
                    // uses holder.imgStatus.
                    if (v.getId() == R.id.btn_click_detail || v.getId() == R.id.btn_click_img) {
                        goToDetailActivity(ringtone, false, holder.position);
                    } else {
                        if (vId == R.id.icon_list_ringtone_status) {
                            playRingtone(holder.proBarTime, (ImageView) v, (Ringtone) holder.layout.getTag(), holder.position);
                        } else {
                            playRingtone(holder.proBarTime, holder.imgStatus, (Ringtone) holder.layout.getTag(), holder.position);
                        }
                    }
                    // Only one row shows its detail button at a time. The loop runs to the adapter
                    // count, but getChildAt covers only attached rows: with 50 items and 8 rows on
                    // screen, indices 8 to 49 return null and are skipped.
                    if (holder.btnClick.getVisibility() == View.GONE) {
                        for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
                            View detailRingtone = mListView.getChildAt(i);
                            if (detailRingtone != null) {
                                View btnDetail = detailRingtone.findViewById(R.id.btn_click_detail);
                                if (btnDetail != null) {
                                    btnDetail.setVisibility(View.GONE);
                                }
                            }
                        }
                        holder.btnClick.setVisibility(View.VISIBLE);
                    }
                }
            };
            holder.layout.setOnClickListener(onclick);
            holder.imgStatus.setOnClickListener(onclick);
            holder.tvRingtoneName.setOnClickListener(onclick);
            holder.btnClick.setOnClickListener(onclick);
            holder.btnClick.findViewById(R.id.btn_click_img).setOnClickListener(onclick);
            // When this row holds the ringtone now playing, the player's progress bar and status
            // icon are moved onto this recycled row so progress keeps showing.
            if (ringtone != null && String.valueOf(currentPlay).equals(ringtone.getId())) {

                RingtonePlayer.getInstance().setChangeView(holder.proBarTime, holder.imgStatus);
                holder.btnClick.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Resets the shared player so list playback stops before the detail screen opens. The ringtone
     * travels as Gson JSON under "KeyRingtone", and isPlay is true only on the listen-limit path
     * in playRingtone.
     */
    protected void goToDetailActivity(Ringtone ringtone, boolean isPlay, int currentPosition) {
        RingtonePlayer.getInstance().reset();
        this.currentPosition = currentPosition;
        Intent intent = new Intent(activity, DetailActivity.class);
        intent.putExtra("KeyRingtone", new Gson().toJson(ringtone));
        intent.putExtra("isPlay", isPlay);
        activity.startActivity(intent);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The old root is removed from its parent before a new root is inflated and replaces it.
        if (rootView != null) {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    parent.removeView(rootView);
                }
            } catch (Exception e) {
                Commons.LOG(e, "onCreateView");
            }
        }
        rootView = getRootView(inflater, null);
        // A failure in any step is logged and the root is still returned. Later steps are then
        // skipped: if processCreateView throws, no receiver is registered and maxListen keeps its
        // previous value.
        try {
            initAds(rootView);
            processCreateView(rootView);
            registerReceiver();
            maxListen = RingtonePreferences.getInstance().getInteger("max_listen", maxListen);
            isSupportInter = RingtonePreferences.getInstance().isSupportInter();
        } catch (Exception e) {
            Commons.LOG(e, "Error: ");
        }
        return rootView;
    }

    /**
     * The string id is parsed to a long, so a non-numeric id throws, gets logged, and nothing
     * plays. A different id starts a new ringtone, or goes to the detail screen once the limit is
     * passed, for example with the counter at 4 and maxListen at 3. The same id toggles pause and
     * resume.
     */
    protected void playRingtone(ProgressBar progressBar, ImageView imgStatus, Ringtone ringtone, int position) {

        try {
            long id = Long.valueOf(ringtone.getId());
            RingtonePlayer player = RingtonePlayer.getInstance();
            if (player.getCurrentRingId() != id) {

                // Past the listen limit, playback moves to the detail screen
                if (Commons.getPlayCounter() > maxListen && isSupportInter) {
                    goToDetailActivity(ringtone, true, position);
                } else {
                    currentPlay = id;
                    player.play(ringtone, getMainActivity(), progressBar, imgStatus);
                    Commons.upPlayCounter();
                }
            } else {
                player.pauseResume();
            }
        } catch (Exception e) {
            Commons.LOG(e);
        }


    }

    /**
     * Inflates the subclass layout. onResume also calls it when no root exists yet.
     */
    protected abstract View getRootView(LayoutInflater inflater, ViewGroup container);

    /**
     * Hook with no default behaviour. onCreateView calls it after processCreateView, and
     * unregisterReceiver is called from onDestroy.
     */
    protected void registerReceiver() {
    }

    protected void unregisterReceiver() {
    }

    /**
     * Binds the list and waiting bar and loads the first data. AdsBaseFragment depends on
     * mListView and waitProgressBar being set here.
     */
    protected abstract void processCreateView(View view);

    /**
     * Either container is null if the layout lacks it. Later ad code checks mLayoutAdmob and
     * mLayoutAdd before use.
     */
    protected void initAds(View view) {
        mLayoutAdd = view.findViewById(R.id.layout_add);
        mLayoutAdmob = view.findViewById(R.id.layout_gms_ads);
    }

    /**
     * isAddAdmob makes sure the listener is attached once per cycle, so repeated resumes don't
     * stack listeners, while loadAd runs on every call. The containers become visible only in
     * onAdLoaded.
     */
    private synchronized void initAdViewAdmob() {
        if (mLayoutAdmob != null) {
            mAdView = mLayoutAdmob.findViewById(R.id.ad_detail);
            if (!isAddAdmob) {
                isAddAdmob = true;
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }

                    @Override
                    public void onAdLoaded() {
                        mLayoutAdd.setVisibility(View.VISIBLE);
                        mLayoutAdmob.setVisibility(View.VISIBLE);
                        super.onAdLoaded();
                    }
                });
            }
            mAdView.loadAd(InterstitialManager.buildAdRequest());
        }
    }


    /**
     * Looks the containers up again if onCreateView's initAds did not set them. When the device is
     * offline, the ad area is hidden instead of requested.
     */
    public void initAdsRequest() {
        if (mLayoutAdd == null) {
            initAds(rootView);
        }
        if (InternetChecker.isNetworkConnected(getContext())) {
            initAdViewAdmob();
        } else {
            mLayoutAdd.setVisibility(View.GONE);
        }

    }

    /**
     * Clearing isAddAdmob makes the next initAdViewAdmob reattach the listener. Resetting
     * currentPlay stops rows from rebinding to the player.
     */
    public void removeAds() {
        isAddAdmob = false;
        if (mLayoutAdd != null) {
            mLayoutAdd.setVisibility(View.GONE);
        }
        if (mAdView != null) {
            mAdView.destroy();
        }
        currentPlay = -1;
    }


    @Override
    public void onResume() {
        super.onResume();
        // onPause paused the ad; it resumes with the fragment.
        if (mAdView != null) {
            mAdView.resume();
        }
        // Makes sure a root exists so initAdsRequest has a view to search for the ad containers.
        if (rootView == null) {
            rootView = getRootView(LayoutInflater.from(getActivity()), null);
        }
        if (rootView != null) {
            initAdsRequest();
        }
    }

    @Override
    public void onDestroyView() {
        // onDestroy calls removeAds again, so the hide and destroy steps may run twice.
        removeAds();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        removeAds();
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
        // Pauses the shared player so playback stops while this screen is hidden.
        RingtonePlayer.getInstance().pause();
    }

    /**
     * Null-checked because waitProgressBar is set only by the subclass processCreateView.
     */
    protected void hideWaitingBar() {
        if (waitProgressBar != null) {
            waitProgressBar.setVisibility(View.GONE);
        }
    }

    protected void showWaitingBar() {
        if (waitProgressBar != null)
            waitProgressBar.setVisibility(View.VISIBLE);
    }



}

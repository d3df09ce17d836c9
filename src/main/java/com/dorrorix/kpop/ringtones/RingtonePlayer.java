/*
 * Plays one ringtone at a time through one shared MediaPlayer. Player work runs on a background
 * handler thread, and view updates and listener callbacks are posted to the main thread. play
 * records the ringtone, its views and its source, then posts OnPlayRunnable. That runnable sets
 * the data source, starts a ten-second watchdog and prepares asynchronously, and the prepared
 * callback starts playback. A timeout, a player error or a source exception goes to
 * OnRetryAsyncTask, which prepares again from another storage origin, or reports an error to
 * listeners. While playing, a 600 ms loop feeds the progress bar.
 */
package com.dorrorix.kpop.ringtones;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.common.InternetChecker;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.request.URLBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class RingtonePlayer {

    /**
     * getInstance creates this lazily, and destroy sets it back to null so the next call builds a
     * fresh player and thread.
     */
    private static RingtonePlayer instance;
    /**
     * Its looper backs playHandler, so prepare, start, stop and reset work posted through
     * getPlayHandler runs here in posting order.
     */
    private HandlerThread handlerThread;
    private ImageView imgIconStatus;
    private Ringtone ringPlaying;
    private ProgressBar progressBarTiming;
    private Handler uiHandler = null;
    private Handler playHandler;
    private Runnable startRunnable = null;
    private OnPlayRunnable playRunnable = null;
    private Runnable runnable;
    /**
     * Holds -1 when no ring is current; both reset and beforePlay clear it.
     */
    private long currentRingId = -1;
    /**
     * Duration in ms, read after start; until then it holds 1, not 0.
     */
    private int ringDuration = 1;
    /**
     * Used in place of MediaPlayer.isPlaying on Lollipop and later; beforePlay sets it before
     * preparation has finished.
     */
    private boolean isMediaPlaying = false;
    /**
     * When this is false, the next play call only sets it back to true and returns.
     */
    private boolean isFirstPlay = true;
    /**
     * Visible play state, set by beforePlay and pause; stop updates the views only while it is
     * set.
     */
    private boolean isPlay = false;
    /**
     * Set by beforePlay to a local file path or the ring's online URL; the play and retry paths
     * pass it to URLBuilder.
     */
    private String path;

    /**
     * Play state listeners by key
     */
    private Map<String, OnPlayRingStateListener> onPlayRingStateListeners = new HashMap<String, OnPlayRingStateListener>();

    /**
     * Listener for playback completion
     */
    private MediaPlayer.OnCompletionListener playerDoneListener = new MediaPlayer.OnCompletionListener() {
        // At natural end, listeners hear stop first, then reset clears the player and state.
        @Override
        public void onCompletion(MediaPlayer mp) {
            doRingStateListener("stop");
            reset();
        }
    };
    private MediaPlayer mPlayer = new MediaPlayer();

    /**
     * The completion listener is registered once, and the thread is started here because
     * getPlayHandler needs its looper.
     */
    private RingtonePlayer() {
        mPlayer.setOnCompletionListener(playerDoneListener);
        handlerThread = new HandlerThread("RingtonePlayerThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
    }

    /**
     * Synchronized, so two threads calling at once cannot create two players.
     */
    public static synchronized RingtonePlayer getInstance() {
        if (instance == null) {
            instance = new RingtonePlayer();
        }
        return instance;
    }

    /**
     * Uses the shared thread pool, so the retry does not queue behind other AsyncTasks, which run
     * serially by default.
     */
    private static void retryPlayAsyncTask() {
        final OnRetryAsyncTask onRetryAsyncTask = new OnRetryAsyncTask();
        onRetryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Releases the player, quits the background thread and clears the views, handlers and
     * singleton; errors are logged, not thrown.
     */
    public synchronized void destroy() {
        try {
            if (mPlayer != null) {
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
            progressBarTiming = null;
            imgIconStatus = null;
            ringPlaying = null;
            runnable = null;
            if (handlerThread != null)
                handlerThread.quit();
            handlerThread = null;
            playHandler = null;
            uiHandler = null;
            instance = null;
        } catch (Exception ex) {
            Commons.LOG(ex);
        }
    }


    /**
     * On Lollipop and later this returns this class's flag; earlier it asks MediaPlayer. Any
     * exception, such as after destroy has nulled the player, gives false.
     */
    public boolean isMediaPlaying() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return isMediaPlaying;
            else
                return mPlayer.isPlaying();

        } catch (Exception ex) {
            return false;
        }
    }

    private void setPlay() {
        isPlay = true;
    }

    private void setStop() {
        isPlay = false;
    }

    /**
     * The flag is cleared at once, but the player's stop and reset are posted to the background
     * thread. Pending progress, start and play tasks are then cancelled before stop updates the
     * views.
     */
    public void reset() {
        if (isMediaPlaying()) {
            isMediaPlaying = false;
            getPlayHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mPlayer.stop();
                        mPlayer.reset();
                    } catch (Exception ex) {
                        Commons.LOG(ex);
                    }
                }
            });

        }
        currentRingId = -1;

        // The progress runnable is kept for reuse; only its pending post is removed.
        if (runnable != null)
            getPlayHandler().removeCallbacks(runnable);

        if (startRunnable != null) {
            getPlayHandler().removeCallbacks(startRunnable);
            startRunnable = null;
        }
        if (playRunnable != null) {
            getPlayHandler().removeCallbacks(playRunnable);
            playRunnable = null;
        }

        stop();
    }

    /**
     * The ring is always marked stopped, but the bar and icon are reset only while isPlay is set,
     * so a second stop leaves the views alone.
     */
    public void stop() {

        if (ringPlaying != null)
            ringPlaying.setStatus("stop");

        if (isPlay) {
            setStop();
            hideProgressBar();
            setImageResource("stop");
        }
    }

    /**
     * Once the bar is visible, this starts the 600 ms progress loop if the player counts as
     * playing.
     */
    private void showProgressbar() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressBarTiming != null) {
                        progressBarTiming.setVisibility(View.VISIBLE);
                        primarySeekBarProgressUpdater();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void hideProgressBar() {
        // The bar is captured now, so the posted reset reaches the bar bound at call time even if
        // it is swapped before the post runs.
        final ProgressBar progressBarUpdate = progressBarTiming;
        if (progressBarUpdate != null) {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    //reset bar
                    progressBarUpdate.setProgress(0);
                    progressBarUpdate.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Each step sets the playing icon and reposts RunnableRingTone after 600 ms, which updates the
     * bar and calls back here. The loop ends once isMediaPlaying turns false.
     */
    private void primarySeekBarProgressUpdater() {
        if (isMediaPlaying()) {
            if (runnable == null)
                runnable = new RunnableRingTone(this);

            setImageResource("playing");

            if (handlerThread != null)
                getPlayHandler().postDelayed(runnable, 600);
        }
    }

    /**
     * Creates the background handler on first use; after destroy has cleared the thread it returns
     * null.
     */
    private synchronized Handler getPlayHandler() {
        if (playHandler == null && handlerThread != null)
            playHandler = new Handler(handlerThread.getLooper());
        return playHandler;
    }

    /**
     * Work posted here runs on the UI thread, whatever thread calls.
     */
    private synchronized void runOnUIThread(Runnable r) {
        if (uiHandler == null)
            uiHandler = new Handler(Looper.getMainLooper());

        if (uiHandler != null)
            uiHandler.post(r);
    }


    public long getCurrentRingId() {
        return currentRingId;
    }

    public void setCurrentRingId(long currentRingId) {
        this.currentRingId = currentRingId;
    }

    /**
     * Runs on the caller's thread before any player work is posted. It stops the current ring,
     * rebinds any non-null views, records the ring and its source, then notifies onBeforePlay.
     */
    private void beforePlay(final Ringtone ringtone, final ProgressBar progressBarNew, final ImageView imgIconStatusNew) {

        // stop or reset then play again
        if (isMediaPlaying()) {
            this.reset();
        } else {
            this.stop();
        }

        this.setPlay();
        this.ringDuration = 1;

        // Because this is set before preparation, on Lollipop and later isMediaPlaying is already
        // true when the player's error listener checks it.
        this.isMediaPlaying = true;


        // The old bar is zeroed before a new one may replace it below.
        if (this.progressBarTiming != null) {
            this.progressBarTiming.setProgress(0);
        }


        if (progressBarNew != null)
            this.progressBarTiming = progressBarNew;


        if (imgIconStatusNew != null)
            this.imgIconStatus = imgIconStatusNew;


        this.currentRingId = -1;


        // If the id cannot be converted, the exception is logged and currentRingId stays -1.
        try {
            this.setCurrentRingId(Long.valueOf(ringtone.getId()));
        } catch (Exception ex) {
            Commons.LOG(ex);
        }

        this.ringPlaying = ringtone;
        this.path = this.ringPlaying.getFile();

        // An empty file path or an online ring uses the URL. A recorded file that no longer exists
        // is cleared and the ring is switched to online, so a deleted local file also ends with
        // the online URL.
        if (this.path.isEmpty() || ringtone.isOnline()) {
            this.path = this.ringPlaying.online(true).getUrl();
        } else {
            File file = new File(path);
            if (!file.exists())
                this.path = this.ringPlaying.file("").online(true).getUrl();
        }


        doRingStateListener(null);
    }

    /**
     * The actual prepare happens later on the background thread, through OnPlayRunnable.
     */
    public synchronized void play(Ringtone ringtone, final BaseActivity activity, ProgressBar progressBarNew, ImageView imgIconStatusNew) {

        if (!this.isFirstPlay) {
            this.isFirstPlay = true;
            return;
        }

        beforePlay(ringtone, progressBarNew, imgIconStatusNew);

        // A play still queued from an earlier call is dropped, so only the newest ring is
        // prepared.
        if (playRunnable != null)
            getPlayHandler().removeCallbacks(playRunnable);
        playRunnable = new OnPlayRunnable(activity);

        getPlayHandler().post(playRunnable);
    }


    /**
     * isPlay stays true while paused, so pauseResume and stop still treat the ring as active.
     */
    public void pause() {

        //state not active or playing
        if (!isPlay)
            return;

        setPlay();

        getPlayHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isMediaPlaying()) {
                    isMediaPlaying = false;
                    mPlayer.pause();
                }
            }
        });

        // Listeners and the icon update at once, before the posted pause has run.
        doRingStateListener("pause");
        setImageResource("pause");
    }

    /**
     * A preference decides where start runs. With the handler, start runs on the play thread;
     * otherwise it runs on the calling thread. Either way the duration is read right after
     * start. doPlaying follows immediately, so listeners may hear "playing" before start runs.
     */
    private synchronized void playMedia() {
        if (RingtonePreferences.getInstance().isPlayHandler()) {
            if (startRunnable != null) {
                getPlayHandler().removeCallbacks(startRunnable);
            }

            startRunnable = new Runnable() {
                @Override
                public void run() {
                    getInstance().mPlayer.start();
                    ringDuration = mPlayer.getDuration();
                    showProgressbar();
                }
            };
            getPlayHandler().post(startRunnable);
        } else {
            mPlayer.start();
            ringDuration = mPlayer.getDuration();
            showProgressbar();
        }

        doPlaying();

    }

    /**
     * A second registration under the same key replaces the first.
     */
    public void setOnPlayRingStateListener(String key, OnPlayRingStateListener onPlayRingStateListener) {
        onPlayRingStateListeners.put(key, onPlayRingStateListener);
    }

    public void removePlayListener(String key) {
        if (onPlayRingStateListeners.containsKey(key))
            onPlayRingStateListeners.remove(key);
    }

    /**
     * Crashlytics gets a report only when both a message and an exception are given and the log
     * preference is on. The watchdog and the pre-Lollipop network check pass an empty message, so
     * they are never reported.
     */
    private void onErrorRingStateListener(String msg, Exception ex) {
        stop();
        doRingStateListener("error");
        if (ex != null && !TextUtils.isEmpty(msg)){
            if (RingtonePreferences.getInstance().isLogPlay()) {
                Crashlytics.logException(new RingtoneException("Play error: " + msg +
                        "\n", ex));
            }
        }

    }

    /**
     * Calls each listener on the main thread with a snapshot of the current ring. status is
     * compared by reference, so it must be one of these exact literals; any other string matches
     * no branch.
     */
    private void doRingStateListener(final String status) {
        final Ringtone ringtone = ringPlaying;
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                for (OnPlayRingStateListener onRingStateListener : onPlayRingStateListeners.values()) {
                    if (status == null)
                        onRingStateListener.onBeforePlay(ringtone);
                    else if (status == "playing")
                        onRingStateListener.onPlay(ringtone);
                    else if (status == "pause")
                        onRingStateListener.onPause(ringtone);
                    else if (status == "stop")
                        onRingStateListener.onStop(ringtone);
                    else if (status == "Resume")
                        onRingStateListener.onResume(ringtone);
                    else if (status == "error")
                        onRingStateListener.onError(ringtone);
                }
            }
        });
    }

    /**
     * setPlay comes first so that pause passes its isPlay check. When not playing, the player
     * restarts on the background thread, then the duration is read and playing is notified.
     */
    public void pauseResume() {
        setPlay();
        if (isMediaPlaying()) {
            pause();
        } else {
            isMediaPlaying = false;
            getPlayHandler().post(new Runnable() {
                @Override
                public void run() {
                    mPlayer.start();
                    isMediaPlaying = true;
                    ringDuration = mPlayer.getDuration();
                    doPlaying();
                    showProgressbar();
                }
            });
        }
    }

    /**
     * This can run before the start posted by playMedia has happened.
     */
    private void doPlaying() {
        showProgressbar();

        setImageResource("playing");

        doRingStateListener("playing");
    }

    public int getDuration() {
        return this.ringDuration;
    }

    /**
     * Gives the raw position in ms while isPlay is set, and 0 otherwise or if the player throws.
     */
    public int getOriginCurrentPosition() {

        if (isPlay) {
            try {
                return mPlayer.getCurrentPosition();
            } catch (Exception ex) {
                Commons.LOG(ex, "getOriginCurrentPosition");
            }
        }
        return 0;
    }

    /**
     * Gives the percent played; for example, 15000 ms into a 30000 ms ring gives 15000 / 30000 *
     * 100 = 50.
     */
    public int getCurrentProgressPosition() {

        if (isPlay) {
            try {
                if (getDuration() <= 0)
                    return 0;

                float value = mPlayer.getCurrentPosition() / (float) getDuration() * 100;

                return (int) value;
            } catch (Exception ex) {
                Commons.LOG(ex, "getCurrentProgressPosition");
            }
        }
        return 0;
    }

    /**
     * Both views are replaced, even by null; while a ring is active the new bar is shown at once.
     */
    public void setChangeView(ProgressBar progressBarNew, ImageView imgIconView) {
        this.imgIconStatus = imgIconView;
        this.progressBarTiming = progressBarNew;
        if (this.isPlay && this.progressBarTiming != null) {
            this.progressBarTiming.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A view tagged bigIcon uses the big set. Any status other than pause or playing, such as
     * stop, gives icon_ringtone for big views and icon_normal otherwise. The view is captured
     * before posting, so later rebinding does not redirect the update.
     */
    private void setImageResource(String status) {
        if (imgIconStatus != null) {

            boolean isIconRingBig = imgIconStatus.getTag() != null && "bigIcon".equals(imgIconStatus.getTag());
            final int source = isIconRingBig ?
                    "pause".equals(status) ? R.drawable.icon_pause_big :
                            "playing".equals(status) ? R.drawable.icon_playing_big :
                                    R.drawable.icon_ringtone
                    :
                    "pause".equals(status) ? R.drawable.icon_pause :
                            "playing".equals(status) ? R.drawable.icon_playing :
                                    R.drawable.icon_normal;

            final ImageView imgIconStatusUpdate = imgIconStatus;
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    imgIconStatusUpdate.setImageResource(source);
                }
            });
        }
    }

    /**
     * These callbacks are invoked on the main thread by doRingStateListener.
     */
    public interface OnPlayRingStateListener {
        void onBeforePlay(Ringtone ring);

        void onPlay(Ringtone ring);

        void onPause(Ringtone ring);

        void onStop(Ringtone ring);

        void onResume(Ringtone ringResume);

        void onError(Ringtone ringError);
    }

    /**
     * Watchdog for preparation: if neither the prepared nor the error listener cancels it within
     * 10 seconds, onFinish reports an error and retries.
     */
    private static class PlayerCountDownTimer extends CountDownTimer {
        private static PlayerCountDownTimer countDownTimer;

        public PlayerCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public static void startCountDown() {
            // A prepare still pending from an earlier play is superseded: its watchdog goes.
            onCancel();
            countDownTimer = new PlayerCountDownTimer(10 * 1000, 1000);
            countDownTimer.start();
        }

        /**
         * The reference is kept after cancelling, so repeated calls just cancel the same timer
         * again.
         */
        public static void onCancel() {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }

        /**
         * Only logs the remaining time once a second; no logic depends on it.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            Commons.LOG("PlayerCountDownTimer.onTick() " + millisUntilFinished + " " + Thread.currentThread().getName());
        }

        /**
         * The error report stops the ring, then a retry starts while a ring is still recorded; if
         * either step throws, listeners hear stop instead.
         */
        @Override
        public void onFinish() {
            RingtonePlayer player = getInstance();
            try {
                player.onErrorRingStateListener("", null);
                if (player.ringPlaying != null)
                    retryPlayAsyncTask();
            } catch (Exception ex) {
                player.doRingStateListener("stop");
                Commons.LOG(ex, "PlayerCountDownTimer.onFinish()");
            }
        }
    }

    /**
     * The URL work runs off the main thread, and the new prepare is posted to the background
     * thread.
     */
    private static class OnRetryAsyncTask extends AsyncTask<String, Integer, Boolean> {
        private Exception throwException;
        private String ringPath = "";

        @Override
        protected Boolean doInBackground(String... params) {
            final RingtonePlayer thePlayer = RingtonePlayer.getInstance();

            try {
                if (thePlayer.mPlayer.isPlaying())
                    thePlayer.mPlayer.stop();

                // If the built URL contains the failed prefix, STORAGE_FAILED flips between the
                // two configured origins (CONF1 becomes CONF2 and back), and the result becomes
                // the origin for later URLs.
                ringPath = URLBuilder.getInstance().download().with(thePlayer.path).url();

                if (ringPath.contains(URLBuilder.STORAGE_FAILED)) {
                    if (URLBuilder.STORAGE_FAILED.equalsIgnoreCase(URLBuilder.STORAGE_CONF1))
                        URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF2;
                    else
                        URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;

                }
                URLBuilder.getInstance().setStorageOrigin(URLBuilder.STORAGE_FAILED);

                // reset returns the player to idle, where setDataSource is accepted; the new
                // source is STORAGE_FAILED followed by the ring's relative URL.
                thePlayer.getPlayHandler().post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            thePlayer.mPlayer.reset();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            thePlayer.mPlayer.setDataSource(URLBuilder.STORAGE_FAILED + thePlayer.ringPlaying.getUrl());
                            thePlayer.mPlayer.prepareAsync();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception ex) {
                // Only errors before the post count as failure; errors inside the posted task are
                // printed and never reach onPostExecute.
                Commons.LOG(ex);
                throwException = ex;
                return false;
            }
            return true;
        }

        /**
         * Runs on the main thread; a false result reports the error with the URL built so far and
         * the caught exception.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            try {
                if (!success) {
                    final RingtonePlayer player = RingtonePlayer.getInstance();
                    player.onErrorRingStateListener(ringPath, throwException);
                }
            } catch (Exception ex) {
                Commons.LOG(ex);
            }
        }
    }

    /**
     * Holds the player weakly, so a pending post does not keep a destroyed player alive.
     */
    private static class RunnableRingTone implements Runnable {
        private WeakReference<RingtonePlayer> weakPlayer;

        public RunnableRingTone(RingtonePlayer player) {
            super();
            weakPlayer = new WeakReference<>(player);
        }

        @Override
        public void run() {
            RingtonePlayer player = weakPlayer.get();
            if (player != null) {
                if (player.progressBarTiming != null)
                    player.progressBarTiming.setProgress(player.getCurrentProgressPosition());

                player.primarySeekBarProgressUpdater();
            }
        }
    }

    /**
     * Holds the activity weakly and does nothing if the activity or the ring is gone by the time
     * it runs.
     */
    private static class OnPlayRunnable implements Runnable {

        private WeakReference<BaseActivity> weakActivity;

        public OnPlayRunnable(BaseActivity activity) {
            super();
            weakActivity = new WeakReference<BaseActivity>(activity);
        }

        /**
         * Before Lollipop only, an online ring with no network counts as an error. setPlay first
         * lets the stop inside onErrorRingStateListener see isPlay and reset the bar and icon.
         */
        private boolean isErrorInternet(Activity activity, RingtonePlayer player, Ringtone ringtone) {
            boolean isError = false;
            if (ringtone.isOnline()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    if (!InternetChecker.isNetworkConnected(activity, true)) {
                        player.setPlay();
                        player.onErrorRingStateListener("", null);
                        isError = true;
                    }
            }
            return isError;
        }

        @Override
        public void run() {

            final RingtonePlayer thePlayer = RingtonePlayer.getInstance();
            final Ringtone ringtone = thePlayer.ringPlaying;

            final BaseActivity activity = weakActivity.get();

            if (activity == null || ringtone == null)
                return;

            try {
                // Returns the player to idle so a new data source can be set.
                getInstance().mPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String path = thePlayer.path;
            // The watchdog starts before the source is set, so building the URL and a stalled
            // prepare both count toward its 10 seconds.
            PlayerCountDownTimer.startCountDown();
            try {
                if (ringtone.isOnline()) {
                    // Online rings stream from the download URL as music, using AudioAttributes on
                    // Oreo and later and the stream-type call before that.
                    path = URLBuilder.getInstance().download().with(thePlayer.path).url();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        thePlayer.mPlayer.setAudioAttributes(
                                new AudioAttributes.Builder()
                                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                        .build());
                    } else {
                        thePlayer.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                    thePlayer.mPlayer.setDataSource(path);
                } else {
                    thePlayer.mPlayer.setDataSource(activity, Uri.fromFile(new File(thePlayer.path)));
                }

                // Starts only if the ring is still active, so a stop during preparation keeps it
                // silent.
                thePlayer.mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        PlayerCountDownTimer.onCancel();
                        if (thePlayer.isPlay)
                            if (!isErrorInternet(activity, thePlayer, ringtone))
                                thePlayer.playMedia();
                    }
                });

                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener. A retry runs only while isMediaPlaying holds and the
                // pre-Lollipop network check passes.
                thePlayer.mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        PlayerCountDownTimer.onCancel();

                        if (thePlayer.isMediaPlaying())
                            if (!isErrorInternet(activity, thePlayer, ringtone))
                                retryPlayAsyncTask();

                        return true;
                    }
                });

                //Asynchronously
                thePlayer.mPlayer.prepareAsync();

                // From Lollipop on, the network is checked after prepare starts. With no
                // connection the watchdog is cancelled, so no timeout error or retry follows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (ringtone.isOnline()) {
                        if (!InternetChecker.isNetworkConnected(activity, true)) {
                            thePlayer.setPlay();
                            PlayerCountDownTimer.onCancel();
                        }
                    }
                }

            } catch (Exception ex) {
                // A local ring's file is deleted and the ring replayed from its online URL. An
                // online ring goes to the retry task, and if that cannot start, listeners hear
                // error.
                PlayerCountDownTimer.onCancel();

                if (ringtone == null)
                    return;

                if (!ringtone.isOnline()) {
                    try {
                        File file = new File(ringtone.getFile());
                        if (file.exists())
                            file.delete();
                    } catch (Exception ignored) {
                    }
                    ringtone.setFile("").online(true).getUrl();
                    // This posts a fresh OnPlayRunnable; isFirstPlay is cleared afterwards, so the
                    // next outside call to play only resets the flag.
                    thePlayer.play(ringtone, activity, thePlayer.progressBarTiming, thePlayer.imgIconStatus);
                    thePlayer.isFirstPlay = false;
                } else {
                    try {
                        RingtonePlayer.retryPlayAsyncTask();
                    } catch (Exception ex1) {
                        thePlayer.onErrorRingStateListener(path, ex1);
                    }
                }
            }
        }
    }


}

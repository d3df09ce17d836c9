package com.dorrorix.kpop.ringtones.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dorrorix.kpop.ringtones.RingtonePreferences;
import com.dorrorix.kpop.ringtones.model.OriginStorage;
import com.dorrorix.kpop.ringtones.request.HttpGetService;
import com.dorrorix.kpop.ringtones.request.URLBuilder;

/**
 * Fetches the origin storage on a background thread when started and then every
 * storageInterval seconds, and points the download URLs at it. Paused and resumed with the
 * activities; cancelled when the app finishes.
 */
public class GetOriginStorageManager {
    private static final int DEFAULT_INTERVAL_SECONDS = 600;
    private static GetOriginStorageManager instance;

    private HandlerThread thread;
    private Handler handler;
    private boolean paused = false;

    private final Runnable fetch = new Runnable() {
        @Override
        public void run() {
            OriginStorage storage = HttpGetService.getOriginStorage();
            if (storage != null && !TextUtils.isEmpty(storage.getStorageOrigin())) {
                URLBuilder.getInstance().setStorageOrigin(storage.getStorageOrigin());
            }
            schedule();
        }
    };

    public static synchronized GetOriginStorageManager getInstance() {
        if (instance == null) {
            instance = new GetOriginStorageManager();
        }
        return instance;
    }

    private synchronized void schedule() {
        if (handler != null && !paused) {
            long interval = RingtonePreferences.getInstance().getInteger(
                    RingtonePreferences.ReferenceKey.ORIGIN_STORAGE_INTERVAL, DEFAULT_INTERVAL_SECONDS);
            handler.postDelayed(fetch, interval * 1000L);
        }
    }

    /**
     * Fetches at once; a second start while running does nothing.
     */
    public synchronized void startProcess() {
        if (thread != null) {
            return;
        }
        thread = new HandlerThread("GetOriginStorage");
        thread.start();
        handler = new Handler(thread.getLooper());
        paused = false;
        handler.post(fetch);
    }

    public synchronized void pauseProcess() {
        paused = true;
        if (handler != null) {
            handler.removeCallbacks(fetch);
        }
    }

    /**
     * Only a started process resumes; it fetches again at once.
     */
    public synchronized void resumeProcess() {
        if (handler != null && paused) {
            paused = false;
            handler.post(fetch);
        }
    }

    public synchronized void cancelProcess() {
        if (thread != null) {
            handler.removeCallbacks(fetch);
            thread.quit();
        }
        thread = null;
        handler = null;
    }
}

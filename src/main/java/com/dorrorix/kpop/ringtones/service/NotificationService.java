/*
 * Runs a single repeating check on a background HandlerThread: check calls notifyNext and posts
 * itself again after the returned delay.
 */
package com.dorrorix.kpop.ringtones.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.dorrorix.kpop.ringtones.common.Commons;

/**
 * Before API 23: posts the next notification on its own thread, then again after each
 * await_send.
 */
public class NotificationService extends Service {
    private HandlerThread thread;
    private Handler handler;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // Used when notifyNext throws, so the checks go on every 60 seconds.
            int delaySecond = 60;
            try {
                delaySecond = AlarmNotification.notifyNext(getApplicationContext());
            } catch (Exception e) {
                Commons.LOG(e, "NotificationService");
            }
            handler.postDelayed(this, delaySecond * 1000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("NotificationService");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the pending check first keeps a single chain when the service is started
        // several times; each start checks at once.
        handler.removeCallbacks(check);
        handler.post(check);
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops the pending check, which ends the chain.
        thread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

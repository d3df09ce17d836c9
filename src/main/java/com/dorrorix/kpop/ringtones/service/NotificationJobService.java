/*
 * Each job runs one notification check on a new thread and then schedules the next job with the
 * delay that the check returns.
 */
package com.dorrorix.kpop.ringtones.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.dorrorix.kpop.ringtones.common.Commons;

/**
 * Scheduled by Commons.scheduleJob (API 23+): posts the next notification on a background thread,
 * then schedules itself again after the config's await_send.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class NotificationJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The work continues after onStartJob returns true; jobFinished with false
                    // then ends the job without a retry, because the next run is scheduled here.
                    int delaySecond = AlarmNotification.notifyNext(getApplicationContext());
                    Commons.scheduleJob(getApplicationContext(), delaySecond);
                } catch (Exception e) {
                    Commons.LOG(e, "NotificationJobService");
                }
                // Also reached after an exception, which skips scheduleJob.
                jobFinished(params, false);
            }
        }.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A stopped job is not retried.
        return false;
    }
}

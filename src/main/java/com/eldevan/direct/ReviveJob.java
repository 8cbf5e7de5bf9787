/*
 * A JobScheduler job that repeats every 15 minutes and is persisted across reboots. Each run calls
 * HomeGuard.ensure to register the screen receiver again, since the registration dies with the
 * process, and then runs one due check.
 */
package com.eldevan.direct;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * 周期任务：进程被杀后由系统再拉起，重新布置守护并检查一次。
 */
public class ReviveJob extends JobService {

    static final int JOB_ID = 4242;
    /**
     * Fifteen minutes is the shortest periodic interval JobScheduler accepts.
     */
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    static void schedule(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // With no scheduler service, the app silently gets no revive job.
        if (js == null) return;
        // Scheduling under the same JOB_ID replaces an existing job, so repeated boots keep one
        // job; BootTest checks that exactly one is pending.
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, ReviveJob.class))
                .setPeriodic(PERIOD_MS)
                .setPersisted(true)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        HomeGuard.ensure(this);
        HomeGuard.checkNow(this);
        // false tells the system the work is done. Any bring-back that checkNow posts runs later
        // on the main looper, independent of the job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false asks for no retry, and the periodic schedule runs the job again anyway.
        return false;
    }
}

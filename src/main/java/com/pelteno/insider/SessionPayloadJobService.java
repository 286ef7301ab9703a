/*
 * Builds and runs a one-off Android background job for session payload work, with every failure
 * sent to SdkController.instance.logException. createJobInfo prepares the schedule, onStartJob
 * starts an IndexedRunnable thread with this service, index 19 and the job parameters, and
 * finishSessionJob ends the job without rescheduling.
 */
package com.pelteno.insider;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import dispatch.IndexedRunnable;

import java.util.Random;

public class SessionPayloadJobService extends JobService {

    public static final int DEFAULT_STATE = 0;

    /**
     * Returns null if building fails, so callers must check before scheduling.
     */
    public static JobInfo.Builder createJobInfo(Context context) {
        JobInfo.Builder builder = null;
        try {
            // Random job id in the range [1000000, 10000000)
            final int JOB_ID = new Random().nextInt(9000000) + 1000000;

            ComponentName componentName =
                    new ComponentName(context, SessionPayloadJobService.class);
             // The job may run 2000 ms after scheduling at the earliest, and by 7000 ms at the
             // latest even if no network is available.
             builder =
                    new JobInfo.Builder(JOB_ID, componentName)
                            .setMinimumLatency(2000)
                            .setOverrideDeadline(7000)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

            // The battery setter only exists from API 26, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setRequiresBatteryNotLow(false);
            }
        }catch (Exception exception){
            SdkController.instance.logException(exception);
            return null;
        }
        return builder;
    }

    public final void finishSessionJob(JobParameters jobParameters){
        try {
            // Passing false asks the scheduler not to retry this job.
            jobFinished(jobParameters, false);
            InsiderLogger.log(InsiderEvent.sessionPayloadServiceIsStopped, Log.INFO);
        } catch (Exception e) {
            SdkController.instance.logException(e);
        }
    }

    @Override
    public final boolean onStartJob(final JobParameters jobParameters) {
        try {
            // Returning true below keeps the job open until jobFinished is called.
            new Thread(new IndexedRunnable(this,19,jobParameters)).start();
        } catch (Exception e) {
            // If the thread cannot start, the job is closed at once rather than left open.
            finishSessionJob(jobParameters);
            SdkController.instance.logException(e);
        }
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters jobParameters) {
        // False means a job the system stops is not rescheduled.
        return false;
    }
}

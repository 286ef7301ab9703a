/*
 * Runs the real job service and worker against an endpoint and payload given as system properties,
 * printing each stage. It first stores both values in preferences, schedules the JobInfo, starts
 * the service by hand and waits for jobFinished. It then stores the payload again, sets up
 * WorkManager, schedules the worker and advances the main looper 13 seconds. The run passes only
 * if the job finished and the work ended SUCCEEDED.
 */
package com.pelteno.insider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The host run: does Android's part around the code, as JobScheduler and an app's WorkManager would.
 * Run as {@code mvn -q test -Dtest=SessionPayloadHost -Dendpoint=URL -Dpayload=JSON}; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionPayloadHost {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String payload = System.getProperty("payload");
        // What the SDK stores when a session ends.
        PrefsHelper.get(context, "Insider").edit()
                .putString("insider_session_stop", System.getProperty("endpoint"))
                .putString("stored_latest_session_data", payload)
                .commit();

        JobInfo jobInfo = SessionPayloadJobService.createJobInfo(context).build();
        // Under Robolectric, scheduling only records the job and does not start the service, so
        // onStartJob is called by hand below.
        int scheduled = context.getSystemService(JobScheduler.class).schedule(jobInfo);
        System.out.println("job " + jobInfo.getId() + " scheduled: " + (scheduled == JobScheduler.RESULT_SUCCESS));
        SessionPayloadJobService service = Robolectric.buildService(SessionPayloadJobService.class).create().get();
        // A true result means the job goes on after onStartJob returns; the tests require true.
        System.out.println("onStartJob: " + service.onStartJob(Android.jobParameters(jobInfo.getId())));
        boolean finished = Android.awaitFinished(service);
        System.out.println("job finished: " + finished);

        // The job has already removed the stored data, so it is written again for the worker.
        PrefsHelper.get(context, "Insider").edit().putString("stored_latest_session_data", payload).commit();
        Android.startWorkManager(context);
        SessionPayloadWorker.schedule(context);
        System.out.println("work scheduled: " + SessionPayloadWorker.request.getId());
        // Thirteen seconds is enough to pass the worker's delay, which the tests place between 11
        // and 13 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        // The future is already complete here because WorkManager's executors run inline, so get
        // does not wait.
        WorkInfo.State state = WorkManager.getInstance(context)
                .getWorkInfoById(SessionPayloadWorker.request.getId()).get().getState();
        System.out.println("work state: " + state);

        assertTrue(finished);
        assertEquals(WorkInfo.State.SUCCEEDED, state);
    }
}

/*
 * Test helpers that play the platform around the service and the worker. Robolectric shadows
 * report a validated network, WorkManager is installed with executors that run inline, and a poll
 * waits for the job's jobFinished call.
 */
package com.pelteno.insider;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Android's part, for tests and the host run: what WorkManager and JobScheduler do around the code. */
final class Android {

    /** A validated network and WorkManager set up as an app's would be, running its work inline. */
    static void startWorkManager(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Marks the active network as validated, as a connected device would report it.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Runnable::run)
                .setTaskExecutor(Runnable::run)
                .build();
        // Both executors run tasks on the calling thread, so work runs as soon as the main looper
        // is idled past its delay. setDelegate makes WorkManager.getInstance return this instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    static JobParameters jobParameters(int jobId) {
        // Parameters that carry only the job id; every other field is null, empty, zero or false.
        return new JobParameters(null, "", jobId, null, null, null, 0, false, false, false, null, null, null);
    }

    /** Waits, at most ten seconds, until the job's thread has called jobFinished. */
    static boolean awaitFinished(SessionPayloadJobService service) throws InterruptedException {
        // 1000 polls of 10 ms give the ten-second limit. The check is repeated after the loop so
        // that a finish during the last sleep still counts.
        for (int i = 0; i < 1000 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
        return shadowOf(service).getIsJobFinished();
    }
}

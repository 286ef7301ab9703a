package com.dexterous.flutterlocalnotifications;

import android.app.job.JobInfo;

public final class a_2 {

    /** The job setting that needs Android O. */
    public static void u(JobInfo.Builder builder) {
        builder.setRequiresBatteryNotLow(false);
    }
}

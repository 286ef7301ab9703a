/*
 * Sends a saved session-stop payload as deferred background work. `schedule` enqueues the shared
 * request under one unique name. Once a network is connected, `doWork` reads the JSON saved under
 * "stored_latest_session_data", deletes that key, and posts the payload as a STOP request.
 * `doWork` returns success on every path that returns.
 */
package com.pelteno.insider

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.Worker
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class SessionPayloadWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        InsiderLogger.log(InsiderEvent.sessionPayloadWorkerStarted, Log.INFO)

        val sp = PrefsHelper.get(applicationContext, "Insider")
        val storedData = sp.getString("stored_latest_session_data", null)

        // The disabled-SDK exit applies only when nothing is saved, so saved data is still sent
        // while the SDK is disabled. An error from the check is logged and the run continues.
        if (storedData.isNullOrEmpty()) {
            try {
                if (SdkController.instance.isDisabled) {
                    InsiderLogger.log(
                        InsiderEvent.sessionPayloadWorkerStopped,
                        Log.INFO,
                        "SDK is disabled and no stored data"
                    )
                    return Result.success()
                }
            } catch (e: Exception) {
                SdkController.instance.logException(e)
            }
        }

        // `commit` removes the key synchronously before parsing and sending, so each payload is
        // consumed once and is not kept if parsing or sending fails.
        sp.edit().remove("stored_latest_session_data").commit()

        // Malformed JSON is logged and then handled like missing data.
        val latestData: JSONObject? = try {
            if (!storedData.isNullOrEmpty()) JSONObject(storedData) else null
        } catch (e: Exception) {
            SdkController.instance.logException(e)
            null
        }

        // An empty object such as {} also takes the nothing-to-send branch.
        if (latestData != null && latestData.length() != 0) {
            InsiderLogger.log(InsiderEvent.sessionPayloadWorkerSendingData, Log.INFO)
            InsiderLogger.log(InsiderEvent.sessionStopRequest, Log.INFO, storedData)

            val endpoint = RequestSender.getEndpoint(
                applicationContext,
                "insider_custom_endpoint",
                "insider_session_custom_stop",
                "insider_session_stop"
            )

            RequestSender.send(
                endpoint,
                latestData,
                applicationContext,
                true,
                RequestType.STOP
            )

            InsiderLogger.log(InsiderEvent.sessionPayloadWorkerStopped, Log.INFO)
            return Result.success()
        } else {
            InsiderLogger.log(InsiderEvent.sessionPayloadWorkerNothingToSend, Log.INFO)
            InsiderLogger.log(InsiderEvent.sessionPayloadWorkerStopped, Log.INFO)
            return Result.success()
        }
    }

    companion object {
        /**
         * This one request is built once and reused by every `schedule` call, and it waits 12
         * seconds before running.
         */
        @JvmField
        val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(
            SessionPayloadWorker::class.java
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInitialDelay(12L, TimeUnit.SECONDS)
            .build()

        @JvmStatic
        fun schedule(context: Context) {
            // REPLACE cancels any unfinished work under this name, so repeated calls restart the
            // 12-second wait.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "__session_payload_worker",
                ExistingWorkPolicy.REPLACE,
                request
            )
            InsiderLogger.log(InsiderEvent.sessionPayloadWorkerScheduled, Log.INFO)
        }
    }
}

/*
 * Names of session payload job and worker events, logged by their constant names.
 */
package com.pelteno.insider;

public enum InsiderEvent {
    sessionPayloadWorkerScheduled,
    sessionPayloadWorkerStarted,
    sessionPayloadWorkerSendingData,
    sessionStopRequest,
    sessionPayloadWorkerNothingToSend,
    sessionPayloadWorkerStopped,
    sessionPayloadServiceIsStopped
}

/*
 * A Runnable that chooses its work by an int kind and casts the untyped target and argument to
 * what that kind needs. Kind 19 reads the stored session JSON, deletes it, and POSTs it
 * synchronously to the stop endpoint. It then tells the SessionPayloadJobService that the job with
 * the given JobParameters is done. Any other kind does nothing.
 */
package dispatch;

import android.app.job.JobParameters;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelteno.insider.PrefsHelper;
import com.pelteno.insider.RequestSender;
import com.pelteno.insider.RequestType;
import com.pelteno.insider.SdkController;
import com.pelteno.insider.SessionPayloadJobService;

import org.json.JSONObject;

/** Runs the work of the given kind on its target. */
public final class IndexedRunnable implements Runnable {

    private final Object target;
    private final int kind;
    private final Object arg;

    public IndexedRunnable(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 19: {
                // Sends the stored session payload, then finishes the job whatever happened.
                SessionPayloadJobService service = (SessionPayloadJobService) target;
                try {
                    SharedPreferences sp = PrefsHelper.get(service, "Insider");
                    String storedData = sp.getString("stored_latest_session_data", null);
                    // The entry is removed before it is parsed or sent, so malformed or unsendable
                    // data is dropped rather than retried. commit writes before returning.
                    sp.edit().remove("stored_latest_session_data").commit();
                    JSONObject latestData = TextUtils.isEmpty(storedData) ? null : new JSONObject(storedData);
                    // A missing or empty string, or an empty object such as {}, sends nothing.
                    // Malformed JSON throws from the constructor into the catch below.
                    if (latestData != null && latestData.length() != 0) {
                        String endpoint = RequestSender.getEndpoint(service, "insider_custom_endpoint",
                                "insider_session_custom_stop", "insider_session_stop");
                        // sync is true, so the POST has finished before the finally block ends the
                        // job.
                        RequestSender.send(endpoint, latestData, service, true, RequestType.STOP);
                    }
                } catch (Exception e) {
                    SdkController.instance.logException(e);
                } finally {
                    service.finishSessionJob((JobParameters) arg);
                }
                break;
            }
            default:
                break;
        }
    }
}

/*
 * Robolectric tests for the session payload path. A local HttpServer records each request's path
 * and body. Each test stores a payload, runs either the worker through WorkManager or the job
 * service directly, then checks what arrived and what is left in preferences. setUp points the
 * default stop key at the server, and tearDown resets the shared isDisabled flag.
 */
package com.pelteno.insider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SessionPayloadTest {

    private static final String PAYLOAD = "{\"session_id\":\"s1\",\"duration\":42}";

    /**
     * The server's handler thread adds to this list while the test thread reads it, hence a
     * thread-safe list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String url;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // -1 means the response has no body; the sender only logs the status code.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        context = RuntimeEnvironment.getApplication();
        prefs = PrefsHelper.get(context, "Insider");
        // insider_custom_endpoint is left unset, so getEndpoint reads this key.
        prefs.edit().putString("insider_session_stop", url + "/stop").commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // isDisabled lives on the shared singleton and would leak into later tests if it were not
        // reset.
        SdkController.instance.isDisabled = false;
    }

    private void store(String payload) {
        prefs.edit().putString("stored_latest_session_data", payload).commit();
    }

    private static void idleSeconds(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void startJob() throws InterruptedException {
        SessionPayloadJobService service = Robolectric.buildService(SessionPayloadJobService.class).create().get();
        // onStartJob must return true, and jobFinished must come within ten seconds.
        assertTrue(service.onStartJob(Android.jobParameters(1234567)));
        assertTrue(Android.awaitFinished(service));
    }

    @Test
    public void scheduledWorkerSendsStoredPayloadOnceAfterTwelveSeconds() {
        Android.startWorkManager(context);
        store(PAYLOAD);
        SessionPayloadWorker.schedule(context);

        // Nothing has arrived at 11 s and exactly one POST has arrived at 13 s, which places the
        // worker's delay between the two.
        idleSeconds(11);
        assertTrue(received.isEmpty());
        idleSeconds(2);
        assertEquals(List.of("/stop " + PAYLOAD), received);
        // The stored data is gone after a send, so a later run cannot send it twice.
        assertFalse(prefs.contains("stored_latest_session_data"));
    }

    @Test
    public void jobInfoDescribesTheSessionPayloadJob() {
        JobInfo info = SessionPayloadJobService.createJobInfo(context).build();

        assertTrue(info.getId() >= 1000000 && info.getId() < 10000000);
        // The job may start after 2 s, must start by 7 s and needs any network.
        assertEquals(2000, info.getMinLatencyMillis());
        assertEquals(7000, info.getMaxExecutionDelayMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, info.getNetworkType());
        assertEquals(new ComponentName(context, SessionPayloadJobService.class), info.getService());
    }

    @Test
    public void startedJobSendsStoredPayloadAndFinishes() throws InterruptedException {
        store(PAYLOAD);

        startJob();

        assertEquals(List.of("/stop " + PAYLOAD), received);
        assertFalse(prefs.contains("stored_latest_session_data"));
    }

    @Test
    public void workerStopsEarlyWhenDisabledWithNothingStored() {
        // Disabled with nothing stored, the worker only logs the stop message below and sends
        // nothing.
        SdkController.instance.isDisabled = true;
        Android.startWorkManager(context);
        SessionPayloadWorker.schedule(context);
        idleSeconds(13);

        assertTrue(received.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Insider").stream().anyMatch(
                log -> log.msg.equals("sessionPayloadWorkerStopped: SDK is disabled and no stored data")));
    }

    @Test
    public void workerSendsNothingForEmptyOrMalformedPayloadAndRemovesIt() {
        Android.startWorkManager(context);
        // "{}" parses but is empty, and "{not json" fails to parse. Both must be removed, and
        // neither may be sent.
        for (String payload : new String[] {"{}", "{not json"}) {
            store(payload);
            SessionPayloadWorker.schedule(context);
            idleSeconds(13);
            // The payload is the assertion message, so a failure names the case.
            assertFalse(payload, prefs.contains("stored_latest_session_data"));
        }
        assertTrue(received.isEmpty());
    }

    @Test
    public void customEndpointFlagPicksTheCustomUrl() throws InterruptedException {
        // With the flag set, getEndpoint reads insider_session_custom_stop instead of
        // insider_session_stop.
        prefs.edit().putBoolean("insider_custom_endpoint", true)
                .putString("insider_session_custom_stop", url + "/custom").commit();
        store(PAYLOAD);

        startJob();

        assertEquals(List.of("/custom " + PAYLOAD), received);
    }

    @Test
    public void unreachableEndpointIsLoggedAndTheJobStillFinishes() throws Exception {
        int closedPort;
        // The port is bound and then closed, which leaves a port with most likely no listener, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        prefs.edit().putString("insider_session_stop", "http://127.0.0.1:" + closedPort + "/stop").commit();
        store(PAYLOAD);

        startJob();

        // post's catch passes the ConnectException to logException, which logs it with its
        // throwable under Insider. startJob has already shown that the job still finished.
        assertTrue(ShadowLog.getLogsForTag("Insider").stream().anyMatch(
                log -> log.throwable instanceof ConnectException));
    }
}

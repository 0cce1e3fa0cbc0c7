/*
 * Runs the app's ApplicationInitTask and LoginUserTask against a loopback HTTP server that answers
 * every request with the status and body the current test has put in static fields. Each test then
 * checks which ServiceTaskCallback methods a Recorder saw, and what result it received. The server
 * starts once per class on a port the OS picks. Before each test, WebClient.WS is pointed at that
 * port and a fresh Robolectric Activity is built. finish must run after execute so that the
 * background work and the main-looper delivery have both completed before any assertion.
 */
package com.privodex.services.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privodex.model.Session;
import com.privodex.services.functionmanager.ApplicationInitResult;
import com.privodex.services.functionmanager.ApplicationInitTask;
import com.privodex.services.usermanager.LoginUserResult;
import com.privodex.services.usermanager.LoginUserTask;
import com.privodex.utils.AppPreferences;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** JSONClient's handling of a reply, through real Tasks against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class JSONClientTest {

    /**
     * Started once in startServer and stopped in stopServer, so every test in the class shares one
     * server and its port.
     */
    private static HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile; the
     * handler uses whatever values were set last.
     */
    private static volatile int replyStatus;
    /**
     * Must be set before a task runs, since the handler calls getBytes on it; the empty string is
     * a valid value and sends no body bytes.
     */
    private static volatile String replyBody;
    /**
     * Records the request URI (path and query) of the latest request, so a test can check what the
     * task asked for.
     */
    private static volatile String lastPath;

    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 makes the OS choose a free port; pointAppAtServer reads it back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context on "/" catches every path, so any URL the task builds under WS reaches
        // this handler.
        server.createContext("/", (HttpExchange exchange) -> {
            lastPath = exchange.getRequestURI().toString();
            byte[] bytes = replyBody.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is the UTF-8 byte count, not the character count. For the empty body it
            // is 0, which this JDK server treats as chunked encoding with nothing written.
            exchange.sendResponseHeaders(replyStatus, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void pointAppAtServer() {
        // WS is static, so it is reset before every test; the port is only known once startServer
        // has run.
        WebClient.WS = "http://127.0.0.1:" + server.getAddress().getPort() + "/mobile/v1/";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void okReplyReachesOnSuccessParsed() {
        replyStatus = 200;
        // Two countries are returned, and the build's country code selects "ar" among them. The
        // token is sent with a "Bearer " prefix.
        replyBody = "{\"LoginSystemResult\":{\"APIToken\":\"Bearer tok123\",\"cities\":\"server\",\"countryEnabledSms\":\"ar\"},"
                + "\"countries\":[{\"id\":1,\"shortName\":\"uy\",\"name\":\"Uruguay\"},"
                + "{\"id\":2,\"shortName\":\"ar\",\"name\":\"Argentina\"}]}";
        Session session = new Session();
        Recorder<ApplicationInitResult> recorder = new Recorder<>();
        ApplicationInitTask task = new ApplicationInitTask(activity, session);
        task.setCallback(recorder);
        task.execute("");
        finish(task);

        assertEquals("[onSuccess]", recorder.calls.toString());
        assertEquals(200, recorder.result.responseCode);
        assertEquals(2, recorder.result.getCountries().size());
        // Checks both the path under /mobile/v1/ and the app=android query that the init task
        // adds.
        assertEquals("/mobile/v1/functions/appInit?app=android", lastPath);
        // the build's country (country_code "ar") is the one selected, and the token is stored
        assertEquals("Argentina", session.getSelectedCountry().getName());
        // The stored token is expected without the "Bearer" prefix the reply carried; trim drops
        // any surrounding space before the comparison.
        assertEquals("tok123", AppPreferences.getApiToken(activity).trim());
    }

    @Test
    public void badRequestWithKnownCodeReachesOnSuccessWithThatCode() {
        replyStatus = 400;
        replyBody = "{\"code\": \"USR_INVALID_CREDENTIALS\"}";
        Recorder<LoginUserResult> recorder = new Recorder<>();
        LoginUserTask task = new LoginUserTask(activity);
        task.setCallback(recorder);
        // The seven arguments are passed as LoginUserTask.execute takes them: e-mail, password,
        // two nulls, a flag, a country name and a country id.
        task.execute("someone@example.com", "wrong", null, null, false, "Argentina", 2L);
        finish(task);

        assertEquals("[onSuccess]", recorder.calls.toString());
        // A 400 reply with a code the task knows is expected to reach onSuccess, with the HTTP
        // status and the code in msg, not onFail.
        assertEquals(400, recorder.result.responseCode);
        assertEquals("USR_INVALID_CREDENTIALS", recorder.result.msg);
    }

    @Test
    public void forbiddenReachesOnRefreshToken() {
        replyStatus = 403;
        replyBody = "{\"code\": \"EXPIRED_TOKEN\"}";
        Recorder<ApplicationInitResult> recorder = new Recorder<>();
        ApplicationInitTask task = new ApplicationInitTask(activity, new Session());
        task.setCallback(recorder);
        task.execute("");
        finish(task);

        assertEquals("[onRefreshToken]", recorder.calls.toString());

        // with no body to read a code from, as well
        replyBody = "";
        Recorder<ApplicationInitResult> bodiless = new Recorder<>();
        ApplicationInitTask again = new ApplicationInitTask(activity, new Session());
        again.setCallback(bodiless);
        again.execute("");
        finish(again);

        assertEquals("[onRefreshToken]", bodiless.calls.toString());
    }

    @Test
    public void notFoundWithAnotherCodeReachesOnSuccessAsAFailure() {
        replyStatus = 404;
        replyBody = "{\"code\": \"USR_NOT_FOUND\"}";
        Recorder<LoginUserResult> recorder = new Recorder<>();
        LoginUserTask task = new LoginUserTask(activity);
        task.setCallback(recorder);
        task.execute("someone@example.com", "secret", null, null, false, "Argentina", 2L);
        finish(task);

        assertEquals("[onSuccess]", recorder.calls.toString());
        // A 404 with a code outside the known ones is expected to reach onSuccess with
        // responseCode left at 0.
        assertEquals(0, recorder.result.responseCode);
    }

    @Test
    public void unreadableReplyFailsOnce() {
        replyStatus = 200;
        replyBody = "<html>busy</html>";
        Recorder<ApplicationInitResult> recorder = new Recorder<>();
        ApplicationInitTask task = new ApplicationInitTask(activity, new Session());
        task.setCallback(recorder);
        task.execute("");
        finish(task);

        // Comparing the whole list proves exactly one callback ran: a body that is not JSON gives
        // onFail once, not onFail plus another call.
        assertEquals("[onFail]", recorder.calls.toString());
    }

    /** Waits for the task's background work, then lets the main looper deliver its result. */
    private static void finish(JSONClient<?> task) {
        try {
            // Blocks up to 20 seconds for the background part. A timeout or an exception thrown
            // inside the task surfaces as an AssertionError, so the test fails rather than hangs.
            task.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Runs whatever the task posted to the main looper, which is where the callback methods
        // are reached; without this the Recorder would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the callback methods the task reached. */
    private static class Recorder<T> implements ServiceTaskCallback<T> {
        /**
         * Callbacks may arrive from a thread other than the test's, so a thread-safe list is used;
         * its toString gives the "[onSuccess]" form the tests compare against.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Only onSuccess sets this; it stays null when onFail or onRefreshToken was the method
         * reached.
         */
        volatile T result;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            calls.add("onSuccess");
        }

        @Override
        public void onFail() {
            calls.add("onFail");
        }

        @Override
        public void onRefreshToken() {
            calls.add("onRefreshToken");
        }
    }
}

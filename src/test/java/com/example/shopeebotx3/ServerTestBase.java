package com.example.shopeebotx3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Runs the app under Robolectric against a local server at the server.url that the build sets. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected final MockWebServer server = new MockWebServer();
    /** The answer for each path; a path without one gets a 404. */
    protected final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Concurrent collections because the dispatcher runs on the server's own threads while tests
     * read them on the test thread.
     */
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                MockResponse answer = answers.get(request.getPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        // Only the port is taken from server.url, so the build's address must point at this
        // loopback interface for the app's requests to land here.
        server.start(InetAddress.getByName("127.0.0.1"), URI.create(System.getProperty("server.url")).getPort());
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    protected void answer(String path, String json) {
        answers.put(path, new MockResponse().setBody(json));
    }

    protected void logIn() {
        // commit writes synchronously, so the values are in place before an activity built right
        // after reads them.
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit()
                .putString("username", "budi").putString("password", "rahasia").putString("hwid", "HW-1").commit();
    }

    /** The bodies of the requests made so far to a path. */
    protected String bodiesTo(String path) {
        StringBuilder bodies = new StringBuilder();
        for (RecordedRequest request : requests) {
            // The body buffer is cloned so reading it leaves the recorded request intact for later
            // calls; a path with no requests gives an empty string.
            if (path.equals(request.getPath())) bodies.append(request.getBody().clone().readUtf8());
        }
        return bodies.toString();
    }

    protected String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected int color(View view, int id) {
        return ((TextView) view.findViewById(id)).getCurrentTextColor();
    }

    /** Lets the app's network callbacks reach the main thread until the condition holds. */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 passes with 10 ms sleeps, roughly five seconds plus idle time, before the
        // test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}

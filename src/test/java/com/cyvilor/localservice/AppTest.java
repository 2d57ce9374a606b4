/*
 * Base for Robolectric tests. start() grants permissions and launches the service, get() calls its
 * web server on port 8011 over real HTTP, and idle() and waitFor() run queued main-looper work.
 * The server is stopped after each test so the next test can bind the port again.
 */
package com.cyvilor.localservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    LocalService service;

    LocalService start() throws Exception {
        Phone.grantAll();
        return service = Phone.launch();
    }

    @After
    public void stopServer() {
        if (service != null)
            service.getWebServer().stop();
    }

    static int status;

    static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8011" + path).openConnection();
        status = c.getResponseCode();
        // Responses of 400 and above are read from the error stream, since getInputStream throws
        // for them.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 100 times with 50 ms between tries, about five seconds, and returns
        // silently if the condition never holds.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
    }
}

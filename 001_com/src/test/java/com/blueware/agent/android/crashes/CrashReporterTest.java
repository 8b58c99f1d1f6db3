package com.blueware.agent.android.crashes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrovo.agent.android.PelroVoAgent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An uncaught exception is stored and POSTed to /mobile/android_crash, or kept for CrashBatchSender. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private final List<String> received = new CopyOnWriteArrayList<String>();

    private HttpServer server;

    private void startCollector() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mobile/android_crash", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) {
                    body.write(b);
                }
                received.add(body.toString("UTF-8"));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        PelroVoAgent.start(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void crashThread(String message) throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException(message);
            }
        });
        thread.start();
        thread.join();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void uncaughtExceptionIsSentOrKeptUntilTheCollectorAnswers() throws Exception {
        startCollector();
        CrashReporter reporter = (CrashReporter) Thread.getDefaultUncaughtExceptionHandler();
        crashThread("first crash");
        assertEquals(1, received.size());
        assertTrue(received.get(0).contains("first crash"));
        assertTrue(CrashReporter.getCrashStore(reporter).fetchAll().isEmpty());

        server.stop(0);
        crashThread("second crash");
        assertEquals(1, CrashReporter.getCrashStore(reporter).fetchAll().size());

        startCollector();
        new CrashBatchSender(reporter).run();
        for (int i = 0; i < 50 && !CrashReporter.getCrashStore(reporter).fetchAll().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(CrashReporter.getCrashStore(reporter).fetchAll().isEmpty());
        assertEquals(2, received.size());
        assertTrue(received.get(1).contains("second crash"));
    }
}

package com.pelrovo.agent.android.ruem.callback;

import com.pelrovo.agent.android.ruem.TestApp;
import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.PelroVoAgent;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import collector.Collector;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.http.GET;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Requests made through the Callback / OkCallback hooks, the way instrumented app code calls them, against a
 * local server; each ends as one event in the report the collector stand-in receives, and the app keeps its result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class WebRequestMonitoringTest {
    private HttpServer server;
    private String base;
    /** The agent's request tag header each path arrived with. */
    private final Map<String, String> tags = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String tag = exchange.getRequestHeaders().getFirst(PelroVoAgent.getRequestTagHeader());
            tags.put(exchange.getRequestURI().getPath(), tag == null ? "" : tag);
            byte[] body = "hello".getBytes("UTF-8");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (int i = 0; i < 200 && !AgentCore.isHttpCollectEnabled(); i++) {
            Thread.sleep(50); // the agent collects once the collector's settings are applied
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void httpUrlConnectionGet() throws Exception {
        // the test app's properties filter /secret out: made first, it would be in the report of /huc or before it
        HttpURLConnection secret = (HttpURLConnection) Callback.openConnection(androidUrl(base + "/secret").openConnection());
        assertEquals("hello", read(Callback.getInputStream(secret)));
        HttpURLConnection conn = (HttpURLConnection) Callback.openConnection(androidUrl(base + "/huc").openConnection());
        assertEquals(HttpURLConnection.HTTP_OK, Callback.getResponseCode(conn));
        assertEquals("hello", read(Callback.getInputStream(conn)));

        JSONObject event = oneEvent("http", "url", base + "/huc");
        assertEquals("GET", event.getString("method"));
        assertEquals(HttpURLConnection.HTTP_OK, event.getInt("statusCode"));
        assertTrue(event.getLong("bytesSent") > 0 && event.getLong("bytesReceived") > 0);
        assertTrue(events("http", "url", base + "/secret").isEmpty());
    }

    @Test
    public void requestToClosedPortIsAFailedRequestAndTheAppGetsItsException() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/down";
        closed.close();
        HttpURLConnection conn = (HttpURLConnection) Callback.openConnection(androidUrl(url).openConnection());
        try {
            Callback.getResponseCode(conn);
            fail("the app must get its ConnectException");
        } catch (ConnectException expected) {
            // the app's own exception
        }

        JSONObject event = oneEvent("http", "url", url);
        assertEquals(BaseRequestState.ERROR_CONNECT, event.getInt("errorCode"));
        assertTrue(!event.has("statusCode"));

        try {
            Callback.execute(new DefaultHttpClient(), new HttpGet(url + "/apache"));
            fail("the app must get its ConnectException");
        } catch (ConnectException expected) {
            // HttpHostConnectException
        }
        assertEquals(BaseRequestState.ERROR_CONNECT, oneEvent("http", "url", url + "/apache").getInt("errorCode"));
    }

    @Test
    public void apacheHttpClientExecuteWithAndWithoutResponseHandler() throws Exception {
        HttpGet get = new HttpGet(base + "/apache");
        Callback.newInstance(get);
        HttpResponse response = Callback.execute(new DefaultHttpClient(), get);
        assertEquals("hello", EntityUtils.toString(response.getEntity()));

        HttpGet handled = new HttpGet(base + "/handler");
        Callback.newInstance(handled);
        Object body = Callback.execute(new DefaultHttpClient(), handled, new ResponseHandler<String>() {
            @Override
            public String handleResponse(HttpResponse r) throws IOException {
                Callback.handleResponse_ENTER(this, r);
                return EntityUtils.toString(r.getEntity());
            }
        });
        assertEquals("hello", body);

        // a client of another class than DefaultHttpClient: no byte counts, still one event
        HttpGet subclassed = new HttpGet(base + "/subclass");
        Callback.newInstance(subclassed);
        Callback.execute(new DefaultHttpClient() { }, subclassed);
        assertEquals(HttpURLConnection.HTTP_OK, oneEvent("http", "url", base + "/subclass").getInt("statusCode"));

        for (String path : new String[] {"/apache", "/handler"}) {
            JSONObject event = oneEvent("http", "url", base + path);
            assertEquals("GET", event.getString("method"));
            assertEquals(HttpURLConnection.HTTP_OK, event.getInt("statusCode"));
            assertTrue(event.getLong("bytesSent") > 0 && event.getLong("bytesReceived") > 0);
        }
    }

    @Test
    public void socketSessionEndsAtClose() throws Exception {
        final ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket peer = echo.accept()) {
                byte[] buf = new byte[4];
                int n = peer.getInputStream().read(buf);
                peer.getOutputStream().write(buf, 0, n);
            } catch (IOException ignored) {
                // the test fails on the client side
            }
        }).start();

        Socket socket = new Socket();
        Callback.connect(socket, new InetSocketAddress("127.0.0.1", echo.getLocalPort()));
        Callback.write(Callback.getOutputStream(socket), "ping".getBytes("UTF-8"));
        byte[] buf = new byte[4];
        assertEquals(4, Callback.read(Callback.getInputStream(socket), buf));
        assertEquals("ping", new String(buf, "UTF-8"));
        Callback.close(socket);
        echo.close();

        JSONObject event = oneEvent("socket", "port", String.valueOf(echo.getLocalPort()));
        assertEquals("127.0.0.1", event.getString("ip"));
    }

    @Test
    public void socketErrorsReachTheApp() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        InetSocketAddress down = new InetSocketAddress("127.0.0.1", closed.getLocalPort());
        closed.close();
        try {
            Callback.connect(new Socket(), down);
            fail("the app must get its ConnectException");
        } catch (ConnectException expected) {
            // the app's own exception
        }

        final ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket socket = new Socket();
        Callback.connect(socket, new InetSocketAddress("127.0.0.1", peer.getLocalPort()));
        InputStream in = Callback.getInputStream(socket);
        OutputStream out = Callback.getOutputStream(socket);
        Callback.close(socket);
        peer.close();
        try {
            Callback.getInputStream(socket);
            fail("a closed socket has no input stream");
        } catch (SocketException expected) {
            // Socket is closed
        }
        try {
            Callback.read(in, new byte[4]);
            fail("reading a closed socket must fail");
        } catch (SocketException expected) {
            // Socket closed
        }
        try {
            Callback.write(out, "ping".getBytes("UTF-8"));
            fail("writing a closed socket must fail");
        } catch (SocketException expected) {
            // Socket closed
        }
    }

    @Test
    public void postParameterIsReadAtItsOwnNameAndDecoded() throws Exception {
        HttpPost post = new HttpPost(base + "/form");
        post.setEntity(new StringEntity("username=a%26b&name=x%3Dy&bad=%zz"));
        assertEquals("x=y", PostBodyParser.getPostParameter("name", post));
        assertEquals("a&b", PostBodyParser.getPostParameter("username", post));
        assertEquals(null, PostBodyParser.getPostParameter("bad", post));

        post.setEntity(new StringEntity("name=x") {
            @Override
            public long getContentLength() {
                return -1; // a length the entity does not know
            }
        });
        assertEquals("x", PostBodyParser.getPostParameter("name", post));
    }

    @Test
    public void okHttp3ExecuteAndEnqueue() throws Exception {
        // an app interceptor that rebuilds the request: the agent still finds and tags it
        OkHttpClient client = OkCallback.newInstance(new OkHttpClient.Builder().addInterceptor(
                chain -> chain.proceed(chain.request().newBuilder().header("X-App", "1").build())));
        okhttp3.Response response = OkCallback.execute(client.newCall(new okhttp3.Request.Builder().url(base + "/ok3").build()));
        assertEquals("hello", response.body().string());

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> body = new AtomicReference<>();
        OkCallback.enqueue(client.newCall(new okhttp3.Request.Builder().url(base + "/ok3async").build()),
                new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        OkCallback.onFailure_ENTER(call, e);
                        done.countDown();
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response r) throws IOException {
                        OkCallback.onResponse_ENTER(call, r);
                        body.set(r.body().string());
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("hello", body.get());

        assertTaggedWithOneEvent("/ok3");
        assertTaggedWithOneEvent("/ok3async");
    }

    interface Api {
        @GET("retrofit")
        retrofit2.Call<ResponseBody> get();
    }

    @Test
    public void retrofitExecute() throws Exception {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(base + "/")
                .client(OkCallback.newInstance(new OkHttpClient.Builder())).build();
        retrofit2.Response<?> response = OkCallback.execute(retrofit.create(Api.class).get());
        assertEquals("hello", ((ResponseBody) response.body()).string());
        assertTaggedWithOneEvent("/retrofit");
    }

    @Test
    public void okHttp2Call() throws Exception {
        com.squareup.okhttp.Call call = OkCallback2.newCall(new com.squareup.okhttp.OkHttpClient(),
                new com.squareup.okhttp.Request.Builder().url(base + "/ok2").build());
        assertEquals("hello", call.execute().body().string());
        assertTaggedWithOneEvent("/ok2");
    }

    /** The request reached the server with the agent's tag and ended as one event with its status. */
    private void assertTaggedWithOneEvent(String path) throws Exception {
        assertTrue(path + " untagged", tags.get(path).length() > 0);
        JSONObject event = oneEvent("http", "url", base + path);
        assertEquals("GET", event.getString("method"));
        assertEquals(HttpURLConnection.HTTP_OK, event.getInt("statusCode"));
    }

    /** Waits for a report holding the event, then returns it, checking that no report holds a second one. */
    private static JSONObject oneEvent(String key, String field, String value) throws Exception {
        TestApp.awaitReport(key, field, value);
        List<JSONObject> found = events(key, field, value);
        assertEquals(key + " events for " + value, 1, found.size());
        return found.get(0);
    }

    /** The events of the array {@code key} with {@code field}={@code value} in the reports received so far. */
    private static List<JSONObject> events(String key, String field, String value) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (Collector.Received r : TestApp.collector.received()) {
            JSONArray events = r.path.equals("/mi/dc/v3/action/report") ? new JSONObject(r.body).optJSONArray(key) : null;
            for (int i = 0; events != null && i < events.length(); i++) {
                if (value.equals(events.getJSONObject(i).optString(field))) {
                    found.add(events.getJSONObject(i));
                }
            }
        }
        return found;
    }

    /** A URL served by Android's own HttpURLConnection implementation, as URL.openConnection() is on a device. */
    private static URL androidUrl(String spec) throws Exception {
        return new URL(null, spec, (URLStreamHandler) Class.forName("com.android.okhttp.HttpHandler").newInstance());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}

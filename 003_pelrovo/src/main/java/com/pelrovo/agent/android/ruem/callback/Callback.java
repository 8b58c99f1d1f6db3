/*
 * Static entry points that instrumented app code calls around Activity lifecycle callbacks,
 * HttpURLConnection, Apache HttpClient execute calls, raw socket streams with their readers and
 * writers, UI listeners and WebView client installation. Most network hooks build one state object
 * (HttpUrlConnectionState, HttpRequestState or SocketRequestState) in PRE_EXEC, hand it to
 * WebRequestHooks, make the real call, then move the same object to POST_EXEC_OK or POST_EXEC_ERR
 * and hand it over again, usually rethrowing the caller's exception. WebRequestHooks is
 * initialized lazily by the first intercepted Application or Activity onCreate. HttpURLConnection
 * bodies are wrapped in a ConnectionSink whose close or error sends the final update, and
 * ResponseHandler requests are completed in handleResponse_ENTER, looked up by handler. WebView
 * clients are wrapped so a JavaScript agent is injected when a page finishes loading.
 */
package com.pelrovo.agent.android.ruem.callback;

import static com.pelrovo.cordova.agent.android.util.ReflectionUtils.getFieldValue;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.http.AndroidHttpClient;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;

import com.pelrovo.agent.android.ruem.agent.session.Session;
import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.JsNativeBridge;
import com.pelrovo.agent.android.ruem.agent.crash.CrashCatcher;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.agent.SocketBean;
import com.pelrovo.agent.android.ruem.app.AgentRuntime;
import com.pelrovo.agent.android.ruem.callback.AgentConstants.CallbackPhase;
import com.pelrovo.agent.android.ruem.callback.AgentConstants.NetworkOperation;
import com.pelrovo.agent.android.ruem.callback.WebRequestHooks.ActionType;
import com.pelrovo.agent.android.ruem.util.AgentUtils;
import com.pelrovo.agent.android.ruem.util.JsAgentUtils;
import com.pelrovo.agent.android.ruem.util.SharedPreferenceUtil;
import com.pelrovo.agent.android.ruem.util.WebUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLConnection;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 回调函数，用于extends 或者innerClass的匿名类
 */
public final class Callback {

    /**
     * The tag is the shared agent prefix followed by this class's simple name, so every log line
     * from these hooks ends in "Callback" and can be filtered together.
     */
    private static final String LOG_TAG = AgentConstants.AGENT_TAG + Callback.class.getSimpleName();
    
    /**
     * Reflective getTitle cache used by getView for menu item objects that are not
     * android.view.MenuItem. getView replaces it whenever the next object is not an instance of
     * the cached method's declaring class, so one lookup serves a run of items of the same type.
     */
    private static Method menuItemGetTitleMethod;

    /**
     * Intercepts Application.onCreate callback.
     * 
     * @param application {@link android.app.Application}
     */
    public static void onCreate(Application application) {
        // Only the first intercepted creation initializes anything. Once
        // WebRequestHooks.initialized is set, later Application or Activity creations skip setup,
        // and a null application is ignored rather than initialized without a context.
        if (!WebRequestHooks.initialized.get() && application != null) {
            if (Constants.DEBUG) {
                Utility.zlogD(LOG_TAG, "Initializing from application onCreate");
            }
            // Preferences are initialized ahead of the hooks on this path. The Activity fallback
            // below initializes only the hooks, so an app whose Application.onCreate is never
            // intercepted never reaches SharedPreferenceUtil.init here.
            SharedPreferenceUtil.init(application.getApplicationContext());
            WebRequestHooks.initialize(application.getApplicationContext());
        }
    }

    /**
     * 拦截onCreate函数
     * 
     * @param activity {@link android.app.Activity}
     * @param bundle {@link android.app.Activity#onCreate(Bundle)}
     */
    public static void onCreate(Activity activity, Bundle bundle) {
        // Fallback for apps whose Application.onCreate is not intercepted. It passes the
        // application context rather than the Activity itself.
        if (!WebRequestHooks.initialized.get() && activity != null) {
            if (Constants.DEBUG) {
                Utility.zlogD(LOG_TAG, "Initializing from activity onCreate");
            }
            WebRequestHooks.initialize(activity.getApplicationContext());
        }
        // Lifecycle forwarding runs on every creation, including when initialization was skipped.
        // Any Throwable from the monitor is logged and swallowed, so the activity's own onCreate
        // continues normally.
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            try {
                AgentRuntime.getInstance().getLifecycleMonitor().onActivityCreate(activity, bundle);
            } catch (Throwable e) {
                Utility.zlogE(LOG_TAG, e.toString(), e);
            }
        }
    }

    /**
     * 拦截ON_POST_CREATE_ENTER函数
     * 
     * @param activity {@link android.app.Activity}
     * @param bundle {@link android.app.Activity#onPostCreate(Bundle)}
     */
    public static void onPostCreate(Activity activity, Bundle bundle) {
        // Same guard as the other lifecycle hooks: nothing happens without a monitor, and monitor
        // failures are logged instead of propagating into the activity.
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            try {
                AgentRuntime.getInstance().getLifecycleMonitor().onActivityPostCreate(activity, bundle);
            } catch (Throwable e) {
                Utility.zlogE(LOG_TAG, e.toString(), e);
            }
        }
    }

    /**
     * 拦截ON_POST_CREATE_ENTER函数
     * 
     * @param activity {@link android.app.Activity}
     */
    public static void onPostCreate(Activity activity) {
        // Handles the intercepted onPostCreate form that has no Bundle. It reports through a
        // separate monitor method, so the monitor can tell it apart from the Bundle form.
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            try {
                AgentRuntime.getInstance().getLifecycleMonitor().onActivityPostCreateDefault(activity);
            } catch (Throwable e) {
                Utility.zlogE(LOG_TAG, e.toString(), e);
            }
        }
    }

    /**
     * 拦截ON_START函数
     * 
     * @param activity {@link android.app.Activity}
     */
    public static void onStart(Activity activity) {
        // The platform calls onStart after onCreate and after every onRestart, so the monitor can
        // receive this several times for one activity instance.
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            try {
                AgentRuntime.getInstance().getLifecycleMonitor().onActivityStart(activity);
            } catch (Throwable e) {
                Utility.zlogE(LOG_TAG, e.toString(), e);
            }
        }
    }

    /**
     * 拦截ON_RESTART函数
     * 
     * @param activity {@link android.app.Activity}
     */
    public static void onRestart(Activity activity) {
        // The platform calls onRestart and then onStart when a stopped activity comes back, so the
        // monitor receives this report just before the matching start report.
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            try {
                AgentRuntime.getInstance().getLifecycleMonitor().onActivityRestart(activity);
            } catch (Throwable e) {
                Utility.zlogE(LOG_TAG, e.toString(), e);
            }
        }
    }

    /**
     * 拦截ON_RESUME_ENTER函数
     * 
     * @param activity {@link android.app.Activity}
     */
    public static void onResume(Activity activity) {
        // Reported on every return to the foreground, including after a pause that never reached
        // onStop.
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            try {
                AgentRuntime.getInstance().getLifecycleMonitor().onActivityResume(activity);
            } catch (Throwable e) {
                Utility.zlogE(LOG_TAG, e.toString(), e);
            }
        }
    }

    /**
     * 拦截ON_POST_RESUME函数
     * 
     * @param activity {@link android.app.Activity}
     */
    public static void onPostResume(Activity activity) {
        // The platform calls onPostResume after onResume, so the monitor sees it after the resume
        // report for the same activity.
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            try {
                AgentRuntime.getInstance().getLifecycleMonitor().onActivityPostResume(activity);
            } catch (Throwable e) {
                Utility.zlogE(LOG_TAG, e.toString(), e);
            }
        }
    }

    /**
     * 拦截ON_PAUSE函数
     * 
     * @param activity {@link android.app.Activity}
     */
    public static void onPause(Activity activity) {
        // Logged-and-swallowed like the others, so a monitor failure cannot stop the activity from
        // pausing.
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            try {
                AgentRuntime.getInstance().getLifecycleMonitor().onActivityPause(activity);
            } catch (Throwable e) {
                Utility.zlogE(LOG_TAG, e.toString(), e);
            }
        }
    }

    /**
     * 拦截ON_STOP函数
     * 
     * @param activity {@link android.app.Activity}
     */

    public static void onStop(Activity activity) {
        // Stop is the last lifecycle step forwarded from these hooks. Destroy is not intercepted.
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            try {
                AgentRuntime.getInstance().getLifecycleMonitor().onActivityStop(activity);
            } catch (Throwable e) {
                Utility.zlogE(LOG_TAG, e.toString(), e);
            }
        }
    }

    /**
     * 拦截HttpRequestBase的构造函数
     * 
     * @param httpMethod {@link org.apache.http.client.methods.HttpRequestBase}
     */
    public static void newInstance(HttpRequestBase httpMethod) {
        // Apache request objects are handed to tracking when they are constructed, before any
        // execute hook in this class sees them.
        WebRequestHooks.trackRequest(httpMethod);
    }

    /**
     * 拦截URLConnection提供的无参构造函数
     * 
     * @param conn {@link java.net.URLConnection}
     */
    public static void newInstance(URLConnection conn) {
        // Constructor interception passes false and openConnection interception passes true, so
        // WebRequestHooks can tell the two ways a connection came into being.
        WebRequestHooks.trackConnection(conn, false);
    }

    /**
     * 拦截URLConnection的openConnection函数，对其一次封装
     * 
     * @param conn {@link java.net.URLConnection}
     * @return {@link java.net.URLConnection}
     */
    public static URLConnection openConnection(URLConnection conn) {
        // The same connection instance is returned, so the caller keeps working on the object it
        // would have had without interception.
        WebRequestHooks.trackConnection(conn, true);
        return conn;
    }

    /**
     * 对HttpURLConnection的getInputStream函数进行一次封装
     * 
     * @param connection {@link java.net.HttpURLConnection}
     * @return {@link InputStream}
     * @throws Exception
     */
    public static InputStream getInputStream(HttpURLConnection connection) throws Exception {
        // One state object follows the whole call. It starts in PRE_EXEC here, and the helper and
        // finally block fill in status, reason, headers and the wrapped body stream.
        HttpUrlConnectionState param = new HttpUrlConnectionState(connection,
                NetworkOperation.getInputStream, CallbackPhase.PRE_EXEC, 0);
        InputStream in;
        try {
            updateConnection(param);

            // Headers are read up front. getResponseCodeFromConn reads them again once the
            // response code is known.
            param.responseJson = AgentUtils.connectionResponseHeadersToJson(connection);
            // This call creates pendingSink, a ConnectionSink around the body stream. Returning
            // that wrapper instead of the raw stream lets closing it, or a read failure, send the
            // response's final update.
            getResponseCodeFromConn(connection, param);
            // If wrapping failed, pendingSink stays null and the raw stream is returned. No
            // end-of-body event will then come from a sink for this response.
            if (param.pendingSink != null) {
                in = param.pendingSink;
            } else {
                in = connection.getInputStream();
            }
        } catch (Exception e) {
            // The exception text is also stored as responseData, so the failure shows where a body
            // would. The exception is then rethrown unchanged to the caller.
            param.reason = e.toString();
            param.responseData = param.reason;
            param.recordError(e);
            throw e;
        } finally {
            // Runs on both the success and failure paths. Because pendingSink is already set by
            // now, this second call refreshes the code, message, time and sizes without wrapping
            // the stream a second time.
            getResponseCodeFromConn(connection, param);
            updateConnection(param);
        }

        return in;
    }

    /**
     * Marks socket monitoring enabled and stamps SocketBean.sessionEndTime with the current time,
     * then records a connect-type PRE_EXEC state for this socket.
     */
    public static InputStream getInputStream(Socket socket) throws Exception {

        SocketBean.enabled = true;
        SocketBean.sessionEndTime = System.currentTimeMillis();
        SocketRequestState params = new SocketRequestState(
                socket, NetworkOperation.connect, CallbackPhase.PRE_EXEC, 0);

        // Only the start and any failure are reported. A successful getInputStream sends no
        // POST_EXEC_OK update.
        updateSocketState(params);
        InputStream in = null;
        try {
            in = socket.getInputStream();
        } catch (Exception e) {
            // On failure the state is labelled "connect", keeps the exception's class name and
            // text, is marked not final and moved to POST_EXEC_ERR. The exception is then
            // rethrown.
            params.type = "connect";
            params.exceptionName = e.getClass().getName();
            params.stackTrace = e.toString();
            params.canFinalize = false;
            params.phase = CallbackPhase.POST_EXEC_ERR;
            updateSocketState(params);
            throw e;
        }
        return in;
    }

    /**
     * Output-side mirror of getInputStream(Socket), with the same enable flag, time stamp and
     * start-only reporting on success.
     */
    public static OutputStream getOutputStream(Socket socket) throws Exception {
        SocketBean.enabled = true;
        SocketBean.sessionEndTime = System.currentTimeMillis();
        OutputStream os = null;
        SocketRequestState params = new SocketRequestState(
                socket, NetworkOperation.connect, CallbackPhase.PRE_EXEC, 0);

        updateSocketState(params);

        try {
            os = socket.getOutputStream();
        } catch (Exception e) {
            params.type = "connect";
            params.exceptionName = e.getClass().getName();
            params.stackTrace = e.toString();
            params.canFinalize = false;
            params.phase = CallbackPhase.POST_EXEC_ERR;
            updateSocketState(params);
            throw e;
        }
        return os;
    }

    public static void write(OutputStream os, int oneByte) throws IOException {
        // The socket stream is matched by its runtime class name because
        // java.net.SocketOutputStream is not a public class. Any other stream, including a
        // BufferedOutputStream wrapped around a socket stream, takes the untracked path at the
        // bottom.
        if ("java.net.SocketOutputStream".equals(os.getClass().getName())) {
            // The owning Socket is read from the stream's private "socket" field through
            // ReflectionUtils, so the write can be attributed to its connection.
            Socket socket = (Socket) getFieldValue(os, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.write, CallbackPhase.PRE_EXEC, 0);
            // PRE_EXEC is reported before the byte is written. The same state object is then moved
            // to POST_EXEC_OK or POST_EXEC_ERR.
            updateSocketState(params);
            try {
                os.write(oneByte);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                // A single-byte write counts as 1 sent byte whether it succeeds or fails.
                params.sentBytes = 1;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "write";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = 1;
                updateSocketState(params);
                throw e;
            }
        } else {
            try {
                os.write(oneByte);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    public static void write(OutputStream os, byte[] data) throws IOException {
        if ("java.net.SocketOutputStream".equals(os.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(os, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.write, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                os.write(data);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                // The whole array length is counted, since OutputStream.write(byte[]) either
                // writes every byte or throws.
                params.sentBytes = data.length;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "write";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = data.length;
                updateSocketState(params);
                throw e;
            }
        } else {
            try {
                os.write(data);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    public static void write(OutputStream os, byte[] data, int off, int len) throws IOException {
        if ("java.net.SocketOutputStream".equals(os.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(os, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.write, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                os.write(data, off, len);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                // len is counted, not data.length: write(data, 10, 100) on a 4096-byte buffer
                // records 100 sent bytes.
                params.sentBytes = len;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "write";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = len;
                updateSocketState(params);
                throw e;
            }
        } else {
            try {
                os.write(data, off, len);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    public static void write(BufferedWriter writer, int oneChar) throws IOException {
        // Looks for the stream under the writer by walking Writer.lock fields. A null result means
        // no stream was found, and the write goes through with no tracking.
        Object os = getOutputStream(writer);
        if (os == null) {
            try {
                writer.write(oneChar);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            return;
        }
        // The stream found under the writer gets the same name test as in the OutputStream hooks.
        // A writer over a file or memory stream is written without tracking.
        if ("java.net.SocketOutputStream".equals(os.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(os, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.write, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                writer.write(oneChar);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                // The count is characters handed to the writer. BufferedWriter may still hold them
                // and the charset may expand them, so it is not the number of bytes on the wire.
                params.sentBytes = 1;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "write";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = 1;
                updateSocketState(params);
                throw e;
            }
        } else {
            try {
                writer.write(oneChar);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    public static void write(BufferedWriter writer, char[] data, int offset, int count) throws IOException {
        Object os = getOutputStream(writer);
        if (os == null) {
            try {
                writer.write(data, offset, count);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            return;
        }
        if ("java.net.SocketOutputStream".equals(os.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(os, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.write, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                writer.write(data, offset, count);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                // count characters are recorded, e.g. writing 10 chars from offset 5 records 10.
                params.sentBytes = count;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "write";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = count;
                updateSocketState(params);
                throw e;
            }
        } else {
            try {
                writer.write(data, offset, count);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Same flow as the char-array form, with the characters taken from a String slice.
     */
    public static void write(BufferedWriter writer, String string, int offset, int count) throws IOException {
        Object os = getOutputStream(writer);
        if (os == null) {
            try {
                writer.write(string, offset, count);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            return;
        }
        if ("java.net.SocketOutputStream".equals(os.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(os, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.write, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                writer.write(string, offset, count);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                params.sentBytes = count;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "write";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = count;
                updateSocketState(params);
                throw e;
            }
        } else {
            try {
                writer.write(string, offset, count);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * PrintWriter variants follow the same flow but declare no IOException, because PrintWriter
     * reports I/O failures through checkError instead of throwing.
     */
    public static void write(PrintWriter writer, int oneChar) {
        Object os = getOutputStream(writer);
        if (os == null) {
            writer.write(oneChar);
            return;
        }
        if ("java.net.SocketOutputStream".equals(os.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(os, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.write, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                writer.write(oneChar);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                params.sentBytes = 1;
                updateSocketState(params);
            } catch (Exception e) {
                // Only runtime exceptions can reach this catch. They are recorded as POST_EXEC_ERR
                // and are not rethrown to the caller.
                params.type = "write";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = 1;
                updateSocketState(params);
            }
        } else {
            writer.write(oneChar);
        }
    }

    public static void write(PrintWriter writer, char[] buffer) {
        Object os = getOutputStream(writer);
        if (os == null) {
            writer.write(buffer);
            return;
        }
        if ("java.net.SocketOutputStream".equals(os.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(os, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.write, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                writer.write(buffer);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                // buffer.length characters are counted, e.g. a 64-char array records 64.
                params.sentBytes = buffer.length;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "write";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = buffer.length;
                updateSocketState(params);
            }
        } else {
            writer.write(buffer);
        }
    }

    public static void write(PrintWriter writer, char[] buffer, int offset, int count) {
        Object os = getOutputStream(writer);
        if (os == null) {
            writer.write(buffer, offset, count);
            return;
        }
        if ("java.net.SocketOutputStream".equals(os.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(os, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.write, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                writer.write(buffer, offset, count);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                // count is recorded even though PrintWriter may keep the characters buffered until
                // a flush.
                params.sentBytes = count;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "write";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = count;
                updateSocketState(params);
            }
        } else {
            writer.write(buffer, offset, count);
        }
    }

    public static void write(PrintWriter writer, String string) {
        Object os = getOutputStream(writer);
        if (os == null) {
            writer.write(string);
            return;
        }
        if ("java.net.SocketOutputStream".equals(os.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(os, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.write, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                writer.write(string);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                // string.length() counts UTF-16 chars: "héllo" records 5 even though UTF-8
                // encoding sends 6 bytes.
                params.sentBytes = string.length();
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "write";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = string.length();
                updateSocketState(params);
            }
        } else {
            writer.write(string);
        }
    }

    public static void write(PrintWriter writer, String string, int offset, int count) {
        Object os = getOutputStream(writer);
        if (os == null) {
            writer.write(string, offset, count);
            return;
        }
        if ("java.net.SocketOutputStream".equals(os.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(os, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.write, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                writer.write(string, offset, count);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                params.sentBytes = count;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "write";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = count;
                updateSocketState(params);
            }
        } else {
            writer.write(string, offset, count);
        }
    }

    public static void write(OutputStreamWriter ow, int oneChar) throws IOException {
        // An OutputStreamWriter's lock is the stream it wraps, so the first level of the lock walk
        // already reaches a socket stream.
        Object os = getOutputStream(ow);
        if (os == null) {
            try {
                ow.write(oneChar);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            return;
        }
        if ("java.net.SocketOutputStream".equals(os.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(os, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.write, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                // Characters are written through the writer's encoder, so the count recorded below
                // is characters, not encoded bytes.
                ow.write(oneChar);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                params.sentBytes = 1;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "write";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = 1;
                updateSocketState(params);
                throw e;
            }
        } else {
            try {
                ow.write(oneChar);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    public static void write(OutputStreamWriter ow, char[] data, int offset, int count) throws IOException {
        Object os = getOutputStream(ow);
        if (os == null) {
            try {
                ow.write(data, offset, count);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            return;
        }
        if ("java.net.SocketOutputStream".equals(os.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(os, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.write, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                ow.write(data, offset, count);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                params.sentBytes = count;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "write";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = count;
                updateSocketState(params);
                throw e;
            }
        } else {
            try {
                ow.write(data, offset, count);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * String-slice form for OutputStreamWriter. It records count characters and rethrows failures
     * like the other OutputStreamWriter hooks.
     */
    public static void write(OutputStreamWriter ow, String string, int offset, int count) throws IOException {
        Object os = getOutputStream(ow);
        if (os == null) {
            try {
                ow.write(string, offset, count);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            return;
        }
        if ("java.net.SocketOutputStream".equals(os.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(os, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.write, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                ow.write(string, offset, count);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                params.sentBytes = count;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "write";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = count;
                updateSocketState(params);
                throw e;
            }
        } else {
            try {
                ow.write(string, offset, count);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    public static int read(InputStream in, byte[] data) throws Exception {
        // result starts at 0, so a read that throws records 0 in the error state.
        int result = 0;
        // Read hooks use the same name match, here for java.net.SocketInputStream, and read the
        // owning socket the same way as the write hooks.
        if ("java.net.SocketInputStream".equals(in.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(in, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.read, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                result = in.read(data);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                // On the read path the sentBytes field carries the count received, e.g. 512 when
                // read fills 512 bytes of the buffer.
                params.sentBytes = result;
                updateSocketState(params);
            } catch (Exception e) {
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.type = "read";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.sentBytes = result;
                updateSocketState(params);
                throw e;
            }
        } else {
            try {
                result = in.read(data);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        return result;
    }

    /**
     * Offset-and-length form. It records whatever count read returns, which may be less than len.
     */
    public static int read(InputStream in, byte[] data, int offset, int len) throws IOException {
        int result = 0;
        if ("java.net.SocketInputStream".equals(in.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(in, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.read, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                result = in.read(data, offset, len);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                params.sentBytes = result;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "read";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = result;
                updateSocketState(params);
                throw e;
            }
        } else {
            try {
                result = in.read(data, offset, len);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        return result;
    }

    public static int read(BufferedReader reader, char[] data, int offset, int len) throws IOException {
        int result = 0;
        // The reader's lock chain is walked to reach the socket stream. For a BufferedReader over
        // an InputStreamReader this takes two levels.
        Object in = getInputStream(reader);
        if ("java.net.SocketInputStream".equals(in.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(in, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.read, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                result = reader.read(data, offset, len);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                // Characters read by the reader are recorded, not the bytes it pulled from the
                // socket to fill its buffer.
                params.sentBytes = result;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "read";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = result;
                updateSocketState(params);
                throw e;
            }
        } else {
            try {
                result = reader.read(data, offset, len);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        return result;
    }

    public static String readLine(BufferedReader reader) throws IOException {
        String result = null;
        // readLine uses the same lock walk as the buffered read above to decide whether the reader
        // sits on a socket.
        Object in = getInputStream(reader);
        if ("java.net.SocketInputStream".equals(in.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(in, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.readLine, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                result = reader.readLine();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                if (result != null) {
                    // readLine strips the line terminator, so "HTTP/1.1 200 OK\r\n" records 15. At
                    // end of stream it returns null, which records 0.
                    params.sentBytes = result.length();
                } else {
                    params.sentBytes = 0;
                }
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "readline";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                if (result != null) {
                    params.sentBytes = result.length();
                } else {
                    params.sentBytes = 0;
                }
                updateSocketState(params);
                throw e;
            }
        } else {
            try {
                result = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        return result;
    }

    public static int read(InputStreamReader reader, char[] data, int offset, int len) throws IOException {
        int result = 0;
        // An InputStreamReader's lock is its underlying stream, so a reader built directly on a
        // socket stream matches at the first level.
        Object in = getInputStream(reader);
        if ("java.net.SocketInputStream".equals(in.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(in, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.read, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                result = reader.read(data, offset, len);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                params.sentBytes = result;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "read";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = data.length;
                updateSocketState(params);
                throw e;
            }
        } else {
            try {
                result = reader.read(data, offset, len);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        return result;
    }

    public static int read(InputStreamReader reader, char[] data) throws IOException {
        int result = 0;
        Object in = getInputStream(reader);
        if ("java.net.SocketInputStream".equals(in.getClass().getName())) {
            Socket socket = (Socket) getFieldValue(in, "socket");
            SocketRequestState params = new SocketRequestState(
                    socket, NetworkOperation.read, CallbackPhase.PRE_EXEC, 0);
            updateSocketState(params);
            try {
                // Whole-array read: the recorded count is what read returns, which may be fewer
                // than data.length.
                result = reader.read(data);
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_OK;
                params.sentBytes = result;
                updateSocketState(params);
            } catch (Exception e) {
                params.type = "read";
                params.exceptionName = e.getClass().getName();
                params.stackTrace = e.toString();
                params.canFinalize = false;
                params.phase = CallbackPhase.POST_EXEC_ERR;
                params.sentBytes = data.length;
                updateSocketState(params);
                throw e;
            }
        } else {
            try {
                result = reader.read(data);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        return result;
    }

    /**
     * Reports the start and then success or failure, and enables socket monitoring. Unlike the
     * stream getters, it leaves SocketBean.sessionEndTime unchanged.
     */
    public static void connect(Socket socket, SocketAddress address) throws IOException {
        SocketBean.enabled = true;
        SocketRequestState params = new SocketRequestState(
                socket, NetworkOperation.connect, CallbackPhase.PRE_EXEC, 0);
        updateSocketState(params);
        try {
            socket.connect(address);
            params.phase = CallbackPhase.POST_EXEC_OK;
            updateSocketState(params);
        } catch (Exception e) {
            params.type = "connect";
            params.exceptionName = e.getClass().getName();
            params.stackTrace = e.toString();
            params.phase = CallbackPhase.POST_EXEC_ERR;
            updateSocketState(params);
            throw e;
        }
    }

    /**
     * close is the only socket hook that sets canFinalize to true, on success and on failure
     * alike, marking the socket's record as complete.
     */
    public static void close(Socket socket) throws IOException {
        SocketBean.enabled = true;
        SocketRequestState params = new SocketRequestState(
                socket, NetworkOperation.disconnect, CallbackPhase.PRE_EXEC, 0);
        updateSocketState(params);
        try {
            socket.close();
            params.phase = CallbackPhase.POST_EXEC_OK;
            params.canFinalize = true;
            updateSocketState(params);
        } catch (IOException e) {
            e.printStackTrace();
            params.phase = CallbackPhase.POST_EXEC_ERR;
            params.type = "connect";
            params.exceptionName = e.getClass().getName();
            params.stackTrace = e.toString();
            params.canFinalize = true;
            updateSocketState(params);
            throw e;
        }
    }

    /**
     * 拦截HttpURLConnection的getErrorStream函数，目前不做处理
     * 
     * @param connection {@link java.net.HttpURLConnection}
     * @return null
     */
    public static InputStream getErrorStream(HttpURLConnection connection) {
        return null;
    }

    /**
     * 对HttpURLConnection的getOutputStream函数进行一次封装
     * 
     * @param conn {@link java.net.HttpURLConnection}
     * @return {@link OutputStream}
     * @throws Exception
     */
    public static OutputStream getOutputStream(HttpURLConnection conn) throws Exception {
        OutputStream os = null;
        // Recorded as its own getOutputStream operation, separate from the getInputStream and
        // getResponseCode records of the same connection.
        HttpUrlConnectionState param = new HttpUrlConnectionState(conn,
                NetworkOperation.getOutputStream, CallbackPhase.PRE_EXEC, 0);
        try {
            updateConnection(param);
            // Obtaining the request body stream from HttpURLConnection opens the connection if
            // needed, so connect failures surface here and are recorded as this operation's error.
            os = conn.getOutputStream();
            param.phase = CallbackPhase.POST_EXEC_OK;
            updateConnection(param);
        } catch (Exception e) {
            param.reason = e.toString();
            param.recordError(e);
            throw e;
        } finally {
            param.phase = CallbackPhase.POST_EXEC_ERR;
            updateConnection(param);
        }
        return os;
    }

    /**
     * 拦截HttpURLConnection的getResponseCode函数
     * 
     * @param conn {@link java.net.HttpURLConnection}
     * @return 响应
     */
    public static int getResponseCode(HttpURLConnection conn) throws Exception {
        // rc stays -1 if conn.getResponseCode throws, and the finally block writes that -1 into
        // statusCode.
        int rc = -1;

        HttpUrlConnectionState param = new HttpUrlConnectionState(conn,
                NetworkOperation.getResponseCode, CallbackPhase.PRE_EXEC, 0);
        try {
            updateConnection(param);
            rc = conn.getResponseCode();
            // The helper runs after the real call, so the body stream gets wrapped and the
            // message, headers and time are captured. It asks for the code again, but the
            // connection has already read the response by then.
            getResponseCodeFromConn(conn, param);
            param.phase = CallbackPhase.POST_EXEC_OK;
            updateConnection(param);
        } catch (Exception e) {
            param.recordError(e);
            // This path stores getMessage as the reason, while getInputStream stores toString, so
            // here the reason has no exception class name.
            param.reason = e.getMessage();
            throw e;
        } finally {
            param.statusCode = rc;
            param.phase = CallbackPhase.POST_EXEC_ERR;
            updateConnection(param);
        }
        return rc;
    }

    /**
     * Gets the http response code from the given {@link java.net.HttpURLConnection}.
     * 
     * @param conn
     * @param connParamsWrapper
     * @return response code from {@link HttpURLConnection#getResponseCode()}, otherwise -1.
     */
    private static int getResponseCodeFromConn(final HttpURLConnection conn,
            final HttpUrlConnectionState connParamsWrapper) {
        // -1 is what comes back when getResponseCode throws, which is also HttpURLConnection's own
        // value for a response that is not valid HTTP.
        int respCode = -1;

        try {
            // finalRespCode copies respCode because the anonymous listener below can capture only
            // effectively final locals.
            final int finalRespCode;
            respCode = conn.getResponseCode();
            connParamsWrapper.reason = conn.getResponseMessage();
            // Response time comes from the session clock, not System time, so it lines up with
            // other session events.
            connParamsWrapper.responseTime = Session.getSession().getCurrentTime();
            connParamsWrapper.responseJson = AgentUtils.connectionResponseHeadersToJson(conn);
            finalRespCode = respCode;

            try {
                // Wrap the response body so its end or failure can be reported.
                if (connParamsWrapper.pendingSink == null) {
                    // pendingSink is created at most once per state object, so getInputStream's
                    // two calls into this helper share one wrapper around the same body stream.
                    connParamsWrapper.pendingSink =
                            new ConnectionSink(conn.getInputStream(), new StreamListener() {
                                @Override
                                public void onStreamStarted() {
                                    // Nothing to do
                                }

                                @Override
                                public void onStreamClosed(InputStream in) {
                                    // Closing the wrapped body ends the record: the phase becomes
                                    // POST_EXEC_FINALIZE, canFinalize is set, and one last update
                                    // goes to the hooks.
                                    connParamsWrapper.phase = CallbackPhase.POST_EXEC_FINALIZE;
                                    connParamsWrapper.canFinalize = true;
                                    // Only error responses keep their body. A 404 or 500 (at least
                                    // HTTP_BAD_REQUEST, 400) stores the sink's captured text as
                                    // responseData, while a 200 or 302 body is not stored.
                                    if (finalRespCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                                        if (in instanceof ConnectionSink) { // Capture server side exception message.
                                            connParamsWrapper.responseData = ((ConnectionSink) in).getCapturedData();
                                        }
                                    }
                                    updateConnection(connParamsWrapper);
                                }

                                @Override
                                public void onStreamError(Exception cause, ConnectionSink sink) {
                                    // A failure while reading the body also ends the record, but
                                    // as POST_EXEC_ERR, with the cause's message as the reason.
                                    connParamsWrapper.phase = CallbackPhase.POST_EXEC_ERR;
                                    connParamsWrapper.canFinalize = true;
                                    connParamsWrapper.recordError(cause);
                                    connParamsWrapper.reason = cause.getMessage();
                                    updateConnection(connParamsWrapper);
                                }
                            }, true);
                }
            } catch (Exception ee) {
                // If opening or wrapping the body fails, the exception is only printed. The code,
                // message and headers already read are still reported below.
                ee.printStackTrace();
            }
            // Sizes are measured after wrapping and the state is reported as POST_EXEC_OK before
            // the body is read. The sink's listener sends the final phase later.
            connParamsWrapper.measureTransferSizes();
            connParamsWrapper.phase = CallbackPhase.POST_EXEC_OK;
            updateConnection(connParamsWrapper);
        } catch (Exception e) {
            // An existing reason wins: if getResponseMessage already succeeded, a later failure is
            // neither recorded nor allowed to replace it.
            if (connParamsWrapper.reason == null) {
                connParamsWrapper.recordError(e);
                connParamsWrapper.reason = e.getMessage();
            }
        } catch (OutOfMemoryError error) {
            // OutOfMemoryError is caught here too. It is logged, and the method still sets
            // statusCode and returns.
            Utility.zlogE(LOG_TAG, error.getMessage());
        }

        // Runs after either catch, so statusCode is -1 whenever the code could not be read.
        connParamsWrapper.statusCode = respCode;

        return respCode;
    }

    /**
     * Single path for every connection update. Exceptions from WebRequestHooks are recorded on the
     * state and logged only in debug builds, so they never reach the app's network call.
     */
    private static void updateConnection(HttpUrlConnectionState param) {
        try {
            WebRequestHooks.updateConnection(param);
        } catch (Exception e) {
            param.recordError(e);
            if (Constants.DEBUG) {
                Utility.zlogD(LOG_TAG, param.toString(), e);
            }
        }
    }

    /**
     * Uses an exact class comparison, not instanceof, so a subclass of DefaultHttpClient returns
     * false. AndroidHttpClient counts only from FROYO (API 8), the level that introduced it.
     */
    private static boolean useHttpBytesFeature(HttpClient httpClient) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return (httpClient.getClass() == DefaultHttpClient.class
                    || httpClient.getClass() == AndroidHttpClient.class);
        }
        return (httpClient.getClass() == DefaultHttpClient.class);
    }

    public static HttpResponse execute(HttpClient httpClient, HttpUriRequest uriReq)
            throws Exception {
        // Supported clients are routed to the context overload with a fresh BasicHttpContext, so
        // that overload does the tracking and the request is recorded once.
        if (useHttpBytesFeature(httpClient)) {
            return execute(httpClient, uriReq, new BasicHttpContext());
        }

        // Other clients are tracked without a context and with the bytes feature off.
        // getRespCodeFromResp then marks their state final as soon as the status is read.
        HttpRequestState param = new HttpRequestState(httpClient, null,
                uriReq, null, NetworkOperation.execute, CallbackPhase.PRE_EXEC, 0, false);
        try {
            updateRequest(param, null);
            HttpResponse resp = httpClient.execute(uriReq);
            getRespCodeFromResp(resp, param);
            param.phase = CallbackPhase.POST_EXEC_OK;
            updateRequest(param, null);
            return resp;
        } catch (Exception e) {
            // statusCode 0 marks a request that got no response. The state goes out as
            // POST_EXEC_ERR and the original exception is rethrown.
            param.statusCode = 0;
            param.reason = e.toString();
            param.phase = CallbackPhase.POST_EXEC_ERR;
            param.recordError(e);
            updateRequest(param, null);
            throw e;
        }
    }

    public static HttpResponse execute(HttpClient httpClient, HttpHost host, HttpRequest request)
            throws Exception {

        if (useHttpBytesFeature(httpClient)) {
            return execute(httpClient, host, request, new BasicHttpContext());
        }

        // Same flow as the HttpUriRequest form, with the target host kept in the state alongside
        // the request.
        HttpRequestState param = new HttpRequestState(httpClient,
                host, request, null, NetworkOperation.execute, CallbackPhase.PRE_EXEC, 0, false);

        try {
            updateRequest(param, null);
            HttpResponse resp = httpClient.execute(host, request);
            getRespCodeFromResp(resp, param);
            param.phase = CallbackPhase.POST_EXEC_OK;
            updateRequest(param, null);
            return resp;
        } catch (Exception e) {
            param.statusCode = 0;
            param.recordError(e);
            param.reason = e.toString();
            param.phase = CallbackPhase.POST_EXEC_ERR;
            updateRequest(param, null);
            throw e;
        }
    }

    public static Object execute(HttpClient httpClient, HttpUriRequest uriRequest,
            ResponseHandler<?> responseHandler) throws Exception {

        // Handler forms also delegate for supported clients, keeping the responseHandler so the
        // context overload can register it.
        if (useHttpBytesFeature(httpClient)) {
            return execute(httpClient, uriRequest, responseHandler, new BasicHttpContext());
        }

        HttpRequestState param = new HttpRequestState(httpClient,
                null, uriRequest, null, NetworkOperation.execute, CallbackPhase.PRE_EXEC, 0, false);
        try {
            updateRequest(param, responseHandler); // Guarantees response handle state insertion before a response is
                                                   // processed.

            Object resp = httpClient.execute(uriRequest, responseHandler);
            // No status is read here, because the handler consumes the response inside execute.
            // handleResponse_ENTER reads the code when the handler starts, using the state
            // registered just before the call.
            param.phase = CallbackPhase.POST_EXEC_OK;
            updateRequest(param, null);
            return resp;
        } catch (Exception e) {
            param.statusCode = 0;
            param.recordError(e);
            param.reason = e.toString();
            param.phase = CallbackPhase.POST_EXEC_ERR;
            updateRequest(param, null);
            throw e;
        }

    }

    public static Object execute(HttpClient httpClient, HttpHost host, HttpRequest request,
            ResponseHandler<?> responseHandler) throws Exception {

        if (useHttpBytesFeature(httpClient)) {
            return execute(httpClient, host, request, responseHandler, new BasicHttpContext());
        }

        // Host-and-handler form: the handler is registered before execute, exactly as in the
        // HttpUriRequest handler form.
        HttpRequestState param = new HttpRequestState(httpClient,
                host, request, null, NetworkOperation.execute, CallbackPhase.PRE_EXEC, 0, false);
        try {
            updateRequest(param, responseHandler); // Guarantees response handle state insertion before a response is
                                                   // processed.

            Object resp = httpClient.execute(host, request, responseHandler);
            param.phase = CallbackPhase.POST_EXEC_OK;
            updateRequest(param, null);
            return resp;
        } catch (Exception e) {
            param.statusCode = 0;
            param.reason = e.toString();
            param.recordError(e);
            param.phase = CallbackPhase.POST_EXEC_ERR;
            updateRequest(param, null);
            throw e;
        }
    }

    public static HttpResponse execute(HttpClient httpClient, HttpUriRequest uriRequest,
            HttpContext ctx) throws Exception {

        boolean useHttpBytesFeature = useHttpBytesFeature(httpClient);

        // A caller's own context is kept. A fresh one is made only when the caller passed null and
        // the client supports the bytes feature, and for other clients a null context passes
        // through.
        if (ctx == null && useHttpBytesFeature) {
            ctx = new BasicHttpContext();
        }
        HttpRequestState param = new HttpRequestState(httpClient,
                null, uriRequest, ctx, NetworkOperation.execute, CallbackPhase.PRE_EXEC, 0,
                useHttpBytesFeature);
        try {
            updateRequest(param, null);
            HttpResponse resp = httpClient.execute(uriRequest, ctx);
            // Status, reason, headers and the bytes-feature processing are taken from the response
            // before the call returns it to the app.
            getRespCodeFromResp(resp, param);
            param.phase = CallbackPhase.POST_EXEC_OK;
            updateRequest(param, null);
            return resp;
        } catch (Exception e) {
            param.statusCode = 0;
            param.reason = e.toString();
            param.phase = CallbackPhase.POST_EXEC_ERR;
            param.recordError(e);
            updateRequest(param, null);
            throw e;
        }
    }

    public static HttpResponse execute(HttpClient httpClient, HttpHost host, HttpRequest request,
            HttpContext ctx) throws Exception {

        boolean useHttpBytesFeature = useHttpBytesFeature(httpClient);

        // Same context rule as the HttpUriRequest form: the caller's context wins, and null is
        // replaced only for supported clients.
        if (ctx == null && useHttpBytesFeature) {
            ctx = new BasicHttpContext();
        }
        HttpRequestState param = new HttpRequestState(httpClient,
                host, request, ctx, NetworkOperation.execute, CallbackPhase.PRE_EXEC, 0,
                useHttpBytesFeature);
        try {
            updateRequest(param, null);
            HttpResponse resp = httpClient.execute(host, request, ctx);
            getRespCodeFromResp(resp, param);
            param.phase = CallbackPhase.POST_EXEC_OK;
            updateRequest(param, null);
            return resp;
        } catch (Exception e) {
            param.statusCode = 0;
            param.recordError(e);
            param.reason = e.toString();
            param.phase = CallbackPhase.POST_EXEC_ERR;
            updateRequest(param, null);
            throw e;
        }
    }

    public static Object execute(HttpClient httpClient, HttpUriRequest uriRequest,
            ResponseHandler<?> responseHandler, HttpContext ctx) throws Exception {
        boolean useHttpBytesFeature = useHttpBytesFeature(httpClient);

        // The context chosen here goes both into the state and into the real execute call, so both
        // refer to the same object.
        if (ctx == null && useHttpBytesFeature) {
            ctx = new BasicHttpContext();
        }
        HttpRequestState param = new HttpRequestState(httpClient,
                null, uriRequest, ctx, NetworkOperation.execute, CallbackPhase.PRE_EXEC, 0,
                useHttpBytesFeature);

        try {
            updateRequest(param, responseHandler); // Guarantees response handle state insertion before a response is
                                                   // processed.
            Object resp = httpClient.execute(uriRequest, responseHandler, ctx);
            param.phase = CallbackPhase.POST_EXEC_OK;
            updateRequest(param, null);
            return resp;
        } catch (Exception e) {
            param.statusCode = 0;
            param.recordError(e);
            param.reason = e.toString();
            param.phase = CallbackPhase.POST_EXEC_ERR;
            updateRequest(param, null);
            throw e;
        }
    }

    public static Object execute(HttpClient httpClient, HttpHost host, HttpRequest request,
            ResponseHandler<?> responseHandler, HttpContext ctx) throws Exception {

        boolean useHttpBytesFeature = useHttpBytesFeature(httpClient);

        // The last and fullest execute form. Every other execute overload for supported clients
        // ends in one of the context forms like this.
        if (ctx == null && useHttpBytesFeature) {
            ctx = new BasicHttpContext();
        }
        HttpRequestState param = new HttpRequestState(httpClient, host, request,
                ctx, NetworkOperation.execute, CallbackPhase.PRE_EXEC, 0, useHttpBytesFeature);
        try {
            updateRequest(param, responseHandler); // Guarantees response handle state insertion before a response is
                                                   // processed.

            Object resp = httpClient.execute(host, request, responseHandler, ctx);
            param.phase = CallbackPhase.POST_EXEC_OK;
            updateRequest(param, null);
            return resp;
        } catch (Exception e) {
            param.statusCode = 0;
            param.recordError(e);
            param.reason = e.toString();
            param.phase = CallbackPhase.POST_EXEC_ERR;
            updateRequest(param, null);
            throw e;
        }
    }

    /**
     * Walks Writer.lock up to three levels. In java.io a writer's lock is the object passed to its
     * constructor, so a PrintWriter built on a socket stream yields PrintWriter, then
     * BufferedWriter, then OutputStreamWriter, then SocketOutputStream. The first two levels are
     * name-checked, the third is returned unchecked for callers to test, and a missing level
     * yields null.
     */
    public static Object getOutputStream(Writer writer) {
        Object stream = null;
        Object lockValue = getFieldValue(writer, "lock");
        if (lockValue != null) {
            if ("java.net.SocketOutputStream".equals(lockValue.getClass().getName())) {
                return lockValue;
            } else {
                Object nestedLockValue = getFieldValue(lockValue, "lock");
                if (nestedLockValue != null) {
                    if ("java.net.SocketOutputStream".equals(nestedLockValue.getClass().getName())) {
                        return nestedLockValue;
                    } else {
                        stream = getFieldValue(nestedLockValue, "lock");
                    }
                }
            }
        }
        return stream;
    }

    /**
     * Two-level counterpart for readers. An InputStreamReader's lock is its stream and a
     * BufferedReader's lock is the reader it wraps, so BufferedReader over InputStreamReader over
     * a socket stream resolves at the second level, which is returned without a name check.
     */
    public static Object getInputStream(Reader reader) {
        Object stream = null;
        Object lockValue = getFieldValue(reader, "lock");
        if (lockValue != null) {
            if ("java.net.SocketInputStream".equals(lockValue.getClass().getName())) {
                return lockValue;
            } else {
                stream = getFieldValue(lockValue, "lock");
            }
        }
        return stream;
    }

    /**
     * Reads the response code from the given {@link HttpResponse}. A {@link HttpResponse} is not guaranteed
     * to come back to the client (especially in our HttpClient option interception) and thus should be null checked.
     * 
     * @param resp
     * @param respState
     * @return Returns the given response code from the server.
     */
    private static int getRespCodeFromResp(HttpResponse resp, HttpRequestState respState) {
        // Returns 0 and changes nothing when either argument is null.
        int respCode = 0;
        if (resp != null && respState != null) {
            try {
                StatusLine status = resp.getStatusLine();
                if (status != null) {
                    respCode = status.getStatusCode();
                    // A missing status line leaves the code at 0 and the reason unset.
                    respState.reason = status.getReasonPhrase();
                }
                respState.responseTime = Session.getSession().getCurrentTime();
                respState.responseJson = AgentUtils.responseHeadersToJson(resp);
                // States with the bytes feature pass the whole response to processResponse. Other
                // states are final at once because no body sizes will follow.
                if (respState.useBytesFeature) {
                    respState.processResponse(resp);
                } else {
                    respState.canFinalize = true; // a client without the bytes feature: no byte counts to wait for
                }
            } catch (Exception e) {
                // Same rule as the connection helper: an exception sets the reason only if none
                // was taken from the status line.
                if (respState.reason == null) {
                    respState.recordError(e);
                    respState.reason = e.getMessage();
                }
            }

            // statusCode is written even after an exception, so a 200 status line followed by a
            // header failure still records 200.
            respState.statusCode = respCode;
            return respCode;
        }
        return respCode;
    }

    /**
     * Captures the HTTP state into the given param and updates the ResourceHandler.
     * 
     * @param param
     * @param respHandler
     */
    static void updateRequest(HttpRequestState param, ResponseHandler<?> respHandler) {
        // Apache-side funnel with the same rule as updateConnection: hook failures are recorded on
        // the state and logged only in debug builds.
        try {
            WebRequestHooks.updateRequest(param, respHandler);
        } catch (Exception e) {
            param.recordError(e);
            if (Constants.DEBUG) {
                Utility.zlogD(LOG_TAG, param.toString(), e);
            }
        }

    }

    /**
     * Socket updates go straight to the hooks, without the error capture used by updateConnection
     * and updateRequest.
     */
    static void updateSocketState(SocketRequestState param) {
        WebRequestHooks.updateSocketState(param);
    }

    /**
     * 在ResponseHandler的HandleResponse的入口进行拦截
     * 
     * @param handler {@link ResponseHandler}
     * @param resp {@link HttpResponse}
     */
    public static void handleResponse_ENTER(ResponseHandler<?> handler, HttpResponse resp) {

        // Returns quietly when there is no handler, no response or no pending-handler map.
        if (handler == null || resp == null || WebRequestHooks.responseHandlerRequests == null) {
            return;
        }
        // 处理http response
        HttpRequestState respState = WebRequestHooks.responseHandlerRequests.remove(handler);
        if (respState != null) {// 处理respState
            getRespCodeFromResp(resp, respState);
        } // end if null

    }

    /**
     * 拦截Button或者Widget提供的onClick Listern的onClick函数
     * 
     * @param view {@link android.view.View}
     * @return void
     */
    public static void onClick_ENTER(View view) {
        // ENTER and EXIT hooks come in pairs around a listener. The ENTER form passes the target
        // view and the EXIT form only the action type.
        WebRequestHooks.onUserAction(ActionType.Clicked, view);
    }

    /**
     * 拦截Button或者Widget提供的onClick Listern的onClick函数
     * 
     * @return void
     */
    public static void onClick_EXIT() {
        WebRequestHooks.onUserAction(ActionType.Clicked);
    }

    /**
     * 拦截会出现URLConnection的地方
     * 
     * @param conn {@link java.net.URLConnection}
     * @return URLConnection
     */
    public static URLConnection openConnectionWithProxy(URLConnection conn) {
        return conn;
    }

    public static void onLocationChanged_ENTER(Location location) {

    }

    public static void onLocationChanged_EXIT() {

    }

    /**
     * Only the row view is passed on. The adapter, position and id are dropped.
     */
    public static void onItemClick_ENTER(AdapterView parent, View v, int pos, long id) {
        WebRequestHooks.onUserAction(ActionType.ItemClicked, v);
    }

    public static void onItemClick_EXIT() {
        WebRequestHooks.onUserAction(ActionType.ItemClicked);
    }

    public static void onPageSelected_ENTER(int pos) {
        // Page selection has no view, so the page position is passed instead.
        WebRequestHooks.onUserAction(ActionType.PageSelected, pos);
    }

    public static void onPageSelected_EXIT() {
        WebRequestHooks.onUserAction(ActionType.PageSelected);
    }

    public static void onItemSelected_ENTER(AdapterView parent, View v, int pos, long id) {
        // Like item clicks, only the selected row's view is reported.
        WebRequestHooks.onUserAction(ActionType.ItemSelected, v);
    }

    public static void onItemSelected_EXIT() {
        WebRequestHooks.onUserAction(ActionType.ItemSelected);
    }

    /**
     * Intercepts MenuItem.OnMenuItemClickListener.OnMenuItemClick when called.
     * 
     * @param menuItem The intercepted MenuItem.
     */
    public static void onMenuItemClick_ENTER(MenuItem menuItem) {
        // Menu items are not views, so getView builds a detached View that carries the item's
        // text.
        WebRequestHooks.onUserAction(ActionType.MenuItemClick, getView(menuItem));
    }

    public static void onMenuItemClick_EXIT() {
        WebRequestHooks.onUserAction(ActionType.MenuItemClick);
    }

    /**
     * Intercepts Activity.onOptionsItemSelected when called.
     * 
     * @param menuItem The intercepted MenuItem.
     */
    public static void onOptionsItemSelected_ENTER(MenuItem menuItem) {
        WebRequestHooks.onUserAction(ActionType.OptionsItemSelected, getView(menuItem));
    }

    /**
     * Object overload for menu item types that are not android.view.MenuItem. getView reads their
     * title through reflection.
     */
    public static void onOptionsItemSelected_ENTER(Object menuItem) {
        WebRequestHooks.onUserAction(ActionType.OptionsItemSelected, getView(menuItem));
    }

    public static void onOptionsItemSelected_EXIT() {
        WebRequestHooks.onUserAction(ActionType.OptionsItemSelected);
    }

    public static void onRefresh_ENTER() {
        // Swipe-to-refresh has no associated view, so null is passed.
        WebRequestHooks.onUserAction(ActionType.SwipeToRefresh, null);
    }

    public static void onRefresh_EXIT() {
        WebRequestHooks.onUserAction(ActionType.SwipeToRefresh);
    }

    /**
     * Retrieves a View mapped to the specified menu item.
     * 
     * @param obj the menu item to retrieve a View for.
     * 
     * @return a View or null
     */
    @TargetApi(Build.VERSION_CODES.DONUT)
    private static View getView(Object obj) {
        // Returns null without an app context, since constructing a View needs one.
        if (obj == null || WebRequestHooks.appContext == null) {
            return null;
        }

        String menuItemString = null;

        if (obj instanceof MenuItem) {
            // For android.view.MenuItem the text comes from toString.
            menuItemString = obj.toString();
        } else { // Other menu item types: read the title reflectively
            try {
                // getMethod finds only public methods and throws NoSuchMethodException when there
                // is no getTitle. The catch below prints it and the text stays null.
                if (menuItemGetTitleMethod == null || !menuItemGetTitleMethod.getDeclaringClass().isInstance(obj))
                    menuItemGetTitleMethod = obj.getClass().getMethod("getTitle", new Class<?>[] {});

                if (menuItemGetTitleMethod != null) {
                    // A getTitle that returns something other than a CharSequence fails the cast
                    // and is caught the same way.
                    CharSequence seq = (CharSequence) menuItemGetTitleMethod.invoke(obj, (Object[]) null);
                    if (seq != null) {
                        menuItemString = seq.toString();
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        View view = null;

        if (menuItemString != null) {
            // The View is never attached to a layout. Only its content description carries
            // information.
            view = new View(WebRequestHooks.appContext);
            view.setContentDescription(menuItemString); // Use the content description to store the menu item's text.
        }

        return view;
    }

    public static void retrieveCookies() {
    }

    public static void restoreCookies() {
    }

    /**
     * 拦截WebView 绑定后调用接口
     * 
     * @param webView
     * @param client
     */
    public static void setWebViewClient(final WebView webView, final WebViewClient client) {
        // Registration happens once, when the client is installed. Its result decides for every
        // later page in this WebView whether the agent script is injected.
        final boolean registerResult = JsNativeBridge.getInstance().registerWebView(webView);
        // Wrapper client: each overridden callback forwards to the app's client when one was
        // given, with SDK checks on callbacks whose signatures arrived in later API levels.
        final WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    if (registerResult) {
                        // evaluateJavascript exists from KITKAT (API 19). On older devices only
                        // the javascript: URL below runs.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            view.evaluateJavascript(JsAgentUtils.getBiAgent(), null);
                        }
                        // The javascript: URL checks that the bridge object exists on window. It
                        // logs a console error if the object is missing and otherwise calls
                        // window.miwebview, swallowing script errors.
                        view.loadUrl("javascript:try{if(typeof(window._PelroVoBridge) == 'undefined'){console.error('window._PelroVoBridge do not exists!!!');}else{window.miwebview();}}catch(err){}");
                    }
                    if (client != null) {
                        // The app's onPageFinished runs after injection. Any Throwable from either
                        // step is logged, so page loading is not disturbed.
                        client.onPageFinished(view, url);
                    } else {
                        Utility.zlogE(LOG_TAG, "setWebViewClient client is null?" + (client == null));
                    }
                } catch (Throwable e) {
                    Utility.zlogE(LOG_TAG, e.toString(), e);
                }

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The String form is forwarded from HONEYCOMB (API 11). Returning null lets the
                // WebView load the resource itself.
                if (client == null || (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
                    return null;
                }
                return client.shouldInterceptRequest(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                // WebResourceRequest exists from LOLLIPOP (API 21). Below that, null keeps the
                // WebView's own loading.
                if (client == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return null;
                }
                return client.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (client != null) {
                    client.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (client != null) {
                    try {
                        // defaults return false
                        // it's mean we let webview hander the traffic event.
                        return client.shouldOverrideUrlLoading(webView, url);
                    } catch (Exception e) {
                        // If the app's client throws, false lets the WebView load the URL itself.
                        Utility.zlogE(LOG_TAG, e.getMessage());
                        return false;
                    }
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView,
                    WebResourceRequest webResourceRequest) {
                // The request form is forwarded only above LOLLIPOP (API 21). At or below it,
                // false leaves the load to the WebView.
                if (client == null || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    return false;
                }
                try {
                    return client.shouldOverrideUrlLoading(webView, webResourceRequest);
                } catch (Exception e) {
                    Utility.zlogE(LOG_TAG, e.getMessage());
                    return false;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                if (client != null) {
                    client.onLoadResource(view, url);
                }
            }

            @Override
            public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
                if (client != null) {
                    client.onTooManyRedirects(view, cancelMsg, continueMsg);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The request-and-error form is forwarded from M (API 23).
                if (client == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }
                client.onReceivedError(view, request, error);
            }

            @Override
            @Deprecated
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The deprecated int-code form is forwarded at every API level.
                if (client != null) {
                    client.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onPageCommitVisible(WebView webView, String url) {
                // Forwarded only above LOLLIPOP_MR1, which means from API 23.
                if (client == null || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    return;
                }
                client.onPageCommitVisible(webView, url);
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest,
                    WebResourceResponse webResourceResponse) {
                // HTTP error callbacks are forwarded from M (API 23).
                if (client == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }
                client.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            }

            @Override
            public void onReceivedClientCertRequest(WebView webView,
                    ClientCertRequest clientCertRequest) {
                // Forwarded only above KITKAT_WATCH, which means from API 21.
                if (client == null || Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                    return;
                }
                client.onReceivedClientCertRequest(webView, clientCertRequest);

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Forwarded only above ECLAIR_MR1 (API 7), which means from API 8.
                if (client == null || Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
                    return;
                }
                client.onReceivedSslError(view, handler, error);
            };

            @Override
            public void onFormResubmission(WebView webView, Message dontResend, Message resend) {
                if (client != null) {
                    client.onFormResubmission(webView, dontResend, resend);
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
                if (client != null) {
                    client.doUpdateVisitedHistory(webView, url, isReload);
                }
            }

            /**
             * onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm)
             * 
             * @param webView
             * @param httpAuthHandler
             * @param host
             * @param realm
             */
            @Override
            public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host,
                    String realm) {
                if (client != null) {
                    client.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
                }
            }

            /**
             * shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent)
             * 
             * @param webView
             * @param keyEvent
             */
            @Override
            public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
                if (client != null) {
                    return client.shouldOverrideKeyEvent(webView, keyEvent);
                }
                return false;
            }

            /**
             * onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent)
             * 
             * @param webView
             * @param keyEvent
             */
            @Override
            public void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent) {
                if (client != null) {
                    client.onUnhandledKeyEvent(webView, keyEvent);
                }
            }

            /**
             * onScaleChanged(WebView webView, float oldScale, float newScale)
             * 
             * @param webView
             * @param oldScale
             * @param newScale
             */
            @Override
            public void onScaleChanged(WebView webView, float oldScale, float newScale) {
                if (client != null) {
                    client.onScaleChanged(webView, oldScale, newScale);
                }
            }

            /**
             * onReceivedLoginRequest(WebView webView, String realm, String account, String args)
             * 
             * @param webView
             * @param realm
             * @param account
             * @param args
             */
            @Override
            public void onReceivedLoginRequest(WebView webView, String realm, String account, String args) {
                // Forwarded only above HONEYCOMB, which means from API 12.
                if (client == null || Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
                    return;
                }
                client.onReceivedLoginRequest(webView, realm, account, args);
            }

            /**
             * onUnhandledInputEvent(WebView webView,android.view.InputEvent inputEvent)
             * 
             * @param webView
             * @param inputEvent
             */
            @Override
            public void onUnhandledInputEvent(WebView webView, InputEvent inputEvent) {
                // Forwarded from LOLLIPOP (API 21).
                if (client == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }
                client.onUnhandledInputEvent(webView, inputEvent);
            }
        };
        // Installs the wrapper in place of the app's client, so the app's client is reached only
        // through the forwarding above.
        webView.setWebViewClient(webViewClient);
    }

    /**
     * 拦截WebView 绑定后调用接口
     * 
     * @param webView
     * @param client
     */
    public static void setWebViewClient(final com.tencent.smtt.sdk.WebView webView,
            final com.tencent.smtt.sdk.WebViewClient client) {

        // Same once-per-install registration, through registerX5WebView for the X5 WebView type.
        final boolean registerResult = JsNativeBridge.getInstance().registerX5WebView(webView);
        // Forwarding wrapper for the X5 WebView classes. It has no SDK checks: every callback
        // forwards whenever a client was given.
        final com.tencent.smtt.sdk.WebViewClient webViewClient = new com.tencent.smtt.sdk.WebViewClient() {
            /**
             * onLoadResource(com.tencent.smtt.sdk.WebView webView, String url)
             * 
             * @param webView
             * @param url
             */
            @Override
            public void onLoadResource(com.tencent.smtt.sdk.WebView webView, String url) {
                if (client != null) {
                    client.onLoadResource(webView, url);
                }
            }

            /**
             * shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView webView, String url)
             * 
             * @param webView
             * @param url
             */
            @Override
            public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView webView, String url) {
                if (client != null) {
                    try {
                        // defaults return false
                        // it's mean we let webview hander the traffic event.
                        return client.shouldOverrideUrlLoading(webView, url);
                    } catch (Exception e) {
                        Utility.zlogE(LOG_TAG, e.getMessage());
                        return false;
                    }
                }
                return false;
            }

            /**
             * onPageStarted(com.tencent.smtt.sdk.WebView webView, String url, Bitmap bitmap)
             * 
             * @param webView
             * @param url
             * @param bitmap
             */
            @Override
            public void onPageStarted(com.tencent.smtt.sdk.WebView webView, String url, Bitmap bitmap) {
                if (client != null) {
                    client.onPageStarted(webView, url, bitmap);
                }
            }

            /**
             * onPageFinished(com.tencent.smtt.sdk.WebView webView, String url)
             * 
             * @param webView
             * @param url
             */
            @Override
            public void onPageFinished(com.tencent.smtt.sdk.WebView webView, String url) {
                try {
                    if (registerResult) {
                        // evaluateJavascript is called here without the KITKAT check that the
                        // platform wrapper applies.
                        webView.evaluateJavascript(JsAgentUtils.getBiAgent(), null);
                        webView.loadUrl("javascript:try{if(typeof(window._PelroVoBridge) == 'undefined'){console.error('window._PelroVoBridge do not exists!!!');}else{window.miwebview();}}catch(err){}");
                    }
                    if (client != null) {
                        client.onPageFinished(webView, url);
                    } else {
                        // A missing client is logged as a warning here, where the platform wrapper
                        // logs an error.
                        Utility.zlogW(LOG_TAG, "setWebViewClient client is null?" + (client == null));
                    }
                } catch (Throwable e) {
                    Utility.zlogE(LOG_TAG, e.toString(), e);
                }
            }

            /**
             * onReceivedError(com.tencent.smtt.sdk.WebView webView, int errorCode, String description, String failingUrl)
             * 
             * @param webView
             * @param errorCode
             * @param description
             * @param failingUrl
             */
            @Override
            public void onReceivedError(com.tencent.smtt.sdk.WebView webView, int errorCode, String description, String failingUrl) {
                if (client != null) {
                    client.onReceivedError(webView, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedError(com.tencent.smtt.sdk.WebView webView,
                    com.tencent.smtt.export.external.interfaces.WebResourceRequest webResourceRequest,
                    com.tencent.smtt.export.external.interfaces.WebResourceError webResourceError) {
                if (client != null) {
                    client.onReceivedError(webView, webResourceRequest, webResourceError);
                }
            }

            @Override
            public void onReceivedHttpError(com.tencent.smtt.sdk.WebView webView,
                    com.tencent.smtt.export.external.interfaces.WebResourceRequest webResourceRequest,
                    com.tencent.smtt.export.external.interfaces.WebResourceResponse webResourceResponse) {
                if (client != null) {
                    client.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
                }
            }

            /**
             * onReceivedSslError(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.export.external.interfaces.SslErrorHandler
             * sslErrorHandler, com.tencent.smtt.export.external.interfaces.SslError sslError)
             * 
             * @param webView
             * @param sslErrorHandler
             * @param sslError
             */
            @Override
            public void onReceivedSslError(com.tencent.smtt.sdk.WebView webView,
                    com.tencent.smtt.export.external.interfaces.SslErrorHandler sslErrorHandler,
                    com.tencent.smtt.export.external.interfaces.SslError sslError) {
                if (client != null) {
                    client.onReceivedSslError(webView, sslErrorHandler, sslError);
                }
            }

            /**
             * onReceivedClientCertRequest(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.export.external.interfaces.ClientCertRequest
             * clientCertRequest)
             * 
             * @param webView
             * @param clientCertRequest
             */
            @Override
            public void onReceivedClientCertRequest(com.tencent.smtt.sdk.WebView webView,
                    com.tencent.smtt.export.external.interfaces.ClientCertRequest clientCertRequest) {
                if (client != null) {
                    client.onReceivedClientCertRequest(webView, clientCertRequest);
                }
            }

            /**
             * shouldInterceptRequest(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.export.external.interfaces.WebResourceRequest
             * webResourceRequest, Bundle bundle)
             * 
             * @param webView
             * @param webResourceRequest
             * @param bundle
             */
            @Override
            public com.tencent.smtt.export.external.interfaces.WebResourceResponse shouldInterceptRequest(
                    com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.export.external.interfaces.WebResourceRequest webResourceRequest, Bundle bundle) {
                if (client != null) {
                    // The Bundle form of shouldInterceptRequest is forwarded as is. Null lets the
                    // WebView load the resource itself.
                    return client.shouldInterceptRequest(webView, webResourceRequest, bundle);
                }
                return null;
            }

            /**
             * shouldInterceptRequest(com.tencent.smtt.sdk.WebView webView, String url)
             * 
             * @param webView
             * @param url
             */
            @Override
            public com.tencent.smtt.export.external.interfaces.WebResourceResponse shouldInterceptRequest(
                    com.tencent.smtt.sdk.WebView webView, String url) {
                if (client != null) {
                    return client.shouldInterceptRequest(webView, url);
                }
                return null;
            }

            /**
             * shouldInterceptRequest(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.export.external.interfaces.WebResourceRequest
             * webResourceRequest)
             * 
             * @param webView
             * @param webResourceRequest
             */
            @Override
            public com.tencent.smtt.export.external.interfaces.WebResourceResponse shouldInterceptRequest(
                    com.tencent.smtt.sdk.WebView webView,
                    com.tencent.smtt.export.external.interfaces.WebResourceRequest webResourceRequest) {
                if (client != null) {
                    return client.shouldInterceptRequest(webView, webResourceRequest);
                }
                return null;
            }

            /**
             * doUpdateVisitedHistory(com.tencent.smtt.sdk.WebView webView, String url, boolean isReload)
             * 
             * @param webView
             * @param url
             * @param isReload
             */
            @Override
            public void doUpdateVisitedHistory(com.tencent.smtt.sdk.WebView webView, String url, boolean isReload) {
                if (client != null) {
                    client.doUpdateVisitedHistory(webView, url, isReload);
                }
            }

            /**
             * onFormResubmission(com.tencent.smtt.sdk.WebView webView, android.os.Message dontResend, android.os.Message resend)
             * 
             * @param webView
             * @param dontResend
             * @param resend
             */
            @Override
            public void onFormResubmission(com.tencent.smtt.sdk.WebView webView, Message dontResend,
                    Message resend) {
                if (client != null) {
                    client.onFormResubmission(webView, dontResend, resend);
                }
            }

            /**
             * onReceivedHttpAuthRequest(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.export.external.interfaces.HttpAuthHandler
             * httpAuthHandler, String host, String realm)
             * 
             * @param webView
             * @param httpAuthHandler
             * @param host
             * @param realm
             */
            @Override
            public void onReceivedHttpAuthRequest(com.tencent.smtt.sdk.WebView webView,
                    com.tencent.smtt.export.external.interfaces.HttpAuthHandler httpAuthHandler, String host,
                    String realm) {
                if (client != null) {
                    client.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
                }
            }

            /**
             * onScaleChanged(com.tencent.smtt.sdk.WebView webView, float oldScale, float newScale)
             * 
             * @param webView
             * @param oldScale
             * @param newScale
             */
            @Override
            public void onScaleChanged(com.tencent.smtt.sdk.WebView webView, float oldScale, float newScale) {
                if (client != null) {
                    client.onScaleChanged(webView, oldScale, newScale);
                }
            }

            /**
             * onUnhandledKeyEvent(com.tencent.smtt.sdk.WebView webView, android.view.KeyEvent keyEvent)
             * 
             * @param webView
             * @param keyEvent
             */
            @Override
            public void onUnhandledKeyEvent(com.tencent.smtt.sdk.WebView webView, KeyEvent keyEvent) {
                if (client != null) {
                    client.onUnhandledKeyEvent(webView, keyEvent);
                }
            }

            /**
             * shouldOverrideKeyEvent(com.tencent.smtt.sdk.WebView webView, android.view.KeyEvent keyEvent)
             * 
             * @param webView
             * @param keyEvent
             */
            @Override
            public boolean shouldOverrideKeyEvent(com.tencent.smtt.sdk.WebView webView,
                    KeyEvent keyEvent) {
                if (client != null) {
                    return client.shouldOverrideKeyEvent(webView, keyEvent);
                }
                return false;
            }

            /**
             * onTooManyRedirects(com.tencent.smtt.sdk.WebView webView, android.os.Message cancelMsg, android.os.Message continueMsg)
             * 
             * @param webView
             * @param cancelMsg
             * @param continueMsg
             */
            @Override
            public void onTooManyRedirects(com.tencent.smtt.sdk.WebView webView, Message cancelMsg,
                    Message continueMsg) {
                if (client != null) {
                    client.onTooManyRedirects(webView, cancelMsg, continueMsg);
                }
            }

            /**
             * onReceivedLoginRequest(com.tencent.smtt.sdk.WebView webView, String realm, String account, String args)
             * 
             * @param webView
             * @param realm
             * @param account
             * @param args
             */
            @Override
            public void onReceivedLoginRequest(com.tencent.smtt.sdk.WebView webView, String realm, String account,
                    String args) {
                if (client != null) {
                    client.onReceivedLoginRequest(webView, realm, account, args);
                }
            }

            /**
             * onDetectedBlankScreen(String s, int i)
             * 
             * @param s
             * @param i
             */
            @Override
            public void onDetectedBlankScreen(String s, int i) {
                // Both arguments are forwarded unchanged to the app's client.
                if (client != null) {
                    client.onDetectedBlankScreen(s, i);
                }
            }
        };
        // Installs the X5 wrapper the same way as the platform one.
        webView.setWebViewClient(webViewClient);
    }

    /**
     * insert js script into origin html coder
     * @return
     */
    public static InputStream addBiAgent(InputStream inputStream) {
        // Reads the whole stream into memory in 4 KB chunks and closes it, then inserts the agent
        // script just after the located head tag. A read error ends the loop, keeping whatever was
        // read so far.
        ByteArrayOutputStream inputStreamBytes = new ByteArrayOutputStream();
        byte[] buff = new byte[4096];
        try {
            int temp;
            while ((temp = inputStream.read(buff)) != -1) {
                inputStreamBytes.write(buff, 0, temp);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // ISO-8859-1 keeps every byte as one char: the page's own bytes come back unchanged in any ASCII-based charset
        byte[] page = inputStreamBytes.toByteArray();
        try {
            StringBuilder inputStreamString = new StringBuilder(new String(page, "ISO-8859-1"));
            String script = inputStreamString.toString();
            // An empty page is returned unchanged, as a new stream over the same bytes.
            if (TextUtils.isEmpty(script)) {
                return new ByteArrayInputStream(page);
            }
            // The helper yields a start index and a length, and the script goes at their sum: for
            // [40, 6] it is inserted at index 46.
            int[] location = WebUtils.findHeadLocation(inputStreamString.toString());
            int startIndex = location[0];
            int headLen = location[1];
            // A start index of 0 or below returns the page unchanged, including when the tag is
            // the page's very first character.
            if (startIndex <= 0) {
                return new ByteArrayInputStream(page);
            }
            inputStreamString.insert(startIndex + headLen, "<script>" + JsAgentUtils.getBiAgent() + "</script>");
            // Encoding back with ISO-8859-1 restores the original page bytes exactly around the
            // inserted script text.
            return new ByteArrayInputStream(inputStreamString.toString().getBytes("ISO-8859-1"));
        } catch (Exception e) {
            // Any failure during insertion returns the unmodified bytes.
            return new ByteArrayInputStream(page);
        }
    }

    /**
     * 初始化全局UncaughtExceptionHandler
     */
    public static void setDefaultUncaughtExceptionHandler() {
        // Hands crash capture setup to CrashCatcher, which installs the process-wide uncaught
        // exception handler.
        CrashCatcher.installUncaughtExceptionHandler();
    }

    private static boolean ignoredWebRes(String url) {
        // 对静态资源进行过滤
        return (url.endsWith(".js")) || url.endsWith(".css") || url.endsWith(".png") || url.endsWith(".svg")
                || url.endsWith(".jpg") || url.endsWith(".gif");

    }

    private static InputStream getAssetsFile(String res) {
        try {
            return AdkSettings.getInstance().getContext().getResources().getAssets()
                    .open(res.substring("file:///android_asset/".length()));
        } catch (IOException e) {
            Utility.zlogD(LOG_TAG, "get file://xxx.html failed...");
            e.printStackTrace();
        }
        return null;
    }

}

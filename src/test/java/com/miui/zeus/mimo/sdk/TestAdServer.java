/*
 * Runs an HTTP server for tests, bound to the host and port of the app's mimo_server_url string,
 * that answers from an in-memory map of path to bytes. Tests fill the map with put or answerAds,
 * point code at url(...), read requests afterwards, and must call close so the next test can bind
 * the same port. The static helpers let tests drive and inspect the code under test. They record
 * listener calls through a proxy, read logs and saved feedback actions, search view trees, and
 * settle runs the main looper and the SDK's background pool until both stay idle.
 */
package com.miui.zeus.mimo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.szds.mi.R;
import com.miui.zeus.mimo.sdk.utils.BackgroundExecutor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The ad server for the tests and the example: the JDK's HTTP server on the address that the app's
 * mimo_server_url setting names. It answers each path put on it, and 404 to the rest.
 */
public class TestAdServer implements Closeable {
    /**
     * Every request URI, query included, in arrival order; 404s are recorded too. A copy-on-write
     * list because the server's thread adds while the test thread reads.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Keyed by URI path only, so a query string never changes which body is served.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String base;

    /**
     * The setting must carry an explicit port: without one getPort gives -1 and the socket address
     * is rejected. Binding throws IOException while another instance still holds the port.
     */
    public TestAdServer() throws IOException {
        Uri setting = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.mimo_server_url));
        base = "http://" + setting.getHost() + ":" + setting.getPort();
        server = HttpServer.create(new InetSocketAddress(setting.getHost(), setting.getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Recorded before the lookup, so a test can also see requests that got 404.
                requests.add(exchange.getRequestURI().toString());
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // -1 sends the 404 with no body. For a found body its length is sent, but an empty
                // array gives 0, which HttpExchange takes as a chunked reply that then ends empty
                // on close.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * A later put for the same path replaces the earlier body; it may be called while the server
     * runs.
     */
    public void put(String path, byte[] body) {
        files.put(path, body);
    }

    /** Serves these ads at the path of the setting named. */
    public void answerAds(String setting, JSONObject... ads) throws Exception {
        // The reply is {"requestId":"request-1","adInfos":[...]}; with no ads given, adInfos is an
        // empty array.
        JSONObject answer = new JSONObject().put("requestId", "request-1").put("adInfos", new JSONArray());
        for (JSONObject ad : ads) {
            answer.getJSONArray("adInfos").put(ad);
        }
        // setting is the name of a string resource in com.galdetix.szds.mi whose URL's path is
        // served. For example, a setting whose URL ends in /ads/banner serves the JSON at
        // /ads/banner. An unknown name gives identifier 0, and getString then throws.
        put(Uri.parse(RuntimeEnvironment.getApplication().getString(
                RuntimeEnvironment.getApplication().getResources().getIdentifier(setting, "string", "com.galdetix.szds.mi"))).getPath(),
                answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * path should start with "/", as nothing is inserted between base and path.
     */
    public String url(String path) {
        return base + path;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    public static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4x4 bitmap encoded as PNG; PNG is lossless, so the quality 100 has no effect.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** What the plug-in host hands AdsXiaomi for an ad. */
    public static Hashtable<String, String> adsInfo(String type, String id) {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("adType", type);
        info.put("adId", id);
        return info;
    }

    /** A listener of the given type that adds each call to calls, as name[arguments], objects by class. */
    public static <T> T recorder(Class<T> type, final List<String> calls) {
        // Object methods are answered here, not recorded: equals by identity, hashCode by identity
        // and toString as the type's name. Every other call is recorded and returns null, which
        // suits void methods. A method returning a primitive would fail when the proxy unboxes
        // that null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
                }
                List<Object> shown = new ArrayList<>();
                for (Object arg : args == null ? new Object[0] : args) {
                    // Strings, numbers and null stay as they are, anything else becomes its simple
                    // class name. For example, onDownloadProgress(controller, 25) is recorded as
                    // "onDownloadProgress[DownloadController, 25]".
                    shown.add(arg == null || arg instanceof String || arg instanceof Number ? arg : arg.getClass().getSimpleName());
                }
                // A method with no arguments gets args == null and is recorded as its bare name,
                // without brackets.
                calls.add(method.getName() + (args == null ? "" : shown.toString()));
                return null;
            }
        }));
    }

    /** The messages logged under a tag, such as what AdsWrapper and UserWrapper received. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only the message text is kept; level and throwable are dropped.
            messages.add(item.msg);
        }
        return messages;
    }

    /** The actions FeedbackStore keeps for an ad, in order. */
    public static List<String> feedback(String adId) throws Exception {
        // An ad with no saved entry reads as "[]" and gives an empty list; each stored element
        // must be an object with an "action" string.
        JSONArray actions = new JSONArray(RuntimeEnvironment.getApplication()
                .getSharedPreferences("mimosdk_adfeedback", 0).getString(adId, "[]"));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < actions.length(); i++) {
            names.add(actions.getJSONObject(i).getString("action"));
        }
        return names;
    }

    /** The first view under root that shows this text, or null. */
    public static TextView findText(View root, String text) {
        // contentEquals compares the characters of the shown CharSequence, so styled text still
        // matches its plain string.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        // Depth-first in child order, so the first match in that order wins; a non-group view ends
        // the loop at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper until it and the SDK's background threads have stayed idle a while. */
    public static void settle() throws InterruptedException {
        // Assumes the SDK's executor is a ThreadPoolExecutor; anything else throws
        // ClassCastException here.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) BackgroundExecutor.EXECUTOR;
        // Needs five quiet rounds in a row, about 100 ms, since a task queued but not yet on a
        // thread doesn't show in getActiveCount. Any busy round resets the count. After 1000
        // rounds, roughly 20 s of sleeps, it returns silently without failing.
        for (int quiet = 0, rounds = 0; quiet < 5 && rounds < 1000; rounds++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = executor.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            // The pause gives background threads and the test server time to post their results to
            // the main looper before the next round.
            Thread.sleep(20);
        }
    }
}

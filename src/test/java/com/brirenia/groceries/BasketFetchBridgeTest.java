/*
 * Runs BasketFetchBridge.fetchText against a local HTTP server and reads the result the bridge
 * hands back to the page. serveAndOpen binds the server to a free port, registers fixed routes and
 * takes the bridge from a real MainActivity's WebView; fetch then calls the bridge, drains the
 * main looper and splits the last evaluated script into the request id and a JSON string holding
 * ok, status, text and, on failure, error. The tests cover charset decoding, HTTP error statuses,
 * an unfollowed redirect, a refused scheme, a connection failure and the size cap.
 */
package com.brirenia.groceries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasketFetchBridgeTest {

    private HttpServer server;
    private String base;
    private WebView webView;
    private BasketFetchBridge bridge;

    @Before
    public void serveAndOpen() throws Exception {
        // Port 0 lets the system pick a free port; base reads it back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body is encoded and declared as ISO-8859-1, so decoding it as UTF-8 would garble the
        // accented letters.
        serve("/latin", 200, "text/html; charset=ISO-8859-1", "Crème brûlée".getBytes("ISO-8859-1"));
        serve("/missing", 404, "text/plain", "no such page".getBytes("UTF-8"));
        // A 3 MiB body, larger than the 2 MiB the bridge keeps.
        byte[] big = new byte[3 * 1024 * 1024];
        Arrays.fill(big, (byte) 'a');
        serve("/big", 200, "text/plain", big);
        // A 301 to https on the same host; the test expects the bridge to report the redirect
        // rather than follow it.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "https://127.0.0.1/moved");
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        webView = ScriptLog.webView(Robolectric.buildActivity(MainActivity.class).setup().get());
        bridge = (BasketFetchBridge) shadowOf(webView).getJavascriptInterface("BasketFetch");
    }

    private void serve(String path, int status, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private JSONObject fetch(String id, String url) throws Exception {
        bridge.fetchText(id, url);
        shadowOf(Looper.getMainLooper()).idle();
        // The page's callback takes the id and the result as a JSON string, parsed a second time
        // below.
        JSONArray args = ScriptLog.args(shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(id, args.getString(0));
        return new JSONObject(args.getString(1));
    }

    @Test
    public void fetchesAPageInItsDeclaredCharset() throws Exception {
        JSONObject r = fetch("7", base + "/latin");
        assertTrue(r.getBoolean("ok"));
        assertEquals(200, r.getInt("status"));
        assertEquals("Crème brûlée", r.getString("text"));
    }

    @Test
    public void reportsHttpErrorsRefusedSchemesAndFailures() throws Exception {
        JSONObject r = fetch("a", base + "/missing");
        assertFalse(r.getBoolean("ok"));
        assertEquals(404, r.getInt("status"));
        assertEquals("no such page", r.getString("text"));
        assertTrue(r.getString("error").contains("404"));

        r = fetch("m", base + "/moved");
        assertFalse(r.getBoolean("ok"));
        assertEquals(301, r.getInt("status"));
        assertTrue(r.getString("error").contains("301"));

        r = fetch("b", "ftp://127.0.0.1/file.txt");
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.has("error"));

        int closedPort;
        // Binding port 0 and closing the socket leaves a port that should refuse connections,
        // giving a failure with status 0.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        r = fetch("c", "http://127.0.0.1:" + closedPort + "/");
        assertFalse(r.getBoolean("ok"));
        assertEquals(0, r.getInt("status"));
        assertTrue(r.has("error"));
    }

    @Test
    public void stopsReadingAtTwoMebibytes() throws Exception {
        int length = fetch("big", base + "/big").getString("text").length();
        // The cap may be passed by less than 8192 characters, allowing the read to stop on a
        // buffer boundary after reaching 2 MiB.
        assertTrue(length >= 2 * 1024 * 1024 && length < 2 * 1024 * 1024 + 8192);
    }
}

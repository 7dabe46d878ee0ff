package com.brirenia.groceries;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Native page fetcher exposed to the page through a JavaScript interface.
 *
 * Downloads an http(s) page from the device's own network and hands the text back to the page.
 *
 * JS-facing contract:
 *  - fetchText(callbackId, pageUrl)
 *  - one call back: window.__bbFetch(callbackId, jsonString) where the json is
 *      { "ok": bool, "status": number, "text"?: string, "error"?: string }
 */
public class BasketFetchBridge {

    /** A browser-like mobile user agent. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13; Pixel 7a) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/120.0.0.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MS = 20000;
    private static final int MAX_BYTES = 2 * 1024 * 1024; // cap on the bytes read from a page

    private final WebView webView;

    BasketFetchBridge(WebView webView) {
        this.webView = webView;
    }

    /**
     * Fetch `pageUrl` and report the result back to the page, keyed by `callbackId`.
     * Runs synchronously on the calling JavaScript-bridge thread.
     */
    @JavascriptInterface
    public void fetchText(final String callbackId, final String pageUrl) {
        HttpURLConnection conn = null;
        // Stays 0 unless a response code was received.
        int status = 0;
        try {
            URL url = new URL(pageUrl);
            String scheme = url.getProtocol();
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                callback(callbackId, resultJson(false, 0, null, "only http(s) pages can be fetched"));
                return;
            }
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Accept", "text/html,application/xhtml+xml");
            conn.setRequestProperty("Accept-Language", "en-GB,en;q=0.9");
            // A single request; error responses are read from the error stream.
            status = conn.getResponseCode();
            InputStream stream = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
            if (stream == null) {
                callback(callbackId, resultJson(false, status, null, "the page returned no content (HTTP " + status + ")"));
                return;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
                if (buffer.size() >= MAX_BYTES) break; // cap
            }
            stream.close();
            // Honour the page's declared charset (default UTF-8).
            String charset = "UTF-8";
            String contentType = conn.getContentType();
            if (contentType != null) {
                for (String part : contentType.split(";")) {
                    part = part.trim();
                    if (part.toLowerCase().startsWith("charset=")) {
                        charset = part.substring(8).replace("\"", "");
                    }
                }
            }
            String text;
            try {
                text = new String(buffer.toByteArray(), Charset.forName(charset));
            } catch (Exception e) {
                text = new String(buffer.toByteArray(), Charset.forName("UTF-8"));
            }
            boolean ok = status < 300; // a redirect left unfollowed (such as http to https) is no page
            String err = ok ? null : "the page returned HTTP " + status;
            callback(callbackId, resultJson(ok, status, text, err));
        } catch (Exception e) {
            String msg = e.getMessage();
            callback(callbackId, resultJson(false, status, null,
                    (msg == null || msg.isEmpty()) ? "the page could not be fetched" : msg));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String resultJson(boolean ok, int status, String text, String error) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", ok);
            o.put("status", status);
            if (text != null) o.put("text", text);
            if (error != null) o.put("error", error);
            return o.toString();
        } catch (Exception e) {
            return "{\"ok\":false,\"error\":\"could not package the result\"}";
        }
    }

    /** Deliver the result JSON string to window.__bbFetch(callbackId, result). */
    private void callback(final String callbackId, final String resultJson) {
        final String js = "window.__bbFetch && window.__bbFetch("
                + JSONObject.quote(callbackId) + "," + JSONObject.quote(resultJson) + ")";
        webView.post(new Runnable() {
            @Override public void run() { webView.evaluateJavascript(js, null); }
        });
    }
}

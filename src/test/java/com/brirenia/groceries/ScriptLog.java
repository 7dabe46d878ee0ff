/*
 * Robolectric shadow of WebView that keeps each script the app evaluates in a list, plus helpers
 * that find an activity's WebView, pull a script's call arguments back out as JSON and collect the
 * billing states in the order the page received them. Tests install it through @Config, then read
 * it with of(activity) after idling the main looper.
 */
package com.brirenia.groceries;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Test shadow: records every script that the app hands its page, in order. */
@Implements(WebView.class)
public class ScriptLog extends ShadowWebView {

    /**
     * Package-private so tests can scan every script, not just the last.
     */
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calls the parent first so ShadowWebView still records the last evaluated script, which
        // BasketFetchBridgeTest reads.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    static WebView webView(Activity activity) {
        // setContentView(webView) leaves the WebView as the content frame's only child.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ScriptLog of(Activity activity) {
        return Shadow.extract(webView(activity));
    }

    /** The arguments of a script `window.f && window.f(a, b)`. */
    static JSONArray args(String script) throws Exception {
        // Takes the text after the first '(' up to, but not including, the final character, then
        // wraps it in brackets; window.f && window.f("a", 1) becomes ["a", 1], so every argument
        // must be a JSON literal.
        return new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.length() - 1) + "]");
    }

    /** The billing states handed to the page, in order. */
    List<JSONObject> states() throws Exception {
        List<JSONObject> states = new ArrayList<>();
        for (String s : scripts) {
            // Each state arrives as a JSON string in the first argument and is parsed again into
            // an object.
            if (s.contains("__bbBillingState(")) states.add(new JSONObject(args(s).getString(0)));
        }
        return states;
    }

    JSONObject lastState() throws Exception {
        List<JSONObject> states = states();
        // Throws when no state has been handed over yet.
        return states.get(states.size() - 1);
    }
}

package com.brirenia.groceries;

import android.webkit.JavascriptInterface;

/**
 * Holds a sign-in payload until the page claims it through the JavaScript interface.
 */
public class BasketKrogerBridge {

    private String pending;

    /** Stores a non-empty payload; null or empty input is ignored. */
    public synchronized void stash(String token) {
        if (token == null || token.isEmpty()) return;
        pending = token;
    }

    /** Claims and clears the stashed payload for the page; null when nothing is stashed. */
    @JavascriptInterface
    public synchronized String claimKrogerAuth() {
        String token = pending;
        pending = null;
        return token;
    }
}

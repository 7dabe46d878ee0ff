package com.brirenia.groceries;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The app's one screen: src/main/assets/index.html in a WebView, with the three bridges registered.
 */
public class MainActivity extends Activity {

    private WebView webView;
    private BasketBillingBridge billing;
    private final BasketKrogerBridge kroger = new BasketKrogerBridge();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        billing = new BasketBillingBridge(this, webView);
        webView.addJavascriptInterface(billing, "BasketBilling");
        webView.addJavascriptInterface(new BasketFetchBridge(webView), "BasketFetch");
        webView.addJavascriptInterface(kroger, "BasketKroger");
        // A sign-in redirect that opened the app waits for the page to claim it.
        kroger.stash(getIntent().getDataString());
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        kroger.stash(intent.getDataString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Idempotent: coming back from the Play sheet or the subscriptions screen re-checks the entitlement.
        billing.start();
    }

    @Override
    protected void onDestroy() {
        billing.end();
        super.onDestroy();
    }
}

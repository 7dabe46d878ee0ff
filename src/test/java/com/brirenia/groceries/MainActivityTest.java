/*
 * Smoke test that MainActivity loads the bundled page with JavaScript on, registers all three
 * bridge objects under the names the page uses and has billing hand the page a state with both
 * offers. ScriptLog shadows the WebView so that state can be read back from the scripts the app
 * evaluated.
 */
package com.brirenia.groceries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class MainActivityTest {

    @Test
    public void opensThePageWithTheBridgesAndBilling() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Billing's first state only reaches the page once posted work runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.brirenia.groceries", activity.getPackageName());

        WebView webView = ScriptLog.webView(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("index.html")) {
            // Ties the asset to the bridge: the page must call BasketBilling.refresh().
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("BasketBilling.refresh()"));
        }
        assertTrue(shadowOf(webView).getJavascriptInterface("BasketBilling") instanceof BasketBillingBridge);
        assertTrue(shadowOf(webView).getJavascriptInterface("BasketFetch") instanceof BasketFetchBridge);
        assertTrue(shadowOf(webView).getJavascriptInterface("BasketKroger") instanceof BasketKrogerBridge);

        JSONObject state = ScriptLog.of(activity).lastState();
        assertTrue(state.getBoolean("available"));
        // Only presence is checked here; the exact prices belong to the billing tests.
        assertNotNull(state.getJSONObject("offers").getJSONObject("monthly").getString("formattedPrice"));
        assertNotNull(state.getJSONObject("offers").getJSONObject("yearly").getString("formattedPrice"));
    }
}

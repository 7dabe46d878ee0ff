/*
 * Checks that a sign-in redirect reaching MainActivity, at launch or through a later intent, is
 * handed to the page through BasketKroger.claimKrogerAuth exactly once. Each claim empties what is
 * held, and an intent without data leaves nothing to claim.
 */
package com.brirenia.groceries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BasketKrogerBridgeTest {

    private static final String FIRST = "com.brirenia.groceries://kroger-auth?code=one&state=s1";
    private static final String SECOND = "com.brirenia.groceries://kroger-auth?code=two&state=s2";

    private static BasketKrogerBridge bridge(Activity activity) {
        return (BasketKrogerBridge) shadowOf(ScriptLog.webView(activity)).getJavascriptInterface("BasketKroger");
    }

    @Test
    public void handsEachSignInRedirectToThePageOnce() {
        // The launch intent's data string is stashed during onCreate, before the page loads.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(FIRST))).setup();
        BasketKrogerBridge bridge = bridge(controller.get());
        assertEquals(FIRST, bridge.claimKrogerAuth());
        assertNull(bridge.claimKrogerAuth());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SECOND)));
        assertEquals(SECOND, bridge.claimKrogerAuth());
        // An intent without data has a null data string, so the claim after it returns null.
        controller.newIntent(new Intent());
        assertNull(bridge.claimKrogerAuth());

        // A fresh activity has its own bridge, so nothing from the earlier redirects carries over.
        assertNull(bridge(Robolectric.buildActivity(MainActivity.class).setup().get()).claimKrogerAuth());
    }
}

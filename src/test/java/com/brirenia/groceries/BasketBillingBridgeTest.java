/*
 * Drives the billing bridge through a real MainActivity whose WebView is shadowed by ScriptLog, so
 * each test asserts on the billing states the bridge hands the page rather than on the bridge's
 * fields. The Play store is the stub BillingClient, whose static purchase list and paid flag each
 * test fills before calling buy, restore, refresh or manage. Most assertions first drain the main
 * looper, since the bridge's scripts to the page only reach the log once posted work has run.
 * resetStore clears that static store after each test, and the last test reopens the activity to
 * show what the bridge caches in its "billing" preferences between launches.
 */
package com.brirenia.groceries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class BasketBillingBridgeTest {

    /**
     * A fixed purchase time in epoch milliseconds, so expected expiry times never depend on the
     * test machine's clock.
     */
    private static final long JAN_2026 = 1767225600000L;

    private Activity activity;

    /**
     * Each call builds a fresh activity, so a test that calls it twice gets a second bridge and
     * page while SharedPreferences survive from the first.
     */
    private BasketBillingBridge open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the bridge posted during startup, so the ready call and first states are
        // already in the log.
        idle();
        return (BasketBillingBridge) shadowOf(ScriptLog.webView(activity)).getJavascriptInterface("BasketBilling");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject entitlement() throws Exception {
        // Idle first: a refresh or purchase only reports its state once the looper runs, and
        // without this lastState would still be the old one.
        idle();
        return ScriptLog.of(activity).lastState().getJSONObject("entitlement");
    }

    /**
     * Adds straight to the stub's static store, so the bridge only sees it on its next query; the
     * token "product@time" keeps tokens distinct when product or time differ.
     */
    private static Purchase purchase(String product, int state, long time, boolean autoRenewing) {
        Purchase p = new Purchase(product, state, time, autoRenewing, product + "@" + time);
        BillingClient.accountPurchases.add(p);
        return p;
    }

    /**
     * One calendar unit later in the default zone, matching how expiries are expected: monthly
     * adds a month, yearly a year.
     */
    private static long plus(long time, int field) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(field, 1);
        return c.getTimeInMillis();
    }

    @After
    public void resetStore() {
        // The store is static, so a purchase or a true paid flag would otherwise leak into the
        // next test.
        BillingClient.accountPurchases.clear();
        BillingClient.paid = false;
    }

    @Test
    public void handsThePageItsStateAndReadyOnce() throws Exception {
        open();
        int ready = 0;
        // Counts over every script handed to the page, not just the last, so a second ready call
        // fails the test.
        for (String s : ScriptLog.of(activity).scripts) if (s.contains("__bbBillingReady()")) ready++;
        assertEquals(1, ready);
        JSONObject state = ScriptLog.of(activity).lastState();
        assertTrue(state.getBoolean("available"));
        // These prices come from the stub's catalogue.
        assertEquals("$2.99", state.getJSONObject("offers").getJSONObject("monthly").getString("formattedPrice"));
        assertEquals("$24.99", state.getJSONObject("offers").getJSONObject("yearly").getString("formattedPrice"));
        assertEquals("none", state.getJSONObject("entitlement").getString("status"));
    }

    @Test
    public void buyUnpaidBuysNothing() throws Exception {
        // With paid false the stub reports USER_CANCELED with a null list, so no purchase is
        // recorded and the entitlement stays none.
        open().buy(BasketBillingBridge.PLAN_MONTHLY);
        assertEquals("none", entitlement().getString("status"));
        assertTrue(BillingClient.accountPurchases.isEmpty());
    }

    @Test
    public void buyPaidUnlocksThePlanAndAcknowledgesIt() throws Exception {
        BasketBillingBridge bridge = open();
        // Set after open so startup sees an empty account and only the buy call creates the
        // purchase.
        BillingClient.paid = true;
        bridge.buy(BasketBillingBridge.PLAN_YEARLY);
        JSONObject ent = entitlement();
        Purchase bought = BillingClient.accountPurchases.get(0);
        assertEquals(BasketBillingBridge.PRODUCT_YEARLY, bought.getProducts().get(0));
        assertTrue(bought.isAcknowledged());
        assertTrue(ent.getBoolean("active"));
        assertEquals("yearly", ent.getString("plan"));
        assertEquals("active", ent.getString("status"));
        // Expiry is the purchase's own time plus one year, computed the same way by plus.
        assertEquals(plus(bought.getPurchaseTime(), Calendar.YEAR), ent.getLong("expiryTimeMs"));
    }

    @Test
    public void buyWithoutAnOfferOnlyRefreshes() throws Exception {
        BasketBillingBridge bridge = open();
        int before = ScriptLog.of(activity).states().size();
        BillingClient.paid = true;
        // "weekly" matches no offer in the catalogue, so the only effect checked is that a new
        // state still reaches the page.
        bridge.buy("weekly");
        idle();
        assertTrue(ScriptLog.of(activity).states().size() > before);
        assertTrue(BillingClient.accountPurchases.isEmpty());
    }

    @Test
    public void restorePicksUpTheAccountsPurchase() throws Exception {
        BasketBillingBridge bridge = open();
        // Added after open, so only restore's query can find it, and the entitlement must carry
        // this purchase's token.
        Purchase p = purchase(BasketBillingBridge.PRODUCT_MONTHLY, Purchase.PurchaseState.PURCHASED, JAN_2026, true);
        bridge.restore();
        JSONObject ent = entitlement();
        assertTrue(ent.getBoolean("active"));
        assertEquals("monthly", ent.getString("plan"));
        assertEquals(p.getPurchaseToken(), ent.getString("purchaseToken"));
        assertTrue(p.isAcknowledged());
    }

    @Test
    public void manageOpensPlaySubscriptionsOrSaysItCannot() {
        BasketBillingBridge bridge = open();
        purchase(BasketBillingBridge.PRODUCT_YEARLY, Purchase.PurchaseState.PURCHASED, JAN_2026, true);
        bridge.refresh();
        bridge.manage();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=basketbadger_premium_yearly"
                + "&package=com.brirenia.groceries", view.getDataString());

        // Makes Robolectric refuse startActivity when nothing resolves the intent, so the second
        // manage call fails and must fall back to the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.manage();
        assertTrue(ShadowToast.showedToast("Could not open Google Play"));
    }

    @Test
    public void entitlementRules() throws Exception {
        BasketBillingBridge bridge = open();
        // Two purchased subscriptions and a newer pending one: the yearly purchase is the one
        // reported, and the pending monthly does not replace it.
        purchase(BasketBillingBridge.PRODUCT_MONTHLY, Purchase.PurchaseState.PURCHASED, JAN_2026, true);
        purchase(BasketBillingBridge.PRODUCT_YEARLY, Purchase.PurchaseState.PURCHASED, JAN_2026 + 1000, true);
        purchase(BasketBillingBridge.PRODUCT_MONTHLY, Purchase.PurchaseState.PENDING, JAN_2026 + 2000, true);
        bridge.refresh();
        JSONObject ent = entitlement();
        assertEquals("yearly", ent.getString("plan"));
        assertEquals("active", ent.getString("status"));

        BillingClient.accountPurchases.clear();
        // A purchased but non-renewing subscription still counts as active, reported as cancelled,
        // expiring one month after its purchase time.
        purchase(BasketBillingBridge.PRODUCT_MONTHLY, Purchase.PurchaseState.PURCHASED, JAN_2026, false);
        bridge.refresh();
        ent = entitlement();
        assertTrue(ent.getBoolean("active"));
        assertEquals("cancelled", ent.getString("status"));
        assertEquals(plus(JAN_2026, Calendar.MONTH), ent.getLong("expiryTimeMs"));

        BillingClient.accountPurchases.clear();
        // A pending purchase alone gives no access but still names its plan.
        purchase(BasketBillingBridge.PRODUCT_YEARLY, Purchase.PurchaseState.PENDING, JAN_2026, true);
        bridge.refresh();
        ent = entitlement();
        assertFalse(ent.getBoolean("active"));
        assertEquals("pending", ent.getString("status"));
        assertEquals("yearly", ent.getString("plan"));

        BillingClient.accountPurchases.clear();
        // A purchase of a product outside both plans is ignored entirely.
        purchase("some_other_product", Purchase.PurchaseState.PURCHASED, JAN_2026, true);
        bridge.refresh();
        ent = entitlement();
        assertFalse(ent.getBoolean("active"));
        assertEquals("none", ent.getString("status"));
    }

    @Test
    public void cachedEntitlementReachesAReopenedPageFirst() throws Exception {
        // Present before the first launch, so that launch's refresh writes the active yearly
        // entitlement into the preferences checked below.
        purchase(BasketBillingBridge.PRODUCT_YEARLY, Purchase.PurchaseState.PURCHASED, JAN_2026, true);
        open();
        SharedPreferences prefs = activity.getSharedPreferences("billing", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("active", false));
        assertEquals("yearly", prefs.getString("plan", null));

        BillingClient.accountPurchases.clear();
        open();
        // The first state of the reopened page comes from the cache, before the live query, which
        // now finds an empty account, reports none.
        JSONObject first = ScriptLog.of(activity).states().get(0).getJSONObject("entitlement");
        assertEquals("yearly", first.getString("plan"));
        assertEquals("active", first.getString("status"));
        assertEquals("none", entitlement().getString("status"));

        // A cached inactive entitlement is written directly; the reopened page's first state then
        // carries no plan, even though the cache names one.
        prefs.edit().putBoolean("active", false).putString("plan", "monthly").putString("status", "cancelled").commit();
        open();
        first = ScriptLog.of(activity).states().get(0).getJSONObject("entitlement");
        assertTrue(first.isNull("plan"));
        assertEquals("none", entitlement().getString("status"));
    }
}

package com.brirenia.groceries;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Premium billing bridge exposed to the page through a JavaScript interface.
 *
 * Fetches the Premium subscription offers from Google Play, launches the native purchase sheet,
 * and reports entitlements back to the JS.
 *
 * JS-facing contract:
 *  - window.__bbBillingReady()           -> fired once, after the first connection attempt
 *  - window.__bbBillingState(json)       -> { available, offers:{monthly:{formattedPrice},
 *                                             yearly:{formattedPrice}}, entitlement:{active,
 *                                             plan, status, autoRenewing, expiryTimeMs, purchaseToken} }
 *  - buy('monthly'|'yearly')             -> launches the purchase flow on the UI thread
 *  - refresh()                           -> re-query offers + re-check entitlements -> pushState()
 *  - restore()                           -> same as refresh
 *  - manage()                            -> open a Play subscriptions management deep link
 */
public class BasketBillingBridge implements PurchasesUpdatedListener {

    /** Play subscription product ids. */
    public static final String PRODUCT_MONTHLY = "basketbadger_premium_monthly";
    public static final String PRODUCT_YEARLY  = "basketbadger_premium_yearly";
    public static final String PLAN_MONTHLY = "monthly";
    public static final String PLAN_YEARLY  = "yearly";

    /** Android package for the Play subscription-management deep link. */
    private static final String PACKAGE_NAME = "com.brirenia.groceries";

    private static final String PREFS = "billing";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_PLAN = "plan";
    private static final String KEY_STATUS = "status";
    private static final String KEY_AUTO_RENEWING = "auto_renewing";
    private static final String KEY_EXPIRY_MS = "expiry_ms";
    private static final String KEY_PURCHASE_TOKEN = "purchase_token";
    private static final String KEY_CHECKED_AT = "checked_at_ms";

    /** A Play-fetched subscription offer. */
    private static final class Offer {
        final ProductDetails details;      // for launching the purchase flow
        final String offerToken;           // the subscription-offer token needed to buy
        final String formattedPrice;       // localized price for display
        Offer(ProductDetails details, ProductDetails.SubscriptionOfferDetails off) {
            this.details = details;
            this.offerToken = off.getOfferToken();
            // The display price is taken from the first pricing phase.
            this.formattedPrice = off.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        }
    }

    private final Activity activity;
    private final Context appContext;
    private final WebView webView;

    private BillingClient billingClient;
    private boolean connecting;
    private boolean available;
    private boolean readyFired;

    /** planId -> Offer, populated by queryOffers(). */
    private final Map<String, Offer> offers = new HashMap<>();

    // Cached entitlement state (seeded from SharedPreferences so it survives a reopen).
    private boolean entActive;          // Premium is currently unlocked
    private String entPlan;              // "monthly" / "yearly" / null
    private String entStatus = "none";   // none | active | pending | cancelled
    private boolean entAutoRenewing;
    private long entExpiryMs;
    private String entPurchaseToken;

    BasketBillingBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.webView = webView;
        loadCache();
    }

    // ---- lifecycle -------------------------------------------------------------------

    /** Connect to Play Billing, then query offers + entitlements. Idempotent and non-blocking. */
    public void start() {
        pushState();                       // give the page what we have (cached entitlement at least)
        if (billingClient != null && billingClient.isReady()) {
            available = true;
            queryOffers();
            refreshEntitlement();
            return;
        }
        if (connecting) return;
        connecting = true;
        try {
            billingClient = BillingClient.newBuilder(appContext)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .build();
        } catch (Exception e) {
            connecting = false;
            billingClient = null;
            pushState();
            fireReadyOnce();
            return;
        }
        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    connecting = false;
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        available = true;
                        queryOffers();
                        refreshEntitlement();
                    } else {
                        pushState();
                    }
                    fireReadyOnce();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Surface the cached state now.
                    connecting = false;
                    pushState();
                }
            });
        } catch (Exception e) {
            connecting = false;
            billingClient = null;
            pushState();
            fireReadyOnce();
        }
    }

    /** Tear down the connection. */
    public void end() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    // ---- exposed to JS ---------------------------------------------------------------

    @JavascriptInterface
    public void refresh() {
        if (billingClient == null || !billingClient.isReady()) {
            // Not connected; reconnect (which re-queries both).
            start();
            return;
        }
        available = true;
        pushState();
        queryOffers();
        refreshEntitlement();
    }

    @JavascriptInterface
    public void restore() {
        // Play Billing has no separate "restore" — a fresh purchase query reflects the account.
        refresh();
    }

    @JavascriptInterface
    public void buy(String plan) {
        final Offer o = offers.get(plan);
        if (o == null || billingClient == null || !billingClient.isReady()) {
            // No offer to buy yet (e.g. offers haven't loaded / unavailable) — make sure we try.
            refresh();
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams.ProductDetailsParams pdp = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(o.details)
                        .setOfferToken(o.offerToken)
                        .build();
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(pdp))
                        .build();
                // The result is delivered to onPurchasesUpdated via our PurchasesUpdatedListener.
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    @JavascriptInterface
    public void manage() {
        // Aim the Play management screen at the product the user is currently subscribed to
        // (or monthly by default) so it opens on their subscription.
        final String sku = PRODUCT_YEARLY.equals(productForPlan(entPlan)) ? PRODUCT_YEARLY : PRODUCT_MONTHLY;
        final String url = "https://play.google.com/store/account/subscriptions?sku=" + sku
                + "&package=" + PACKAGE_NAME;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    // If the deep link can't launch, show a message rather than crash.
                    Toast.makeText(activity, "Could not open Google Play", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // ---- offers & entitlements (Play queries) ----------------------------------------

    private void queryOffers() {
        if (billingClient == null || !billingClient.isReady()) return;
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_MONTHLY).setProductType(BillingClient.ProductType.SUBS).build());
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_YEARLY).setProductType(BillingClient.ProductType.SUBS).build());
        QueryProductDetailsParams qdp = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(qdp, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult res) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || res == null) return;
                List<ProductDetails> detailsList = res.getProductDetailsList();
                if (detailsList == null) return;
                for (ProductDetails pd : detailsList) {
                    String plan = planForProduct(pd.getProductId());
                    if (plan == null) continue;
                    List<ProductDetails.SubscriptionOfferDetails> offs = pd.getSubscriptionOfferDetails();
                    if (offs == null) continue;
                    // Take the base plan (offerId == null) whose id matches the plan name.
                    for (ProductDetails.SubscriptionOfferDetails off : offs) {
                        if (off.getOfferId() == null && plan.equals(off.getBasePlanId())) {
                            offers.put(plan, new Offer(pd, off));
                        }
                    }
                }
                pushState();
            }
        });
    }

    /** Query subscriptions and derive the Premium entitlement and status from them. */
    private void refreshEntitlement() {
        if (billingClient == null || !billingClient.isReady()) {
            pushState();
            return;
        }
        QueryPurchasesParams qp = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build();
        billingClient.queryPurchasesAsync(qp, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                    // Keep the last-good cached entitlement rather than flip to free.
                    pushState();
                    return;
                }
                applyPurchases(purchases);
                saveCache();
                pushState();
            }
        });
    }

    /** Pick the "winning" subscription (latest purchased beats pending) and apply it. */
    private void applyPurchases(List<Purchase> purchases) {
        Purchase best = null;          // latest purchased/active
        String bestPlan = null;
        Purchase pending = null;       // a pending (awaiting payment) purchase, if no purchased one wins
        String pendingPlan = null;

        for (Purchase p : purchases) {
            String plan = planForProducts(p.getProducts());
            if (plan == null) continue;                       // not one of our subscriptions
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Acknowledge unacknowledged purchases.
                if (!p.isAcknowledged()) acknowledge(p);
                if (best == null || p.getPurchaseTime() > best.getPurchaseTime()) {
                    best = p; bestPlan = plan;
                }
            } else if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                pending = p; pendingPlan = plan;
            }
        }

        if (best != null) {
            entActive = true;
            entPlan = bestPlan;
            entAutoRenewing = best.isAutoRenewing();
            // Purchased-but-auto-renew-off is "cancelled": Premium still runs to expiry but won't renew.
            entStatus = entAutoRenewing ? "active" : "cancelled";
            entExpiryMs = estimateExpiryMs(best.getPurchaseTime(), bestPlan);
            entPurchaseToken = best.getPurchaseToken();
        } else if (pending != null) {
            entActive = false;
            entPlan = pendingPlan;
            entStatus = "pending";
            entAutoRenewing = false;
            entExpiryMs = 0L;
            entPurchaseToken = pending.getPurchaseToken();
        } else {
            entActive = false;
            entPlan = null;
            entStatus = "none";
            entAutoRenewing = false;
            entExpiryMs = 0L;
            entPurchaseToken = null;
        }
    }

    /** Expiry estimated from the purchase time + the plan's period (monthly 1M / yearly 1Y). */
    private static long estimateExpiryMs(long purchaseTimeMs, String plan) {
        if (purchaseTimeMs <= 0) return 0L;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(purchaseTimeMs);
        if (PLAN_YEARLY.equals(plan)) c.add(Calendar.YEAR, 1);
        else c.add(Calendar.MONTH, 1);
        return c.getTimeInMillis();
    }

    // ---- PurchasesUpdatedListener ----------------------------------------------------

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase p : purchases) {
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged()) {
                    acknowledge(p);
                }
            }
        }
        // Any other result (e.g. user cancelled) just re-checks entitlements.
        refreshEntitlement();
    }

    private void acknowledge(Purchase p) {
        if (billingClient == null || !billingClient.isReady()) return;
        AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(p.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(ack, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                // An unacknowledged PURCHASED sub is acknowledged again on the next refresh.
            }
        });
    }

    // ---- cache -----------------------------------------------------------------------

    private void loadCache() {
        SharedPreferences sp = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        entActive = sp.getBoolean(KEY_ACTIVE, false);
        String plan = sp.getString(KEY_PLAN, null);
        entPlan = (PLAN_MONTHLY.equals(plan) || PLAN_YEARLY.equals(plan)) ? plan : null;
        String status = sp.getString(KEY_STATUS, "none");
        entStatus = ("active".equals(status) || "pending".equals(status) || "cancelled".equals(status))
                ? status : "none";
        entAutoRenewing = sp.getBoolean(KEY_AUTO_RENEWING, false);
        entExpiryMs = sp.getLong(KEY_EXPIRY_MS, 0L);
        entPurchaseToken = sp.getString(KEY_PURCHASE_TOKEN, null);
        // Drop leftover plan details unless the cached state is active or pending.
        if (!entActive && !"pending".equals(entStatus)) {
            entPlan = null;
            entAutoRenewing = false;
            entExpiryMs = 0L;
            entPurchaseToken = null;
        }
    }

    private void saveCache() {
        SharedPreferences.Editor e = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        e.putBoolean(KEY_ACTIVE, entActive);
        e.putString(KEY_PLAN, entPlan);
        e.putString(KEY_STATUS, entStatus);
        e.putBoolean(KEY_AUTO_RENEWING, entAutoRenewing);
        e.putLong(KEY_EXPIRY_MS, entExpiryMs);
        e.putString(KEY_PURCHASE_TOKEN, entPurchaseToken);
        e.putLong(KEY_CHECKED_AT, System.currentTimeMillis());
        e.apply();
    }

    // ---- state push to the page ------------------------------------------------------

    private String stateJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("available", available);
            JSONObject offersObj = new JSONObject();
            for (Map.Entry<String, Offer> e : offers.entrySet()) {
                JSONObject od = new JSONObject();
                od.put("formattedPrice", e.getValue().formattedPrice);
                offersObj.put(e.getKey(), od);
            }
            root.put("offers", offersObj);
            JSONObject ent = new JSONObject();
            ent.put("active", entActive);
            ent.put("plan", entPlan == null ? JSONObject.NULL : entPlan);
            ent.put("status", entStatus);
            ent.put("autoRenewing", entAutoRenewing);
            ent.put("expiryTimeMs", entExpiryMs);
            ent.put("purchaseToken", entPurchaseToken == null ? JSONObject.NULL : entPurchaseToken);
            root.put("entitlement", ent);
            return root.toString();
        } catch (Exception e) {
            return "{\"available\":false,\"offers\":{},\"entitlement\":{\"active\":false,\"plan\":null,"
                    + "\"status\":\"none\",\"autoRenewing\":false,\"expiryTimeMs\":0}}";
        }
    }

    private void pushState() {
        final String js = "window.__bbBillingState && window.__bbBillingState("
                + JSONObject.quote(stateJson()) + ")";
        webView.post(new Runnable() {
            @Override public void run() { webView.evaluateJavascript(js, null); }
        });
    }

    private void fireReadyOnce() {
        if (readyFired) return;
        readyFired = true;
        webView.post(new Runnable() {
            @Override public void run() {
                webView.evaluateJavascript("window.__bbBillingReady && window.__bbBillingReady()", null);
            }
        });
    }

    // ---- plan / product mapping ------------------------------------------------------

    private static String planForProduct(String productId) {
        if (PRODUCT_MONTHLY.equals(productId)) return PLAN_MONTHLY;
        if (PRODUCT_YEARLY.equals(productId)) return PLAN_YEARLY;
        return null;
    }

    private static String productForPlan(String plan) {
        if (PLAN_MONTHLY.equals(plan)) return PRODUCT_MONTHLY;
        if (PLAN_YEARLY.equals(plan)) return PRODUCT_YEARLY;
        return null;
    }

    private static String planForProducts(List<String> productIds) {
        if (productIds == null) return null;
        for (String id : productIds) {
            String p = planForProduct(id);
            if (p != null) return p;
        }
        return null;
    }
}

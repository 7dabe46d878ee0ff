// Stand-in for Google Play's billing client: a Play store whose account has paid for nothing.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    /** The store's catalogue: product id, base plan id, formatted price. */
    private static final String[][] CATALOGUE = {
            {"basketbadger_premium_monthly", "monthly", "$2.99"},
            {"basketbadger_premium_yearly", "yearly", "$24.99"},
    };

    /** The account's purchases; nothing outside the tests fills it. */
    public static final List<Purchase> accountPurchases = new ArrayList<>();
    /** Set by tests alone: the purchase sheet then buys instead of being cancelled. */
    public static boolean paid;

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface ProductType {
        String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK);

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    /**
     * Always succeeds and calls back before returning; the real client connects asynchronously and
     * may report an error or a disconnect.
     */
    public void startConnection(BillingClientStateListener l) {
        ready = true;
        l.onBillingSetupFinished(OK);
    }

    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            for (String[] row : CATALOGUE) {
                if (row[0].equals(p.productId)) found.add(new ProductDetails(row[0], row[1], row[2]));
            }
        }
        l.onProductDetailsResponse(OK, new QueryProductDetailsResult(found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        l.onQueryPurchasesResponse(OK, new ArrayList<>(accountPurchases));
    }

    /**
     * Answers at once with no sheet: unpaid, USER_CANCELED with a null list; paid, it buys the
     * first product. The real client opens Play's purchase screen and reports later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paid) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            return OK;
        }
        String productId = params.products.get(0).details.getProductId();
        Purchase bought = new Purchase(productId, Purchase.PurchaseState.PURCHASED,
                System.currentTimeMillis(), true, UUID.randomUUID().toString());
        accountPurchases.add(bought);
        listener.onPurchasesUpdated(OK, Collections.singletonList(bought));
        return OK;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        for (Purchase p : accountPurchases) {
            if (p.getPurchaseToken().equals(params.purchaseToken)) p.acknowledged = true;
        }
        l.onAcknowledgePurchaseResponse(OK);
    }
}

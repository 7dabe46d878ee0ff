// Stand-in for Google Play's billing client: a Play store whose account has paid for nothing.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final int purchaseState;
    private final long purchaseTime;
    private final boolean autoRenewing;
    private final String purchaseToken;
    boolean acknowledged;

    /**
     * Public field-by-field constructor; the real class is built from Play's purchase JSON and
     * signature.
     */
    public Purchase(String productId, int purchaseState, long purchaseTime, boolean autoRenewing, String purchaseToken) {
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() { return Collections.singletonList(productId); }
    public int getPurchaseState() { return purchaseState; }
    public long getPurchaseTime() { return purchaseTime; }
    public boolean isAutoRenewing() { return autoRenewing; }
    public String getPurchaseToken() { return purchaseToken; }
    public boolean isAcknowledged() { return acknowledged; }
}

// Stand-in for Google Play's billing client: a Play store whose account has paid for nothing.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}

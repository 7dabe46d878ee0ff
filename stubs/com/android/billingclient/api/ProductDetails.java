// Stand-in for Google Play's billing client: a Play store whose account has paid for nothing.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> offers;

    /**
     * Always one base-plan offer with a single pricing phase; real details come from Play and may
     * list several of each.
     */
    ProductDetails(String productId, String basePlanId, String formattedPrice) {
        this.productId = productId;
        this.offers = Collections.singletonList(
                new SubscriptionOfferDetails(basePlanId, productId + ":" + basePlanId, formattedPrice));
    }

    public String getProductId() { return productId; }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    /** A base plan: no offer id of its own. */
    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerToken;
        private final PricingPhases phases;

        SubscriptionOfferDetails(String basePlanId, String offerToken, String formattedPrice) {
            this.basePlanId = basePlanId;
            this.offerToken = offerToken;
            this.phases = new PricingPhases(formattedPrice);
        }

        public String getOfferId() { return null; }
        public String getBasePlanId() { return basePlanId; }
        public String getOfferToken() { return offerToken; }
        public PricingPhases getPricingPhases() { return phases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(String formattedPrice) { list = Collections.singletonList(new PricingPhase(formattedPrice)); }

        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) { this.formattedPrice = formattedPrice; }

        public String getFormattedPrice() { return formattedPrice; }
    }
}

// Stand-in for Play Billing's ProductDetails: id, type and price of a catalogue product, as a
// one-time offer for in-app products and as one subscription offer for subscriptions.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /**
     * Built straight from catalogue values through a public constructor, whereas the library
     * builds product details from the store's response.
     */
    public ProductDetails(String productId, String productType, String formattedPrice,
                          long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.productType = productType;
        boolean subscription = BillingClient.ProductType.SUBS.equals(productType);
        this.oneTimePurchaseOfferDetails = subscription ? null
                : new OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, priceCurrencyCode);
        this.subscriptionOfferDetails = subscription
                ? Collections.singletonList(new SubscriptionOfferDetails(formattedPrice)) : null;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /** Null for an in-app product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", type=" + productType + "}";
    }

    /** The price of a one-time product. */
    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    /** A subscription offer: here one pricing phase, the catalogue price. */
    public static class SubscriptionOfferDetails {
        private final PricingPhases pricingPhases;

        /**
         * Keeps only the formatted price, dropping the catalogue's micros and currency, and has no
         * offer token, base plan id or billing period, which the library's subscription offers and
         * pricing phases carry.
         */
        SubscriptionOfferDetails(String formattedPrice) {
            this.pricingPhases = new PricingPhases(new PricingPhase(formattedPrice));
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(PricingPhase phase) {
            this.pricingPhaseList = Collections.singletonList(phase);
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}

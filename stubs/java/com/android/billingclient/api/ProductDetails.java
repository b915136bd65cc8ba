// Stands in for Play Billing's ProductDetails: a catalogued product; only in-app products have a one-time offer.
package com.android.billingclient.api;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String productType, long priceMicros, String currencyCode) {
        this.productId = productId;
        this.productType = productType;
        offer = BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails(priceMicros, currencyCode) : null;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    @Override
    public String toString() {
        return "ProductDetails{" + productId + ", " + productType + (offer == null ? "" : ", " + offer.getFormattedPrice()) + "}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceMicros;
        private final String currencyCode;

        OneTimePurchaseOfferDetails(long priceMicros, String currencyCode) {
            this.priceMicros = priceMicros;
            this.currencyCode = currencyCode;
        }

        /**
         * Formatted here from the micros with the device's default locale, whereas Play Billing
         * returns a price string that Play has already formatted.
         */
        public String getFormattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(currencyCode));
            return format.format(BigDecimal.valueOf(priceMicros, 6));
        }

        public long getPriceAmountMicros() {
            return priceMicros;
        }

        public String getPriceCurrencyCode() {
            return currencyCode;
        }
    }
}

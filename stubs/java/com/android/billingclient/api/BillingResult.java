// Stands in for Play Billing's BillingResult.
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;
    private String debugMessage = "";

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    static BillingResult of(int code, String message) {
        return newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }

    public static final class Builder {
        private final BillingResult r = new BillingResult();

        public Builder setResponseCode(int code) {
            r.responseCode = code;
            return this;
        }

        public Builder setDebugMessage(String message) {
            r.debugMessage = message;
            return this;
        }

        public BillingResult build() {
            BillingResult b = new BillingResult();
            b.responseCode = r.responseCode;
            b.debugMessage = r.debugMessage;
            return b;
        }
    }
}

// Stands in for Play Billing's Purchase: read from its original JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String json;
    private final String signature;
    private final JSONObject o;

    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        json = jsonPurchaseInfo;
        this.signature = signature;
        o = new JSONObject(json);
    }

    public String getOrderId() {
        return o.optString("orderId");
    }

    public List<String> getProducts() {
        // Reads only the single productId field, while Play Billing also reads a productIds array.
        return Collections.singletonList(o.optString("productId"));
    }

    public int getPurchaseState() {
        return o.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return o.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return o.optBoolean("acknowledged", true);
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String account = o.optString("obfuscatedAccountId");
        String profile = o.optString("obfuscatedProfileId");
        // Only the profile id reaches AccountIdentifiers here; Play Billing builds it from both
        // ids.
        return account.isEmpty() && profile.isEmpty() ? null : new AccountIdentifiers(profile);
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + json;
    }
}

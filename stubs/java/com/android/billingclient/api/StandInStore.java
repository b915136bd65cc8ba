// Test hooks (payNextFlow, and takePaidFlow that withdraws it unused) and state of the Play Billing stand-in: the catalogue (classpath /billing_catalogue.txt) and the purchases owned in this process.
package com.android.billingclient.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StandInStore {
    /**
     * Google Play keeps purchases with the user's account, and they outlive the app process; here
     * they live only in this map, so a new process starts with nothing owned and buy, consume and
     * acknowledge all act on it alone.
     */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Random random = new Random();
    private static Map<String, ProductDetails> catalogue;
    private static String signingKey = "";
    private static boolean payNext;

    private StandInStore() {
    }

    /** The next launchBillingFlow delivers OK with a paid Purchase instead of USER_CANCELED; once. */
    public static synchronized void payNextFlow() {
        Log.i(BillingClient.TAG, "payNextFlow: the next billing flow pays");
        payNext = true;
    }

    /** Takes the switch off: whether payNextFlow was set; tests call it to withdraw one no billing flow used. */
    public static synchronized boolean takePaidFlow() {
        boolean paid = payNext;
        payNext = false;
        return paid;
    }

    static synchronized Map<String, ProductDetails> catalogue() {
        if (catalogue != null) return catalogue;
        catalogue = new LinkedHashMap<>();
        // Google Play takes product details from the Play Console; here they are read once from
        // /billing_catalogue.txt. A missing file or a bad line is only logged, so the catalogue
        // can end up empty or part filled.
        try (InputStream in = StandInStore.class.getResourceAsStream("/billing_catalogue.txt")) {
            if (in == null) throw new IOException("billing_catalogue.txt not on the class path");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("signing_key=")) {
                    signingKey = line.substring("signing_key=".length());
                    continue;
                }
                String[] f = line.split(",");
                catalogue.put(f[0].trim(), new ProductDetails(f[0].trim(), f[1].trim(), Long.parseLong(f[2].trim()), f[3].trim()));
            }
        } catch (IOException | RuntimeException e) {
            Log.e(BillingClient.TAG, "catalogue: " + e);
        }
        return catalogue;
    }

    private static String typeOf(Purchase p) {
        ProductDetails d = catalogue().get(p.getProducts().get(0));
        return d == null ? "" : d.getProductType();
    }

    private static Purchase signed(JSONObject json) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String text = json.toString();
            return new Purchase(text, Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized Purchase buy(String packageName, String productId, String accountId, String profileId) {
        catalogue();
        String orderId = String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000));
        String token = UUID.randomUUID().toString().replace("-", "") + "." + UUID.randomUUID().toString().replace("-", "");
        try {
            Purchase p = signed(new JSONObject().put("orderId", orderId).put("packageName", packageName)
                    .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", token).put("obfuscatedAccountId", accountId == null ? "" : accountId)
                    .put("obfuscatedProfileId", profileId == null ? "" : profileId).put("quantity", 1).put("acknowledged", false));
            owned.put(token, p);
            Log.i(BillingClient.TAG, "bought " + p);
            return p;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<Purchase> owned(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : owned.values()) if (typeOf(p).equals(productType)) list.add(p);
        return list;
    }

    static synchronized BillingResult consume(String token) {
        Purchase p = token == null ? null : owned.get(token);
        if (p == null) return BillingResult.of(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        if (BillingClient.ProductType.SUBS.equals(typeOf(p))) return BillingResult.of(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Subscriptions cannot be consumed");
        owned.remove(token);
        return BillingResult.of(BillingClient.BillingResponseCode.OK, "");
    }

    static synchronized BillingResult acknowledge(String token) {
        Purchase p = token == null ? null : owned.get(token);
        if (p == null) return BillingResult.of(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        try {
            owned.put(token, signed(new JSONObject(p.getOriginalJson()).put("acknowledged", true)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return BillingResult.of(BillingClient.BillingResponseCode.OK, "");
    }
}

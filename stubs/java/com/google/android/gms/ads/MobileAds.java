// Stands in for Google Mobile Ads' MobileAds: initialising reads the app id from the manifest, answers one adapter.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {
    private static final String TAG = "Ads";

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        long start = System.nanoTime();
        String appId = null;
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object id = meta == null ? null : meta.get("com.google.android.gms.ads.APPLICATION_ID");
            if (id != null) appId = String.valueOf(id);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "initialize: " + e);
        }
        final int latency = (int) ((System.nanoTime() - start) / 1_000_000);
        // A missing or malformed app id only changes the reported description here, while the real
        // SDK throws at startup when the manifest lacks it.
        final boolean ready = appId != null && appId.startsWith("ca-app-pub-");
        final String description = ready ? "Stand-in ads for " + appId : "Missing or invalid application ID: " + appId;
        Log.i(TAG, "initialize: " + description + ", " + latency + " ms");
        AdapterStatus status = new AdapterStatus() {
            public String getDescription() {
                return description;
            }

            public int getLatency() {
                return latency;
            }
        };
        Map<String, AdapterStatus> map = Collections.singletonMap(MobileAds.class.getName(), status);
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(() -> map));
    }
}

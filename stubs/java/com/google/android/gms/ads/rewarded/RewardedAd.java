// Stands in for Google Mobile Ads' RewardedAd: loads for ids of the form ca-app-pub-<digits>/<digits>; shows once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static final String TAG = "Ads";
    private static final String DOMAIN = "com.google.android.gms.ads";
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private boolean shown;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        boolean valid = adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+");
        Log.i(TAG, "RewardedAd.load " + adUnitId + (valid ? " loaded" : " invalid"));
        // Any well-formed id loads without a request, while the real SDK fetches an ad and can
        // fail with no fill.
        if (valid) post(() -> callback.onAdLoaded(new RewardedAd(adUnitId)));
        else post(() -> callback.onAdFailedToLoad(new LoadAdError(1, "Invalid request: malformed ad unit id " + adUnitId, DOMAIN)));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        FullScreenContentCallback c = callback;
        if (shown) {
            Log.i(TAG, "RewardedAd.show " + adUnitId + ": already shown");
            if (c != null) post(() -> c.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", DOMAIN)));
            return;
        }
        shown = true;
        RewardItem reward = new RewardItem() {};
        Log.i(TAG, "RewardedAd.show " + adUnitId);
        // Nothing is displayed: show, reward and dismiss follow at once, not after the user
        // watches.
        if (c != null) post(c::onAdShowedFullScreenContent);
        post(() -> listener.onUserEarnedReward(reward));
        if (c != null) post(c::onAdDismissedFullScreenContent);
    }
}

/*
 * Wraps the mobile ads SDK for rewarded ads: it initializes the SDK, loads ads by unit id into a
 * map, and shows each stored ad at most once. mainActivity and mainContext must be set before use,
 * since loading and showing post to that activity's UI thread. Results come back through small
 * callback interfaces, and show events are encoded as strings of the form "event|adsid".
 */
package com.beldelin.smsy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.beldelin.help.LogHelper;

import java.util.HashMap;
import java.util.Map;

public class admobProxy {
    /**
     * An empty id marks ads as unsupported; it must be set before isSupoortadmob or initAdmob is
     * called.
     */
    public String admobappid;
    public Activity mainActivity=null;
    public Context mainContext=null;
    public boolean isSupoortadmob(){
        return !admobappid.equals("");
    }
    public interface initCallback{
        void onComplete();
    }
    public void initAdmob(final initCallback callback){
        // When ads are unsupported the callback is never called, and the same holds if initialize
        // throws.
        if(!isSupoortadmob()){
            Log.i(LogHelper.LogTag,"admob not found");
            return;
        }
        try{
            //正式使用admob广告，必须先初始化广告sdk
            Log.i(LogHelper.LogTag,"initAdmob");
            MobileAds.initialize(mainContext, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.i(LogHelper.LogTag,"initAdmob ok");
                    // Logs each mediation adapter's state before reporting completion.
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    for (String adapterClass : statusMap.keySet()) {
                        AdapterStatus status = statusMap.get(adapterClass);
                        Log.i(LogHelper.LogTag,String.format(
                                "Adapter name: %s, Description: %s, Latency: %d",
                                adapterClass, status.getDescription(), status.getLatency()));
                    }
                    callback.onComplete();
                }
            });
        }
        catch (Exception e){
            Log.i(LogHelper.LogTag,"initAdmob:"+e);
        }

    }

    /**
     * Opens the mediation test screen by reflection, so builds without that test library only log
     * the failure.
     */
    public void LauchAdmobTest(){
        try {
            Class<?> clsTestSuite = Class.forName("com.google.android.ads.mediationtestsuite.MediationTestSuite");
            java.lang.reflect.Method mth_launch = clsTestSuite.getDeclaredMethod("launch", Context.class);
            mth_launch.invoke(null, mainContext);
        } catch (Exception e) {
            Log.i(LogHelper.LogTag, "LauchAdmobTest fail：" + e);
        }
    }

    public void LoadAdmobAds(final String adsid,final loadcallback callback){
        Log.i(LogHelper.LogTag,"LoadAdmobAds:"+adsid);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loading starts on the UI thread; a failure only reports through onErr and leaves
                // the map unchanged.
                RewardedAd.load(mainContext, adsid, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        // A newly loaded ad replaces the one held for the id.
                        synchronized (admap) {
                            admap.put(adsid, ad);
                        }
                        callback.onComplete(adsid);
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError err) {
                        Log.i(LogHelper.LogTag,"LoadAdmobAds err:"+err);
                        callback.onErr(adsid, err.getMessage());
                    }
                });
            }
        });
    }
    // A rewarded ad shows once: remove takes it out of the map, so the next show needs a new load.
    RewardedAd getAdIns(String adsid,boolean remove){
        synchronized (admap) {
            return remove ? admap.remove(adsid) : admap.get(adsid);
        }
    }

    public void showAdmob(final String adsid,final showCallback callback){
        Log.i(LogHelper.LogTag,"showAdmob:"+adsid);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The ad is taken out before showing, so two calls for one id cannot show the same
                // ad; the second gets admob_showerr.
                RewardedAd ad = getAdIns(adsid, true);
                if (ad == null) {
                    callback.onComplete("admob_showerr|" + adsid);
                    return;
                }
                // Registered before show so that dismissal and show failures reach the caller.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        callback.onComplete("admob_close|" + adsid);
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError err) {
                        Log.i(LogHelper.LogTag,"showAdmob err:"+err);
                        callback.onComplete("admob_showerr|" + adsid);
                    }
                });
                // The caller can get more than one onComplete per show: admob_reward from this
                // listener and admob_close from the dismissal callback.
                ad.show(mainActivity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem reward) {
                        callback.onComplete("admob_reward|" + adsid);
                    }
                });
            }
        });
    }
    /**
     * Both methods carry the unit id, so one callback can serve several loads.
     */
    public interface loadcallback{
        void onComplete(String adsid);
        void onErr(String adsid,String err);
    }
    public interface showCallback{
        void onComplete(String adsid);
    }

    /**
     * Holds at most one loaded ad per unit id; it is reached from SDK callbacks and UI-thread
     * runnables, so every access locks on the map.
     */
    private final Map<String,RewardedAd> admap=new HashMap<String,RewardedAd>();
}

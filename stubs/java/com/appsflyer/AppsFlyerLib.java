// Stands in for the AppsFlyer SDK: organic conversion data at start, one UID per installation, events logged.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private String devKey;
    private AppsFlyerConversionListener listener;
    private String customerUserId;
    private String currencyCode;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("appsflyer-data", 0);
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener conversionListener, Context context) {
        Log.i(TAG, "init devKey=" + key);
        devKey = key;
        listener = conversionListener;
        return this;
    }

    /**
     * Never contacts a server: once init has run, each start reports an organic install, whereas
     * the SDK fetches conversion data and may call onConversionDataFail.
     */
    public void start(Context context) {
        AppsFlyerConversionListener l;
        Map<String, Object> data = new HashMap<>();
        synchronized (this) {
            if (devKey == null) {
                Log.w(TAG, "start refused: call init first");
                return;
            }
            SharedPreferences prefs = prefs(context);
            boolean first = !prefs.contains("install_time");
            if (first) {
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                prefs.edit().putString("install_time", now).apply();
            }
            data.put("af_status", "Organic");
            data.put("af_message", "organic install");
            data.put("is_first_launch", first);
            data.put("install_time", prefs.getString("install_time", ""));
            l = listener;
        }
        Log.i(TAG, "start " + data);
        if (l != null) new Handler(Looper.getMainLooper()).post(() -> l.onConversionDataSuccess(data));
    }

    public synchronized void logEvent(Context context, String name, Map<String, Object> values) {
        if (devKey == null) {
            Log.w(TAG, "logEvent " + name + " refused: call init first");
            return;
        }
        // Only logged here; the SDK sends the event to its servers.
        Log.i(TAG, "logEvent " + name + " " + values + " customerUserId=" + customerUserId + " currency=" + currencyCode);
    }

    public synchronized void setCustomerUserId(String id) {
        Log.i(TAG, "setCustomerUserId " + id);
        customerUserId = id;
    }

    public synchronized void setCurrencyCode(String code) {
        Log.i(TAG, "setCurrencyCode " + code);
        currencyCode = code;
    }

    public void setDebugLog(boolean debug) {
        // Only logs; the flag changes nothing here.
        Log.i(TAG, "setDebugLog " + debug);
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = prefs(context);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + (new Random().nextLong() & Long.MAX_VALUE);
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }
}

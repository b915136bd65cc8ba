// Stands in for the arkgames conversion module: no advertising id exists here, so each key is answered with "".
package com.arkgames.conversion.proxy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ConversionAdManager {
    public interface IdCallback {
        void onResult(String key, String value);
    }

    public static void getIdAsync(Context context, String key, IdCallback callback) {
        Log.i("ArkGamesConversion", "getIdAsync " + key + ": no advertising id on this device");
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(key, ""));
    }
}

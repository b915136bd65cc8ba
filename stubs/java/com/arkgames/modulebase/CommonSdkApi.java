// Stands in for the arkgames common SDK: logs lifecycle and reports; refuses an event without a type.
package com.arkgames.modulebase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.arkgames.modulebase.data.EventData;

import java.util.Map;

public class CommonSdkApi {
    private static final String TAG = "ArkGamesSdk";

    public interface InitCallback {
        void onResult(int code, String msg);
    }

    public static void initAfterPrivacyAgreed(Activity activity, InitCallback callback) {
        Log.i(TAG, "initAfterPrivacyAgreed " + activity.getLocalClassName());
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(0, "init success"));
    }

    public static void onActivityResume(Activity activity) {
        Log.i(TAG, "onActivityResume " + activity.getLocalClassName());
    }

    public static void onActivityPause(Activity activity) {
        Log.i(TAG, "onActivityPause " + activity.getLocalClassName());
    }

    public static void reportEvent(Activity activity, EventData data) {
        if (data == null || data.getDataType() == null) {
            Log.w(TAG, "reportEvent refused: event without type " + data);
            return;
        }
        Log.i(TAG, "reportEvent " + data);
    }

    public static void reportMonitorEvent(Activity activity, Map<String, String> data) {
        Log.i(TAG, "reportMonitorEvent " + data);
    }
}

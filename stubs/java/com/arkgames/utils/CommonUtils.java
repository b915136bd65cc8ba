// Stands in for the arkgames SDK's CommonUtils: runs work on the main thread.
package com.arkgames.utils;

import android.os.Handler;
import android.os.Looper;

public class CommonUtils {
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}

// Stands in for Google Ads conversion tracking: logs each report; a non-repeatable one is reported once per installation.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        String key = conversionId + "/" + label;
        SharedPreferences prefs = context.getSharedPreferences("google_conversion_ping", 0);
        synchronized (AdWordsConversionReporter.class) {
            if (!isRepeatable && prefs.getBoolean(key, false)) {
                Log.i("GoogleConversionReporter", "conversion " + key + " already reported, skipped");
                return;
            }
            if (!isRepeatable) prefs.edit().putBoolean(key, true).apply();
        }
        // Only logged here; the Google Ads library sends a conversion ping over the network.
        Log.i("GoogleConversionReporter", "conversion " + key + " value=" + value + " repeatable=" + isRepeatable);
    }
}

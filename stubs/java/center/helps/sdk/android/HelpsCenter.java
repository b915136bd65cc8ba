// Stands in for the help center SDK: a dialog showing the role fields given, in the language set.
package center.helps.sdk.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;
import java.util.TreeSet;

public class HelpsCenter {
    private static final String TAG = "HelpsCenter";
    private static final HelpsCenter instance = new HelpsCenter();
    private String appId;
    private String lang = Locale.getDefault().getLanguage();

    public static HelpsCenter getInstance() {
        return instance;
    }

    public void setAppId(String id) {
        Log.i(TAG, "setAppId " + id);
        appId = id;
    }

    public void setLang(String language) {
        Log.i(TAG, "setLang " + language);
        lang = language;
    }

    public void showHelp(Activity activity, Bundle args, DialogListener listener) {
        if (appId == null || appId.isEmpty()) {
            Log.w(TAG, "showHelp refused: setAppId first");
            if (listener != null) listener.onComplete(-1, "help center app id not set");
            return;
        }
        StringBuilder text = new StringBuilder("app: " + appId + "\nlang: " + lang);
        for (String key : new TreeSet<>(args.keySet())) text.append('\n').append(key).append(": ").append(args.get(key));
        Log.i(TAG, "showHelp " + text.toString().replace('\n', ' '));
        activity.runOnUiThread(() -> {
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Help").setMessage(text)
                    .setPositiveButton("Close", null).create();
            dialog.setOnDismissListener(d -> {
                if (listener != null) listener.onComplete(0, "closed");
            });
            dialog.show();
        });
    }
}

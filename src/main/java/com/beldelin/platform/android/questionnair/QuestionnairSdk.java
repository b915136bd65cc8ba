/*
 * Opens the platform's questionnaire for one user. The address comes from the product settings and
 * gets the questionnaire number and user id appended. It is then shown in a BeldeLinLoginDialog,
 * whose close result is handed to the game's listener.
 */
package com.beldelin.platform.android.questionnair;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.beldelin.help.LogHelper;
import com.torlaria.platform.android.BeldeLinLoginDialog;
import com.torlaria.platform.android.BeldelinConf;
import com.torlaria.platform.android.TorlaRia;

public class QuestionnairSdk {
    private static QuestionnairSdk instance;

    public interface QuestionnairListioner {
        void onComplete(int retcode, String msg);
    }

    /**
     * A single shared instance; the activity argument is not used.
     */
    public static synchronized QuestionnairSdk getInstance(Activity activity) {
        if (instance == null) {
            instance = new QuestionnairSdk();
        }
        return instance;
    }

    // Shows the platform's questionnaire page; the listener is answered when the page closes.
    public void showQuestionnaire(Activity activity, int number, String userId, final QuestionnairListioner listener) {
        String url = BeldelinConf.getConf().questionnaireUrl().s("?number=", String.valueOf(number), "&user_id=", Uri.encode(userId == null ? "" : userId));
        Log.i(LogHelper.LogTag, "showQuestionnaire:" + url);
        if (url.isEmpty()) {
            if (listener != null) {
                listener.onComplete(-1, "no questionnaire address (product settings not loaded)");
            }
            return;
        }
        // The dialog reports code 0 and its address when it closes, and that pair is passed to the
        // listener unchanged.
        new BeldeLinLoginDialog(activity, url).showWeb(new TorlaRia.DialogListener() {
            @Override
            public void onComplete(int retCode, String retMsg) {
                if (listener != null) {
                    listener.onComplete(retCode, retMsg);
                }
            }
        });
    }
}

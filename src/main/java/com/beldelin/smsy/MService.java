/*
 * Receives push messages, copies each message's data pairs into a JSON object and forwards its
 * text to the PushCallback stored in the static field.
 */
package com.beldelin.smsy;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.beldelin.help.LogHelper;
import com.torlaria.platform.android.google.MessagingService;

import org.json.JSONObject;

public class MService extends MessagingService {
    public interface PushCallback{
        void onMessageRecived(String jdata);
    }

    /**
     * Static and shared by every service instance; while it is null, parsed messages go nowhere.
     */
    public static PushCallback callback=null;
    public MService()
    {
        super();

    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        super.onMessageReceived(remoteMessage);
        if(remoteMessage.getData() != null){
            try {
                JSONObject obj = new JSONObject();
                for (String key : remoteMessage.getData().keySet()) {
                    obj.put(key, remoteMessage.getData().get(key));
                }
                // Read into a local once, so a change to the static field between the check and
                // the call cannot pass null.
                PushCallback pushCallback = callback;
                if(pushCallback != null){
                    pushCallback.onMessageRecived(obj.toString());
                }
            } catch (Exception e) {
                Log.i(LogHelper.LogTag, "onmessagerecived err:" + Log.getStackTraceString(e));
            }
        }
    }

}

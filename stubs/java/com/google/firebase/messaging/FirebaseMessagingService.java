// Stands in for Firebase Cloud Messaging's FirebaseMessagingService: the base a push receiver extends.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
        Log.i("FirebaseMessaging", "onMessageReceived " + message.getData());
    }

    public void onNewToken(String token) {
        Log.i("FirebaseMessaging", "onNewToken " + token);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stands in for Firebase Cloud Messaging: one push token per installation, kept in the app's preferences.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            source.setException(new IllegalStateException("FirebaseApp is not initialized"));
            return source.getTask();
        }
        SharedPreferences prefs = app.getSharedPreferences("com.google.firebase.messaging", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            // The token is made locally from two random UUIDs and never registered with Firebase,
            // so real pushes cannot reach it.
            token = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
            Log.i("FirebaseMessaging", "new token " + token);
        }
        source.setResult(token);
        return source.getTask();
    }
}

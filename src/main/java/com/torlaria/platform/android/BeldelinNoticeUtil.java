/*
 * Connects push messaging to the game and to the platform server. An incoming message goes to the
 * one registered callback. The push token and open or close events are posted to the server's push
 * paths on background threads, and their answers are only logged.
 */
package com.torlaria.platform.android;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/**
 * Push messages: the game's callback, the push token and open/close reports to the platform server.
 */
public class BeldelinNoticeUtil {
	private static final String TAG = "BeldelinNoticeUtil";
	private static PushCallback callback;

	public interface PushCallback {
		void onMessageRecived(String batchId, String ext, String appEvent);
	}

	public static void setOnMessageRecived(PushCallback pushCallback) {
		callback = pushCallback;
	}

	public static void messageRecived(String batchId, String ext, String appEvent) {
		BeldelinUtil.logd(TAG, "message batchId:" + batchId + " ext:" + ext + " appEvent:" + appEvent);
		// Read once into a local so that a callback cleared by another thread between the check
		// and the call cannot cause a null call.
		PushCallback pushCallback = callback;
		if (pushCallback != null) pushCallback.onMessageRecived(batchId, ext, appEvent);
	}

	public static String refreshToken(Context context) {
		Task<String> task = FirebaseMessaging.getInstance().getToken();
		// Does not wait: a token still being fetched gives "" now, and nothing is sent.
		if (!task.isComplete() || !task.isSuccessful()) {
			BeldelinUtil.logd(TAG, "no push token:" + task.getException());
			return "";
		}
		String token = task.getResult();
		sendToken(context, token);
		return token;
	}

	public static void sendToken(Context context, String token) {
		// Called for its effect; its return value is not used here.
		TorlaRia.getOpenUDID(context);
		Bundle params = new Bundle();
		// nz turns null into "" because encodeUrl drops null values, so the field is still sent,
		// empty.
		params.putString("user_id", nz(TorlaRia.getUserId()));
		params.putString("token", nz(token));
		post("/push/token", params);
	}

	public static void reportMsgOpened(Context context, String batchId) {
		report(batchId, "opened");
	}

	public static void reportMsgClosed(Context context, String batchId) {
		report(batchId, "closed");
	}

	private static void report(String batchId, String action) {
		Bundle params = new Bundle();
		params.putString("user_id", nz(TorlaRia.getUserId()));
		params.putString("batch_id", nz(batchId));
		params.putString("action", action);
		post("/push/report", params);
	}

	private static void post(final String path, final Bundle params) {
		new Thread(() -> {
			try {
				JSONObject json = TorlaRia.call(path, params, true);
				// Only retcode 0 counts as accepted. An answer without it reads as -1 and is
				// logged as refused.
				BeldelinUtil.logd(TAG, path + (json.optInt("retcode", -1) == 0 ? " ok:" : " refused:") + json);
			} catch (Exception e) {
				BeldelinUtil.logd(TAG, path + " failed:" + e);
			}
		}).start();
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}

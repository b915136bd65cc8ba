/*
 * Receives push messages and token changes: a data message passes to BeldelinNoticeUtil only when
 * it has a batchId, with ext and appEvent defaulting to "", and each new token goes to
 * BeldelinNoticeUtil.sendToken.
 */
package com.torlaria.platform.android.google;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torlaria.platform.android.BeldelinNoticeUtil;
import com.torlaria.platform.android.BeldelinUtil;

import java.util.Map;

/**
 * The platform's push service: data messages with a batchId reach BeldelinNoticeUtil's callback; new tokens go to the server.
 */
public class MessagingService extends FirebaseMessagingService {
	private static final String TAG = "MessagingService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		BeldelinUtil.logd(TAG, "onMessageReceived:" + data);
		// Messages without a batchId are logged and otherwise ignored.
		if (data != null && data.get("batchId") != null) {
			BeldelinNoticeUtil.messageRecived(data.get("batchId"), nz(data.get("ext")), nz(data.get("appEvent")));
		}
	}

	@Override
	public void onNewToken(String token) {
		BeldelinUtil.logd(TAG, "onNewToken:" + token);
		// The service itself serves as the Context for sending the token.
		BeldelinNoticeUtil.sendToken(this, token);
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}

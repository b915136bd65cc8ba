/*
 * getInstance ignores its context and returns the one shared instance. reportAction and
 * reportError both build their parameters in send. They are queued on a single daemon thread, so
 * reports go out one at a time in call order and do not keep the process running.
 */
package com.torlaria.platform.android;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Reports SDK actions to the platform server's tracking endpoint, in order, off the caller's thread. */
public class BeldelinTrackingUtills {
	private static final String TAG = "BeldelinTrackingUtills";
	private static final BeldelinTrackingUtills instance = new BeldelinTrackingUtills();
	private static final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "beldelin-tracking");
		t.setDaemon(true);
		return t;
	});

	public static BeldelinTrackingUtills getInstance(Context context) {
		return instance;
	}

	/**
	 * For example, action "pay" gives "paySuccess", "payError" and "payCancel".
	 */
	public String getSuccessTag(String action) {
		return action + "Success";
	}

	public String getErrTag(String action) {
		return action + "Error";
	}

	public String getCancelTag(String action) {
		return action + "Cancel";
	}

	public void reportAction(String tag, String msg, String ext, Bundle params) {
		send("action", tag, msg, ext, params);
	}

	public void reportError(String tag, String msg, String where) {
		send("error", tag, msg, where, null);
	}

	private void send(String kind, String tag, String msg, String ext, Bundle extra) {
		final Bundle p = new Bundle();
		// Extra values are copied first, so the fixed fields below overwrite any of the same name.
		// A later change to the caller's Bundle does not reach the queued report.
		if (extra != null) p.putAll(extra);
		p.putString("kind", kind);
		p.putString("tag", tag);
		p.putString("msg", String.valueOf(msg));
		// A null message or ext is sent as the text "null", while a null user id is dropped by
		// encodeUrl.
		p.putString("ext", String.valueOf(ext));
		p.putString("user_id", TorlaRia.getUserId());
		p.putString("log_id", BeldelinConf.getParam("logId"));
		sender.execute(() -> {
			try {
				TorlaRia.call("/track", p, true);
			} catch (Exception e) {
				// A failed report is logged and dropped, not retried.
				BeldelinUtil.logd(TAG, "not reported " + tag + ":" + e);
			}
		});
	}
}

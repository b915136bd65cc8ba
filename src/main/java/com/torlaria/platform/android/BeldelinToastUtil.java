/*
 * Every action is posted to the main-thread handler, so progressDialog is only touched on that
 * thread and needs no locking.
 */
package com.torlaria.platform.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts and the one progress dialog of the SDK; callable from any thread (work goes to the main looper).
 */
public class BeldelinToastUtil {
	private static final String TAG = "BeldelinToastUtil";
	public static Handler handler = new Handler(Looper.getMainLooper());
	private static ProgressDialog progressDialog;

	public static void showMessage(final Context context, final String msg) {
		BeldelinUtil.logd(TAG, "showMessage:" + msg);
		handler.post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
	}

	public static void showProgressDialog(final Activity activity, final String title, final String message) {
		handler.post(() -> {
			// Closes any earlier dialog first, which keeps at most one on screen. A finishing
			// activity gets no dialog.
			dismiss();
			if (activity.isFinishing()) return;
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			// Not cancelable, so it stays until hideProgressDialog or the next showProgressDialog.
			progressDialog.setCancelable(false);
			progressDialog.show();
		});
	}

	public static void hideProgressDialog() {
		handler.post(BeldelinToastUtil::dismiss);
	}

	private static void dismiss() {
		if (progressDialog == null) return;
		try {
			if (progressDialog.isShowing()) progressDialog.dismiss();
		} catch (Exception e) {
			// A failing dismiss is only logged. The field is cleared either way, so the next show
			// starts fresh.
			BeldelinUtil.logd(TAG, "dismiss:" + e);
		}
		progressDialog = null;
	}
}

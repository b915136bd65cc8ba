/*
 * Built from an activity and an address; showWeb then does all its work on the UI thread. It
 * creates the web view and the dialog together, so the dismiss handler destroys that same view.
 */
package com.torlaria.platform.android;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A full-screen dialog with a web view on one address; closing it (back key or dismiss) answers the listener.
 */
public class BeldeLinLoginDialog {
	private static final String TAG = "BeldeLinLoginDialog";
	private final Activity activity;
	private final String url;

	public BeldeLinLoginDialog(Activity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	public void showWeb(final TorlaRia.DialogListener listener) {
		// WebView and Dialog must be created on the UI thread, so showWeb may be called from any
		// thread.
		activity.runOnUiThread(() -> {
			BeldelinUtil.logd(TAG, "showWeb:" + url);
			final WebView web = new WebView(activity);
			web.getSettings().setJavaScriptEnabled(true);
			// A plain WebViewClient keeps followed links inside this web view instead of handing
			// them to a browser.
			web.setWebViewClient(new WebViewClient());
			Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			dialog.setTitle(url);
			dialog.setContentView(web);
			dialog.setOnDismissListener(d -> {
				BeldelinUtil.logd(TAG, "closed:" + url);
				web.destroy();
				// Every close reports 0 with the address, whether or not the page finished
				// loading.
				if (listener != null) listener.onComplete(0, url);
			});
			web.loadUrl(url);
			dialog.show();
		});
	}
}

/*
 * Lists the operations BeldelinProxy forwards to its implementation: account and pay calls, plus
 * the activity and application lifecycle callbacks the game hands it.
 */
package com.torlaria.platform.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

public interface BeldelinProxyStub {
	void init(Activity activity, String productId, TorlaRia.initCallback initCallback);

	void doLogin(Activity context, TorlaRia.LoginListener loginListener);

	void reLogin(Activity context, TorlaRia.LoginListener loginListener);

	/**
	 * orderTrack may be null; BeldelinProxy.purchase always passes null.
	 */
	void purchase(Activity activity, String productId, String productName, String productDesc, int count, int ratio, String cpOrder, TorlaRia.PurchaseDialogListener listener, TorlaRia.OrderTrack orderTrack);

	void exit(Activity context, TorlaRia.ExitCallback callback);

	void onCreate(Application application);

	void onStop(Activity activity);

	void onResume(Activity activity);

	void onPause(Activity activity);

	void onRestart(Activity activity);

	void onDestroy(Activity activity);

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}

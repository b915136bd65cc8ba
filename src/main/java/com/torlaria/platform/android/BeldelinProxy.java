/*
 * The game's calls enter here. Each entry point makes sure the context and manifest settings are
 * kept, then forwards to a lazily built BeldelinProxyStubImpl. keep runs from onCreate, init,
 * doLogin, reLogin and setBeldelinServerId, so whichever of these comes first reads the manifest
 * and sets the server base in BeldelinConf. purchase, exit and the lifecycle calls skip keep and
 * rely on an earlier one. The latest role info and the logout listener are also held here.
 */
package com.torlaria.platform.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

/** The game's entry to the platform SDK: keeps the settings and hands calls to the stub. */
public class BeldelinProxy {
	private static final String TAG = "BeldelinProxy";
	private static final BeldelinProxy instance = new BeldelinProxy();
	public TorlaRia.LogoutListener logoutListener;
	private BeldelinProxyStubImpl stub;
	private Bundle metaData;
	private Bundle gameRoleInfo;

	public static BeldelinProxy getInstance() {
		return instance;
	}

	/**
	 * Created on first use under the lock, so concurrent first calls still share one stub.
	 */
	private synchronized BeldelinProxyStubImpl stub() {
		if (stub == null) stub = new BeldelinProxyStubImpl();
		return stub;
	}

	/** Keeps the context and this installation's id; reads the manifest settings once. */
	void keep(Context context) {
		if (context == null) return;
		// Runs on every call, before the one-time guard below.
		TorlaRia.getOpenUDID(context);
		if (metaData != null) return;
		try {
			Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
			metaData = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (Exception e) {
			BeldelinUtil.logd(TAG, "meta-data:" + e);
		}
		// An unreadable or absent manifest block becomes an empty Bundle. The read is then not
		// retried, and the server base ends up "".
		if (metaData == null) metaData = new Bundle();
		BeldelinConf.setServerUrl(String.valueOf(metaData.get("Beldelin.serverUrl")));
	}

	public Bundle getMetaData() {
		// Before keep has run, this hands out a fresh empty Bundle each time, so changes to it are
		// lost.
		return metaData == null ? new Bundle() : metaData;
	}

	public void onCreate(Application application) {
		keep(application);
		stub().onCreate(application);
	}

	public void init(Activity activity, String afid, TorlaRia.initCallback callback) {
		keep(activity);
		BeldelinConf.setParam("Beldelin_afid", afid == null ? "" : afid);
		// A missing product id is passed on as the text "null".
		stub().init(activity, String.valueOf(getMetaData().get("Beldelin.productId")), callback);
	}

	public void setLogoutListener(TorlaRia.LogoutListener listener) {
		logoutListener = listener;
	}

	public void setPurchaseSuccessListener(TorlaRia.PurchaseListener listener) {
		TorlaRia.BELDELIN_PURCHASE_SUCCESS_LISTENER = listener;
	}

	public void doLogin(Activity activity, TorlaRia.LoginListener listener) {
		keep(activity);
		stub().doLogin(activity, listener);
	}

	public void reLogin(Activity activity, TorlaRia.LoginListener listener) {
		keep(activity);
		stub().reLogin(activity, listener);
	}

	public void purchase(Activity activity, String productId, String productName, String productDesc, int count, int ratio, String cpOrder, TorlaRia.PurchaseDialogListener listener) {
		// No order tracker is passed from here.
		stub().purchase(activity, productId, productName, productDesc, count, ratio, cpOrder, listener, null);
	}

	public void exit(Activity activity, TorlaRia.ExitCallback callback) {
		stub().exit(activity, callback);
	}

	public void setBeldelinServerId(String id, Activity activity) {
		keep(activity);
		// The stored id turns null into "", while the stub still receives the id exactly as given.
		TorlaRia.serverId = id == null ? "" : id;
		stub().setBeldelinServerId(id);
	}

	/** Keeps the role for the pay checks and sends it to the server under the logged-in user. */
	public void submitRoleInfo(Activity activity, final Bundle roleInfo) {
		// Stored before the login check, so getGameRoleInfo returns the latest role even when it
		// was not sent, or null.
		gameRoleInfo = roleInfo;
		if (!TorlaRia.IS_LOGIN || roleInfo == null) {
			BeldelinUtil.logd(TAG, "submitRoleInfo: not logged in, kept only");
			return;
		}
		final Bundle p = TorlaRia.session();
		String sid = roleInfo.getString("serverId");
		// The role's own non-empty "serverId" takes precedence over TorlaRia's.
		p.putString("server_id", sid == null || sid.length() == 0 ? TorlaRia.getServerId() : sid);
		try {
			JSONObject role = new JSONObject();
			// Every value is sent as text. If building the JSON fails, the request still goes out
			// without "role".
			for (String k : roleInfo.keySet()) role.put(k, String.valueOf(roleInfo.get(k)));
			p.putString("role", role.toString());
		} catch (Exception e) {
			BeldelinUtil.logd(TAG, "submitRoleInfo:" + e);
		}
		// Sent on its own thread. The answer and any failure are only logged and never reported to
		// the game.
		new Thread(() -> {
			try {
				JSONObject r = TorlaRia.call("/role/submit", p, true);
				BeldelinUtil.logd(TAG, "submitRoleInfo:" + r.optInt("retcode") + " " + r.optString("retmsg"));
			} catch (Exception e) {
				BeldelinUtil.logd(TAG, "submitRoleInfo failed:" + e);
			}
		}).start();
	}

	public Bundle getGameRoleInfo() {
		return gameRoleInfo;
	}

	public void showWeb(Activity activity, String url, TorlaRia.DialogListener listener) {
		new BeldeLinLoginDialog(activity, url).showWeb(listener);
	}

	/**
	 * onStart and onNewIntent only log and are not forwarded to the stub.
	 */
	public void onStart(Activity activity) {
		BeldelinUtil.logd(TAG, "onStart");
	}

	public void onNewIntent(Activity activity, Intent intent) {
		BeldelinUtil.logd(TAG, "onNewIntent:" + intent);
	}

	public void onStop(Activity activity) {
		stub().onStop(activity);
	}

	public void onResume(Activity activity) {
		stub().onResume(activity);
	}

	public void onPause(Activity activity) {
		stub().onPause(activity);
	}

	public void onRestart(Activity activity) {
		stub().onRestart(activity);
	}

	public void onDestroy(Activity activity) {
		stub().onDestroy(activity);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		stub().onActivityResult(activity, requestCode, resultCode, data);
	}
}

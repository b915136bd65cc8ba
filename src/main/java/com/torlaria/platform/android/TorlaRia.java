/*
 * Static entry points for accounts, server lists, locale settings and purchases, sharing one kept
 * application Context, the signed-in user and pending purchase state through static fields.
 * Requests go through call, which adds the product id and installation id. ask runs each request
 * on its own thread and hands back retcode, retmsg and data on BeldelinToastUtil.handler. Sign-in
 * flows end in signedIn, which stores the user, sets IS_LOGIN and saves the session token under
 * "klsso" in the "beldelin_sdk" preferences; forget undoes all three. A Context must reach keep
 * before prefs() is used, and getOpenUDID puts the id that call sends into BeldelinConf. A
 * purchase is set up by prepareSingleChannelPurchase and setPayOrderExt, creates its order with
 * getOrder and ends with purchaseClose.
 */
package com.torlaria.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.android.billingclient.api.BillingClient;
import com.torlaria.platform.android.google.GooglePlaySdk;
import com.torlaria.platform.widget.BeldelinDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** The platform's accounts, servers, settings and purchases, over the platform server. */
public class TorlaRia {
	private static final String TAG = "TorlaRia";
	/**
	 * Set true only by signedIn and false only by forget within this class, which set and clear
	 * user at the same time, so code here reads user as non-null whenever this is true.
	 */
	public static boolean IS_LOGIN = false;
	public static PurchaseListener BELDELIN_PURCHASE_SUCCESS_LISTENER;
	/**
	 * Sent as server_id with every order that getOrder creates and returned by getServerId.
	 */
	static String serverId = "";
	/**
	 * Holds the application context when there is one, so the static field does not keep an
	 * Activity; prefs(), getLocation and getLang all depend on it.
	 */
	private static Context app;
	private static BeldelinEntity user;
	/**
	 * loginTypes is a "|"-separated list of login type names, "guest" by default; location and
	 * lang are "" until set, which means "use the system locale".
	 */
	private static String productId = "", loginTypes = "guest", location = "", lang = "";
	/**
	 * Both go into the /pay/order request; payExt is the order's ext JSON, "{}" when nothing was
	 * set.
	 */
	private static String cpOrder = "", payExt = "{}";
	private static PurchaseDialogListener purchaseListener;
	private static OrderTrack orderTrack;

	public interface initCallback { void onComplete(int retCode, Object data); }
	public interface LoginListener { void onComplete(int retCode, String retMsg, BeldelinEntity entity); }
	public interface LogoutListener { void onLogout(Object data); }
	public interface DialogListener { void onComplete(int retCode, String retMsg); }
	public interface ExitCallback { void onNodialog(); void onComplete(); }
	public interface GetServerListListener { void onComplete(int retCode, String retMsg, ArrayList<BeldelinServerListEntity> list, String serverJsonStr); }
	public interface PurchaseListener { void onComplete(int retCode, String retMsg); }
	public interface PurchaseDialogListener { void onComplete(int retCode, String retMsg); }
	public interface OrderTrack { void onTrack(String code, String orderId); }
	private interface Answer { void on(int code, String msg, JSONObject data); }
	private interface Pick { void on(String value); }

	/**
	 * A null Context leaves the kept one unchanged; a Context whose getApplicationContext()
	 * returns null is kept itself.
	 */
	static void keep(Context c) {
		if (c != null) app = c.getApplicationContext() == null ? c : c.getApplicationContext();
	}

	/**
	 * Precondition: keep must already have stored a Context, or this dereferences a null app.
	 */
	private static SharedPreferences prefs() {
		return app.getSharedPreferences("beldelin_sdk", Context.MODE_PRIVATE);
	}

	/** One platform server request; product id and installation id go with every one. */
	static JSONObject call(String path, Bundle p, boolean post) throws IOException, JSONException {
		// A product_id the caller put in wins, which lets getProductInfo ask about a pid before
		// productId is set; otherwise getProductId() fills it.
		if (!p.containsKey("product_id")) p.putString("product_id", getProductId());
		// Always overwritten, so every request carries the id getOpenUDID stored in BeldelinConf.
		p.putString("uniqueIdentifier", BeldelinConf.getParam("openUDID"));
		return BeldelinUtil.parseJson(BeldelinUtil.openUrl(BeldelinConf.getServerUrl() + path, post ? "POST" : "GET", p, ""));
	}

	/**
	 * Builds a local error in the same shape as a server answer (retcode, retmsg, no data), so
	 * ask's callers handle network and parse failures like server refusals.
	 */
	private static JSONObject fail(int code, String msg) {
		Map<String, Object> m = new HashMap<>();
		m.put("retcode", code);
		m.put("retmsg", msg);
		return new JSONObject(m);
	}

	/** Asks off the main thread and answers on the main looper; -1001 when the server can't be reached. */
	private static void ask(final String path, final Bundle p, final boolean post, final Answer a) {
		// One new thread per request; callbacks therefore never run on the caller's thread, even
		// when the request fails at once.
		new Thread(() -> {
			JSONObject r;
			try {
				r = call(path, p, post);
			} catch (IOException e) {
				r = fail(-1001, "Network error: " + e.getMessage());
			} catch (JSONException e) {
				r = fail(-1, "Bad answer: " + e.getMessage());
			}
			final JSONObject f = r;
			// A missing retcode reads as -1, the same code as an answer that could not be parsed.
			BeldelinUtil.logd(TAG, path + " -> " + f.optInt("retcode", -1) + " " + f.optString("retmsg"));
			// data is null when the answer has no "data" object, which is why callers check data
			// before using it.
			BeldelinToastUtil.handler.post(() -> a.on(f.optInt("retcode", -1), f.optString("retmsg"), f.optJSONObject("data")));
		}).start();
	}

	/**
	 * klsso is the signed-in user's access token, or "" when nobody is signed in.
	 */
	static Bundle session() {
		Bundle b = new Bundle();
		b.putString("klsso", user == null ? "" : user.getAccessToken());
		return b;
	}

	/** A BeldelinDialog with one button per value (positive, negative, neutral); back key answers null. */
	private static void pick(final Activity a, final String title, final String message, final String[] labels, final String[] values, final Pick p) {
		// The dialog is built and shown on the UI thread, so pick can be called from any thread.
		a.runOnUiThread(() -> {
			// A one-element array so the lambdas can change it; it makes sure Pick is answered at
			// most once, even if a button click and a back key both arrive.
			final boolean[] done = {false};
			BeldelinDialog d = new BeldelinDialog(a);
			d.setTitle(title);
			if (message != null) d.setMessage(message);
			// Not cancelable, so touching outside cannot close the dialog without an answer; the
			// back key is handled below instead.
			d.setCancelable(false);
			// At most three buttons; labels beyond the third are ignored, and values must have at
			// least as many entries as the labels used.
			for (int i = 0; i < labels.length && i < 3; i++) {
				final String v = values[i];
				DialogInterface.OnClickListener c = (dlg, w) -> {
					if (!done[0]) {
						done[0] = true;
						p.on(v);
					}
				};
				if (i == 0) d.setPositiveButton(labels[i], c);
				else if (i == 1) d.setNegativeButton(labels[i], c);
				else d.setNeutralButton(labels[i], c);
			}
			// The key listener sees both the down and the up event of a back press; done lets only
			// the first one answer.
			d.setOnKeyListener((dlg, key, ev) -> {
				if (key != KeyEvent.KEYCODE_BACK) return false;
				// Dismissed here because a non-cancelable dialog does not close itself on back.
				dlg.dismiss();
				if (!done[0]) {
					done[0] = true;
					p.on(null);
				}
				return true;
			});
			d.show();
		});
	}

	private static void pickType(Activity a, String title, List<String> types, Pick p) {
		String[] labels = new String[types.size()];
		// Capitalises the first letter for display, e.g. "guest" shows as "Guest"; callers drop
		// empty names, which would throw on substring(0, 1).
		for (int i = 0; i < labels.length; i++) labels[i] = types.get(i).substring(0, 1).toUpperCase(Locale.ROOT) + types.get(i).substring(1);
		// The values are the raw type names, so the chosen name is what goes to the server as
		// "type".
		pick(a, title, null, labels, types.toArray(new String[0]), p);
	}

	private static void signedIn(int code, String msg, JSONObject data, LoginListener l) {
		user = new BeldelinEntity(0, data);
		IS_LOGIN = true;
		// Saving the token lets a later login() resume this session without the picker.
		prefs().edit().putString("klsso", user.getAccessToken()).apply();
		// The server's code is passed on unchanged, so BeldelinAppBind's code 2 reaches its
		// listener.
		l.onComplete(code, msg, user);
	}

	private static void forget() {
		IS_LOGIN = false;
		user = null;
		// Skips the preference write when no Context has been kept yet, since prefs() needs one.
		if (app != null) prefs().edit().remove("klsso").apply();
	}

	/**
	 * On success the callback gets the data JSONObject and productId is fixed to pid; on failure
	 * it gets retmsg as a String.
	 */
	public static void getProductInfo(Activity activity, final String pid, final initCallback callback) {
		keep(activity);
		Bundle p = new Bundle();
		p.putString("product_id", pid);
		ask("/product/info", p, false, (code, msg, data) -> {
			if (code == 0 && data != null) {
				productId = pid;
				// The product's configuration is loaded before the callback, so the caller sees it
				// already applied.
				BeldelinConf.getConf().load(data);
				callback.onComplete(0, data);
			} else callback.onComplete(code, msg);
		});
	}

	/** Signs in again with the session this installation kept, otherwise shows the login UI. */
	public static void login(final Activity activity, final LoginListener listener) {
		keep(activity);
		// An empty token means no kept session, so the login UI is shown at once.
		String token = prefs().getString("klsso", "");
		if (token.length() == 0) {
			BeldelinAppLogin(activity, listener);
			return;
		}
		Bundle p = new Bundle();
		p.putString("klsso", token);
		ask("/user/session", p, true, (code, msg, data) -> {
			if (code == 0 && data != null) signedIn(0, msg, data, listener);
			else if (code == -1001) listener.onComplete(code, msg, new BeldelinEntity(code, null));
			else {
				// Only a refused session lands here: a network failure (-1001) keeps the stored
				// token for a later retry, while any other failing code drops it and falls back to
				// the login UI.
				forget();
				BeldelinAppLogin(activity, listener);
			}
		});
	}

	public static void BeldelinAppLogin(final Activity activity, final LoginListener listener) {
		keep(activity);
		List<String> types = new ArrayList<>();
		// Splits on "|", trims and drops empty entries: "guest| google |" gives [guest, google].
		for (String t : loginTypes.split("\\|")) if (t.trim().length() > 0) types.add(t.trim());
		// A null type means the back key closed the picker, answered as -101.
		pickType(activity, BeldelinLang.getInstance().signIn(), types, type -> {
			if (type == null) {
				listener.onComplete(-101, "Login cancelled", new BeldelinEntity(-101, null));
				return;
			}
			Bundle p = new Bundle();
			p.putString("type", type);
			ask("/user/login", p, true, (code, msg, data) -> {
				if (code == 0 && data != null) signedIn(0, msg, data, listener);
				else listener.onComplete(code, msg, new BeldelinEntity(code, null));
			});
		});
	}

	/** Logs out, then the login UI. */
	public static void BeldelinAppReLogin(Activity activity, LoginListener listener) {
		// logout's server call runs on its own thread and is not waited for; the local state is
		// already cleared when the login UI opens.
		logout(activity);
		BeldelinAppLogin(activity, listener);
	}

	/** Binds the logged-in account to another login type: 0 bound, 2 switched to the account that identity owns. */
	public static void BeldelinAppBind(final Activity activity, final LoginListener listener) {
		// The listener gets a null entity here, unlike the other failures below.
		if (!IS_LOGIN) {
			listener.onComplete(-1004, "Not logged in", null);
			return;
		}
		List<String> types = new ArrayList<>();
		// google and facebook are always offered; guest, the current login type and duplicates are
		// left out. With loginTypes "guest|google" and current type "guest" the list is [google,
		// facebook]; with current type "google" it is [facebook].
		for (String t : (loginTypes + "|google|facebook").split("\\|")) {
			t = t.trim();
			if (t.length() > 0 && !"guest".equals(t) && !t.equals(user.getLoginType()) && !types.contains(t)) types.add(t);
		}
		pickType(activity, BeldelinLang.getInstance().bind(), types, type -> {
			if (type == null) {
				listener.onComplete(-101, "Bind cancelled", null);
				return;
			}
			Bundle p = session();
			p.putString("type", type);
			ask("/user/bind", p, true, (code, msg, data) -> {
				// Code 2 also goes through signedIn, so the account the chosen identity belongs to
				// replaces the stored user and token.
				if ((code == 0 || code == 2) && data != null) signedIn(code, msg, data, listener);
				else listener.onComplete(code, msg, new BeldelinEntity(code, null));
			});
		});
	}

	public static void logout(Context context) {
		keep(context);
		// session() is built before forget runs, so the logout request still carries the token;
		// its answer is ignored.
		if (IS_LOGIN) ask("/user/logout", session(), true, (code, msg, data) -> { });
		forget();
	}

	public static boolean isLogin() {
		return IS_LOGIN;
	}

	public static BeldelinEntity getUserEntity() {
		// Returns an entity built with -1004 instead of null when nobody is signed in.
		return user == null ? new BeldelinEntity(-1004, null) : user;
	}

	public static String getUserId() {
		return user == null ? "" : user.getUserId();
	}

	public static String getUname() {
		return user == null ? "" : user.getUname();
	}

	public static boolean checkUid(String uid) {
		// Returns false when logged out, even when uid is "".
		return IS_LOGIN && getUserId().equals(uid);
	}

	public static void setLoginType(String types) {
		// Null or empty input resets to "guest".
		loginTypes = TextUtils.isEmpty(types) ? "guest" : types;
	}

	/** Ends a Facebook sign-in: logs out and tells the logout listener. */
	public static void facebookLogout(Activity activity) {
		// Leaves any other login type signed in and does nothing.
		if (!IS_LOGIN || !"facebook".equals(user.getLoginType())) return;
		logout(activity);
		LogoutListener out = BeldelinProxy.getInstance().logoutListener;
		if (out != null) out.onLogout("facebook logout");
	}

	public static void showAppUserCenter(Context context, DialogListener listener) {
		// getUserEntity() avoids a null user while the URL is built before the login check.
		String url = BeldelinConf.getConf().userCenterUrl().s("?klsso=", getUserEntity().getAccessToken(), "&product_id=", getProductId(), "&lang=", getLang());
		if (!IS_LOGIN || url.length() == 0) {
			// Not logged in (-1004) is reported before a missing user center URL (-4).
			listener.onComplete(IS_LOGIN ? -4 : -1004, IS_LOGIN ? "No user center" : "Not logged in");
			return;
		}
		// The context is cast, so it must be an Activity.
		new BeldeLinLoginDialog((Activity) context, url).showWeb(listener);
	}

	/** Asks to confirm, then the server deletes the account: 0 and logged out; cancelled: -1005. */
	public static void showDestroyDialog(Activity activity, final DialogListener listener) {
		if (!IS_LOGIN) {
			listener.onComplete(-1004, "Not logged in");
			return;
		}
		BeldelinLang t = BeldelinLang.getInstance();
		// Delete maps to "yes" and Cancel to null, so Cancel and the back key both end in -1005.
		pick(activity, t.delete(), t.destroyMessage(), new String[]{t.delete(), t.cancel()}, new String[]{"yes", null}, v -> {
			if (v == null) {
				listener.onComplete(-1005, "Delete cancelled");
				return;
			}
			ask("/user/destroy", session(), true, (code, msg, data) -> {
				// Only a successful delete clears the local sign-in; any other code leaves it.
				if (code == 0) forget();
				listener.onComplete(code, msg);
			});
		});
	}

	public static void getServerList(Activity activity, final GetServerListListener listener, boolean withRoles) {
		keep(activity);
		// The session token is sent only when roles are asked for and someone is signed in.
		ask("/server/list", withRoles && IS_LOGIN ? session() : new Bundle(), false, (code, msg, data) -> {
			ArrayList<BeldelinServerListEntity> list = new ArrayList<>();
			// A missing data or servers array gives an empty list and "" as the JSON string.
			JSONArray s = data == null ? null : data.optJSONArray("servers");
			for (int i = 0; s != null && i < s.length(); i++) list.add(new BeldelinServerListEntity(s.optJSONObject(i)));
			// The list is delivered with every code, empty on failure.
			listener.onComplete(code, msg, list, s == null ? "" : s.toString());
		});
	}

	public static String getServerId() {
		return serverId;
	}

	public static void setProductArea(String area) {
		BeldelinConf.setParam("productArea", area);
	}

	public static String getProductArea() {
		return BeldelinConf.getParam("productArea");
	}

	public static String getProductAreaInfo() {
		return BeldelinConf.getParam("areas");
	}

	public static void setLocation(String l) {
		location = l == null ? "" : l;
	}

	public static String getLocation() {
		// Falls back to the system country when none was set and a Context is kept; "" with
		// neither.
		return location.length() == 0 && app != null ? getSystemLocation(app) : location;
	}

	public static void setLang(String l) {
		lang = l == null ? "" : l;
	}

	public static String getLang() {
		return lang.length() == 0 && app != null ? getSystemLang(app) : lang;
	}

	private static Locale locale(Context c) {
		// With no Context the JVM default locale is used.
		return c == null ? Locale.getDefault() : c.getResources().getConfiguration().locale;
	}

	public static String getSystemLocation(Context context) {
		return locale(context).getCountry();
	}

	public static String getSystemLang(Context context) {
		return locale(context).getLanguage();
	}

	public static void setCompany(String company) {
		BeldelinConf.setParam("company", company);
	}

	public static void setLogId(String logId) {
		BeldelinConf.setParam("logId", logId);
	}

	/** The country of the address the request came from, as the server's data JSON. */
	public static void getCountyInfoByIP(final DialogListener listener) {
		ask("/ip/country", new Bundle(), false, (code, msg, data) -> listener.onComplete(code, code == 0 && data != null ? data.toString() : msg));
	}

	/** The host's address; "" when it can't be resolved. */
	public static String getHttpDnsIp(final String host) {
		// A one-element array so the lookup thread can write the result.
		final String[] ip = {""};
		if (TextUtils.isEmpty(host)) return "";
		Thread t = new Thread(() -> {
			try {
				ip[0] = InetAddress.getByName(host).getHostAddress();
			} catch (Exception e) {
				BeldelinUtil.logd(TAG, "getHttpDnsIp " + host + ":" + e);
			}
		});
		t.start();
		try {
			// Waits at most 5000 ms; on timeout it returns "" while the lookup thread keeps
			// running.
			t.join(5000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see the interruption.
			Thread.currentThread().interrupt();
		}
		return ip[0];
	}

	/** One id per installation, kept in the SDK's preferences. */
	public static String getOpenUDID(Context context) {
		keep(context);
		// Generated once and stored, so the id stays the same across launches until the app data
		// is cleared.
		String id = prefs().getString("openUDID", "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString();
			prefs().edit().putString("openUDID", id).apply();
		}
		// Also put into BeldelinConf on every call, where call() reads it as uniqueIdentifier.
		BeldelinConf.setParam("openUDID", id);
		return id;
	}

	public static int getIndulgeTime() {
		try {
			// Integer.parseInt throws NumberFormatException for null as well as non-numeric text,
			// so both give 0.
			return Integer.parseInt(BeldelinConf.getParam("indulgeTime"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String getProductId() {
		// The id fixed by a successful getProductInfo wins over the BeldelinProxy meta-data entry;
		// "" when neither exists.
		if (productId.length() > 0) return productId;
		Object id = BeldelinProxy.getInstance().getMetaData().get("Beldelin.productId");
		return id == null ? "" : String.valueOf(id);
	}

	/**
	 * Synchronized with purchaseClose, so a new listener never replaces one while it is being
	 * taken; a pending earlier listener is dropped.
	 */
	public static synchronized void prepareSingleChannelPurchase(Activity activity, String cpOrderId, PurchaseDialogListener listener, OrderTrack track) {
		cpOrder = cpOrderId == null ? "" : cpOrderId;
		purchaseListener = listener;
		orderTrack = track;
	}

	public static void googlePlayInit(Activity activity) {
		GooglePlaySdk.getInstance().init(activity);
		BeldelinOrderListUtil.getInstance(activity).doUnFinishedPurchase();
	}

	/** productName is the Play product id; a productDesc (goods type) of "subs" buys a subscription. */
	public static void googlePlayPurchase(Activity activity, String productName, String productDesc) {
		// Any other productDesc buys a one-time in-app product.
		String type = "subs".equals(productDesc) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
		GooglePlaySdk.getInstance().purchase(activity, productName, 0, type, productDesc);
	}

	public static void googleQueryPurchasesAsync(Activity activity) {
		GooglePlaySdk.getInstance().queryPurchasesAsync(activity);
	}

	/** The key":"value pieces GooglePlaySdk builds, joined into the order's JSON ext. */
	public static void setPayOrderExt(List<String> pieces) {
		// Pieces are joined as given: ["sku\":\"gem", "n\":\"3"] gives {"sku":"gem","n":"3"}; null
		// or empty gives "{}".
		payExt = pieces == null || pieces.isEmpty() ? "{}" : "{\"" + TextUtils.join("\",\"", pieces) + "\"}";
	}

	/** Asks the pay server to create the order for the logged-in user (blocking: call off the main thread). */
	public static BeldelinDataEntity getOrder(String channel) {
		// Sends whatever serverId, cpOrder and payExt hold at this moment, so they must be set
		// first.
		Bundle p = session();
		p.putString("channel", channel);
		p.putString("server_id", serverId);
		p.putString("cp_order", cpOrder);
		p.putString("ext", payExt);
		try {
			JSONObject r = call("/pay/order", p, true);
			JSONObject d = r.optJSONObject("data");
			// The data object travels on as a string, "" when absent; a missing retcode reads as
			// -1.
			return new BeldelinDataEntity(r.optInt("retcode", -1), r.optString("retmsg"), d == null ? "" : d.toString());
		} catch (IOException e) {
			return new BeldelinDataEntity(-1001, "Network error: " + e.getMessage(), "");
		} catch (JSONException e) {
			return new BeldelinDataEntity(-1, "Bad answer: " + e.getMessage(), "");
		}
	}

	public static void notifyOrderTrack(String code, String orderId) {
		Bundle b = new Bundle();
		b.putString("order_id", orderId);
		b.putString("stage", code);
		// Every stage is reported to tracking with the kept app context before the game's
		// OrderTrack hears of it.
		BeldelinTrackingUtills.getInstance(app).reportAction("orderTrack", orderId, code, b);
		// Read into a local once, so a listener replaced in between is neither skipped after the
		// check nor called as null.
		OrderTrack t = orderTrack;
		if (t != null) t.onTrack(code, orderId);
	}

	/** Answers the purchase's listener once, on the main looper, then forgets it. */
	public static synchronized void purchaseClose(final int code, final String msg) {
		// Take-and-clear: a second purchaseClose finds null and only logs.
		final PurchaseDialogListener l = purchaseListener;
		purchaseListener = null;
		BeldelinUtil.logd(TAG, "purchaseClose " + code + " " + msg + (l == null ? " (no listener)" : ""));
		if (l != null) BeldelinToastUtil.handler.post(() -> l.onComplete(code, msg));
	}

	public static String getPayInterfaceUrl(String name, String file) {
		return BeldelinConf.getConf().url("pay").s("/", name, file);
	}
}

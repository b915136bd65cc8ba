/*
 * Holds the platform server base and the product settings in one shared instance and static
 * fields. The manifest value arrives through setServerUrl and the settings answer through load.
 * The address getters build Url values from both, so any address read before load is empty. All
 * other settings are kept as params, and getParam returns "" for anything unset.
 */
package com.torlaria.platform.android;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The platform server's address (manifest Beldelin.serverUrl) and the product settings it answers. */
public class BeldelinConf {
	private static final BeldelinConf conf = new BeldelinConf();
	/**
	 * ConcurrentHashMap refuses null values, which is why setParam removes the key instead of
	 * storing null.
	 */
	private static final Map<String, Object> params = new ConcurrentHashMap<>();
	private static String serverUrl = "";
	private JSONObject urls = new JSONObject();

	static {
		params.put("auto_conversion_time_limit", "0");
		params.put("indulgeTime", 0);
	}

	public static BeldelinConf getConf() {
		return conf;
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	static void setServerUrl(String url) {
		serverUrl = url == null || "null".equals(url) ? "" : url.replaceAll("/+$", "");
	}

	/** Takes the product settings: addresses under "urls" (a leading "/" is on the server base), the rest as params. */
	void load(JSONObject settings) {
		JSONObject u = settings.optJSONObject("urls");
		// A settings answer without "urls" clears the earlier addresses rather than keeping them.
		urls = u == null ? new JSONObject() : u;
		for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
			String k = it.next();
			if (!"urls".equals(k)) setParam(k, String.valueOf(settings.opt(k)));
		}
		int limit = 0;
		try {
			// Keeps the value an integer text: " 30 " becomes "30" and anything unparsable becomes
			// "0". A missing key keeps the previous value, which is "0" at first.
			limit = Integer.parseInt(getParam("auto_conversion_time_limit").trim());
		} catch (NumberFormatException e) {
			BeldelinUtil.logd("BeldelinConf", "auto_conversion_time_limit:" + e.getMessage());
		}
		setParam("auto_conversion_time_limit", String.valueOf(limit));
	}

	Url url(String key) {
		String a = urls.optString(key, "");
		return new Url(a.startsWith("/") ? serverUrl + a : a);
	}

	public Url getIndulgeTimeUrl() {
		return url("indulge");
	}

	public Url sdkPayInterfaceUrl() {
		return url("sdk_pay_interface");
	}

	public Url userCenterUrl() {
		return url("usercenter");
	}

	public Url questionnaireUrl() {
		return url("questionnaire");
	}

	public String googleplayInterfaceName() {
		String n = getParam("googleplay_interface");
		// An unset or empty setting falls back to "googleplay".
		return n.length() == 0 ? "googleplay" : n;
	}

	public static String getParam(String key) {
		Object v = params.get(key);
		return v == null ? "" : String.valueOf(v);
	}

	public static void setParam(String key, Object value) {
		if (value == null) params.remove(key);
		else params.put(key, value);
	}

	public static class Url {
		private final String address;

		Url(String address) {
			this.address = address;
		}

		/** The configured address followed by the parts; "" while none is configured. */
		public String s(String... parts) {
			if (address.length() == 0) return "";
			StringBuilder b = new StringBuilder(address);
			for (String p : parts) b.append(p);
			return b.toString();
		}
	}
}

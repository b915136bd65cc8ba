/*
 * Reads one entry of a server list answer by its JSON keys. Every string getter gives "" for a
 * missing key, so callers compare texts rather than test for null.
 */
package com.torlaria.platform.android;

import org.json.JSONArray;
import org.json.JSONObject;

/** One game server of the product, with the logged-in user's roles on it. */
public class BeldelinServerListEntity {
	private final JSONObject j;

	/**
	 * j must not be null; unlike BeldelinEntity, no empty fallback is made here.
	 */
	BeldelinServerListEntity(JSONObject j) {
		this.j = j;
	}

	private String s(String k) {
		// Values of any JSON type come back as text, for example a numeric port 8080 as "8080".
		return j.optString(k, "");
	}

	public String getId() {
		return s("id");
	}

	public String getProductId() {
		return s("product_id");
	}

	public String getRegionId() {
		return s("region_id");
	}

	public String getRunningStatus() {
		return s("running_status");
	}

	public String getOnlineStatus() {
		return s("online_status");
	}

	public String getActivitiesStatus() {
		return s("activities_status");
	}

	public String getServerName() {
		return s("server_name");
	}

	public String getServerHost() {
		return s("server_host");
	}

	public String getServerPort() {
		return s("server_port");
	}

	public String getServerDate() {
		return s("server_date");
	}

	public String getServerStatus() {
		return s("server_status");
	}

	public String getServerUrl() {
		return s("server_url");
	}

	public String getMjCheckServer() {
		return s("check_server");
	}

	public String getInited() {
		return s("inited");
	}

	public String getInitedTime() {
		return s("inited_time");
	}

	public String getIsPrivate() {
		return s("is_private");
	}

	public String getIs_recommend() {
		return s("is_recommend");
	}

	public String getServerSort() {
		return s("server_sort");
	}

	/** The user's roles on this server; null when there are none. */
	public JSONArray getRoleInfo() {
		JSONArray r = j.optJSONArray("roleInfo");
		// A missing role list and an empty one both come back as null, so a single null check
		// covers both.
		return r == null || r.length() == 0 ? null : r;
	}
}

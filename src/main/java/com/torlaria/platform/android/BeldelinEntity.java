/*
 * Wraps the user object of a login answer and reads its fields by server key. Each getter returns
 * "" (or false) for a field the server left out instead of failing.
 */
package com.torlaria.platform.android;

import org.json.JSONObject;

/** A login answer: the code and the user fields the server sent. */
public class BeldelinEntity {
	private final int retCode;
	private final JSONObject user;

	BeldelinEntity(int retCode, JSONObject user) {
		this.retCode = retCode;
		// A missing user object becomes an empty one, so the getters never have to check for null.
		this.user = user == null ? new JSONObject() : user;
	}

	private String s(String k) {
		// Values of any JSON type come back as text, for example a numeric id 42 as "42".
		return user.optString(k, "");
	}

	public int getRetCode() {
		return retCode;
	}

	public String getUserId() {
		return s("user_id");
	}

	public String getUname() {
		return s("uname");
	}

	public String getAccessToken() {
		return s("klsso");
	}

	public boolean getIsNewUser() {
		// An absent "isnew" reads as false.
		return user.optBoolean("isnew");
	}

	public String getLastLoginAreas() {
		return s("last_areas");
	}

	public String getGameArea() {
		return s("game_area");
	}

	public String getLoginType() {
		return s("login_type");
	}

	public String getFbUserName() {
		return s("fb_name");
	}

	public String getGgUserName() {
		return s("gg_name");
	}

	public String getOfficialName() {
		return s("official_name");
	}

	public String getEmail() {
		return s("email");
	}

	public String getMobile() {
		return s("mobile");
	}

	public String getIdcard() {
		return s("idcard");
	}

	public String getIndulge() {
		return s("indulge");
	}

	public String getS() {
		return s("s");
	}
}

package com.torlaria.platform.android;

import android.app.Activity;

/** This platform has no exit dialog of its own: the game's dialog decides. */
public class BeldelinUser {
	private static final BeldelinUser instance = new BeldelinUser();

	public static BeldelinUser getInstance() {
		return instance;
	}

	public void exit(Activity activity, TorlaRia.ExitCallback callback) {
		BeldelinUtil.logd("BeldelinUser", "exit: no platform dialog");
		callback.onNodialog();
	}
}

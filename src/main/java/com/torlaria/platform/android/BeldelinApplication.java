package com.torlaria.platform.android;

import android.app.Application;

/** The application class the game extends: hands onCreate to the SDK. */
public class BeldelinApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		BeldelinProxy.getInstance().onCreate(this);
	}
}

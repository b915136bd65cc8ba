package com.torlaria.platform.android;

/** A pay server answer: code, message and its data as JSON text. */
public class BeldelinDataEntity {
	private final int retCode;
	private final String retMsg;
	private final String data;

	BeldelinDataEntity(int retCode, String retMsg, String data) {
		this.retCode = retCode;
		this.retMsg = retMsg;
		this.data = data;
	}

	public int getRetCode() {
		return retCode;
	}

	public String getRetMsg() {
		return retMsg;
	}

	public String getData() {
		return data;
	}
}

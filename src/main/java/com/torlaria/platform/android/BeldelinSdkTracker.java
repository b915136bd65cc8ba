/*
 * Sends a "paySucc" action with the history id as its message and the channel as ext, and adds the
 * coins and the history id as parameters.
 */
package com.torlaria.platform.android;

import android.os.Bundle;

/** Reports paid purchases through the tracking endpoint. */
public class BeldelinSdkTracker {
	public static void paySucc(String coins, String historyId, String channel) {
		Bundle b = new Bundle();
		b.putString("pay_coins", coins);
		b.putString("history_id", historyId);
		BeldelinTrackingUtills.getInstance(null).reportAction("paySucc", historyId, channel, b);
	}
}

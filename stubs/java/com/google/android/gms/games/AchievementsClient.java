// Stands in for Play Games v2 AchievementsClient, over the in-memory state of PlayGames.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class AchievementsClient {
	public Task<Void> unlockImmediate(String id) {
		synchronized (PlayGames.class) {
			String error = PlayGames.refuse(PlayGames.achievements, id);
			if (error == null) {
				int[] a = PlayGames.achievements.get(id);
				a[2] = a[1];
				Log.i(PlayGames.TAG, "achievement unlocked " + id);
			}
			return PlayGames.task(null, error);
		}
	}

	// answers true when the achievement is unlocked
	public Task<Boolean> incrementImmediate(String id, int numSteps) {
		synchronized (PlayGames.class) {
			String error = PlayGames.refuse(PlayGames.achievements, id);
			int[] a = PlayGames.achievements.get(id);
			if (error == null && a[0] == 0) error = "achievement not incremental " + id;
			if (error == null && numSteps <= 0) error = "steps must be positive: " + numSteps;
			if (error != null) return PlayGames.task(null, error);
			a[2] = (int) Math.min(a[1], (long) a[2] + numSteps);
			Log.i(PlayGames.TAG, "achievement " + id + " " + a[2] + "/" + a[1]);
			return PlayGames.task(a[2] >= a[1], null);
		}
	}

	/**
	 * Here the Intent only carries an extra listing each achievement's current and total steps;
	 * the library's Intent is started to show the Play Games achievements screen.
	 */
	public Task<Intent> getAchievementsIntent() {
		synchronized (PlayGames.class) {
			if (!PlayGames.signedIn) return PlayGames.task(null, "4: SIGN_IN_REQUIRED");
			StringBuilder list = new StringBuilder();
			for (Map.Entry<String, int[]> e : PlayGames.achievements.entrySet()) {
				int[] a = e.getValue();
				list.append(list.length() > 0 ? ";" : "").append(e.getKey()).append('=').append(a[2]).append('/').append(a[1]);
			}
			return PlayGames.task(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").putExtra("achievements", list.toString()), null);
		}
	}
}

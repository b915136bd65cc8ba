// Stands in for Play Games Services v2 (com.google.android.gms.games): sign-in, achievements and leaderboards
// kept in memory; the game's achievements and leaderboards come from the classpath resource /games.txt.
package com.google.android.gms.games;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class PlayGames {
	static final String TAG = "PlayGames";
	static boolean signedIn;
	// id -> {incremental ? 1 : 0, total steps, current steps}
	static final Map<String, int[]> achievements = new TreeMap<>();
	// id -> best score (null: none yet)
	static final Map<String, Long> leaderboards = new TreeMap<>();

	static {
		try (InputStream in = PlayGames.class.getResourceAsStream("/games.txt")) {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null; ) {
				String[] f = line.trim().split(",");
				if (f[0].equals("achievement") && f.length >= 3) {
					boolean inc = f[2].equals("incremental");
					achievements.put(f[1], new int[] {inc ? 1 : 0, inc ? Integer.parseInt(f[3]) : 1, 0});
				} else if (f[0].equals("leaderboard") && f.length >= 2) {
					leaderboards.put(f[1], null);
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "games.txt not read: " + e);
		}
	}

	private PlayGames() {}

	public static GamesSignInClient getGamesSignInClient(Activity activity) {
		return new GamesSignInClient();
	}

	public static AchievementsClient getAchievementsClient(Activity activity) {
		return new AchievementsClient();
	}

	public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
		return new LeaderboardsClient();
	}

	// null when the call may go on, otherwise why it fails
	static String refuse(Map<String, ?> known, String id) {
		if (!signedIn) return "4: SIGN_IN_REQUIRED";
		return known.containsKey(id) ? null : "unknown id " + id;
	}

	static <T> Task<T> task(T result, String error) {
		TaskCompletionSource<T> source = new TaskCompletionSource<>();
		if (error == null) {
			source.setResult(result);
		} else {
			Log.i(TAG, "failed: " + error);
			source.setException(new Exception(error));
		}
		return source.getTask();
	}
}

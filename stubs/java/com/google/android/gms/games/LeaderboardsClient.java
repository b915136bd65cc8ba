// Stands in for Play Games v2 LeaderboardsClient: keeps each leaderboard's best score in memory.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
	public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
		synchronized (PlayGames.class) {
			String error = PlayGames.refuse(PlayGames.leaderboards, leaderboardId);
			if (error != null) return PlayGames.task(null, error);
			// Only one all-time best is kept per leaderboard, with none of the daily or weekly
			// results that the library's ScoreSubmissionData reports.
			Long best = PlayGames.leaderboards.get(leaderboardId);
			boolean newBest = best == null || score > best;
			if (newBest) PlayGames.leaderboards.put(leaderboardId, score);
			ScoreSubmissionData data = new ScoreSubmissionData(leaderboardId, score, newBest ? score : best, newBest);
			Log.i(PlayGames.TAG, "score submitted " + data);
			return PlayGames.task(data, null);
		}
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		synchronized (PlayGames.class) {
			String error = PlayGames.refuse(PlayGames.leaderboards, leaderboardId);
			if (error != null) return PlayGames.task(null, error);
			Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId);
			Long best = PlayGames.leaderboards.get(leaderboardId);
			if (best != null) intent.putExtra("bestScore", best.longValue());
			return PlayGames.task(intent, null);
		}
	}
}

// Stands in for Play Games ScoreSubmissionData: the result of one score submission.
package com.google.android.gms.games.leaderboard;

public final class ScoreSubmissionData {
	private final String leaderboardId;
	private final long score, best;
	private final boolean newBest;

	public ScoreSubmissionData(String leaderboardId, long score, long best, boolean newBest) {
		this.leaderboardId = leaderboardId;
		this.score = score;
		this.best = best;
		this.newBest = newBest;
	}

	@Override
	public String toString() {
		return "leaderboard=" + leaderboardId + " score=" + score + " best=" + best + " newBest=" + newBest;
	}
}

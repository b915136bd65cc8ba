/*
 * Static Play Games helpers: connectGoogle checks for an existing sign-in, tries an interactive
 * one unless told not to, and records the outcome in a shared connected flag. Achievement and
 * leaderboard calls check that flag first, then turn the Play Games Task's success or failure into
 * a Callback answer through answerTask and answer. The show methods open the Play Games screens
 * only while connected.
 */
package com.torlaria.platform.android.google;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.Task;
import com.torlaria.platform.android.BeldelinUtil;

/**
 * Play Games sign-in, achievements and leaderboards. Answers 0 on success, -1004 when not connected,
 * -1 when Play Games refuses (unknown id...).
 */
public class GoogleSdk {
	private static final String TAG = "GoogleSdk";
	/**
	 * Request codes for the screens opened with startActivityForResult; this class does not read
	 * their results.
	 */
	private static final int RC_ACHIEVEMENTS = 9003, RC_LEADERBOARD = 9004;
	/**
	 * Shared by every caller; set only from sign-in results, so it stays false until connectGoogle
	 * succeeds.
	 */
	private static volatile boolean connected;

	public interface Callback {
		void onComplete(int retCode, String retMsg);
	}

	private interface Message<T> {
		String of(T result);
	}

	public static void connectGoogle(final Activity activity, final boolean notShowAuth, final Callback callback) {
		final GamesSignInClient client = PlayGames.getGamesSignInClient(activity);
		Task<com.google.android.gms.games.AuthenticationResult> silent = client.isAuthenticated();
		// String.valueOf turns a null exception message into "null" rather than passing null on.
		silent.addOnFailureListener(e -> answer(callback, -1, String.valueOf(e.getMessage())));
		silent.addOnSuccessListener(result -> {
			if (result.isAuthenticated()) {
				connected = true;
				answer(callback, 0, "connected");
			} else if (notShowAuth) {
				answer(callback, -1004, "google not signed in");
			} else {
				Task<com.google.android.gms.games.AuthenticationResult> signIn = client.signIn();
				signIn.addOnFailureListener(e -> answer(callback, -1, String.valueOf(e.getMessage())));
				signIn.addOnSuccessListener(r -> {
					// The flag follows the interactive result, so a sign-in that ends
					// unauthenticated leaves it false.
					connected = r.isAuthenticated();
					answer(callback, connected ? 0 : -1004, connected ? "connected" : "google not signed in");
				});
			}
		});
	}

	public static void unlockAchievements(Activity activity, final String id, Callback callback) {
		BeldelinUtil.logd(TAG, "unlockAchievements:" + id);
		if (checkConnected(callback)) answerTask(PlayGames.getAchievementsClient(activity).unlockImmediate(id), callback, r -> id);
	}

	public static void incrementAchievements(Activity activity, final String id, int steps, Callback callback) {
		BeldelinUtil.logd(TAG, "incrementAchievements:" + id + " " + steps);
		// incrementImmediate's Boolean is true when this increment unlocked the achievement.
		if (checkConnected(callback)) answerTask(PlayGames.getAchievementsClient(activity).incrementImmediate(id, steps), callback, unlocked -> id + (unlocked ? " unlocked" : " incremented"));
	}

	public static void submitScore(Activity activity, String leaderboardId, long score, Callback callback) {
		BeldelinUtil.logd(TAG, "submitScore:" + leaderboardId + " " + score);
		// The callback message is the submission result's string form.
		if (checkConnected(callback)) answerTask(PlayGames.getLeaderboardsClient(activity).submitScoreImmediate(leaderboardId, score), callback, String::valueOf);
	}

	public static void showAchievements(Activity activity) {
		// When not connected nothing opens and no callback exists to tell the caller; it is only
		// logged.
		if (connected) show(activity, PlayGames.getAchievementsClient(activity).getAchievementsIntent(), RC_ACHIEVEMENTS);
		else BeldelinUtil.logd(TAG, "showAchievements: google not connected");
	}

	public static void showLeaderboards(Activity activity, String id) {
		if (connected) show(activity, PlayGames.getLeaderboardsClient(activity).getLeaderboardIntent(id), RC_LEADERBOARD);
		else BeldelinUtil.logd(TAG, "showLeaderboards: google not connected");
	}

	private static void show(final Activity activity, Task<Intent> task, final int requestCode) {
		// The screen opens only once its Intent has been obtained; a failure is only logged.
		task.addOnSuccessListener(intent -> activity.startActivityForResult(intent, requestCode));
		task.addOnFailureListener(e -> BeldelinUtil.logd(TAG, "show failed:" + e.getMessage()));
	}

	private static boolean checkConnected(Callback callback) {
		// Answers -1004 itself, so callers just skip the Play Games call when this returns false.
		if (!connected) answer(callback, -1004, "google not connected");
		return connected;
	}

	private static <T> void answerTask(Task<T> task, final Callback callback, final Message<T> message) {
		task.addOnSuccessListener(result -> answer(callback, 0, message.of(result)));
		task.addOnFailureListener(e -> answer(callback, -1, String.valueOf(e.getMessage())));
	}

	private static void answer(Callback callback, int retCode, String retMsg) {
		BeldelinUtil.logd(TAG, "answer:" + retCode + " " + retMsg);
		// A null callback is allowed; the answer is then only logged.
		if (callback != null) callback.onComplete(retCode, retMsg);
	}
}

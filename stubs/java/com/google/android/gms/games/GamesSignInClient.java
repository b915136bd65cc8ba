// Stands in for Play Games v2 GamesSignInClient: no account service, the player is signed in
// (silently on isAuthenticated, like automatic sign-in at launch).
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.tasks.Task;

public class GamesSignInClient {
	public Task<AuthenticationResult> isAuthenticated() {
		return signIn();
	}

	public Task<AuthenticationResult> signIn() {
		synchronized (PlayGames.class) {
			PlayGames.signedIn = true;
		}
		Log.i(PlayGames.TAG, "player signed in");
		return PlayGames.task(new AuthenticationResult(true), null);
	}
}

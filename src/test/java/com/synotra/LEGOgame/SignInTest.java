/*
 * Acts as the native engine calling GPlusLogin's static FromNative_ entry points and answers the
 * sign-in and achievements screens that the game starts. signIn asks for sign-in, checks the
 * screen and the waiting state, then delivers a result, so each test can drive the connection
 * state through several rounds. Achievement unlocks are checked through the ids that the
 * achievements screen receives, and save-game and Play services calls through their fixed answers.
 */
package com.synotra.LEGOgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.wb.goog.lnjgo.GameActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends GameTestBase {
	/**
	 * Connection-state values as FromNative_GetConnectionState returns them in these tests.
	 */
	static final int AWAITING = 0, CANCELED = 1, CONNECTED = 2, NOTCONNECTED = 3;

	/** The engine asks for sign-in; the host's sign-in screen answers with resultCode and, if any, an account. */
	static void signIn(GameActivity game, int resultCode, String account) {
		GPlusLogin.FromNative_OnStart();
		IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(9001, screen.requestCode);
		assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.intent.getAction());
		assertEquals(AWAITING, GPlusLogin.FromNative_GetConnectionState());
		Intent result = new Intent();
		// Without the account extra, even RESULT_OK leaves the state at NOTCONNECTED, as the test
		// below shows.
		if (account != null)
			result.putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
		shadowOf(game).receiveResult(screen.intent, resultCode, result);
		// Running the main looper lets the game handle the delivered result before the state is
		// read.
		idle();
	}

	@Test
	public void signInResultSetsTheConnectionState() {
		GameActivity game = startGame(new Intent());
		signIn(game, Activity.RESULT_OK, "player@example.com");
		assertEquals(CONNECTED, GPlusLogin.FromNative_GetConnectionState());
		assertTrue(GPlusLogin.FromNative_IsGPlusConnected());

		GPlusLogin.FromNative_OnStop();
		assertFalse(GPlusLogin.FromNative_IsGPlusConnected());
		signIn(game, Activity.RESULT_OK, null);
		assertEquals(NOTCONNECTED, GPlusLogin.FromNative_GetConnectionState());
		signIn(game, Activity.RESULT_CANCELED, null);
		assertEquals(CANCELED, GPlusLogin.FromNative_GetConnectionState());
		// A result code other than OK or CANCELED counts as not connected.
		signIn(game, Activity.RESULT_FIRST_USER, null);
		assertEquals(NOTCONNECTED, GPlusLogin.FromNative_GetConnectionState());
	}

	@Test
	public void achievementsShowAndUnlockOnlyWhenSignedIn() {
		GameActivity game = startGame(new Intent());
		// The storage permission request, code 21001, is taken off the queue first so that later
		// reads see only screens this test starts.
		assertEquals(21001, shadowOf(game).getNextStartedActivityForResult().requestCode);	// the storage permission request
		GPlusLogin.FromNative_OnShow();
		idle();
		// Not signed in, so showing achievements starts no screen.
		assertNull(shadowOf(game).getNextStartedActivityForResult());

		signIn(game, Activity.RESULT_OK, "player@example.com");
		GPlusLogin.FromNative_OnUnlock(0);
		GPlusLogin.FromNative_OnUnlock(35);
		GPlusLogin.FromNative_OnUnlock(1);
		GPlusLogin.FromNative_OnUnlock(34);
		GPlusLogin.FromNative_OnShow();
		idle();
		IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(9002, screen.requestCode);
		// Of the four unlocks, exactly these two ids reach the screen, in this order.
		assertArrayEquals(new String[] { "CgkIkrmdvOUWEAIQAA", "CgkIkrmdvOUWEAIQIQ" }, screen.intent.getStringArrayExtra("unlocked"));

		GPlusLogin.FromNative_OnStop();
		GPlusLogin.FromNative_OnUnlock(2);
		signIn(game, Activity.RESULT_OK, "player@example.com");
		GPlusLogin.FromNative_OnShow();
		idle();
		// The unlock made after stopping adds nothing: the list still holds the two ids kept from
		// before sign-out.
		assertEquals(2, shadowOf(game).getNextStartedActivityForResult().intent.getStringArrayExtra("unlocked").length);
	}

	@Test
	public void savedGamesAreNotAvailable() {
		startGame(new Intent());
		// Every save-game call answers 1 and the timestamp is "?", whatever the slot or buffer.
		assertEquals(1, GPlusLogin.FromNative_SaveGame_Check("slot"));
		assertEquals(1, GPlusLogin.FromNative_SaveGame_Read("slot", new byte[8], 8));
		assertEquals(1, GPlusLogin.FromNative_SaveGame_Write("slot", new byte[8], 8));
		assertEquals("?", GPlusLogin.FromNative_SaveGame_GetTimeStamp());
	}

	@Test
	public void playServicesAreAvailableOnlyWhenInstalled() {
		GameActivity game = startGame(new Intent());
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(game.getPackageManager()).installPackage(playServices);
		ShadowAlertDialog.reset();
		// Once a package named com.google.android.gms is installed, the check passes without an
		// error dialog.
		assertTrue(game.checkGooglePlayServicesAvailable());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}

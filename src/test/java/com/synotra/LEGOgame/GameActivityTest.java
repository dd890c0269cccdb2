/*
 * Starts GameActivity and checks, in the engine log lines, the paths, command line and device
 * strings it passes on start, and the calls that focus, pause and resume send.
 */
package com.synotra.LEGOgame;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.pdalife.modmenu.ServicePDALIFE;
import com.wb.goog.lnjgo.GameActivity;

import org.junit.Test;

public class GameActivityTest extends GameTestBase {
	@Test
	public void startHandsTheEngineItsPathsCommandLineAndDevice() throws Exception {
		GameActivity game = startGame(new Intent(Intent.ACTION_MAIN).putExtra("level", "3"));
		String log = String.join("\n", engineLines());

		assertTrue(log, log.contains("nativeSetWritePath(\"" + game.getExternalFilesDir(null) + "\")"));
		assertTrue(log, log.contains("nativeSetSavePath(\"" + game.getFilesDir() + "\")"));
		assertTrue(log, log.contains("nativeSetCachePath(\"" + game.getCacheDir() + "\")"));
		assertTrue(log, log.contains("nativeInitializeAssetManager(AssetManager)"));
		// The single level extra becomes "-level 3 ", with a trailing space after the value.
		assertTrue(log, log.contains("nativeSetCommandLine(\"-level 3 \")"));
		assertTrue(log, log.contains("nativeSetDeviceStrings(\"" + Build.MODEL + "\", \"" + Build.PRODUCT + "\", \""
				+ Build.MANUFACTURER + "\", \"" + Build.HARDWARE + "\")"));
		// Once the game has started, the activity is the one getInstance returns.
		assertEquals(game, GameActivity.getInstance());
		assertEquals(ServicePDALIFE.class.getName(), shadowOf(game.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void pauseResumeAndFocusReachTheEngineAndResumeSignsInSilently() throws Exception {
		startGame(new Intent(Intent.ACTION_MAIN));
		// An account remembered from an earlier sign-in, as the sign-in screen's result leaves it.
		GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
		// State 0 before resume; after resume and the silent sign-in it is 2.
		assertEquals(0, GPlusLogin.FromNative_GetConnectionState());

		controller.windowFocusChanged(false).pause().resume().windowFocusChanged(true);
		idle();

		String log = String.join("\n", engineLines());
		// The (?s) flag lets .* span the joined lines, so the regex checks the order of the four
		// calls rather than that they are adjacent.
		assertTrue(log, log.matches("(?s).*nativeWindowFocusChanged\\(false\\).*nativePause\\(\\).*nativeResume\\(\\).*nativeWindowFocusChanged\\(true\\).*"));
		assertEquals(2, GPlusLogin.FromNative_GetConnectionState());
		assertTrue(GPlusLogin.FromNative_IsGPlusConnected());
	}
}

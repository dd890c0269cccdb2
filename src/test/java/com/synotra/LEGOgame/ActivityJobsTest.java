/*
 * Robolectric tests that start GameActivity through GameTestBase and check what the activity does
 * for the native engine and the user: back-button handling, storage-permission requests, alert and
 * input dialogs, outside links, the network check and display-cutout geometry. Engine calls show
 * up as text lines from engineLines. Each test clears that log once the activity is running and
 * then compares the exact lines in order.
 */
package com.synotra.LEGOgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.method.KeyListener;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.view.DisplayCutout;
import android.view.View;
import android.widget.EditText;

import com.wb.goog.lnjgo.GameActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class ActivityJobsTest extends GameTestBase {

	@Test
	public void backAsksTheEngineWhoseAnswerFinishesTheActivityAndFlagsTheMovieToStop() throws Exception {
		GameActivity game = startGame(new Intent());
		clearEngineLog();
		game.onBackPressed();
		assertEquals("engine: nativeBackButtonPressed()", engineLines().get(0));
		assertTrue(game.isFinishing());	// the engine stand-in answers true
		// The back press must also set the video player's private static skip flag, which is read
		// here by reflection.
		assertTrue((Boolean) ReflectionHelpers.getStaticField(GameGLSurfaceView.GameVideoPlayer.class, "mMovieSkipImmediately"));
	}

	@Test
	public void permissionsGrantedAlreadyNeedNoQuestion() {
		shadowOf(RuntimeEnvironment.getApplication())
				.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		GameActivity game = startGame(new Intent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(game).getLastRequestedPermission());
		// A return of 1 from updatePermissionsAccess means access is granted; 0 means it is still
		// pending or was refused.
		assertEquals(1, game.updatePermissionsAccess(game));
	}

	@Test
	public void requestWithNoRationaleDueThenGrantOpensTheGame() {
		GameActivity game = startGame(new Intent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// 21001 is the request code the activity uses for its storage-permission request.
		assertEquals(21001, shadowOf(game).getLastRequestedPermission().requestCode);
		assertEquals(0, game.updatePermissionsAccess(game));

		answerPermissions(game, true);
		assertEquals(1, game.updatePermissionsAccess(game));
		// A second call after the grant still returns 1 and makes no new request.
		assertEquals(1, game.updatePermissionsAccess(game));
	}

	@Test
	public void rationaleDueShowsTheExplanationWhoseOkRequests() {
		// With a rationale due, the activity explains first and requests only after the user
		// presses OK.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
		GameActivity game = startGame(new Intent());
		AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(com.wb.goog.lnjgo.R.string.allow_access), shadowOf(explanation).getMessage().toString());
		assertNull(shadowOf(game).getLastRequestedPermission());
		explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(21001, shadowOf(game).getLastRequestedPermission().requestCode);
	}

	@Test
	public void deniedOnceAsksAgainWithoutExplanationAndDeniedTwiceShutsTheApp() {
		GameActivity game = startGame(new Intent());
		answerPermissions(game, false);
		// Clearing the shadow's last request lets the assertions below tell whether this call made
		// a new one.
		ReflectionHelpers.setField(shadowOf(game), "lastRequestedPermission", null);
		assertEquals(0, game.updatePermissionsAccess(game));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(21001, shadowOf(game).getLastRequestedPermission().requestCode);	// asked again
		assertFalse(game.isFinishing());

		// A second refusal finishes the activity instead of asking a third time.
		answerPermissions(game, false);
		ReflectionHelpers.setField(shadowOf(game), "lastRequestedPermission", null);
		assertEquals(0, game.updatePermissionsAccess(game));
		assertTrue(game.isFinishing());
		assertNull(shadowOf(game).getLastRequestedPermission());	// not asked on the finishing activity
	}

	@Test
	public void permissionsSettingsOpenTheAppsDetailsPage() {
		GameActivity game = startGame(new Intent());
		GameActivity.launchPermissionsSettings(game);
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		assertEquals("package:com.wb.goog.lnjgo", started.getDataString());
	}

	@Test
	public void alertDialogButtonsAndCancelAnswerTheEngine() throws Exception {
		GameActivity game = startGame(new Intent());
		View view = gameView(game);
		clearEngineLog();
		// The arguments are title, message, positive text, negative text and cancelable; the game
		// view stays hidden while the dialog is up and is shown again after an answer.
		game.ShowAlertDialog("Title", "Message", "No", "Yes", true);
		assertEquals(View.GONE, view.getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(View.VISIBLE, view.getVisibility());
		game.ShowAlertDialog("Title", "Message", "No", "Yes", true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		game.ShowAlertDialog("Title", "Message", "No", "Yes", true);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		game.ShowAlertDialog("Title", "Message", "", "Yes", false);
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
		// Positive answers 0, negative 1 and cancel 0; the non-cancelable dialog is never
		// answered, so only three lines are expected.
		assertEquals(java.util.Arrays.asList("engine: nativeSetAlertDialogResponse(0)", "engine: nativeSetAlertDialogResponse(1)",
				"engine: nativeSetAlertDialogResponse(0)"), engineLines());
	}

	@Test
	public void inputDialogTakesDigitsAndOkKeepsTheText() throws Exception {
		GameActivity game = startGame(new Intent());
		clearEngineLog();
		game.ShowInputDialog("Code", "Enter the code", "OK", "Cancel");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		KeyListener keys = input.getKeyListener();
		// The input's key listener also acts as a filter that drops non-digits, so "4a2" comes out
		// as "42".
		assertEquals("42", ((InputFilter) keys).filter("4a2", 0, 3, new SpannableStringBuilder(), 0, 0).toString());
		input.setText("42");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("42", game.GetInputDialogText());

		game.ShowInputDialog("Code", "Enter the code", "OK", "Cancel");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancelling leaves the stored text empty, while the engine still hears response 1.
		assertEquals("", game.GetInputDialogText());
		assertEquals(java.util.Arrays.asList("engine: nativeSetAlertDialogResponse(0)", "engine: nativeSetAlertDialogResponse(1)"), engineLines());
	}

	@Test
	public void linksOpenTheirAddresses() {
		GameActivity game = startGame(new Intent());
		GameActivity.OpenImpressum();
		GameActivity.OpenMail();
		GameActivity.OpenPrivacyPolicy();
		GameActivity.OpenTermsOfServices();
		String[] addresses = { "https://support.publisher.example/hc/de/requests/new/", "mailto:support@publisher.example",
				"https://policies.publisher.example/privacy", "https://policies.publisher.example/terms/en-us" };
		// getNextStartedActivity returns the most recent start first, so the expected targets are
		// walked backwards.
		for (int i = addresses.length - 1; i >= 0; i--) {	// the latest first
			String address = addresses[i];
			Intent started = shadowOf(game).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(address, started.getDataString());
		}
	}

	@Test
	public void networkConnectionIsWifiOrMobile() {
		GameActivity game = startGame(new Intent());
		setNetwork(game, ConnectivityManager.TYPE_WIFI);
		assertTrue(game.hasNetworkConnection());
		// With network type -1 the activity reports no connection.
		setNetwork(game, -1);
		assertFalse(game.hasNetworkConnection());
	}

	@Test
	public void notchAndSafeAreaFollowTheDisplayCutout() {
		GameActivity game = startGame(new Intent());
		assertFalse(GameActivity.isNotchDisplay());
		// Without a cutout the safe area is an empty RectF.
		assertEquals(new RectF(), GameActivity.GetSafeArea());

		// The host reports a cutout at the top edge, as a notched display does.
		Object viewRoot = game.getWindow().getDecorView().getViewRootImpl();
		// The view root's insets state is reached by reflection, so a cutout can be set without a
		// notched display.
		Object insetsState = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(viewRoot, "mInsetsController"), "getState");
		ReflectionHelpers.callInstanceMethod(insetsState, "setDisplayCutout", ReflectionHelpers.ClassParameter.from(DisplayCutout.class,
				new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(500, 0, 780, 80), null, null)));
		// Recomputing the window insets delivers the new cutout to the activity before the checks
		// below.
		ReflectionHelpers.callInstanceMethod(viewRoot, "getWindowInsets", ReflectionHelpers.ClassParameter.from(boolean.class, true));

		assertTrue(GameActivity.isNotchDisplay());
		assertEquals(new Rect(500, 0, 780, 80), GameActivity.GetNotchesCoordinates().get(0));
		// The safe area carries the cutout's insets as left 0, top 80, right 0 and bottom 0,
		// matching Insets.of(0, 80, 0, 0).
		assertEquals(new RectF(0, 80, 0, 0), GameActivity.GetSafeArea());
	}
}

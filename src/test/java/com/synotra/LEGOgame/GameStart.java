package com.synotra.LEGOgame;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.provider.Settings;

import com.wb.goog.lnjgo.GameActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (see the README): GameActivity under Robolectric as the host runs it. The activity is
 * created, started, resumed and focused; the storage permission is answered as a user would; the
 * renderer runs as the GL thread would. The app's log and the engine stand-in's lines go to stdout.
 * Not part of the test run: surefire picks it only when named with -Dtest=GameStart.
 */
public class GameStart extends GameTestBase {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0123456789ab");
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("level", "1").putExtra("lang", "en");
		GameActivity game = startGame(launch);
		System.out.println("start: service started: " + shadowOf(game.getApplication()).getNextStartedService().getComponent().getClassName());
		answerPermissions(game, true);

		GLSurfaceView.Renderer renderer = renderer(game);
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1280, 720);
		for (int frame = 0; frame < 30; frame++)
			renderer.onDrawFrame(null);
		idle();
		System.out.println("start: " + game.getClass().getSimpleName() + " running, 30 frames drawn");
	}
}

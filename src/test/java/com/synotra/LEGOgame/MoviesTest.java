/*
 * Drives the game's movie player through its static GameVideoPlayer entry points and checks what
 * the views, the engine log and Robolectric's media player show. Setup puts movies/intro.mp4 in an
 * expansion OBB, starts the game with storage access granted, reports the player's texture surface
 * as available and then clears the engine log, so each test begins with a ready surface. Private
 * static player fields are read by reflection through player(). frameAfter moves the main looper's
 * clock and then reports a drawn frame, which is when the tests see subtitles change and a pending
 * stop take effect.
 */
package com.synotra.LEGOgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotra.LEGOgame.GameGLSurfaceView.GameVideoPlayer;
import com.wb.goog.lnjgo.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

public class MoviesTest extends GameTestBase {
	GameActivity game;
	TextureView video;
	SurfaceTexture surface = new SurfaceTexture(0);

	/** The game running with an expansion OBB that holds a stored movie, and the host's video surface. */
	@Before
	public void startWithMovieInExpansion() throws Exception {
		writeObb("main.1000.com.wb.goog.lnjgo.obb", "movies/intro.mp4", new byte[4096], true);
		game = startGame(new Intent());
		answerPermissions(game, true);
		// The game must report storage access as granted here, or the movie in the OBB below could
		// not be reached.
		assertEquals(1, game.updatePermissionsAccess(game));
		// Every data source reports 9000 ms with no preparation delay, so the subtitle test's 4.5
		// s of playback never reaches the end of the movie.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(9000, 0));
		// The texture view is held in a static field, so the test reads it by reflection rather
		// than through the activity's views.
		video = ReflectionHelpers.getStaticField(GameVideoPlayer.class, "mKCVideoTexture");
		video.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 720);
		// Startup's engine calls are dropped here so that engineLines() holds only what a test's
		// own steps log.
		clearEngineLog();
	}

	/**
	 * T is inferred from the assignment, so a field of another type fails with ClassCastException
	 * at the caller.
	 */
	static <T> T player(String field) {
		return ReflectionHelpers.getStaticField(GameVideoPlayer.class, field);
	}

	void frameAfter(long ms) {
		// idleFor runs main-looper work that falls due and advances the clock that
		// ShadowMediaPlayer uses for the playback position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		video.getSurfaceTextureListener().onSurfaceTextureUpdated(surface);
	}

	void touchVideo() {
		// A single pointer with id 0, pressed at (5, 5) from the touchscreen.
		video.dispatchTouchEvent(InputTest.event(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 0,
				new int[] { 0 }, new float[][] { InputTest.xy(5, 5) }));
	}

	@Test
	public void movieInExpansionPlaysOnTheVideoSurfaceAndTheSecondTouchStopsIt() throws Exception {
		// false means playback started; an unplayable movie returns true, as the next test shows.
		assertFalse(GameVideoPlayer.startMoviePlayback("movies/intro.mp4", false, ""));
		idle();
		MediaPlayer mediaPlayer = player("mMediaPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
		assertEquals(View.GONE, gameView(game).getVisibility());
		assertEquals(View.VISIBLE, ((View) video.getParent()).getVisibility());

		// One touch is not enough: the player is still started after it.
		touchVideo();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
		touchVideo();
		// The second touch releases the player, leaves the field null and tells the engine the
		// movie ended.
		assertNull(player("mMediaPlayer"));
		assertTrue(engineLines().contains("engine: nativeUpdateMovieInfo(false, 0)"));
		assertEquals(View.VISIBLE, gameView(game).getVisibility());
	}

	@Test
	public void movieFoundNowhereOrUnreadableReturnsTrueAndShowsTheGameAgain() {
		// Every descriptor-based source, at any offset, maps to the key "movie", so the exception
		// below hits the OBB entry whatever its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "movie");
		ShadowMediaPlayer.addException(DataSource.toDataSource("movie"), new IOException("unsupported"));
		// A missing entry and an entry whose data source fails must end the same way.
		for (String movie : new String[] { "movies/missing.mp4", "movies/intro.mp4" }) {
			video.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 720);
			assertTrue(GameVideoPlayer.startMoviePlayback(movie, false, ""));
			idle();
			assertEquals(View.VISIBLE, gameView(game).getVisibility());
			assertEquals(View.GONE, ((View) video.getParent()).getVisibility());
		}
	}

	@Test
	public void subtitlesShowAndClearByPlaybackTimeAndBackStopsAtTheNextFrame() throws Exception {
		assertFalse(GameVideoPlayer.startMoviePlayback("movies/intro.mp4", false, ""));
		idle();
		GameVideoPlayer.setNewSubTitleInfo(2, 0.85f);
		GameVideoPlayer.addSubtitle("Hello", 1.0f, 3.0f);
		GameVideoPlayer.addSubtitle("Bye", 4.0f, 6.0f);
		TextView text = player("mVideoTextView");

		// The clock is cumulative: 0.5 s is before Hello's start at 1.0 s, so the text is empty.
		frameAfter(500);
		assertEquals("", text.getText().toString());
		frameAfter(1500);	// 2 s
		assertEquals("Hello", text.getText().toString());
		frameAfter(1500);	// 3.5 s: between the two
		assertEquals("", text.getText().toString());
		frameAfter(1000);	// 4.5 s
		assertEquals("Bye", text.getText().toString());

		// Back only marks the movie for stopping; the player survives until the next frame is
		// drawn.
		game.onBackPressed();
		assertTrue(player("mMediaPlayer") != null);
		frameAfter(10);
		assertNull(player("mMediaPlayer"));
	}

	@Test
	public void videoFitsTheScreenKeepingItsAspect() {
		ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w1280dp-h800dp");
		// The screen is 1280 x 800 and the video 720 x 408; the video is wider than the screen, so
		// width governs: 1280 x 408 / 720 = 725.3, giving 725, and (800 - 725) / 2 = 37.5 gives a
		// top margin of 37.
		GameVideoPlayer.scaleToFitMaintainAspectRatio(720, 408);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) video.getLayoutParams();
		assertEquals(1280, lp.width);
		assertEquals(725, lp.height);
		assertEquals(37, lp.topMargin);
		assertEquals(0, lp.leftMargin);
		ViewGroup.MarginLayoutParams backdrop = (ViewGroup.MarginLayoutParams) ((View) player("mVideoTextViewBackdrop")).getLayoutParams();
		assertEquals(763, backdrop.topMargin);
		assertEquals(75, backdrop.height);
	}
}

/*
 * Drives the game's GLSurfaceView renderer by hand on the test thread, with null GL arguments, and
 * reads the engine calls it makes from the engine log. Frames render only once the permission
 * request is answered and the window has focus, and frame pacing is checked against wall time. A
 * second part builds the view's private EGL config chooser by reflection and feeds it FakeEgl,
 * whose eglChooseConfig filters only by depth, so each chooser rule is shown by a small list of
 * configs.
 */
package com.synotra.LEGOgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import com.wb.goog.lnjgo.GameActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class RenderLoopTest extends GameTestBase {

	static long renders() throws Exception {
		// Only exact render lines count, so the init and resize lines logged beside them don't.
		return engineLines().stream().filter(l -> l.equals("engine: nativeRender()")).count();
	}

	@Test
	public void rendererInitsResizesAndRendersOnlyWithPermissionAndFocus() throws Exception {
		GameActivity game = startGame(new Intent());
		GLSurfaceView.Renderer renderer = renderer(game);
		clearEngineLog();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1024, 600);
		// With the permission dialog still open, a frame adds nothing to the init and resize
		// lines.
		renderer.onDrawFrame(null);		// permission request still open
		assertEquals(Arrays.asList("engine: nativeInit(null, Activity)", "engine: nativeResize(1024, 600)"), engineLines());

		answerPermissions(game, true);
		// Permission alone is not enough: without window focus no frame renders.
		controller.windowFocusChanged(false);
		renderer.onDrawFrame(null);
		assertEquals(0, renders());

		controller.windowFocusChanged(true);
		long start = System.nanoTime();
		for (int i = 0; i < 4; i++)
			renderer.onDrawFrame(null);
		long elapsedMs = (System.nanoTime() - start) / 1000000;
		assertEquals(4, renders());
		// 3 x 1000 / 30 = 100 ms in integer arithmetic; four frames hold three gaps of at least
		// one 30 fps frame time each.
		assertTrue("4 frames at 30 fps take 3 frame times at least: " + elapsedMs, elapsedMs >= 3 * 1000 / 30);
	}

	@Test
	public void playServicesAreCheckedOnceAfterTwentyFrames() throws Exception {
		GameActivity game = startGame(new Intent());
		GLSurfaceView.Renderer renderer = renderer(game);
		// Dialogs raised while starting the game are cleared, so the latest dialog can only come
		// from the frames below.
		ShadowAlertDialog.reset();
		for (int i = 0; i < 21; i++)
			renderer.onDrawFrame(null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Twenty-one frames pass without a check; the check comes on call 22 even though this test
		// never grants permission or focus.
		renderer.onDrawFrame(null);		// the 22nd frame checks: no Play services on this host
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		error.dismiss();
		for (int i = 0; i < 30; i++)
			renderer.onDrawFrame(null);
		// Dismissing the error and drawing 30 more frames raises no new dialog, and the check's
		// log line appears once.
		assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, ShadowLog.getLogsForTag("TTF-GameGLSurfaceView").stream()
				.filter(l -> l.msg.startsWith("About to check Google Play Services")).count());
	}

	/**
	 * An EGL10 whose display offers the given configs, each a map of attribute to value. A class of
	 * its own: a Proxy would initialise EGL10, whose native implementation the host lacks.
	 */
	static class FakeEgl implements EGL10 {
		/**
		 * handles has one EGLConfig per map at the same index, so a config's attributes are looked
		 * up by its position in handles.
		 */
		final List<Map<Integer, Integer>> configs;
		/**
		 * Each handle is a bare anonymous object, so indexOf finds it by identity.
		 */
		final List<EGLConfig> handles = new ArrayList<EGLConfig>();

		FakeEgl(List<Map<Integer, Integer>> configs) {
			this.configs = configs;
			for (int i = 0; i < configs.size(); i++)
				handles.add(new EGLConfig() { });
		}

		/** The configs that have at least the depth asked for, in EGL order. */
		public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] out, int size, int[] count) {
			int depth = 0;
			// The spec is read as key/value pairs; the i + 1 bound skips a trailing odd entry such
			// as EGL_NONE. Without a depth key, depth stays 0 and every config matches.
			for (int i = 0; i + 1 < spec.length; i += 2)
				if (spec[i] == EGL10.EGL_DEPTH_SIZE)
					depth = spec[i + 1];
			List<EGLConfig> matching = new ArrayList<EGLConfig>();
			for (int i = 0; i < configs.size(); i++)
				if (configs.get(i).get(EGL10.EGL_DEPTH_SIZE) >= depth)
					matching.add(handles.get(i));
			// With out null only the count is filled, which is how a chooser first asks how many
			// configs match.
			for (int i = 0; out != null && i < Math.min(size, matching.size()); i++)
				out[i] = matching.get(i);
			// The count is the full number of matches, not capped at size.
			count[0] = matching.size();
			return true;
		}

		public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
			Integer v = configs.get(handles.indexOf(config)).get(attribute);
			// An attribute missing from the map reads as 0 and makes the call return false.
			value[0] = v == null ? 0 : v;
			return v != null;
		}

		/**
		 * The remaining EGL calls return false, null or 0; only the two methods above answer with
		 * config data.
		 */
		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] n) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int r) { return null; }
		public EGLDisplay eglGetDisplay(Object d) { return null; }
		public int eglGetError() { return 0; }
		public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
		public String eglQueryString(EGLDisplay d, int n) { return null; }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglTerminate(EGLDisplay d) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int e, Object b) { return false; }
	}

	/**
	 * All eight attributes are set, so eglGetConfigAttrib answers each of them.
	 */
	static Map<Integer, Integer> config(int id, int r, int g, int b, int a, int depth, int stencil, int samples) {
		Map<Integer, Integer> c = new HashMap<Integer, Integer>();
		c.put(EGL10.EGL_CONFIG_ID, id);
		c.put(EGL10.EGL_RED_SIZE, r);
		c.put(EGL10.EGL_GREEN_SIZE, g);
		c.put(EGL10.EGL_BLUE_SIZE, b);
		c.put(EGL10.EGL_ALPHA_SIZE, a);
		c.put(EGL10.EGL_DEPTH_SIZE, depth);
		c.put(EGL10.EGL_STENCIL_SIZE, stencil);
		c.put(EGL10.EGL_SAMPLES, samples);
		return c;
	}

	static Object newPrivate(String nested, Object... args) throws Exception {
		// The nested class is found by its binary name Outer$Nested, and only its first declared
		// constructor is tried; setAccessible lets the test call it from outside.
		Constructor<?> c = Class.forName(GameGLSurfaceView.class.getName() + "$" + nested).getDeclaredConstructors()[0];
		c.setAccessible(true);
		return c.newInstance(args);
	}

	/** The id of the config that the game view's chooser (exact RGBA 8888, depth 24 and stencil 8 at least) picks. */
	@SafeVarargs
	static Integer chosenId(Map<Integer, Integer>... configs) throws Exception {
		EGL10 egl = new FakeEgl(Arrays.asList(configs));
		// The Integer arguments are unboxed by newInstance to match int parameters.
		GLSurfaceView.EGLConfigChooser chooser = (GLSurfaceView.EGLConfigChooser) newPrivate("ConfigChooser", 8, 8, 8, 8, 24, 8);
		EGLConfig chosen = chooser.chooseConfig(egl, null);
		if (chosen == null)
			return null;
		int[] id = new int[1];
		egl.eglGetConfigAttrib(null, chosen, EGL10.EGL_CONFIG_ID, id);
		return id[0];
	}

	@Test
	public void configChooserTakesExactRgbaWithoutMultisamplingAndFallsBackTo16BitDepth() throws Exception {
		// Config 1 has 4 samples and config 2 is RGB 565, so neither qualifies; 3 and 4 are both
		// exact with no samples, and 3 wins by coming first even though 4's depth of 24 is closer.
		assertEquals(Integer.valueOf(3), chosenId(config(1, 8, 8, 8, 8, 24, 8, 4), config(2, 5, 6, 5, 0, 24, 8, 0),
				config(3, 8, 8, 8, 8, 32, 8, 0), config(4, 8, 8, 8, 8, 24, 8, 0)));
		// With no config of depth 24, the only one of depth 16 is taken.
		assertEquals(Integer.valueOf(5), chosenId(config(5, 8, 8, 8, 8, 16, 8, 0)));
		// FakeEgl returns this config because its depth suffices, and the chooser's own check
		// drops it for stencil 0 < 8, giving null rather than an exception.
		assertNull(chosenId(config(6, 8, 8, 8, 8, 24, 0, 0)));
		try {
			// Depth 8 matches neither 24 nor 16, so FakeEgl reports no configs at all and the
			// chooser throws.
			chosenId(config(7, 8, 8, 8, 8, 8, 8, 0));
			fail("no config with 16-bit depth at least");
		} catch (IllegalArgumentException expected) {
		}

		// An opaque view's chooser takes the RGBA 8888 configs that its attribute lists yield.
		GameGLSurfaceView opaque = new GameGLSurfaceView(RuntimeEnvironment.getApplication(), false, 24, 8);
		// GLSurfaceView keeps the chooser in this private field, read by reflection.
		GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(opaque, "mEGLConfigChooser");
		assertNotNull(chooser.chooseConfig(new FakeEgl(Arrays.asList(config(8, 8, 8, 8, 8, 24, 8, 0))), null));
	}
}

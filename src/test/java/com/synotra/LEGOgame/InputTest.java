/*
 * Feeds touch, key and joystick events into GameGLSurfaceView and checks the engine calls they
 * turn into. event builds MotionEvents from pointer ids and flat (axis, value) pairs, device
 * builds an InputDevice whose axes range from -1 to 1 with a flat range of 0.1, and key tags key
 * events with a device id. Controller state reaches the engine as nativeControllerSetData: its
 * first argument is 0 while a pad is selected and -1 once it is removed, followed by button bits
 * and two axis values.
 */
package com.synotra.LEGOgame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.wb.goog.lnjgo.GameActivity;

import org.junit.Test;

import java.util.Arrays;

public class InputTest extends GameTestBase {
	/**
	 * Device id given to the gamepad in every controller test.
	 */
	static final int PAD = 7;

	static MotionEvent event(int action, int source, int deviceId, int[] ids, float[][] axes) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			// Values are read in (axis, value) pairs; a trailing axis with no value is skipped.
			for (int a = 0; a + 1 < axes[i].length; a += 2)
				coords[i].setAxisValue((int) axes[i][a], axes[i][a + 1]);
		}
		long now = SystemClock.uptimeMillis();
		// The device id and source are set explicitly so the view can tell joystick events from
		// touch and match them to the selected pad; precision is 1 and meta state, button state,
		// edge flags and flags are 0.
		return MotionEvent.obtain(now, now, action, ids.length, properties, coords, 0, 0, 1, 1, deviceId, 0, source, 0);
	}

	static float[] xy(float x, float y) {
		// A pressure of 1 is what shows up as "1.00" in the expected engine lines.
		return new float[] { MotionEvent.AXIS_X, x, MotionEvent.AXIS_Y, y, MotionEvent.AXIS_PRESSURE, 1 };
	}

	static InputDevice device(int id, int sources) {
		InputDevice.Builder b = new InputDevice.Builder().setId(id).setName("device " + id).setSources(sources);
		for (int axis : new int[] { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
				MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y })
			b.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0);
		return b.build();
	}

	static KeyEvent key(int action, int code, int deviceId) {
		long now = SystemClock.uptimeMillis();
		// Repeat count, meta state and scan code are all 0; only the action, code and device id
		// vary.
		return new KeyEvent(now, now, action, code, 0, 0, deviceId, 0);
	}

	@Test
	public void touchActionsReachTheEngineByPointerId() throws Exception {
		GameGLSurfaceView view = gameView(startGame(new Intent()));
		clearEngineLog();
		int touch = InputDevice.SOURCE_TOUCHSCREEN;
		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, touch, 0, new int[] { 3 }, new float[][] { xy(10, 20) }));
		// Pointer index 1 in the action bits refers to the second pointer, id 5.
		int pointer1Down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		view.onTouchEvent(event(pointer1Down, touch, 0, new int[] { 3, 5 }, new float[][] { xy(10, 20), xy(30, 40) }));
		view.onTouchEvent(event(MotionEvent.ACTION_MOVE, touch, 0, new int[] { 3, 5 }, new float[][] { xy(11, 21), xy(31, 41) }));
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP, touch, 0, new int[] { 3, 5 }, new float[][] { xy(12, 22), xy(32, 42) }));
		view.onTouchEvent(event(MotionEvent.ACTION_UP, touch, 0, new int[] { 5 }, new float[][] { xy(33, 43) }));
		view.onTouchEvent(event(MotionEvent.ACTION_CANCEL, touch, 0, new int[] { 5 }, new float[][] { xy(33, 43) }));

		// Trace: DOWN starts the gesture for id 3. POINTER_DOWN reports Down for id 5, then a Move
		// for every pointer, and MOVE moves both. POINTER_UP has no index bits, so it refers to
		// index 0, id 3: it moves both pointers and then reports Up for 3. The final UP ends the
		// gesture for 5, and CANCEL cancels all.
		assertEquals(Arrays.asList(
				"engine: nativeTouchEventGestureStart(3, 10.0, 20.0, 1.00)",
				"engine: nativeTouchEventDown(5, 30.0, 40.0, 1.00)",
				"engine: nativeTouchEventMove(3, 10.0, 20.0, 1.00)",
				"engine: nativeTouchEventMove(5, 30.0, 40.0, 1.00)",
				"engine: nativeTouchEventMove(3, 11.0, 21.0, 1.00)",
				"engine: nativeTouchEventMove(5, 31.0, 41.0, 1.00)",
				"engine: nativeTouchEventMove(3, 12.0, 22.0, 1.00)",
				"engine: nativeTouchEventMove(5, 32.0, 42.0, 1.00)",
				"engine: nativeTouchEventUp(3, 12.0, 22.0, 1.00)",
				"engine: nativeTouchEventGestureEnd(5, 33.0, 43.0, 1.00)",
				"engine: nativeTouchEventCancelAll()"), engineLines());
	}

	@Test
	public void gamepadWithJoystickIsSelectedAddedChangedAndRemoved() throws Exception {
		GameActivity game = startGame(new Intent());
		GameGLSurfaceView view = gameView(game);
		InputManager im = game.getSystemService(InputManager.class);
		shadowOf(im).addInputDevice(device(3, InputDevice.SOURCE_KEYBOARD));
		shadowOf(im).addInputDevice(device(PAD, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK));
		clearEngineLog();

		renderer(game).onSurfaceChanged(null, 800, 480);	// scans the attached devices
		view.onInputDeviceAdded(3);		// a keyboard: ignored
		view.onInputDeviceChanged(3);	// not the selected device: ignored
		view.onInputDeviceChanged(PAD);
		view.onInputDeviceRemoved(3);	// not selected: kept
		view.onInputDeviceRemoved(PAD);
		view.onInputDeviceAdded(PAD);

		// Trace: the scan on resize selects the pad (first 0 line), changing the pad sends another
		// 0, removing it sends -1 and adding it back sends 0. The keyboard's add, change and
		// removal send nothing.
		assertEquals(Arrays.asList(
				"engine: nativeResize(800, 480)",
				"engine: nativeControllerSetData(0, 0, 0.000, 0.000)",
				"engine: nativeControllerSetData(0, 0, 0.000, 0.000)",
				"engine: nativeControllerSetData(-1, 0, 0.000, 0.000)",
				"engine: nativeControllerSetData(0, 0, 0.000, 0.000)"), engineLines());
	}

	/** The game running with a gamepad attached and selected. */
	GameGLSurfaceView startWithGamepad() throws Exception {
		GameActivity game = startGame(new Intent());
		shadowOf(game.getSystemService(InputManager.class)).addInputDevice(device(PAD, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK));
		// The pad is added and selected before the log is cleared, so each test sees only its own
		// controller lines.
		gameView(game).onInputDeviceAdded(PAD);
		clearEngineLog();
		return gameView(game);
	}

	@Test
	public void keysSetAndClearButtonAndDPadBits() throws Exception {
		GameGLSurfaceView view = startWithGamepad();

		view.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, PAD));
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, PAD));
		view.onKeyDown(KeyEvent.KEYCODE_BUTTON_R1, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1, PAD));
		view.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, PAD));
		view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, PAD));	// not a game key

		// Button bits add up: A is 16, DPAD_LEFT adds 1 to make 17, R1 adds 2048 to make 2065, and
		// releasing A leaves 2049. Volume up sends no line.
		assertEquals(Arrays.asList(
				"engine: nativeControllerSetData(0, 16, 0.000, 0.000)",
				"engine: nativeControllerSetData(0, 17, 0.000, 0.000)",
				"engine: nativeControllerSetData(0, 2065, 0.000, 0.000)",
				"engine: nativeControllerSetData(0, 2049, 0.000, 0.000)"), engineLines());
	}

	@Test
	public void sticksUseTheFlatRangeAndSecondStickAndHatSetsDirectionsUntilFocusIsLost() throws Exception {
		GameGLSurfaceView view = startWithGamepad();

		// First stick X inside the flat range (0.1): the second stick's Z stands in; Y is used as is.
		view.onGenericMotionEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, PAD, new int[] { 0 },
				new float[][] { { MotionEvent.AXIS_X, 0.05f, MotionEvent.AXIS_Z, 0.6f, MotionEvent.AXIS_Y, -0.5f,
						MotionEvent.AXIS_HAT_X, 1f, MotionEvent.AXIS_HAT_Y, -1f } }));
		// Hat inside 0.5 clears the directions; both sticks centred count as 0.
		view.onGenericMotionEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, PAD, new int[] { 0 },
				new float[][] { { MotionEvent.AXIS_X, 0.1f, MotionEvent.AXIS_HAT_X, -0.4f, MotionEvent.AXIS_HAT_Y, 0.6f } }));
		// Trace of the lines below: the hat at (1, -1) gives bits 6 with the Z and Y values. The
		// second event clears hat X at -0.4, sets 8 for hat Y at 0.6 and sends both sticks as 0. B
		// then adds 32 to make 40.
		view.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, PAD));
		controller.windowFocusChanged(false).windowFocusChanged(true);
		view.onKeyUp(KeyEvent.KEYCODE_BUTTON_X, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X, PAD));

		// Only lines naming Controller are compared, because the focus change also logs its own
		// engine calls. A single all-zero line follows the 40, so neither the B bit nor the hat
		// bit outlasts the loss of focus.
		assertEquals(Arrays.asList(
				"engine: nativeControllerSetData(0, 6, 0.600, -0.500)",
				"engine: nativeControllerSetData(0, 8, 0.000, 0.000)",
				"engine: nativeControllerSetData(0, 40, 0.000, 0.000)",
				"engine: nativeControllerSetData(0, 0, 0.000, 0.000)"),
				engineLines().stream().filter(l -> l.contains("Controller")).collect(java.util.stream.Collectors.toList()));
	}
}

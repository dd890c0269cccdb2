/*
 * Hosts an OpenGL ES 2 game surface whose frame, resize and lifecycle callbacks go to native code,
 * with controller, touch and movie-playback glue around it. GLSurfaceView drives the nested
 * Renderer on its own thread, picking an EGL config through ConfigChooser and creating contexts
 * through ContextFactory; native frames are drawn only while the window has focus. Touch events go
 * straight to Fusion, while key and joystick input is folded into shared static state for one
 * selected controller and pushed to native code after each change. GameVideoPlayer shows movies in
 * a separate overlay window and hides the GL view meanwhile. The static setters must run before
 * the code that reads their fields.
 */
package com.synotra.LEGOgame;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.wb.goog.lnjgo.GameActivity;
import com.wb.goog.lnjgo.R;

import java.io.IOException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * All controller, focus and activity state here is static, so every instance of this view shares
 * it with the static callbacks below; controller key handling runs only while a controller is
 * selected.
 */
public class GameGLSurfaceView extends GLSurfaceView implements InputManagerCompat.InputDeviceListener {

	/*********************************************************************************************************************************************
	 *
	 * PRIVATE CONSTANTS
	 *
	 *********************************************************************************************************************************************/

	/** CONTROLLER CONSTANTS **/
	// Boolean Debug Constants
	private static final boolean DEBUG = false; // main functions
	private static final boolean DEBUG_INPUT = false; // input debugging

	private static String TAG = "TTF-GameGLSurfaceView";

	// Controller Constants
	private static final int CONTROLLER_BUTTON_A 						= 0x00000010;
	private static final int CONTROLLER_BUTTON_B 						= 0x00000020;
	private static final int CONTROLLER_BUTTON_X 						= 0x00000040;
	private static final int CONTROLLER_BUTTON_Y 						= 0x00000080;
	private static final int CONTROLLER_BUTTON_START	 				= 0x00000100;
	private static final int CONTROLLER_BUTTON_BACK 					= 0x00000200;
	private static final int CONTROLLER_BUTTON_L1 						= 0x00000400;
	private static final int CONTROLLER_BUTTON_R1				 		= 0x00000800;
	/**
	 * Bit flags OR-ed into mDPadState: the four direction bits sit in the low nibble and the
	 * button masks above them use higher bits, so pressing A while holding left gives 0x10 | 0x01
	 * = 0x11.
	 */
	private static final int CONTROLLER_DPAD_STATE_LEFT				 	= 0x00000001;
	private static final int CONTROLLER_DPAD_STATE_RIGHT				= 0x00000002;
	private static final int CONTROLLER_DPAD_STATE_UP				 	= 0x00000004;
	private static final int CONTROLLER_DPAD_STATE_DOWN				 	= 0x00000008;
	/**
	 * Hat-axis magnitude a D-pad direction must exceed to count as pressed; a reading of 0.7 sets
	 * RIGHT, while 0.3 clears both horizontal bits.
	 */
	private static final float CONTROLLER_DPAD_THRESHOLD                = 0.5f;

	/**********************************************************************************************************************************************
	 *
	 * PRIVATE VARIABLES
	 *
	 **********************************************************************************************************************************************/
	/** CONTROLLER **/
	private static InputDevice mCurrentInputDevice;
	/**
	 * -1 means no controller is selected; onKeyDown and onKeyUp skip controller processing in that
	 * state, and onInputDeviceRemoved returns to it when the selected device goes away.
	 */
	private static int mCurrentDeviceId = -1;

	// Controller Variables
	private static int mDPadState = 0;
	/**
	 * Last centred stick readings, overwritten by each processed motion sample and reset to zero
	 * when the window loses focus.
	 */
	private static float mStickX = 0;
	private static float mStickY = 0;

	// Whether the window currently has focus
	private static boolean bHasFocus = false;

	/**
	 * Set through setActivity; the renderer callbacks and the static dialog helpers dereference
	 * it, so it has to be set before the GL surface is created.
	 */
	private static GameActivity mActivity = null;

	/**
	 * Assigned by each constructor; warmUpInputDevices and the device listener callbacks read it,
	 * so a view must have been constructed before they run.
	 */
	private static InputManagerCompat mInputManager;

	/**
	 * Set by onPause and cleared once the view regains focus, or resumes while already focused, at
	 * which point paused video playback is restarted.
	 */
	private boolean bPaused = false;
	Renderer renderer;

	/**********************************************************************************************************************************************
	 *
	 * JNI Functions
	 *
	 **********************************************************************************************************************************************/

	private static native void nativeInit(EGLConfig eglConfig, Activity mainActivity);
	private static native void nativeResize(int width, int height);
	private static native void nativeInitializeAssetManager(AssetManager assetManager);
	private static native void nativeRender();
	private static native void nativePause();
	private static native void nativeResume();
	private static native void nativeDone();
	private static native void nativeWindowFocusChanged(boolean bHasFocus);
	/**
	 * moviePosition comes from MediaPlayer.getCurrentPosition, so it is in milliseconds; 0 is
	 * passed whenever playback stops or restarts.
	 */
	private static native void nativeUpdateMovieInfo(boolean bMovieIsPlaying, int moviePosition);

	/**
	 * Public constructor
	 *
	 * @param context
	 */
	public GameGLSurfaceView(Context context) {
		super(context);

		// Only this constructor asks GLSurfaceView to keep the EGL context across onPause, so GL
		// objects created in it can outlive a pause where the device allows it.
		this.setPreserveEGLContextOnPause(true);

		// Translucent surface, 24-bit depth and 8-bit stencil; ConfigChooser lowers the depth
		// requirement to 16 when no 24-bit config exists.
		init(true, 24, 8);
        // Registering this view with the shared input manager makes the onInputDevice callbacks
        // below fire when controllers are plugged in, changed or removed.
        mInputManager = InputManagerCompat.Factory.getInputManager(this.getContext());
        Log.d(TAG, "pre registerInputDeviceListener()\n");
        mInputManager.registerInputDeviceListener(this, null);
        Log.d(TAG, "post registerInputDeviceListener()\n");
	}

	/**
	 * Unlike the default constructor, the caller chooses translucency and depth and stencil sizes
	 * here, and EGL context preservation across pauses is not requested.
	 */
	public GameGLSurfaceView(Context context, boolean translucent, int depth, int stencil) {
		super(context);

		init(translucent, depth, stencil);
        mInputManager = InputManagerCompat.Factory.getInputManager(this.getContext());
        Log.d(TAG, "pre registerInputDeviceListener()\n");
        mInputManager.registerInputDeviceListener(this, null);
        Log.d(TAG, "post registerInputDeviceListener()\n");
	}

	/**
	 * GLSurfaceView requires the context factory and config chooser to be installed before
	 * setRenderer, which starts the render thread, so setRenderer has to stay last.
	 */
	private void init(boolean translucent, int depth, int stencil) {
		/* By default, GLSurfaceView() creates a RGB_565 opaque surface.
		 * If we want a translucent one, we should change the surface's
		 * format here, using PixelFormat.TRANSLUCENT for GL Surfaces
		 * is interpreted as any 32-bit surface with alpha by SurfaceFlinger.
		 */
		if (translucent) {
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}

		// Setup the context factory for 2.0 rendering.
		// See ContextFactory class definition below
		setEGLContextFactory(new ContextFactory());

		// We need to choose an EGLConfig that matches the format of
		// our surface exactly. This is going to be done in our
		// custom config chooser. See ConfigChooser class definition
		// below. Its attribute lists only yield RGBA 8888 configs, so an
		// opaque surface asks for the same sizes as a translucent one.

		setEGLConfigChooser( new ConfigChooser(8, 8, 8, 8, depth, stencil) );

		// Set the renderer responsible for frame rendering
		renderer = new Renderer();
	    setRenderer(renderer);
	}

	/**
	 * Render-thread callbacks plus static helpers that forward to the activity and
	 * GameVideoPlayer; the helpers need mActivity to have been set.
	 */
	private static class Renderer implements GLSurfaceView.Renderer
	{
		/**
		 * Static, so the frame count and the one-time services check are shared by every Renderer
		 * and are not reset when a new view is built.
		 */
		private static int frameCount;
		private static boolean playServicesChecked = false;

		/**
		 * Forwards to the activity and reports success unconditionally; the user's answer is not
		 * returned here.
		 */
		public static boolean ShowAlertDialog(final String sTitle, final String sMessage, final String sNegativeText, final String sPositiveText, final boolean bShowNegative)
		{
			mActivity.ShowAlertDialog(sTitle, sMessage, sNegativeText, sPositiveText, bShowNegative);
			return true;
		}

		/**
		 * Only opens the dialog; the entered text is read afterwards through GetInputDialogText.
		 */
		public static String ShowInputDialog(final String sTitle, final String sMessage, final String sYesLabel, final String sNoLabel)
		{
			mActivity.ShowInputDialog(sTitle, sMessage, sYesLabel, sNoLabel);

			return "";
		}

		public static String GetInputDialogText()
		{
			return mActivity.GetInputDialogText();
		}

		/**
		 * Returns true when playback could not be started, such as a missing asset or a player
		 * error, and false once the movie has been prepared.
		 */
		public static boolean startMoviePlayback(final String sFileName, final boolean bLoop, final String sSubTitleFileName)
		{
			return GameVideoPlayer.startMoviePlayback(sFileName, bLoop, sSubTitleFileName);
		}

		public static void stopMoviePlayback()
		{
			GameVideoPlayer.stopMoviePlayback();
		}

		public static void setMoviePlaybackAttributes(float fAudioVolume)
		{
			GameVideoPlayer.setPlaybackAttributes(fAudioVolume);
		}

		public static void shutdownApp()
		{
			mActivity.shutdownApp();
		}

		@Override
		public void onDrawFrame(GL10 pGL10) {

			/* Check once whether Google Play Services is available, after onDrawFrame() has been called about 20 times.
			 * If it is not available we can assume it is not yet up-to-date.
			 */
			if (playServicesChecked == false && (frameCount > 20)) {
				Log.d(TAG, "About to check Google Play Services are available...");
				if (mActivity.checkGooglePlayServicesAvailable()) {
					Log.d(TAG, "Google Play Services are available!");
				} else {
					Log.d(TAG, "Google Play Services are not available - probably not up-to-date. User is probably being to be asked to update!");
				}
				playServicesChecked = true;
			}

			// The check above runs when frameCount is 21 before this increment, that is on the
			// 22nd call to onDrawFrame, and playServicesChecked keeps it from repeating.
			frameCount++;

			// A zero status from updatePermissionsAccess skips the frame; otherwise nativeRender
			// runs only while the window has focus, so an unfocused window draws nothing even when
			// a frame is requested.
			int nStatus = mActivity.updatePermissionsAccess(mActivity.getApplicationContext());
			if (nStatus != 0) {
				if (bHasFocus) {
					nativeRender();
					Sync.sync(30);
				}
			}
		}

		@Override
		public void onSurfaceChanged(GL10 pGL10, int pWidth, int pHeight) {
			nativeResize(pWidth, pHeight);
			// The device list is rescanned on every surface change; a controller already selected
			// is kept, because warmUpInputDevices only fills an empty selection.
			warmUpInputDevices();
		}

		@Override
		public void onSurfaceCreated(GL10 pGL10, EGLConfig pEGLConfig) {
			// Native setup receives the config ConfigChooser picked and the activity stored by
			// setActivity; GameVideoPlayer then gets the application context it uses to open movie
			// assets.
			nativeInit(pEGLConfig, mActivity);
			GameVideoPlayer.setContext(mActivity.getApplicationContext());
		}
	}

	private static void checkEglError(String prompt, EGL10 egl) {
	}

	/**
	 * Creates contexts for OpenGL ES 2, the same API the config lists below require through
	 * EGL_RENDERABLE_TYPE.
	 */
	private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			// EGL_CONTEXT_CLIENT_VERSION set to 2 and terminated by EGL_NONE; EGL_NO_CONTEXT means
			// the new context shares objects with no other context.
			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	/**
	 * Two-stage chooser: the two-argument chooseConfig asks EGL for candidates from a 24-bit-depth
	 * list and then a 16-bit fallback, and the three-argument chooseConfig picks the first
	 * candidate whose sizes fit.
	 */
	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
		private static int EGL_OPENGL_ES2_BIT = 4;

		/**
		 * Ideal request: RGBA 8888, 24-bit depth, 8-bit stencil, window surfaces and ES 2
		 * rendering. For size attributes EGL returns configs at least this large.
		 */
		private static int[] s_configAttribs2 =
			{
					EGL10.EGL_RED_SIZE, 8,
					EGL10.EGL_GREEN_SIZE, 8,
					EGL10.EGL_BLUE_SIZE, 8,
					EGL10.EGL_ALPHA_SIZE, 8,
					EGL10.EGL_DEPTH_SIZE, 24,
					EGL10.EGL_STENCIL_SIZE, 8,
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE
			};

		/**
		 * Fallback request, identical except for a 16-bit depth buffer; used only when the ideal
		 * list matches nothing.
		 */
		private static int[] s_configAttribsTEGRA3 =
			{
					EGL10.EGL_RED_SIZE, 8,
					EGL10.EGL_GREEN_SIZE, 8,
					EGL10.EGL_BLUE_SIZE, 8,
					EGL10.EGL_ALPHA_SIZE, 8,
					EGL10.EGL_DEPTH_SIZE, 16,
					EGL10.EGL_STENCIL_SIZE, 8,
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE
			};


		/**
		 * Single-slot out buffer reused by every findConfigAttrib call.
		 */
		private int[] mValue = new int[1];
		protected int redSize;
		protected int greenSize;
		protected int blueSize;
		protected int alphaSize;
		protected int depthSize;
		protected int stencilSize;

		/**
		 * Target sizes; depthSize can be lowered to 16 later by chooseConfig, so it is not final.
		 */
		public ConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
			this.redSize 	 = redSize;
			this.greenSize 	 = greenSize;
			this.blueSize 	 = blueSize;
			this.alphaSize   = alphaSize;
			this.depthSize   = depthSize;
			this.stencilSize = stencilSize;
		}

		/**
		 * Returns defaultValue when eglGetConfigAttrib reports failure, so an unreadable attribute
		 * counts as 0 in chooseConfig and can fail its depth and stencil tests.
		 */
		private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
			if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
				return mValue[0];
			}
			return defaultValue;
		}

		private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {
			// attributes and names are parallel arrays: entry i of one names entry i of the other,
			// so both have to be edited together.
			int[] attributes = {
					EGL10.EGL_BUFFER_SIZE,
					EGL10.EGL_ALPHA_SIZE,
					EGL10.EGL_BLUE_SIZE,
					EGL10.EGL_GREEN_SIZE,
					EGL10.EGL_RED_SIZE,
					EGL10.EGL_DEPTH_SIZE,
					EGL10.EGL_STENCIL_SIZE,
					EGL10.EGL_CONFIG_CAVEAT,
					EGL10.EGL_CONFIG_ID,
					EGL10.EGL_LEVEL,
					EGL10.EGL_MAX_PBUFFER_HEIGHT,
					EGL10.EGL_MAX_PBUFFER_PIXELS,
					EGL10.EGL_MAX_PBUFFER_WIDTH,
					EGL10.EGL_NATIVE_RENDERABLE,
					EGL10.EGL_NATIVE_VISUAL_ID,
					EGL10.EGL_NATIVE_VISUAL_TYPE,
					0x3030, // EGL_PRESERVED_RESOURCES
					EGL10.EGL_SAMPLES,
					EGL10.EGL_SAMPLE_BUFFERS,
					EGL10.EGL_SURFACE_TYPE,
					EGL10.EGL_TRANSPARENT_TYPE,
					EGL10.EGL_TRANSPARENT_RED_VALUE,
					EGL10.EGL_TRANSPARENT_GREEN_VALUE,
					EGL10.EGL_TRANSPARENT_BLUE_VALUE,
					0x3039, // EGL_BIND_TO_TEXTURE_RGB
					0x303A, // EGL_BIND_TO_TEXTURE_RGBA
					0x303B, // EGL_MIN_SWAP_INTERVAL
					0x303C, // EGL_MAX_SWAP_INTERVAL
					EGL10.EGL_LUMINANCE_SIZE,
					EGL10.EGL_ALPHA_MASK_SIZE,
					EGL10.EGL_COLOR_BUFFER_TYPE,
					EGL10.EGL_RENDERABLE_TYPE,
					0x3042, // EGL_CONFORMANT
			};

			String[] names = {
					"EGL_BUFFER_SIZE",
					"EGL_ALPHA_SIZE",
					"EGL_BLUE_SIZE",
					"EGL_GREEN_SIZE",
					"EGL_RED_SIZE",
					"EGL_DEPTH_SIZE",
					"EGL_STENCIL_SIZE",
					"EGL_CONFIG_CAVEAT",
					"EGL_CONFIG_ID",
					"EGL_LEVEL",
					"EGL_MAX_PBUFFER_HEIGHT",
					"EGL_MAX_PBUFFER_PIXELS",
					"EGL_MAX_PBUFFER_WIDTH",
					"EGL_NATIVE_RENDERABLE",
					"EGL_NATIVE_VISUAL_ID",
					"EGL_NATIVE_VISUAL_TYPE",
					"EGL_PRESERVED_RESOURCES",
					"EGL_SAMPLES",
					"EGL_SAMPLE_BUFFERS",
					"EGL_SURFACE_TYPE",
					"EGL_TRANSPARENT_TYPE",
					"EGL_TRANSPARENT_RED_VALUE",
					"EGL_TRANSPARENT_GREEN_VALUE",
					"EGL_TRANSPARENT_BLUE_VALUE",
					"EGL_BIND_TO_TEXTURE_RGB",
					"EGL_BIND_TO_TEXTURE_RGBA",
					"EGL_MIN_SWAP_INTERVAL",
					"EGL_MAX_SWAP_INTERVAL",
					"EGL_LUMINANCE_SIZE",
					"EGL_ALPHA_MASK_SIZE",
					"EGL_COLOR_BUFFER_TYPE",
					"EGL_RENDERABLE_TYPE",
					"EGL_CONFORMANT",
			};

			int[] value = new int[1];
			for (int i = 0; i < attributes.length; i++) {
				int attribute = attributes[i];
				String name = names[i];

				egl.eglGetConfigAttrib(display, config, attribute, value);
			}
		}

		private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
		}

		/**
		 * Returns the chosen config, throws IllegalArgumentException when neither attribute list
		 * matches, and can return null if candidates exist but none passes the exact colour test.
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// First check our ideal configuration, which includes depth buffer of 24.

			//Check to see if there are any configs which meet the ideal specifications...

			int[] num_config = new int[1];
			// With a null config array EGL only writes the match count into num_config; the second
			// call then fills an array of exactly that size.
			egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

			int numConfigs2 = num_config[0];

			EGLConfig[] supportedConfigs;

			// Check for non-zero number of configurations which match our ideal, if so use that configuration...
			if (numConfigs2 > 0) {

				//We have a number greater than zero matching configs.

				// Allocate memory for the supported configs
				supportedConfigs = new EGLConfig[numConfigs2];

				// Get *all* configurations which match with our ideal into a list of viable candidates
				egl.eglChooseConfig(display, s_configAttribs2, supportedConfigs, numConfigs2, num_config);

				Log.d(TAG, "EGL Config: Using Original Ideal configurations");

			} else {

				// Okay now try the reduced 16bit depth configuration, which will only run if the ideal configuration above did not find any
				// configuration matching with an ideal Depth buffer.

				// Check to see if there are any configs which meet the fall back specifications...
				egl.eglChooseConfig(display, s_configAttribsTEGRA3, null, 0, num_config);

				int numConfigSupportedTegra3 = num_config[0];

				if (numConfigSupportedTegra3 <= 0) {

					// Looks like we couldn't find a config matching with the 16bit of depth.

					// We could also not find on device EGL configuration match to any of our ideal and fallback (limited Tegra3) configurations.

					// If we still have nothing that we can match exactly... then fail outright.
					throw new IllegalArgumentException("No configs match either configSpecs ");

				} else {

					// We have found at least 16bit depth buffered EGL configuration Id's to support a fallback configuration.

					// Allocate fallback (limited Tegra3) Configuration Specification.
					supportedConfigs = new EGLConfig[numConfigSupportedTegra3];

					// Lowering depthSize lets the final filter accept these configs; every
					// fallback candidate has depth below 24, since the ideal list found none, so
					// keeping 24 would skip them all.
					depthSize = 16;

					// Get the target configuration Id's matching with the fallback (limited Tegra3) Configuration Specification.
					egl.eglChooseConfig(display, s_configAttribsTEGRA3, supportedConfigs, numConfigSupportedTegra3, num_config );

					Log.d(TAG, "EGL Config: Falling back to 16-bit Depth buffer configurations");
				}
			}

			printConfigs(egl, display, supportedConfigs);

			// The filter below walks candidates in the order EGL returned them, so EGL's own sort
			// order decides which passing config wins.
			return chooseConfig(egl, display, supportedConfigs);
		}

		/**
		 * Returns the first candidate that is not multisampled, has at least the requested depth
		 * and stencil, and matches red, green, blue and alpha exactly. Example: with depthSize 24,
		 * a config with depth 24, stencil 8, RGBA 8888 and 0 samples is returned, while one with 4
		 * samples is skipped.
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			for (EGLConfig config : configs) {

				int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
				int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

				// Skip multisampled configs
				if (findConfigAttrib(egl, display, config, EGL10.EGL_SAMPLES, 0) > 0)
					continue;

				int configId = findConfigAttrib(egl, display, config, EGL10.EGL_CONFIG_ID, 0);

				// Depth and stencil may exceed the request; the colour channels below must match
				// exactly, so an RGB 565 config is rejected.
				if (d < depthSize || s < stencilSize)
					continue;

				int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
				int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
				int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
				int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

				if (r == redSize && g == greenSize && b	== blueSize && a == alphaSize) {
					Log
					.d(TAG,
							String
							.format(
									"Final EGL chooseConfig() EGL_CONFIG_ID = %d, depth = %d, stencil = %d \n",
									configId, d, s));
					return config;
				}
			}

			Log.w(TAG, "Failed to find a suitable EGL config");

			return null;
		}

	}

	/**
	 * Scans every attached input device and selects the first one that reports both gamepad and
	 * joystick sources, provided no controller is selected yet; other devices are only logged.
	 */
	private static void warmUpInputDevices() {

		Log.d(TAG, "Discovering Input Devices...\n");

		// retrieve a list of attached input devices
		int[] deviceIds = mInputManager.getInputDeviceIds();

		// parse through the list of devices and select the one we want to use for input...
		for (int deviceId : deviceIds) {
			InputDevice device = mInputManager.getInputDevice(deviceId);

			int sources = device.getSources();

			if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) {
				Log.d(TAG, "  Device is a GAMEPAD \n");
			}

			if (((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
				Log.d(TAG, "  Device is a JOYSTICK \n");
			}

			// Check for GAMEPAD (0x401). "The input source is a gamepad (buttons; does not incude dpad)."
			// Check for JOYSTICK (0x1000010).
			if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) &&
					((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
				// A device qualifies only when both source masks are fully present; a plain D-pad
				// remote or a keyboard falls through to the else branch.
				Log.d(TAG, "Found Suitable Input Device Id = " + deviceId + "\n");

				// Set this device id as a reference, to filter input events
				if (mCurrentInputDevice == null) {
					// The first qualifying device wins and later ones in this or later scans are
					// passed over while it stays selected. Native code is then told a controller
					// exists with zeroed buttons and sticks; the first argument is 0 because a
					// device was just stored.
					mCurrentInputDevice = device;
					mCurrentDeviceId = deviceId;
					Log.d(TAG, String.format("warmUpInputDevices() GAMEPAD WITH JOYSTICK selected, mCurrentInputDevice = %s, mCurrentDeviceId = %s, sources = 0x%x", mCurrentInputDevice, mCurrentDeviceId, sources));

					/*
					 * Reset the sticks when we change controllers.
					 */
					Fusion.nativeControllerSetData(mCurrentInputDevice == null ? -1 : 0, 0, 0, 0);
				}


			} else {
				Log.d(TAG, String.format("warmUpInputDevices()  Alternative Input Device ( not a GAMEPAD or JOYSTICK ), sources = 0x%x", sources));
			}
		}

		Log.d(TAG, "End of Input Device Discovery.\n");
	}

	/*********************************************************************************************************************************************
	 *
	 * Input device listener required 'InputDeviceListener' methods below...
	 *
	 *********************************************************************************************************************************************/

	/**
	 * Called whenever the input manager detects that a device has been added.
	 * This will only be called on the new device and does not get called on any other previously existing devices.
	 */
	@Override
	public void onInputDeviceAdded(int deviceId) {

		// Any exception while looking up the device or its sources, including a null device, ends
		// the callback without touching the current selection.
		int sources;

		try {

			Log.w(TAG, "onInputDeviceAdded() obtaining InputDevice and sources");

			sources = mInputManager.getInputDevice(deviceId).getSources();

			Log.w(TAG, String.format("onInputDeviceAdded() input devices sources = 0x%x", sources));

		} catch(Exception e) { Log.w(TAG, String.format("onInputDeviceAdded() EXCEPTION occured\n")); return; }

		// Check for GAMEPAD (0x401) "The input source is a gamepad (buttons; does not incude dpad)." &&
		// Check for JOYSTICK (0x1000010)
		if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) && ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {

			// We have found a device that we can handle. Update the mCurrentDeviceId to the one that has
			// been added and inform the native. The updated mCurrentDeviceId
			// will now be used to filter input events that are processed.
			mCurrentInputDevice = InputDevice.getDevice(deviceId);
			// Unlike warmUpInputDevices, a newly added qualifying device replaces any controller
			// already selected. The stored InputDevice comes from InputDevice.getDevice rather
			// than from the input manager.
			mCurrentDeviceId    = deviceId;
			// 0 tells native code a controller is present and -1 that none is; buttons and sticks
			// are sent as zero so nothing stays held across the switch.
			Fusion.nativeControllerSetData(mCurrentInputDevice == null ? -1 : 0, 0, 0, 0);

			Log.w(TAG, String.format("onInputDeviceAdded() device id = %d\n", deviceId));

		} else {
			Log.w(TAG, String.format("onInputDeviceAdded() device IGNORED as it is not a JOYSTICK OR GAMEPAD!\n"));
		}

	}

	/**
	 * Called whenever the input manager detects that a device has changed somehow.
	 */
	@Override
	public void onInputDeviceChanged(int deviceId) {

		// Reacts only when the changed device is the selected controller; changes to any other
		// device are logged and ignored.
		int sources;

		try {

			Log.w(TAG, "onInputDeviceChanged() obtaining InputDevice and sources");

			sources = mInputManager.getInputDevice(deviceId).getSources();

			Log.w(TAG, String.format("onInputDeviceChanged() input devices sources = 0x%x", sources));

		} catch(Exception e) { Log.w(TAG, String.format("onInputDeviceChanged() EXCEPTION occured\n")); return; }

		// Check to see if the device has changed.
		if ((mCurrentDeviceId != -1) && deviceId == mCurrentDeviceId) {

			// Now check for GAMEPAD (0x401) "The input source is a gamepad (buttons; does not incude dpad)."
			if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) &&  ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {

				// We have found a device that we can handle. Update the mCurrentDeviceId to the one that has
				// actually changed and inform the native.
				mCurrentInputDevice = InputDevice.getDevice(deviceId);
				// deviceId already equals mCurrentDeviceId here; the InputDevice object is
				// refreshed so getCenteredAxis reads motion ranges from the updated device.
				mCurrentDeviceId = deviceId;

				Log.w(TAG, String.format("onInputDeviceChanged() device id = %d\n", deviceId));
				Fusion.nativeControllerSetData(mCurrentInputDevice != null ? 0 : -1, 0, 0, 0);

			} else {
				Log.w(TAG, "onInputDeviceChanged() the changed device is not a JOYSTICK OR GAMEPAD!\n");
			}
		} else {
			Log.w(TAG, String.format("onInputDeviceChanged() device id = %d IGNORED as it doesn't match the current device id %d!\n", deviceId, mCurrentDeviceId));
		}
	}

	/**
	 * Called whenever the input manager detects that a device has been removed.
	 */
	@Override
	public void onInputDeviceRemoved(int deviceId) {

		// Removing the selected controller clears the selection and sends -1 with zeroed inputs;
		// removing any other device leaves the selection as it is. A later scan or
		// onInputDeviceAdded can select a new controller.
		if (mCurrentDeviceId == deviceId) {
			mCurrentInputDevice = null;
			mCurrentDeviceId = -1;
			Fusion.nativeControllerSetData(-1, 0, 0, 0);
			Log.w(TAG, String.format("onInputDeviceRemoved() has removed currently selected device id = %d\n", deviceId));
		} else {
			Log.w(TAG, String.format("onInputDeviceRemoved() has kept device id = %d as it is not currently selected\n", deviceId));
		}
	}

	/*********************************************************************************************************************************************
	 *
	 * Activity events below...
	 *
	 *********************************************************************************************************************************************/
	@Override
	public void onPause() {

		// super.onPause pauses the GL render thread before native code and the movie player are
		// paused; bPaused records that playback may need restarting when focus returns.
		Log.w(TAG, "onPause()");

		super.onPause();

		nativePause();
		GameVideoPlayer.pausePlayback();

		bPaused = true;
	}

	/**
	 * Resume the activity.
	 */
	@Override
	public void onResume() {

		// resumeMediaPlayer is queued to run on the GL thread rather than here on the UI thread.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				GameVideoPlayer.resumeMediaPlayer();
			}
		});
		// Reads GameVideoPlayer's TextureView directly, so createVideoWindow must have run before
		// the first onResume.
		Log.v(TAG, "MOVIEDEBUG OnResume() surface is available = " + GameVideoPlayer.mKCVideoTexture.isAvailable() + ", surface = " + GameVideoPlayer.mKCVideoTexture.getSurfaceTexture());

		// With focus already held, paused video restarts here; without it, onWindowFocusChanged
		// restarts it once focus arrives.
		if( bHasFocus)
		{
			Log.w(TAG, String.format("onResume() and we have focus, about to call GameVideoPlayer.unpausePlayback()\n"));
			bPaused = false;
			GameVideoPlayer.unpausePlayback();
		}

		mInputManager.onResume();

		super.onResume();

		// nativeResume is called last, after GLSurfaceView has restarted its render thread.
		nativeResume();
	}

	public static void setActivity(GameActivity activity)
	{
		mActivity = activity;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Pointers are reported to native code by pointer id, not index. A new secondary finger is
		// sent as a down followed by a move of every finger, and a lifting one as a move of every
		// finger followed by its up. Example: two fingers down and one lifted gives
		// GestureStart(id0), Down(id1), Move(id0), Move(id1), then Move(id0), Move(id1), Up(id1).
		int contacts = event.getPointerCount();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			int downIndex = event.getActionIndex();
			Fusion.nativeTouchEventGestureStart(event.getPointerId(downIndex), event.getX(downIndex), event.getY(downIndex), event.getPressure(downIndex));
			break;

		case MotionEvent.ACTION_UP:
			int upIndex = event.getActionIndex();
			Fusion.nativeTouchEventGestureEnd(event.getPointerId(upIndex), event.getX(upIndex), event.getY(upIndex), event.getPressure(upIndex));
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			int pointerDownIndex = event.getActionIndex();
			Fusion.nativeTouchEventDown(event.getPointerId(pointerDownIndex), event.getX(pointerDownIndex), event.getY(pointerDownIndex), event.getPressure(pointerDownIndex));
			for (int c = 0; c < contacts; ++c) {
				Fusion.nativeTouchEventMove(event.getPointerId(c), event.getX(c), event.getY(c), event.getPressure(c));
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			int pointerUpIndex = event.getActionIndex();
			for (int c = 0; c < contacts; ++c) {
				Fusion.nativeTouchEventMove(event.getPointerId(c), event.getX(c), event.getY(c), event.getPressure(c));
			}
			Fusion.nativeTouchEventUp(event.getPointerId(pointerUpIndex), event.getX(pointerUpIndex), event.getY(pointerUpIndex), event.getPressure(pointerUpIndex));
			break;

		case MotionEvent.ACTION_MOVE:
			for (int c = 0; c < contacts; ++c) {
				Fusion.nativeTouchEventMove(event.getPointerId(c), event.getX(c), event.getY(c), event.getPressure(c));
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			Fusion.nativeTouchEventCancelAll();
			break;
		}

		// Every touch is consumed, including actions not handled above.
		return true;
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {

		Log.w(TAG, "onVisibilityChanged() changedView =" + changedView + " visibility = " + visibility);
	}

	@Override
	public void onWindowFocusChanged(boolean newFocus) {

		// Inform native that we have changed focus
		nativeWindowFocusChanged(newFocus);

		// bHasFocus gates nativeRender in onDrawFrame and video unpausing in onResume.
		bHasFocus = newFocus;

		Log.w(TAG, "onWindowFocusChanged() focus = " + newFocus + " paused = " +bPaused);

		if( newFocus && bPaused)
		{
			Log.w(TAG, "onWindowFocusChanged() has focus and was paused, about to call GameVideoPlayer.unpausePlayback()");
			bPaused = false;
			GameVideoPlayer.unpausePlayback();
		}

		if (bHasFocus) {

			// Resume input to game again
			mInputManager.onResume();
			// Continuous rendering resumes with focus; without focus the view renders only on
			// request, and onDrawFrame skips nativeRender even then.
			this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

		} else {

			// Pause the input manager and clear the controller state while the window has no focus.
			mInputManager.onPause();
			// Clearing the cached state means the next update sent once focus returns starts from
			// nothing pressed, rather than from a button or stick held when focus was lost.
			resetInputDeviceState();
			this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent motionEvent) {

		// Every motion event is handed to the compat input manager first. Gamepad or joystick move
		// events with a real device id (not -1) are then consumed here; others fall through to
		// GLSurfaceView.
		mInputManager.onGenericMotionEvent(motionEvent);

		int source = motionEvent.getSource();

		if ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
			(source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
		{
			if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

				if (motionEvent.getDeviceId() != -1) {

					if (processGenericMotionEvent(motionEvent)) {

						return true;
					}
				}
			}
		}

		return super.onGenericMotionEvent(motionEvent);
	}


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Controller key mapping starts only once a controller is selected; the event's device id
        // is checked only against -1. Unmapped or repeated keys return false and go to the default
        // handler.
        if (   (event.getDeviceId() != -1)
            && (mCurrentDeviceId    != -1)) {
            if (processOnKeyDown(keyCode, event)) {

                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Same gate as onKeyDown; keys processOnKeyUp does not map fall through to the default
        // handler.
        if (   (event.getDeviceId() != -1)
            && (mCurrentDeviceId    != -1)) {
            if (processOnKeyUp(keyCode, event)) {

                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }


	public static void Resize(int pWidth, int pHeight)
	{
		// Passes a new size to native code outside onSurfaceChanged, without the input-device
		// rescan that onSurfaceChanged performs.
		nativeResize(pWidth, pHeight);
		return;
	}


	/**********************************************************************************************************************************************
	 * Events process methods...
	 **********************************************************************************************************************************************/
	public boolean processGenericMotionEvent(MotionEvent motionEvent) {

		// process the historical motion events first, weighted events from the j/s and analog stick
		final int historySize = motionEvent.getHistorySize();
		// History samples are processed oldest first and each overwrites mStickX, mStickY and the
		// hat bits, so the values sent by controllerUpdateCallback below come from the current
		// sample.
		for (int i = 0; i < historySize; i++) {
			processJoystickInput(motionEvent, i);
		}

		// process the current motion event, current j/s and analog stick positions.
		processJoystickInput(motionEvent, -1);

		// One native update per event, after all samples; the event is reported as handled in
		// every case.
		controllerUpdateCallback();

		return true;
	}

	public boolean processOnKeyDown(int keyCode, KeyEvent event) {

		boolean result = false;

		// Auto-repeat events (repeat count above 0) are left unhandled, so holding a button sets
		// its bit once and returns false for each repeat.
		if (event.getRepeatCount() == 0){
			result = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BUTTON_A:
				mDPadState |= CONTROLLER_BUTTON_A;
				break;

			case KeyEvent.KEYCODE_BUTTON_B:
				mDPadState |= CONTROLLER_BUTTON_B;
				break;

			case KeyEvent.KEYCODE_BUTTON_X:
				mDPadState |= CONTROLLER_BUTTON_X;
				break;

			case KeyEvent.KEYCODE_BUTTON_Y:
				mDPadState |= CONTROLLER_BUTTON_Y;
				break;

			case KeyEvent.KEYCODE_DPAD_UP:
				mDPadState |= CONTROLLER_DPAD_STATE_UP;
				break;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				mDPadState |= CONTROLLER_DPAD_STATE_DOWN;
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				mDPadState |= CONTROLLER_DPAD_STATE_LEFT;
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				mDPadState |= CONTROLLER_DPAD_STATE_RIGHT;
				break;

			case KeyEvent.KEYCODE_BUTTON_START:
				mDPadState |= CONTROLLER_BUTTON_START;
				break;

			case KeyEvent.KEYCODE_BACK:
				// The back key is treated as a controller button here, so while a controller is
				// selected its first press sets a bit instead of reaching the default back
				// handling.
				mDPadState |= CONTROLLER_BUTTON_BACK;
				break;

			case KeyEvent.KEYCODE_BUTTON_L1:
				mDPadState |= CONTROLLER_BUTTON_L1;
				break;

			case KeyEvent.KEYCODE_BUTTON_R1:
				mDPadState |= CONTROLLER_BUTTON_R1;
				break;

			default:
				result = false;
				break;
			}
		}

		// Native code is notified only when a mapped key changed the state.
		if (result == true) {
			showKeyCodeName(keyCode, "OnKeyDown ");

			controllerUpdateCallback();
		}

		return result;
	}

	public boolean processOnKeyUp(final int keyCode, final KeyEvent event) {

        boolean result = false;

        // Unlike key-down there is no repeat check; releasing clears the matching bit, and
        // clearing a bit that is already clear changes nothing.
        switch(keyCode) {

        case KeyEvent.KEYCODE_BUTTON_A: 	mDPadState &= ~CONTROLLER_BUTTON_A; 		result = true; break;
        case KeyEvent.KEYCODE_BUTTON_B:		mDPadState &= ~CONTROLLER_BUTTON_B; 		result = true; break;
        case KeyEvent.KEYCODE_BUTTON_X: 	mDPadState &= ~CONTROLLER_BUTTON_X; 		result = true; break;
        case KeyEvent.KEYCODE_BUTTON_Y: 	mDPadState &= ~CONTROLLER_BUTTON_Y; 		result = true; break;
        case KeyEvent.KEYCODE_DPAD_UP: 		mDPadState &= ~CONTROLLER_DPAD_STATE_UP; 	result = true; break;
        case KeyEvent.KEYCODE_DPAD_DOWN: 	mDPadState &= ~CONTROLLER_DPAD_STATE_DOWN; 	result = true; break;
        case KeyEvent.KEYCODE_DPAD_LEFT: 	mDPadState &= ~CONTROLLER_DPAD_STATE_LEFT; 	result = true; break;
        case KeyEvent.KEYCODE_DPAD_RIGHT: 	mDPadState &= ~CONTROLLER_DPAD_STATE_RIGHT; 	result = true; break;
        case KeyEvent.KEYCODE_BUTTON_START: mDPadState &= ~CONTROLLER_BUTTON_START; 	result = true; break;
        case KeyEvent.KEYCODE_BACK: mDPadState &= ~CONTROLLER_BUTTON_BACK; 	result = true; break;

        case KeyEvent.KEYCODE_BUTTON_L1: mDPadState &= ~CONTROLLER_BUTTON_L1; result = true; break;
        case KeyEvent.KEYCODE_BUTTON_R1: mDPadState &= ~CONTROLLER_BUTTON_R1; result = true; break;
        }

        if (result) {
            showKeyCodeName(keyCode, "OnKeyUp ");
            controllerUpdateCallback();
        }

        return result;
    }

    public void showKeyCodeName(int keyCode, String str) {
	}

	/**
	 * Fills the stick values and the D-pad direction bits from one sample: historyPos -1 reads the
	 * current values, 0 and up read history entries. Nothing changes while no controller is
	 * selected.
	 */
	private void processJoystickInput(final MotionEvent event, final int historyPos) {

		// The MotionEvent is assumed to come from mCurrentDeviceId, as onGenericMotionEvent() filters events before they are sent here.

			// getCenteredAxis() method removes a certain amount of movement from the j/s and analog stick known as the 'dead zone'.
			if (mCurrentInputDevice != null) {

				// Use the first thumbstick; fall back to the second thumbstick when the first is centred.
				float fStickX = getCenteredAxis(event, mCurrentInputDevice, MotionEvent.AXIS_X, historyPos);
				// Exactly 0 means the first stick is inside its flat zone, so AXIS_Z or AXIS_RZ is
				// read instead. Example: X = 0.05 with flat 0.1 gives 0, then Z = -0.8 makes
				// mStickX -0.8.
				if (fStickX == 0) {
					fStickX = getCenteredAxis(event, mCurrentInputDevice, MotionEvent.AXIS_Z, historyPos);
				}

				float fStickY = getCenteredAxis(event, mCurrentInputDevice, MotionEvent.AXIS_Y, historyPos);
				if (fStickY == 0) {
					fStickY = getCenteredAxis(event, mCurrentInputDevice, MotionEvent.AXIS_RZ, historyPos);
				}

				mStickX = fStickX;
				mStickY = fStickY;

				// Now check for any state of DPAD axis...
				float hatX = getCenteredAxis(event, mCurrentInputDevice, MotionEvent.AXIS_HAT_X, historyPos);
				// Opposite directions exclude each other: the chosen bit is set and its opposite
				// cleared, and a value within ±0.5 clears both. Example: hatX = -1.0 sets LEFT and
				// clears RIGHT.
				if (hatX > CONTROLLER_DPAD_THRESHOLD) {
					mDPadState |= CONTROLLER_DPAD_STATE_RIGHT;
					mDPadState &= ~CONTROLLER_DPAD_STATE_LEFT;
				} else if (hatX < -CONTROLLER_DPAD_THRESHOLD) {
					mDPadState |= CONTROLLER_DPAD_STATE_LEFT;
					mDPadState &= ~CONTROLLER_DPAD_STATE_RIGHT;
				} else {
					mDPadState &= ~CONTROLLER_DPAD_STATE_LEFT;
					mDPadState &= ~CONTROLLER_DPAD_STATE_RIGHT;
				}

				float hatY = getCenteredAxis(event, mCurrentInputDevice, MotionEvent.AXIS_HAT_Y, historyPos);
				// Positive hat Y means down. These are the same bits that D-pad key events set, so
				// a centred hat in a later sample clears a direction that arrived as a key press.
				if (hatY > CONTROLLER_DPAD_THRESHOLD) {
					mDPadState |= CONTROLLER_DPAD_STATE_DOWN;
					mDPadState &= ~CONTROLLER_DPAD_STATE_UP;
				} else if (hatY < -CONTROLLER_DPAD_THRESHOLD) {
					mDPadState |= CONTROLLER_DPAD_STATE_UP;
					mDPadState &= ~CONTROLLER_DPAD_STATE_DOWN;
				} else  {
					mDPadState &= ~CONTROLLER_DPAD_STATE_UP;
					mDPadState &= ~CONTROLLER_DPAD_STATE_DOWN;
				}
			}
	}

    /**
     * Returns the axis value only when its magnitude exceeds the device's flat (dead-zone) size
     * for that axis and source, otherwise 0; a device without that axis also yields 0. Example:
     * flat 0.1 and value 0.08 give 0, value -0.4 gives -0.4.
     */
    private static float getCenteredAxis(MotionEvent event, InputDevice device, int axis, int historyPos) {

		InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
		if (range != null) {

			final float flat = range.getFlat();
			// A negative historyPos selects the current value, matching the -1 passed by
			// processGenericMotionEvent.
			final float value = historyPos < 0 ? event.getAxisValue(axis) : event.getHistoricalAxisValue(axis, historyPos);
			if (Math.abs(value) > flat) {

				return value;
			}
		}
		return 0;
	}

	private static void controllerUpdateCallback() {
		// First argument is 0 with a selected controller and -1 without, followed by the button
		// and D-pad bit set and the two stick values.
		Fusion.nativeControllerSetData(mCurrentInputDevice == null ? -1 : 0, mDPadState, mStickX, mStickY);
	}

	/**
	 * Only clears the cached values; nothing is sent to native code here.
	 */
	private static void resetInputDeviceState() {
		mDPadState = 0;
		mStickX = 0.0f;
		mStickY = 0.0f;
	}

	private static int getControllerCount() {
		// At most one controller is tracked, so the count is 0 or 1.
		return mCurrentInputDevice == null ? 0 : 1;
	}

	/**
	 * All-static movie player. startMoviePlayback swaps the GL view for an overlay window holding
	 * a TextureView and prepares a MediaPlayer on its surface; stopMoviePlayback releases the
	 * player and swaps back. videoTextureUpdate reports playback state to native code, while
	 * per-frame work (fade-in, subtitles, deferred skip) runs in the TextureView listener on the
	 * UI thread.
	 */
	public static class GameVideoPlayer
    {
        /**
         * Separate from the outer class's mActivity; it is set through this class's own
         * setActivity and must be set before enableVideoView or scaleToFitMaintainAspectRatio run.
         */
        private static GameActivity mActivity=null;
        private static Context mActivityContext=null;

        private static boolean bMovieTestMode = false;
        private static boolean bMoviePlaying = false;
        private static boolean bMovieCompletion = false;
        private static float mAudioVolume = 1;
        private static boolean bAudioVolumeDirty = true;
        /**
         * Count of pending position reports: stopMoviePlayback raises it, each report in
         * videoTextureUpdate lowers it, and a successful start or a pause resets it to 0.
         */
        private static int updateSurface = 0;

        /**
         * mVideoAlpha starts below zero when a movie opens so the first frames stay transparent;
         * see onSurfaceTextureUpdated.
         */
        private static Boolean mFadeUpVideo = false;
        private static float mVideoAlpha = 0;

        private static MediaPlayer mMediaPlayer;
        private static TextureView mKCVideoTexture;
        private static TextureView.SurfaceTextureListener mKCVideoSTListener;
        private static WindowManager.LayoutParams mKindleConnectVideoLp;
        private static FusionRelativeLayout mKindleConnectVideoContainer;
        private static IBinder mKindleConnectVideoWindow;
        private static WindowManager mWindowManager;
        private static GLSurfaceView mGLView;
        private static boolean mKindleConnectVideoWindowAttached = false;

        /**
         * Written by the TextureView listener on the UI thread and polled by enableVideoView on
         * another thread; volatile makes each write visible to the polling loop.
         */
        volatile private static Surface mSurface;

        /**
         * Remembered by startMoviePlayback so videoTextureUpdate can restart the same movie when
         * bMoviePlayerResume is set.
         */
        private static String sLastMovieName;
        private static boolean sLastMovieLooping;
        private static String sLastMoviesubName;

        private static boolean bMoviePlayerResume = false;
        private static boolean bMoviePlayerIsPaused = false;
        private static boolean bFirstBoot = true;

        /**
         * Taps still needed to skip a movie; startMoviePlayback sets it to 2 and each first-finger
         * touch on the video lowers it while bSkippable is true.
         */
        private static int mMovieSkipCounter = 0;
        private static Boolean mMovieSkipImmediately = false;

        private static VideoRenderingThread mVideoRenderThread;
        private static boolean bSkippable = true;

        private static TextView mVideoTextView;
        private static TextView mVideoTextViewBackdrop;

        private static Context mContext;

        /**
         * One subtitle cue; the times are in seconds, the unit getPlaybackPosition returns, and
         * shown stops the same text from being set again on every frame.
         */
        static class SubTitleData
        {
            public float endTime;
            public float startTime;
            public String subtitle;
            public Boolean shown;
        };

        /**
         * Cue pool and cursor: addSubtitle fills cues in order up to mNumSubTitlesLimit,
         * mSubTitlesReady turns true when the last one arrives, and mSubTitlePlayIndex is the cue
         * updateSubTitles is currently tracking.
         */
        private static Boolean mSubTitlesReady = false;
        private static SubTitleData[] mSubTitles = null;
        private static int mNumSubTitlesLimit = 0;
        private static int mNumSubTitlesPresent = 0;
        private static int mSubTitlePlayIndex = 0;
        private static Boolean mBlankSubTitle = true;
        /**
         * Fraction of the video view's height used as the subtitle text's top padding, applied
         * once per prepare; 0.85 on a 1000-pixel-high view gives 850.
         */
        private static float mSubTitleYPosMultiplier = 0.0f;
        private static Boolean mSubtitleDoPrepare = true;

        private static void checkGlError(String op)
        {
        }

        /**
         * The GL view hidden while a movie plays; enableVideoView and disableVideoView both need
         * it.
         */
        public static void setGLView(GLSurfaceView view)
        {
            mGLView = view;
        }

        public static void setActivity(GameActivity activity)
        {
            mActivity = activity;
        }

        public static void setActivityContext(Context context)
        {
            mActivityContext = context;
        }

        /**
         * Application context used to open movie assets and to reach the window manager in
         * disableVideoView; set from onSurfaceCreated.
         */
        public static void setContext(Context context)
        {
            mContext = context;
        }


        // Enabling and disabling of video rendering in a safe, UI thread way
        public static void enableVideoView()
        {
            // Arms the fade-in: starting at -0.6 and adding 0.1 per decoded frame, alpha stays 0
            // for about six frames and reaches 1 about ten frames later.
            mFadeUpVideo = true;
            mVideoAlpha = -0.6f;

            // View changes are posted to the UI thread; the TextureView starts transparent and is
            // sized for a 720x408 movie.
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mKCVideoTexture.setAlpha(0.0f);
                    mGLView.setVisibility(View.GONE);
                    mKindleConnectVideoContainer.setVisibility(View.VISIBLE);
                    scaleToFitMaintainAspectRatio(720, 408);
                }
            });

            // Wait until the video surface texture is available
            while (mSurface == null) {
                // Blocks the calling thread in 10 ms steps until onSurfaceTextureAvailable stores
                // mSurface. That callback arrives on the UI thread, so this method has to be
                // called from another thread.
                try
                {
                    Thread.sleep(10);
                    Log.v(TAG, "MOVIEDEBUG GLsurface is selected  = " + mGLView.isSelected() + ", isLayoutRequested = " + mGLView.isLayoutRequested());
                    Log.v(TAG, "MOVIEDEBUG surface   is available = " + mKCVideoTexture.isAvailable() + ", surface = " + mKCVideoTexture.getSurfaceTexture());
                } catch (InterruptedException e) {}
            }
        }


        /**
         * Restores the game view on the UI thread. On API 19 and later the video container is
         * removed from and re-added to the window manager with its stored layout params when all
         * the needed fields are set; an exception there is logged and the visibility change below
         * still happens.
         */
        public static void disableVideoView()
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d("TTF-MOVIEDEBUG", String.format(" disableVideoView() has run on the UI thread\n"));
                    try
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            if (      (mContext != null)
                                    && (mKCVideoTexture != null)
                                    && (mKindleConnectVideoContainer != null)
                                    && (mKindleConnectVideoLp != null)) {
                                WindowManager WM = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                                WM.removeView(mKindleConnectVideoContainer);
                                WM.addView(mKindleConnectVideoContainer, mKindleConnectVideoLp);
                            }
                        } else {
                            Log.d("TTF-MOVIEDEBUG", String.format(" disableVideoView() PRE API 19 Device, skipping View processing \n"));
                        }

                        Log.d("TTF-MOVIEDEBUG", String.format(" disableVideoView() OUT \n"));

                    }
                    catch(Exception e)
                    {
                        Log.d("TTF-MOVIEDEBUG", String.format(" disableVideoView() EXCEPTION !!!!!!! \n"));
                    }
                    mKCVideoTexture.setAlpha(0.0f);
                    // Hide the video and show the game view again
                    mKindleConnectVideoContainer.setVisibility(View.GONE);
                    mGLView.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Connects the TextureView to the player: it publishes the Surface the MediaPlayer draws
         * into and runs per-frame UI-thread work for the playing movie.
         */
        private static class KCSurfaceTextureListener implements TextureView.SurfaceTextureListener
        {
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
            {
                // A new Surface wraps each SurfaceTexture; enableVideoView waits for it and
                // prepareMediaPlayerResources attaches it to the player.
                mSurface = new Surface(surface);

                Log.d(TAG, "surfaceTextureAvailable " + surface + " Surface for media player = " + mSurface + " width = " + width + ", height = " + height);
            }


            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
            {
                Log.d(TAG, "surfaceTextureDestroyed " + surface + " Surface for media player was = " + mSurface);

                // Clearing mSurface makes the next enableVideoView wait for a fresh texture.
                mSurface = null;

                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
            {
                Log.d(TAG, "surfaceTextureSizeChanged to width = " + width + ", height = " + height);
            }


            public void onSurfaceTextureUpdated(SurfaceTexture surface)
            {
                // Fade step: a negative alpha is shown as 0, and once alpha reaches 1 the fade
                // stops and the view stays opaque.
                if (mFadeUpVideo)
                {
                    mVideoAlpha += 0.1f;

                    float f = mVideoAlpha;

                    if (mVideoAlpha < 0.0f)
                    {
                        f = 0.0f;
                    }
                    else if (mVideoAlpha >= 1.0f)
                    {
                        mVideoAlpha = 1.0f;
                        mFadeUpVideo = false;
                        f = 1.0f;
                    }

                    mKCVideoTexture.setAlpha(f);

                }

                // Subtitle layout is prepared once after each start, unpause or new cue set, since
                // its padding depends on the view's current height.
                if (mSubtitleDoPrepare)
                {
                    int yPos = (int)(mKCVideoTexture.getHeight() * mSubTitleYPosMultiplier);
                    mVideoTextView.setPadding(0, yPos, 0, 0);
                    mVideoTextView.setText("");
                    // Create this layers shadow...
                    mVideoTextView.setShadowLayer(5, 2, 2, Color.BLACK);
                    mSubtitleDoPrepare = false;
                }
                // Subtitles advance at the video's frame rate, on the UI thread that owns
                // mVideoTextView.
                updateSubTitles();

                // A back-button skip is carried out here, on the next decoded frame, rather than
                // inside backButtonPressed.
                if (mMovieSkipImmediately)
                {
                    mMovieSkipImmediately = false;
                    stopMoviePlayback();
                }
            }
        }

        /**
         * Thread that sleeps in 15 ms steps while mRunning stays true; its view references are
         * static and so shared by every instance.
         */
        private static class VideoRenderingThread extends Thread
        {
            private static TextureView mTextureView;
            private static TextView mTextView;

            private volatile boolean mRunning = true;

            public VideoRenderingThread(TextureView textureView, TextView textView)
            {
                mTextureView = textureView;
                mTextView = textView;
            }

            @Override
            public void run()
            {
                while (mRunning && !Thread.interrupted())
                {
                    try
                    {
                        Thread.sleep(15);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }

        /**
         * Only flags the skip when skipping is allowed; the stop itself waits for the next decoded
         * frame in onSurfaceTextureUpdated.
         */
        public static void backButtonPressed()
        {
            if (bSkippable) {
                mMovieSkipImmediately = true;
            }
        }

        /**
         * Sets the text directly, so like any TextView update it must be called on the UI thread.
         */
        public static void setSubtitle(String sub)
        {
            mVideoTextView.setText(sub);
        }

        /**
         * Fits the video to the full real display size while keeping its aspect ratio, centres it
         * with margins, and places a black backdrop below it. Example: a 720x408 video (aspect
         * 1.765) on a 1280x1024 screen (aspect 1.25) is the wider one, so it becomes 1280x725 with
         * a top margin of 149.
         */
        public static void scaleToFitMaintainAspectRatio( int video_width, int video_height )
        {
            Display lDisplay = mActivity.getWindowManager().getDefaultDisplay();
            Point lBuf = new Point();
            lDisplay.getRealSize( lBuf );
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mKCVideoTexture.getLayoutParams();
            int screenWidth = lBuf.x;
            int screenHeight = lBuf.y;
            float video_aspect = ( float )video_width / ( float )video_height;
            float screen_aspect = ( float )screenWidth / ( float )screenHeight;

            if ( video_aspect > screen_aspect )
            {
                lp.width = screenWidth;
                lp.height = (int)( ( float )screenWidth / video_aspect );
            }
            else
            {
                lp.width = (int)( ( float )screenHeight * video_aspect );
                lp.height = screenHeight;
            }

            lp.topMargin = ( screenHeight - lp.height ) / 2;
            if ( lp.topMargin < 0 ) lp.topMargin = 0;
            lp.leftMargin = ( screenWidth - lp.width ) / 2;
            if ( lp.leftMargin < 0 ) lp.leftMargin = 0;
            mKCVideoTexture.setLayoutParams( lp );

            Log.d(TAG, "scaleToFitMaintainAspectRatio() video=" + video_width + "x" + video_height + " newView=" + lp.width + "x" + lp.height);

            // Subtitle text height is 3.5% of the video height: 725 pixels of video gives about 25
            // px text.
            mVideoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (lp.height * 0.035f));

            ViewGroup.MarginLayoutParams Text_lp = (ViewGroup.MarginLayoutParams) mVideoTextViewBackdrop.getLayoutParams();
            // The backdrop starts at screenHeight - topMargin and is as tall as the height the
            // video leaves unused; in the example above it starts at 875 and is 299 high. When the
            // video fills the height, topMargin is 0 and the backdrop has zero height.
            int textYoffset = screenHeight - lp.topMargin;
            Text_lp.setMargins(0, textYoffset, 0, 0);
            Text_lp.width = screenWidth;
            Text_lp.height = screenHeight - lp.height;
            mVideoTextViewBackdrop.setLayoutParams(Text_lp);
            mVideoTextViewBackdrop.setBackgroundColor(Color.BLACK);

            Log.d(TAG, "scaleToFitMaintainAspectRatio() Text_lp.width,height=" + Text_lp.width + "," + Text_lp.height);
            Log.d(TAG, "scaleToFitMaintainAspectRatio() textYoffset=" + textYoffset);
            Log.d(TAG, "scaleToFitMaintainAspectRatio() screenSize=" + lBuf);
        }


        /**
         * Position in seconds while a movie is playing, otherwise 0; 12500 ms becomes 12.5. An
         * IllegalStateException from the player leaves the result at 0.
         */
        public static float getPlaybackPosition()
        {
            int t = 0;
            float fT = 0;
            if (( bMoviePlaying) && (mMediaPlayer != null) && mMediaPlayer.isPlaying())
            {
                try
                {
                    t = mMediaPlayer.getCurrentPosition();
                }
                catch (IllegalStateException e)
                {
                }
                fT = (float)t / 1000.f;
            }

            return fT;
        }

        /**
         * Builds the overlay window that shows movies: a full-screen, translucent, non-focusable
         * application window holding the TextureView, the subtitle text and its backdrop. It is
         * added to the window manager immediately but hidden, and the TextureView is returned.
         * Must run before any playback.
         */
        public static TextureView createVideoWindow( Context context )
        {
            WindowManager wm = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
            DisplayMetrics dm = new DisplayMetrics();
            Display d = wm.getDefaultDisplay();
            d.getRealMetrics( dm );
            mKCVideoSTListener = new KCSurfaceTextureListener();
            mKindleConnectVideoLp = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT );
            // Allow the video to extend into the display cutout
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                mKindleConnectVideoLp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            mKindleConnectVideoLp.gravity = Gravity.FILL;
            mKindleConnectVideoLp.x = 0;
            mKindleConnectVideoLp.y = 0;
            // FLAG_NOT_FOCUSABLE keeps the overlay from taking input focus, and
            // FLAG_NOT_TOUCH_MODAL lets touches outside it pass to windows behind.
            mKindleConnectVideoLp.flags |= ( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );
            mKindleConnectVideoLp.setTitle("Game:Video");
            mKindleConnectVideoContainer = (FusionRelativeLayout)View.inflate( context, R.layout.video, null );
            // Records the window token and attachment state as the container is attached to and
            // detached from a window.
            mKindleConnectVideoContainer.mWindowListener = new FusionRelativeLayout.WindowListener()
            {
                @Override
                public void windowAttached( IBinder window )
                {
                    Log.d( TAG, "video layout attached to " + window );
                    mKindleConnectVideoWindow = window;
                    mKindleConnectVideoWindowAttached = true;
                }
                @Override
                public void windowDetached()
                {
                    mKindleConnectVideoWindow = null;
                    mKindleConnectVideoWindowAttached = false;
                    Log.d( TAG, "video layout dettached" );
                }
            };
            // Installing the listener here is what connects the texture to mSurface for the
            // player.
            mKCVideoTexture = mKindleConnectVideoContainer.findViewById( R.id.videotexture );
            mKCVideoTexture.setSurfaceTextureListener( mKCVideoSTListener );

            mKCVideoTexture.setOpaque(true);
            // Touches on the video are forwarded to native code in the same order as onTouchEvent,
            // and a first-finger down also counts down the skip counter.
            mKCVideoTexture.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    int contacts = event.getPointerCount();

                    switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        int downIndex = event.getActionIndex();
                        Fusion.nativeTouchEventGestureStart(event.getPointerId(downIndex), event.getX(downIndex), event.getY(downIndex), event.getPressure(downIndex));

                        // Skip the movie once the skip counter has run down.
                        if (bSkippable) {
                            // With the counter at 2, the first tap leaves 1 and the second reaches
                            // 0 and stops the movie; the counter is clamped at 0.
                            mMovieSkipCounter--;
                            if (mMovieSkipCounter <= 0) {
                                mMovieSkipCounter = 0;
                                stopMoviePlayback();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        int upIndex = event.getActionIndex();
                        Fusion.nativeTouchEventGestureEnd(event.getPointerId(upIndex), event.getX(upIndex), event.getY(upIndex), event.getPressure(upIndex));
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        int pointerDownIndex = event.getActionIndex();
                        Fusion.nativeTouchEventDown(event.getPointerId(pointerDownIndex), event.getX(pointerDownIndex), event.getY(pointerDownIndex), event.getPressure(pointerDownIndex));
                        for (int c = 0; c < contacts; ++c) {
                            Fusion.nativeTouchEventMove(event.getPointerId(c), event.getX(c), event.getY(c), event.getPressure(c));
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        int pointerUpIndex = event.getActionIndex();
                        for (int c = 0; c < contacts; ++c) {
                            Fusion.nativeTouchEventMove(event.getPointerId(c), event.getX(c), event.getY(c), event.getPressure(c));
                        }
                        Fusion.nativeTouchEventUp(event.getPointerId(pointerUpIndex), event.getX(pointerUpIndex), event.getY(pointerUpIndex), event.getPressure(pointerUpIndex));
                        break;

                    case MotionEvent.ACTION_MOVE:
                        for (int c = 0; c < contacts; ++c) {
                            Fusion.nativeTouchEventMove(event.getPointerId(c), event.getX(c), event.getY(c), event.getPressure(c));
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        Fusion.nativeTouchEventCancelAll();
                        break;
                    }

                    return true;
                }
            });

            mVideoTextView = mKindleConnectVideoContainer.findViewById( R.id.videotext );
            mVideoTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            mVideoTextView.setPadding(0,0,0,0);
            mVideoTextView.setText("");
            mVideoTextViewBackdrop = mKindleConnectVideoContainer.findViewById( R.id.videotextbackdrop );

            // The window is added once here and afterwards only shown or hidden, so each movie
            // reuses it.
            wm.addView( mKindleConnectVideoContainer, mKindleConnectVideoLp );
            // Hide it for now
            mKindleConnectVideoContainer.setVisibility( View.GONE );
            return mKCVideoTexture;
        }

        /**
         * Counterpart of createVideoWindow; the container must have been added before.
         */
        public static void removeVideoWindow( Context context )
        {
            WindowManager wm = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
            wm.removeView( mKindleConnectVideoContainer );
        }

        /**
         * Returns false once the player is prepared and true whenever it gives up (missing asset,
         * I/O or state errors), after restoring the game view. The calling thread blocks both in
         * enableVideoView and in the synchronous prepare.
         */
        public static boolean startMoviePlayback(String sFileName, boolean bLooping, String sSubTitleFileName)
        {
            try
            {
                try
                {
                    Log.d("TTF-MOVIEDEBUG", " REQUESTING GARBAGE COLLECTION!!!");
                    Runtime.getRuntime().gc();
                }
                catch(Exception e)
                {
                }

                // Kept for the restart path in videoTextureUpdate.
                sLastMovieName = sFileName;
                sLastMovieLooping = bLooping;
                sLastMoviesubName = sSubTitleFileName;

                mSubtitleDoPrepare = true;
                mSubTitlePlayIndex = 0;

                // Reset shown flag of all sub titles...
                if ((mSubTitlesReady == true) && (mNumSubTitlesLimit > 0))
                {
                    // Only cues already added are reset, and only once a full cue set has arrived,
                    // so a movie played again shows its subtitles again.
                    for (int j = 0; j < mNumSubTitlesPresent; j++)
                    {
                        mSubTitles[j].shown = false;
                    }
                }

                // The overlay must be visible and its surface ready before the player is created,
                // since createMediaPlayer attaches mSurface.
                enableVideoView();

                createMediaPlayer();

                // reset returns the new player to its idle state before a data source is set.
                mMediaPlayer.reset();

                mAudioVolume = 1.0f;

                {
                    // Test mode plays a fixed file from external storage and forces looping,
                    // ignoring sFileName.
                    if ( bMovieTestMode )
                    {
                        String source = Environment.getExternalStorageDirectory().toString() + "/Android/obb/test.mp4";
                        mMediaPlayer.setDataSource( source );
                        bLooping = true;
                    }
                    else
                    {
                        // The movie is looked up in the app's assets first and then through
                        // ExpansionFile.getAssetFileDescriptor; when both fail the game view is
                        // restored and true returned.
                        AssetFileDescriptor assetFD = null;
                        if (mContext != null)
                        {
                            try {
                                assetFD = mContext.getAssets().openFd(sLastMovieName);
                            }catch (Exception e)
                            {
                                assetFD = null;
                            }
                        }

                        if (assetFD == null) {
                            assetFD = ExpansionFile.getAssetFileDescriptor(sLastMovieName);
                        }
                        if (assetFD == null) {
                            disableVideoView();
                            return true;
                        }
                        else
                        {
                            try
                            {
                                mMediaPlayer.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getDeclaredLength());
                            }
                            finally
                            {
                                // MediaPlayer does not need the caller's descriptor once setDataSource
                                // returns, so it is closed right away, also when that throws.
                                assetFD.close();
                            }
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // Data-source failures restore the game view and report failure.
                disableVideoView();
                return true;
            }
            catch (IllegalStateException e)
            {
                disableVideoView();
                return true;
            }

            try
            {
                // Looping, screen-on and volume are set before the synchronous prepare; volume
                // starts at 1.0 on each start.
                mMediaPlayer.setLooping(bLooping);
                mMediaPlayer.setScreenOnWhilePlaying(true);
                mMediaPlayer.setVolume(mAudioVolume, mAudioVolume);
                mMediaPlayer.prepare(); // might take a long time! (Syncronous call)
            }
            catch (IOException e)
            {
                // Release up
                if (mMediaPlayer!=null)
                {
                    // A failed prepare releases the player and clears the field, so later calls
                    // see no player.
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                disableVideoView();
                return true;
            }
            catch (IllegalStateException e)
            {
                // Release up
                if (mMediaPlayer!=null)
                {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                disableVideoView();
                return true;
            }
            // Success path: a fresh skip counter of 2, no pending position reports and no
            // completion, with bMoviePlaying marking the movie active for stopMoviePlayback and
            // getPlaybackPosition.
            updateSurface = 0;
            mMovieSkipImmediately = false;
            mMovieSkipCounter = 2;
            bMovieCompletion = false;
            bMoviePlaying = true;
            return false;
        }

        /**
         * Does nothing unless a movie is marked playing and a player exists, so the back button, a
         * tap and completion together stop it once. Native code is told playback ended before the
         * view swaps back.
         */
        public static void stopMoviePlayback()
        {
            if ((bMoviePlaying == true) && ( mMediaPlayer != null ) )
            {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
                bMoviePlaying = false;
                updateSurface++;

                nativeUpdateMovieInfo(false, 0);

                disableVideoView();
            }
        }

        /**
         * Stores the volume for videoTextureUpdate to apply and marks it dirty when it differs
         * from the stored value; 1.0 followed by 0.5 marks it dirty.
         */
        public static void setPlaybackAttributes(float fAudioVolume)
        {
            bAudioVolumeDirty = ( mAudioVolume != fAudioVolume );
            mAudioVolume = fAudioVolume;
        }

        /**
         * Pauses only a player that is actually playing, so bMoviePlayerIsPaused is set only by
         * this method.
         */
        static public void pausePlayback()
        {
            if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying()))
            {
                mMediaPlayer.pause();
                bMoviePlayerIsPaused = true;
                updateSurface = 0;
            }
        }

        /**
         * Restarts a player paused by pausePlayback, tells native code playback is on at position
         * 0 and re-prepares the subtitle layout; does nothing when nothing was paused.
         */
        static public void unpausePlayback()
        {
            if (( mMediaPlayer != null) && (bMoviePlayerIsPaused))
            {
                bMoviePlayerResume = true;
                bMoviePlayerIsPaused = false;
                if (bMoviePlayerResume)
                {
                    mSubtitleDoPrepare = true;
                    nativeUpdateMovieInfo(true, 0);
                    mMediaPlayer.start();
                    bMoviePlayerResume = false;
                }
            }
        }

        /**
         * Polled status update with branches checked in order: a pending resume restarts the last
         * movie from the beginning, a paused player reports nothing, a missing player reports not
         * playing, a completed movie is stopped, and otherwise, while updateSurface is positive,
         * the position in ms is reported and the counter lowered.
         */
        public static void videoTextureUpdate()
        {
            int t;

            if (bMoviePlayerResume)
            {
                startMoviePlayback(sLastMovieName, sLastMovieLooping, sLastMoviesubName);
                nativeUpdateMovieInfo(true, 0);
                bMoviePlayerResume = false;
                return;
            }
            else
            {
                if (bMoviePlayerIsPaused)
                {
                    return;
                }
                if ((null == mMediaPlayer))
                {
                    nativeUpdateMovieInfo( false, 0 );
                    return;
                }
                else if (bMovieCompletion)
                {
                    stopMoviePlayback();
                    nativeUpdateMovieInfo( false, 0 );
                }
                else if ((updateSurface > 0))
                {
                    t = 0;

                    if ( bMoviePlaying )
                    {
                        try
                        {
                            t = mMediaPlayer.getCurrentPosition();
                        }
                        catch (IllegalStateException e)
                        {
                        }
                    }
                    nativeUpdateMovieInfo( bMoviePlaying, t );
                    updateSurface--;
                }
            }
            // A pending volume change is applied after the branch above and the dirty mark
            // cleared.
            if ( bAudioVolumeDirty )
            {
                mMediaPlayer.setVolume(mAudioVolume, mAudioVolume);
                bAudioVolumeDirty = false;
            }
        }

        /**
         * Attaches the listeners and the output surface to a fresh player; a null player is left
         * alone.
         */
        public static void prepareMediaPlayerResources()
        {
            if(mMediaPlayer == null)
            {
                return;
            }

            // On completion the movie is marked finished, the paused state cleared, the player
            // stopped and released, and native code told playback ended.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion( MediaPlayer player )
                {
                    bMovieCompletion = true; // signal our end of movie
                    bMoviePlayerIsPaused = false;
                    stopMoviePlayback();
                    nativeUpdateMovieInfo( false, 0 );
                }
            } );
            // Playback starts when preparation completes, here rather than in startMoviePlayback.
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(final MediaPlayer player)
                {
                    player.start();
                }
            } );

            // When startMoviePlayback is the caller, enableVideoView has already waited for
            // mSurface, so the surface is normally present at this point.
            if(mSurface != null)
            {
                mMediaPlayer.setSurface(mSurface);
            }
            else
            {
                Log.v(TAG, "OH DEAR!!! No surface is available for mMediaPlayer.setSurface()");
            }

        }

        /**
         * Only clears bFirstBoot on its first call; later calls change nothing.
         */
        public static void resumeMediaPlayer()
        {
            if (bFirstBoot)
            {
                bFirstBoot = false;
            }
        }

        /**
         * Starts a new cue set of subTitleCount entries. The 500-slot pool is allocated once and
         * reused, so subTitleCount must not exceed 500, the size addSubtitle indexes into.
         */
        public static void setNewSubTitleInfo( int subTitleCount, float yPos )
        {
            if (mSubTitles == null)
            {
                mSubTitles = new SubTitleData[500];
                for (int i = 0; i < 500; i++)
                {
                    mSubTitles[i] = new SubTitleData();
                }
            }

            // Counts and cursor restart at 0 and the subtitle layout is re-prepared; cues from an
            // earlier set are overwritten as new ones arrive.
            mNumSubTitlesLimit      = subTitleCount;
            mNumSubTitlesPresent    = 0;
            mSubTitlePlayIndex      = 0;
            mBlankSubTitle          = false;
            mSubTitleYPosMultiplier = yPos;
            mSubtitleDoPrepare      = true;
        }

        /**
         * Appends one cue while fewer than mNumSubTitlesLimit are present and drops any extra.
         * Example: with a limit of 3, the third call sets mSubTitlesReady and a fourth is ignored.
         */
        public static void addSubtitle( String subTitle, float startTime, float endTime )
        {
            if (mNumSubTitlesPresent < mNumSubTitlesLimit)
            {
                if (mSubTitles[mNumSubTitlesPresent].subtitle != null)
                {
                    mSubTitles[mNumSubTitlesPresent].subtitle = null;
                }
                // The text is copied into a new String, so the slot does not hold the caller's
                // object.
                mSubTitles[mNumSubTitlesPresent].subtitle = new String( subTitle );
                mSubTitles[mNumSubTitlesPresent].startTime = startTime;
                mSubTitles[mNumSubTitlesPresent].endTime = endTime;
                mSubTitles[mNumSubTitlesPresent].shown = false;

                mNumSubTitlesPresent++;
                if (mNumSubTitlesPresent == mNumSubTitlesLimit)
                {
                    mSubTitlesReady = true;
                }
            }
        }

        /**
         * Moves a cursor through the cues, which must be sorted by time, showing, blanking or
         * stepping back according to the playback position. Example with cues 1.0–3.0 s and
         * 4.0–6.0 s: at 2.0 the first text shows; at 3.5 it is blanked and the cursor moves to cue
         * 1; at 3.7 the time falls between cues and nothing changes; at 4.2 the second text shows.
         */
        public static void updateSubTitles()
        {
            if ((mSubTitlesReady == true) && (mNumSubTitlesLimit > 0))
            {
                float time = getPlaybackPosition();

                // The position is 0 when no movie plays, so with positive cue times the cursor
                // steps back to the first cue and the text is blanked.
                if (time >= mSubTitles[mSubTitlePlayIndex].startTime)
                {
                    if (time <= mSubTitles[mSubTitlePlayIndex].endTime)
                    {
                        if ( mSubTitles[mSubTitlePlayIndex].shown == false)
                        {
                            mVideoTextView.setText( mSubTitles[mSubTitlePlayIndex].subtitle );
                            mSubTitles[mSubTitlePlayIndex].shown = true;
                            mBlankSubTitle = false;
                        }
                    }
                    else
                    {
                        if (!mBlankSubTitle)
                        {
                            mVideoTextView.setText("");
                            mBlankSubTitle = true;
                        }
                        // Past the last cue the cursor wraps to 0; cues already shown keep their
                        // shown flag until startMoviePlayback resets it, so their text is not set
                        // again.
                        mSubTitlePlayIndex++;
                        if (mSubTitlePlayIndex >= mNumSubTitlesLimit)
                        {
                            mSubTitlePlayIndex = 0;
                        }
                    }
                }
                else
                {
                    // Before the current cue: if the time is past the previous cue's end it is a
                    // gap and nothing changes; otherwise the position went backwards and the
                    // cursor steps back one cue per call.
                    if (mSubTitlePlayIndex != 0)
                    {
                        if (time >= mSubTitles[mSubTitlePlayIndex-1].endTime )
                        {
                            return;
                        }
                        else
                        {
                            mSubTitlePlayIndex--;
                        }
                    }
                    else
                    {
                        if (!mBlankSubTitle)
                        {
                            mVideoTextView.setText( "" );
                            mBlankSubTitle = true;
                        }
                    }
                }
            }
        }

        public static void createMediaPlayer()
        {
            // prepareMediaPlayerResources() must follow construction so listeners and surface are
            // attached before setDataSource and prepare. A player left by an earlier start is
            // released first.
            if (mMediaPlayer != null)
            {
                mMediaPlayer.release();
            }
            // Each start gets a new player; any earlier one is released just above.
            mMediaPlayer = new MediaPlayer();
            prepareMediaPlayerResources();
        }

    }

	
}

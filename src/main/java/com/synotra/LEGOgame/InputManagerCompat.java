/*
 * Wraps the system InputManager so callers can look up input devices and hear when devices are
 * added, changed or removed. Factory always builds InputManagerV16. registerInputDeviceListener
 * remembers the caller's listener and handler in mListeners and at once wraps the listener in a
 * platform listener kept in mRegistered. onPause unregisters and drops every wrapper but keeps
 * mListeners, and onResume wraps each remembered listener again, so callers need not register
 * again after a pause.
 */
package com.synotra.LEGOgame;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The input devices of the system and their changes, reported to InputDeviceListeners. Backed by
 * android.hardware.input.InputManager; between onPause and onResume no changes are reported.
 */
public interface InputManagerCompat
{
	InputDevice getInputDevice(int id);

	int[] getInputDeviceIds();

	void registerInputDeviceListener(InputDeviceListener listener, Handler handler);

	void onGenericMotionEvent(MotionEvent event);

	void onPause();

	void onResume();

	interface InputDeviceListener
	{
		void onInputDeviceAdded(int deviceId);

		void onInputDeviceChanged(int deviceId);

		void onInputDeviceRemoved(int deviceId);
	}

	class Factory
	{
		public static InputManagerCompat getInputManager(Context context)
		{
			return new InputManagerV16(context);
		}
	}

	class InputManagerV16 implements InputManagerCompat
	{
		private final InputManager mInputManager;
		/**
		 * Every listener ever registered, with the handler its callbacks run on; entries are never
		 * removed, which is what lets onResume restore them.
		 */
		private final Map<InputDeviceListener, Handler> mListeners = new HashMap<InputDeviceListener, Handler>();
		/**
		 * Only the listeners currently registered with the platform, each mapped to its wrapper;
		 * this map is empty between onPause and onResume.
		 */
		private final Map<InputDeviceListener, InputManager.InputDeviceListener> mRegistered = new HashMap<InputDeviceListener, InputManager.InputDeviceListener>();

		InputManagerV16(Context context)
		{
			mInputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
		}

		@Override
		public InputDevice getInputDevice(int id)
		{
			return mInputManager.getInputDevice(id);
		}

		@Override
		public int[] getInputDeviceIds()
		{
			return mInputManager.getInputDeviceIds();
		}

		@Override
		public void registerInputDeviceListener(InputDeviceListener listener, Handler handler)
		{
			// Registering a listener a second time replaces its handler here, but report skips it
			// while a wrapper exists, so the old handler stays in use until a pause and resume.
			mListeners.put(listener, handler);
			report(listener, handler);
		}

		@Override
		public void onGenericMotionEvent(MotionEvent event)
		{
			// InputManager reports device changes itself: nothing to poll here.
		}

		@Override
		public void onPause()
		{
			for (InputManager.InputDeviceListener l : mRegistered.values())
				mInputManager.unregisterInputDeviceListener(l);
			// Clearing this map is what lets the report calls in onResume wrap each listener again
			// instead of skipping it.
			mRegistered.clear();
		}

		@Override
		public void onResume()
		{
			for (Map.Entry<InputDeviceListener, Handler> e : mListeners.entrySet())
				report(e.getKey(), e.getValue());
		}

		private void report(final InputDeviceListener listener, Handler handler)
		{
			// This guard keeps a listener from being wrapped and registered twice, which would
			// deliver every device event to it twice.
			if (mRegistered.containsKey(listener))
				return;
			InputManager.InputDeviceListener l = new InputManager.InputDeviceListener()
			{
				@Override
				public void onInputDeviceAdded(int deviceId)
				{
					listener.onInputDeviceAdded(deviceId);
				}

				@Override
				public void onInputDeviceChanged(int deviceId)
				{
					listener.onInputDeviceChanged(deviceId);
				}

				@Override
				public void onInputDeviceRemoved(int deviceId)
				{
					listener.onInputDeviceRemoved(deviceId);
				}
			};
			mRegistered.put(listener, l);
			mInputManager.registerInputDeviceListener(l, handler);
		}
	}
}

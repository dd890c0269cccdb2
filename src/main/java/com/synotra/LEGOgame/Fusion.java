package com.synotra.LEGOgame;

import android.content.res.AssetManager;

/**
 * The engine's JNI surface: what the Java side hands to the native game engine.
 */
public class Fusion
{
	/**
	 * One entry of an APK or OBB zip file: its name, the offset of its data in the file and its
	 * compressed length.
	 */
	public static class APKZipFileEntry
	{
		public final String name;
		public final long offset;
		public final long length;

		public APKZipFileEntry(String name, long offset, long length)
		{
			this.name = name;
			this.offset = offset;
			this.length = length;
		}
	}

	public static native void addAPKEntry(String apk, String name, long size, long offset);
	public static native void addOBBEntriesToFusion(String file, APKZipFileEntry[] entries);

	public static native boolean nativeBackButtonPressed();
	public static native void nativeControllerSetData(int controller, int buttons, float stickX, float stickY);
	public static native void nativeInitializeAssetManager(AssetManager assetManager);
	public static native void nativeSetAlertDialogResponse(int response);
	public static native void nativeSetAudioOutputBufferSize(int size);
	public static native void nativeSetCachePath(String path);
	public static native void nativeSetCommandLine(String commandLine);
	public static native void nativeSetDeviceStrings(String model, String product, String manufacturer, String hardware);
	public static native void nativeSetSavePath(String path);
	public static native void nativeSetWritePath(String path);

	public static native void nativeTouchEventCancelAll();
	public static native void nativeTouchEventDown(int id, float x, float y, float pressure);
	public static native void nativeTouchEventGestureEnd(int id, float x, float y, float pressure);
	public static native void nativeTouchEventGestureStart(int id, float x, float y, float pressure);
	public static native void nativeTouchEventMove(int id, float x, float y, float pressure);
	public static native void nativeTouchEventUp(int id, float x, float y, float pressure);
}

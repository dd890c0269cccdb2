package com.synotra.LEGOgame;

/**
 * Caps a loop's rate: successive calls to sync(fps) return at least 1/fps seconds apart.
 */
public class Sync
{
	private static long mNextFrameNanos = 0;

	public static void sync(int fps)
	{
		long frameNanos = 1000000000L / fps;
		long now = System.nanoTime();
		while (now < mNextFrameNanos)
		{
			try
			{
				Thread.sleep((mNextFrameNanos - now) / 1000000, (int) ((mNextFrameNanos - now) % 1000000));
			}
			catch (InterruptedException e)
			{
			}
			now = System.nanoTime();
		}
		mNextFrameNanos = now + frameNanos;
	}
}

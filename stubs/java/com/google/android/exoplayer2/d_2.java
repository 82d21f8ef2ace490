// Stand-in for ExoPlayer 2's ExoPlaybackException (obfuscated name d_2): a player error of type a
// (0 source, 1 renderer, 2 unexpected) whose cause is read through the accessor of that type.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class d_2 extends Exception
{
	public final int a;

	public d_2(int type, Exception cause)
	{
		super(cause);
		a = type;
	}

	/**
	 * Unlike in ExoPlayer, the type goes unchecked.
	 */
	public IOException a()
	{
		return (IOException) getCause();
	}

	public Exception b()
	{
		return (Exception) getCause();
	}

	public RuntimeException c()
	{
		return (RuntimeException) getCause();
	}
}

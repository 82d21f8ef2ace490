// Stand-in for ExoPlayer 2's ExoPlayerFactory (obfuscated name f_2): builds the player stand-in o.
package com.google.android.exoplayer2;

import android.content.Context;

public final class f_2
{
	public static o a(Context context, com.google.android.exoplayer2.i.b_2 trackSelector, c_2 loadControl)
	{
		// The other two arguments are ignored.
		return new o(context);
	}
}

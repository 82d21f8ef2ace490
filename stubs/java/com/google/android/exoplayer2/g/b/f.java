// Stand-in for ExoPlayer 2's DefaultDashChunkSource (obfuscated name g.b.f) and its Factory (a_2).
package com.google.android.exoplayer2.g.b;

import com.google.android.exoplayer2.j.e;

public final class f
{
	public static final class a_2
	{
		/**
		 * The factory is ignored.
		 */
		public a_2(e.a_2 dataSourceFactory)
		{
		}
	}
}

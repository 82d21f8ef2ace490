// Stand-in for ExoPlayer 2's DefaultSsChunkSource (obfuscated name g.d.a_2) and its Factory (a_3).
package com.google.android.exoplayer2.g.d;

import com.google.android.exoplayer2.j.e;

public final class a_2
{
	public static final class a_3
	{
		/**
		 * The factory is ignored.
		 */
		public a_3(e.a_2 dataSourceFactory)
		{
		}
	}
}

// Stand-in for ExoPlayer 2's OkHttpDataSourceFactory extension (obfuscated name c.a.b_2); the app uses it only
// below API 21.
package com.google.android.exoplayer2.c.a;

import a.u;

import com.google.android.exoplayer2.j.e;

public final class b_2 implements e.a_2
{
	/**
	 * All three arguments are ignored.
	 */
	public b_2(u client, String userAgent, Object listener)
	{
	}
}

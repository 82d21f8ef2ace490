// Stand-in for ExoPlayer 2's DefaultDataSourceFactory (obfuscated name j.k): wraps the upstream (http) factory.
package com.google.android.exoplayer2.j;

import android.content.Context;

public final class k implements e.a_2
{
	final e.a_2 a;

	/**
	 * Context and listener are dropped here, while the library's factory hands both to every data
	 * source it creates.
	 */
	public k(Context context, Object listener, e.a_2 upstream)
	{
		a = upstream;
	}
}

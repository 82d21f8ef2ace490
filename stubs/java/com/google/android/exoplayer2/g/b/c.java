// Stand-in for ExoPlayer 2's DashMediaSource (obfuscated name g.b.c).
package com.google.android.exoplayer2.g.b;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.g.g;
import com.google.android.exoplayer2.j.e;

public final class c extends g
{
	public c(Uri uri, e.a_2 manifestDataSourceFactory, f.a_2 chunkSourceFactory, Handler eventHandler,
			Object eventListener)
	{
		// Chunk factory, handler and listener are ignored.
		super(uri, manifestDataSourceFactory);
	}
}

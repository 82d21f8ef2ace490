// Stand-in for ExoPlayer 2's SsMediaSource (SmoothStreaming, obfuscated name g.d.d).
package com.google.android.exoplayer2.g.d;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.g.g;
import com.google.android.exoplayer2.j.e;

public final class d extends g
{
	public d(Uri uri, e.a_2 manifestDataSourceFactory, a_2.a_3 chunkSourceFactory, Handler eventHandler,
			Object eventListener)
	{
		// Chunk factory, handler and listener are ignored.
		super(uri, manifestDataSourceFactory);
	}
}

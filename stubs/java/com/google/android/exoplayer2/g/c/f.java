// Stand-in for ExoPlayer 2's HlsMediaSource (obfuscated name g.c.f).
package com.google.android.exoplayer2.g.c;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.g.g;
import com.google.android.exoplayer2.j.e;

public final class f extends g
{
	public f(Uri uri, e.a_2 dataSourceFactory, Handler eventHandler, Object eventListener)
	{
		// Handler and listener are ignored.
		super(uri, dataSourceFactory);
	}
}

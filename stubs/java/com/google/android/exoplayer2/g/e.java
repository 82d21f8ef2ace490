// Stand-in for ExoPlayer 2's ExtractorMediaSource (obfuscated name g.e): a plain media file or stream.
package com.google.android.exoplayer2.g;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.d.c_2;

public final class e extends g
{
	public e(Uri uri, com.google.android.exoplayer2.j.e.a_2 dataSourceFactory, c_2 extractorsFactory,
			Handler eventHandler, Object eventListener)
	{
		// Extractors, handler and listener are ignored.
		super(uri, dataSourceFactory);
	}
}

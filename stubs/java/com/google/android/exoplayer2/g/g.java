// Stand-in for ExoPlayer 2's MediaSource (obfuscated name g.g): holds the media Uri and data source factory that
// the player stand-in o opens on prepare.
package com.google.android.exoplayer2.g;

import android.net.Uri;

import com.google.android.exoplayer2.j.e;

public abstract class g
{
	public final Uri a;
	public final e.a_2 b;

	protected g(Uri uri, e.a_2 dataSourceFactory)
	{
		a = uri;
		b = dataSourceFactory;
	}
}

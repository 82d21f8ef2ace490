// Stand-in for ExoPlayer 2's DataSource (obfuscated name j.e) and its Factory (a_2), here only types.
package com.google.android.exoplayer2.j;

public interface e
{
	interface a_2
	{
	}
}

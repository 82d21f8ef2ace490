// Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory (obfuscated name j.m): keeps the user agent that the
// player stand-in o sends with its http requests.
package com.google.android.exoplayer2.j;

public final class m implements e.a_2
{
	final String a;

	/**
	 * The listener is dropped here, while the library passes it on to each http data source.
	 */
	public m(String userAgent, Object listener)
	{
		a = userAgent;
	}

	// The user agent behind a factory chain, or null.
	public static String a(e.a_2 factory)
	{
		while (factory instanceof k)
		{
			factory = ((k) factory).a;
		}
		return factory instanceof m ? ((m) factory).a : null;
	}
}

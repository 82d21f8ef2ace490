// Stand-in for ExoPlayer 2's DefaultTrackSelector (obfuscated name i.b_2): the stand-in player has one audio track,
// so there is nothing to select.
package com.google.android.exoplayer2.i;

import android.os.Handler;

public final class b_2
{
	/**
	 * The handler is ignored.
	 */
	public b_2(Handler eventHandler)
	{
	}
}

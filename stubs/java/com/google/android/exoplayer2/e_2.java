// Stand-in for ExoPlayer 2's ExoPlayer interface (obfuscated name e_2) and its EventListener (a_2).
package com.google.android.exoplayer2;

public interface e_2
{
	interface a_2
	{
		void onLoadingChanged(boolean isLoading);

		// playbackState: 1 idle, 2 buffering, 3 ready, 4 ended
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		void onTimelineChanged(p timeline, Object manifest);

		void onPlayerError(d_2 error);

		void onPositionDiscontinuity();
	}
}

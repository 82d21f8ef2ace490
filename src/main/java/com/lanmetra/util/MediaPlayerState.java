/*
 * Names twelve media player states as plain enum constants; no transitions between them are
 * encoded here.
 */
package com.lanmetra.util;

public enum MediaPlayerState {
	End,
	Error,
	Idle,
	Initialized,
	Paused,
	PlaybackCompleted,
	PlaybackLocationChanged,
	Prepared,
	Preparing,
	Started,
	Stopped,
	Seeking
}

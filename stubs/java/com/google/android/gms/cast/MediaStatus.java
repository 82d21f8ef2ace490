// Stand-in for the Google Cast SDK's com.google.android.gms.cast.MediaStatus (not served): player state and
// idle reason constants, and the commands the receiver supports for the loaded media.
package com.google.android.gms.cast;

public class MediaStatus
{
	public static final int PLAYER_STATE_UNKNOWN = 0;
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int PLAYER_STATE_BUFFERING = 4;

	public static final int IDLE_REASON_FINISHED = 1;
	public static final int IDLE_REASON_CANCELED = 2;
	public static final int IDLE_REASON_INTERRUPTED = 3;

	public static final long COMMAND_PAUSE = 1L;
	public static final long COMMAND_SEEK = 2L;

	private final long supportedCommands;

	public MediaStatus(long supportedCommands)
	{
		this.supportedCommands = supportedCommands;
	}

	/** isMediaCommandSupported */
	public boolean a(long command)
	{
		return (supportedCommands & command) == command;
	}
}

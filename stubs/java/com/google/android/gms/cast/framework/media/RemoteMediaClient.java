// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.media.RemoteMediaClient (not
// served): a cast session's media channel. It keeps the media loaded on the receiver, the player state and the
// position (advancing on the clock while playing), and tells its listeners of every status change.
package com.google.android.gms.cast.framework.media;

import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient
{
	/** a() = status updated; b()..e() = the channel's other updates (none are sent here) */
	public interface Listener
	{
		void a();

		void b();

		void c();

		void d();

		void e();
	}

	private final List<Listener> listeners = new ArrayList<>();
	private MediaInfo mediaInfo;
	private MediaStatus status;
	private int playerState = MediaStatus.PLAYER_STATE_IDLE;
	private long position;
	private long positionTime;

	/** addListener */
	public void a(Listener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	/** removeListener */
	public void b(Listener listener)
	{
		listeners.remove(listener);
	}

	/** load: media from startPosition (ms), playing or paused there */
	public void a(MediaInfo info, boolean autoPlay, long startPosition)
	{
		mediaInfo = info;
		status = new MediaStatus(info.getStreamType() == MediaInfo.STREAM_TYPE_LIVE ? MediaStatus.COMMAND_PAUSE : MediaStatus.COMMAND_PAUSE | MediaStatus.COMMAND_SEEK);
		setPosition(startPosition, autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
	}

	/** play */
	public void a()
	{
		if (q())
		{
			setPosition(d(), MediaStatus.PLAYER_STATE_PLAYING);
		}
	}

	/** play, resuming paused media */
	public void b()
	{
		a();
	}

	/** seek (ms) */
	public void a(long position)
	{
		if (q())
		{
			setPosition(position, playerState);
		}
	}

	/** approximate stream position (ms) */
	public long d()
	{
		return playerState == MediaStatus.PLAYER_STATE_PLAYING ? position + SystemClock.elapsedRealtime() - positionTime : position;
	}

	/** stream duration (ms) as the receiver reports it: no receiver plays the stream here, so it is unknown (0) */
	public long e()
	{
		return 0L;
	}

	public MediaStatus f()
	{
		return status;
	}

	public MediaInfo g()
	{
		return mediaInfo;
	}

	public int h()
	{
		return playerState;
	}

	/** idle reason: none, as this client is idle only before anything is loaded */
	public int i()
	{
		return 0;
	}

	/** isBuffering */
	public boolean k()
	{
		return playerState == MediaStatus.PLAYER_STATE_BUFFERING;
	}

	/** isPaused */
	public boolean l()
	{
		return playerState == MediaStatus.PLAYER_STATE_PAUSED;
	}

	/** hasMediaSession */
	public boolean q()
	{
		return mediaInfo != null;
	}

	private void setPosition(long position, int state)
	{
		this.position = position;
		positionTime = SystemClock.elapsedRealtime();
		playerState = state;
		for (Listener listener : new ArrayList<>(listeners))
		{
			listener.a();
		}
	}
}

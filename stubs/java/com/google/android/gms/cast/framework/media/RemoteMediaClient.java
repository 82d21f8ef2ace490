// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.media.RemoteMediaClient (not
// served): a cast session's media channel to the receiver device. The receiver plays the loaded media with the same
// silent engine as the phone's audio player (the ExoPlayer stand-in: it opens the media for its duration and runs the
// position on the clock); its status (buffering, playing, paused, idle with the reason) goes to the listeners on every
// change. The loaded MediaInfo, with its metadata, stays until the next load.
package com.google.android.gms.cast.framework.media;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.d_2;
import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.f_2;
import com.google.android.exoplayer2.o;
import com.google.android.exoplayer2.p;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Status comes from the local engine's callbacks here, and load, play, pause and seek return
 * nothing, while the Cast framework's client learns status from the receiver's messages and
 * returns a PendingResult for each request.
 */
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

	/** MediaStatus' idle reason for media the receiver could not play */
	private static final int IDLE_REASON_ERROR = 4;

	private final List<Listener> listeners = new ArrayList<>();
	private final o player;
	private MediaInfo mediaInfo;
	private int playerState = MediaStatus.PLAYER_STATE_IDLE;
	private int idleReason;

	public RemoteMediaClient(Context context)
	{
		player = f_2.a(context, null, null);
		player.a(new e_2.a_2()
		{
			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int state)
			{
				// the engine's 3 ready, 4 ended: a loaded media's first status (buffering) comes once its duration is known
				if (state == 3)
				{
					if (playerState == MediaStatus.PLAYER_STATE_BUFFERING)
					{
						status(MediaStatus.PLAYER_STATE_BUFFERING, 0);
					}
					status(player.b() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, 0);
				}
				else if (state == 4)
				{
					status(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
				}
			}

			@Override
			public void onPlayerError(d_2 error)
			{
				status(MediaStatus.PLAYER_STATE_IDLE, IDLE_REASON_ERROR);
			}

			@Override
			public void onPositionDiscontinuity()
			{
				// a seek done (one while loading is told with the load)
				if (playerState != MediaStatus.PLAYER_STATE_BUFFERING)
				{
					status(playerState, idleReason);
				}
			}

			@Override
			public void onLoadingChanged(boolean isLoading)
			{
			}

			@Override
			public void onTimelineChanged(p timeline, Object manifest)
			{
			}
		});
	}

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

	/** load: the receiver opens the media and plays it from startPosition (ms), or holds it paused there */
	public void a(MediaInfo info, boolean autoPlay, long startPosition)
	{
		mediaInfo = info;
		playerState = MediaStatus.PLAYER_STATE_BUFFERING;
		idleReason = 0;
		player.a(new com.google.android.exoplayer2.g.g(Uri.parse(info.b()), null)
		{
		});
		player.a(startPosition);
		player.a(autoPlay);
	}

	/** pause */
	public void a()
	{
		playing(false);
	}

	/** play */
	public void b()
	{
		playing(true);
	}

	/** seek (ms) */
	public void a(long position)
	{
		if (q())
		{
			player.a(position);
		}
	}

	/** approximate stream position (ms) */
	public long d()
	{
		return player.i();
	}

	/** stream duration (ms): -1 while unknown or for a live stream */
	public long e()
	{
		return player.h();
	}

	/** media status: the commands the receiver takes for the loaded media (no seeking in a live stream) */
	public MediaStatus f()
	{
		// The status is built anew on each call here, with pause always and seek only for a known
		// duration, while the Cast SDK returns the last status the receiver sent.
		return mediaInfo == null ? null : new MediaStatus(MediaStatus.COMMAND_PAUSE | (e() >= 0 ? MediaStatus.COMMAND_SEEK : 0));
	}

	public MediaInfo g()
	{
		return mediaInfo;
	}

	public int h()
	{
		return playerState;
	}

	/** idle reason, while idle after media was loaded */
	public int i()
	{
		return idleReason;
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

	/** hasMediaSession: media loaded and not idle */
	public boolean q()
	{
		return mediaInfo != null && playerState != MediaStatus.PLAYER_STATE_IDLE;
	}

	/** The session ended: the receiver stops where it was and tells nothing more. */
	public void release()
	{
		listeners.clear();
		player.a(false);
		playerState = MediaStatus.PLAYER_STATE_IDLE;
	}

	private void playing(boolean play)
	{
		player.a(play);
		if (playerState == MediaStatus.PLAYER_STATE_PLAYING || playerState == MediaStatus.PLAYER_STATE_PAUSED)
		{
			status(play ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, 0);
		}
	}

	private void status(int state, int reason)
	{
		playerState = state;
		idleReason = reason;
		for (Listener listener : new ArrayList<>(listeners))
		{
			listener.a();
		}
	}
}

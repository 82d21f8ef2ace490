// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.SessionManager (not served): keeps
// the session listeners and the current cast session (none until a device is chosen). A chosen device connects a
// moment later (starting, then started), or fails to start (the error, then start failed): at once when the app names no
// receiver application, or, when the device doesn't answer, after a timeout. Ending a session tells ending, then ended,
// and stops the receiver.
// The listeners are told on the main looper, as the real framework does.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

public class SessionManager
{
	/** CastStatusCodes: the receiver application is not known, the device didn't answer in time */
	private static final int APPLICATION_NOT_FOUND = 2004;
	private static final int TIMEOUT = 15;

	private final CastContext castContext;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
	private CastSession session;
	private int sessions;

	SessionManager(CastContext castContext)
	{
		this.castContext = castContext;
	}

	/** addSessionManagerListener */
	@SuppressWarnings("unchecked")
	public <T> void a(SessionManagerListener<T> listener, Class<T> sessionClass)
	{
		// The sessionClass argument is ignored here, so every listener hears of cast sessions,
		// while the Cast framework tells a listener only of sessions of that class and requires
		// the main thread.
		if (!listeners.contains(listener))
		{
			listeners.add((SessionManagerListener<CastSession>) listener);
		}
	}

	/** removeSessionManagerListener */
	public <T> void b(SessionManagerListener<T> listener, Class<T> sessionClass)
	{
		listeners.remove(listener);
	}

	/** getCurrentCastSession: null while no device is chosen */
	public CastSession b()
	{
		return session;
	}

	/** The user chooses the device: a session starts on it, or, if it doesn't answer, fails to start. */
	public void start(CastDevice device, boolean answers)
	{
		end();
		final CastSession starting = new CastSession(device);
		final int failure = castContext.options.receiverApplicationId.isEmpty() ? APPLICATION_NOT_FOUND : answers ? 0 : TIMEOUT;
		session = starting;
		castContext.setCastState(3);
		for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners))
		{
			listener.a(starting);
		}
		// The delays are fixed here: one second to connect, fifteen seconds to time out, and none
		// without a receiver id. The Cast framework waits on the device's replies.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (session != starting)
				{
					return;
				}
				if (failure != 0)
				{
					session = null;
					castContext.setCastState(2);
				}
				else
				{
					starting.connect(new RemoteMediaClient(castContext.context));
					castContext.setCastState(4);
				}
				for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners))
				{
					if (failure != 0)
					{
						listener.a(starting, failure);
						listener.b(starting, failure);
					}
					else
					{
						listener.a(starting, "session-" + ++sessions);
					}
				}
			}
		}, failure == TIMEOUT ? 15000 : failure != 0 ? 0 : 1000);
	}

	/** The session ends (the user stops casting): ending, then ended; the receiver stops its media. */
	public void end()
	{
		CastSession ending = session;
		if (ending == null)
		{
			return;
		}
		for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners))
		{
			listener.b(ending);
		}
		ending.end();
		castContext.setCastState(castContext.getDevice() != null ? 2 : 1);
		for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners))
		{
			listener.d(ending, 0);
		}
		session = null;
	}
}

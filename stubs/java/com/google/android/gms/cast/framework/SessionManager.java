// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.SessionManager (not served): keeps
// the session listeners and the current cast session (none until a device is chosen).
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager
{
	private final List<SessionManagerListener<?>> listeners = new ArrayList<>();
	private CastSession session;

	/** addSessionManagerListener */
	public <T> void a(SessionManagerListener<T> listener, Class<T> sessionClass)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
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
}

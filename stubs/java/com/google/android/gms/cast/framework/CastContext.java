// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.CastContext (not served): the
// app-wide cast entry point holding the session manager and the cast state listeners. No device has been found
// here, so the cast state is 1 (no devices available) and no session is current.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CastContext
{
	private static CastContext instance;

	private final SessionManager sessionManager = new SessionManager();
	private final List<CastStateListener> stateListeners = new ArrayList<>();
	/** 1 = no devices available */
	int castState = 1;

	public static synchronized CastContext getSharedInstance(Context context)
	{
		if (instance == null)
		{
			instance = new CastContext();
		}
		return instance;
	}

	/** getSessionManager */
	public SessionManager b()
	{
		return sessionManager;
	}

	/** addCastStateListener */
	public void a(CastStateListener listener)
	{
		if (!stateListeners.contains(listener))
		{
			stateListeners.add(listener);
		}
	}

	/** removeCastStateListener */
	public void b(CastStateListener listener)
	{
		stateListeners.remove(listener);
	}
}

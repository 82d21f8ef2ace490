// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.CastContext (not served): the
// app-wide cast entry point, one per application. It reads the app's CastOptions from the OptionsProvider named in the
// manifest, holds the session manager and the cast state listeners, and knows the receiver device on the network: none
// until the device stand-in presents one (cast state 1 = no devices, 2 = a device, not connected, 3 = connecting, 4 = connected).
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public class CastContext
{
	private static CastContext instance;

	final Context context;
	final CastOptions options;
	private final SessionManager sessionManager = new SessionManager(this);
	private final List<CastStateListener> stateListeners = new ArrayList<>();
	private CastDevice device;
	private int castState = 1;

	private CastContext(Context context)
	{
		this.context = context;
		try
		{
			String provider = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
			options = ((OptionsProvider) Class.forName(provider).newInstance()).getCastOptions(context);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("No cast options provider in the manifest", e);
		}
	}

	/**
	 * The instance is replaced here whenever the application context differs, and any thread may
	 * call this, while the Cast framework keeps a single instance and requires the main thread.
	 */
	public static synchronized CastContext getSharedInstance(Context context)
	{
		if (instance == null || instance.context != context.getApplicationContext())
		{
			instance = new CastContext(context.getApplicationContext());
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

	public int getCastState()
	{
		return castState;
	}

	/** The receiver device on the network, or null. */
	public CastDevice getDevice()
	{
		return device;
	}

	/** The device stand-in's part: a receiver device appears on the network (or, null, none is left). */
	public void setDevice(CastDevice device)
	{
		sessionManager.end();
		this.device = device;
		setCastState(device != null ? 2 : 1);
	}

	/** The activity the cast media notification opens when tapped (the app's NotificationOptions). */
	public String getNotificationActivity()
	{
		return options.mediaOptions.notificationOptions.targetActivityClassName;
	}

	void setCastState(int state)
	{
		castState = state;
		// on a copy: a listener may remove itself when told
		for (CastStateListener listener : new ArrayList<>(stateListeners))
		{
			listener.onCastStateChanged(state);
		}
	}
}

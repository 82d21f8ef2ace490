// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.CastSession (not served): a
// session with a chosen device; connecting until its media channel (RemoteMediaClient) is up, connected after.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession
{
	private final CastDevice device;
	private final RemoteMediaClient client;

	public CastSession(CastDevice device, RemoteMediaClient client)
	{
		this.device = device;
		this.client = client;
	}

	/** getRemoteMediaClient */
	public RemoteMediaClient a()
	{
		return client;
	}

	/** getCastDevice */
	public CastDevice b()
	{
		return device;
	}

	/** isConnected */
	public boolean e()
	{
		return client != null;
	}

	/** isConnecting */
	public boolean f()
	{
		return client == null;
	}
}

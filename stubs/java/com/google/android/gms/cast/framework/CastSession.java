// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.CastSession (not served): a
// session with a chosen device; connecting until its media channel (RemoteMediaClient) is up, connected after, and
// neither once it has ended.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession
{
	private final CastDevice device;
	private RemoteMediaClient client;
	private boolean ended;

	CastSession(CastDevice device)
	{
		this.device = device;
	}

	void connect(RemoteMediaClient client)
	{
		this.client = client;
	}

	void end()
	{
		ended = true;
		if (client != null)
		{
			client.release();
		}
	}

	/** getRemoteMediaClient */
	public RemoteMediaClient a()
	{
		// The released client still comes back after the session ends here, while the Cast
		// framework gives null once the session is no longer connected.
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
		return client != null && !ended;
	}

	/** isConnecting */
	public boolean f()
	{
		return client == null && !ended;
	}
}

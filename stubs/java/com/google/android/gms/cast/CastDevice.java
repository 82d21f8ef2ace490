// Stand-in for the Google Cast SDK's com.google.android.gms.cast.CastDevice (not served): a cast receiver device,
// with the obfuscated member names the app calls.
package com.google.android.gms.cast;

public class CastDevice
{
	public static final int CAPABILITY_VIDEO_OUT = 1;
	public static final int CAPABILITY_AUDIO_OUT = 4;

	private final String name;
	private final int capabilities;

	/**
	 * Devices are built with a public constructor here, while the Cast SDK creates them itself.
	 */
	public CastDevice(String name, int capabilities)
	{
		this.name = name;
		this.capabilities = capabilities;
	}

	/** hasCapability */
	public boolean a(int capability)
	{
		return (capabilities & capability) == capability;
	}

	/** friendly name */
	public String c()
	{
		return name;
	}
}

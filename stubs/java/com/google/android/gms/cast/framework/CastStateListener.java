// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.CastStateListener (not served).
package com.google.android.gms.cast.framework;

public interface CastStateListener
{
	/** newState 1 = no devices available */
	void onCastStateChanged(int newState);
}

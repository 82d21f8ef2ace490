// Stand-in for the Google Cast SDK's com.google.android.gms.cast.CastMediaControlIntent (not served): the id of
// the default media receiver application.
package com.google.android.gms.cast;

public class CastMediaControlIntent
{
	public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";
}

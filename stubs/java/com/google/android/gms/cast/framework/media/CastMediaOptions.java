// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.media.CastMediaOptions (not served):
// the expanded controller activity and the media notification options, built with obfuscated setters.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions
{
	String expandedControllerActivityClassName;
	public NotificationOptions notificationOptions;

	public static class Builder
	{
		private final CastMediaOptions options = new CastMediaOptions();

		/** expanded controller activity class name */
		public Builder a(String className)
		{
			options.expandedControllerActivityClassName = className;
			return this;
		}

		public Builder a(NotificationOptions notificationOptions)
		{
			options.notificationOptions = notificationOptions;
			return this;
		}

		public CastMediaOptions a()
		{
			return options;
		}
	}
}

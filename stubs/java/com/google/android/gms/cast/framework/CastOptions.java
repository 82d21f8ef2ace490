// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.CastOptions (not served): the
// receiver application id, media options and the boolean option the app sets, built with obfuscated setters.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions
{
	String receiverApplicationId;
	CastMediaOptions mediaOptions;
	boolean flag;

	public static class Builder
	{
		private final CastOptions options = new CastOptions();

		public Builder a(CastMediaOptions mediaOptions)
		{
			options.mediaOptions = mediaOptions;
			return this;
		}

		public Builder a(boolean flag)
		{
			options.flag = flag;
			return this;
		}

		/** receiver application id */
		public Builder a(String receiverApplicationId)
		{
			options.receiverApplicationId = receiverApplicationId;
			return this;
		}

		public CastOptions a()
		{
			return options;
		}
	}
}

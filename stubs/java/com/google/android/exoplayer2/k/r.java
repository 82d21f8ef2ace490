// Stand-in for ExoPlayer 2's Util (obfuscated name k.r): the content type from a file name and the user agent.
package com.google.android.exoplayer2.k;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class r
{
	// 0 DASH, 1 SmoothStreaming, 2 HLS, 3 other
	public static int i(String fileName)
	{
		String name = fileName == null ? "" : fileName.toLowerCase();
		if (name.endsWith(".mpd"))
		{
			return 0;
		}
		if (name.endsWith(".ism") || name.endsWith(".isml"))
		{
			return 1;
		}
		return name.endsWith(".m3u8") ? 2 : 3;
	}

	public static String a(Context context, String applicationName)
	{
		String version;
		try
		{
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			version = "?";
		}
		return applicationName + "/" + version + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.1.0";
	}
}

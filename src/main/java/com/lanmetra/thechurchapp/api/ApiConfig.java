/*
 * Reports the build kind as a compile-time constant, false here, so callers always take the
 * standard-build path.
 */
package com.lanmetra.thechurchapp.api;

/**
 * How this app was built.
 */
public class ApiConfig
{
	// This is the platform's standard build, not a custom one.
	private static final boolean CUSTOM_BUILD = false;

	/**
	 * Only standard builds clean unlisted files out of the asset cache.
	 */
	public static boolean isCustomBuild()
	{
		return CUSTOM_BUILD;
	}
}

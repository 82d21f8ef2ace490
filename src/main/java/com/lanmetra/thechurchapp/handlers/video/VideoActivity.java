/*
 * Fullscreen activity that VideoHandler intents open; it skips action bar theming.
 */
package com.lanmetra.thechurchapp.handlers.video;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;

public class VideoActivity extends FullscreenFragmentActivity
{
	@Override
	protected boolean shouldThemeActionBar()
	{
		return false;
	}
}

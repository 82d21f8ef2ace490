/*
 * Reuses the fragment host unchanged except for one hook, shouldThemeActionBar, which it answers
 * with false.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts the Twitter login and tweet screens over the screen they were opened from.
 */
public class TwitterActivity extends FragmentHostActivity
{
	/**
	 * The action bar is left unthemed, which clears the window background so the screen below
	 * shows through.
	 */
	@Override
	protected boolean shouldThemeActionBar()
	{
		return false;
	}
}

package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts BrowserFragment, which reads the extras "title", "content" and "modifier" of the intent
 * that started this activity.
 */
public class BrowserActivity extends FragmentHostActivity
{
}

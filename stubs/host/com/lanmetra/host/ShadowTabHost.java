/*
 * Host stand-in: the device's own android.widget.TabHost. Robolectric's default shadow of TabHost and its TabSpec keeps
 * a tab list of its own that clearAllTabs never empties, selects no tab when the first one is added and never puts the
 * tab indicators into the TabWidget, so an app that rebuilds its tabs is told about stale ones. This shadow (and its
 * TabSpec) implement nothing: the platform's TabHost code runs, as on a phone. Named in robolectric.properties.
 */
package com.lanmetra.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup
{
	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpec
	{
	}
}

/*
 * Host stand-in: the phone's own android.widget.TabHost. Robolectric puts a fake in its place that keeps the tab
 * specs in a list and never puts their indicators into the TabWidget, so tabs would pile up unlaid over the content.
 * These empty shadows take the fake's place, so the framework's TabHost and TabSpec run as on a phone; named in
 * robolectric.properties.
 */
package com.lanmetra.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowPhoneTabHost extends ShadowViewGroup
{
	@Implements(TabHost.TabSpec.class)
	public static class ShadowPhoneTabSpec
	{
	}
}

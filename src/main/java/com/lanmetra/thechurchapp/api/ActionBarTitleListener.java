/*
 * Callback contract for components that change the action bar title text.
 */
package com.lanmetra.thechurchapp.api;

public interface ActionBarTitleListener
{
	public void setActionBarTitle (String title);
}

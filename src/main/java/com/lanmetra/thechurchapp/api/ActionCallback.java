/*
 * Callback for an action that reports only success or failure.
 */
package com.lanmetra.thechurchapp.api;

public interface ActionCallback {
	public void onSuccess();
	public void onFailure();
}

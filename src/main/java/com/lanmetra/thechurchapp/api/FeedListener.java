/*
 * Callbacks for a feed load: either an error or the loaded XML text.
 */
package com.lanmetra.thechurchapp.api;

public interface FeedListener {
	public void FeedLoadError(Exception e);
	public void FeedLoaded(String xmlString);
}

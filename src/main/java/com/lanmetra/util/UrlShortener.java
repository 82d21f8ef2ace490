/*
 * Asks a shortening service for the short form of one URL and always ends in exactly one callback.
 * shorten remembers the URL and starts an HttpRequestTask that reports back to this object. A
 * failed start, a bare event or a missing short_url all give the original URL as the shortened
 * one.
 */
package com.lanmetra.util;

import android.net.Uri;

import org.apache.http.client.methods.HttpGet;

/**
 * Shortens a URL with the service at http://short.example (GET /shorten?url=..., answered
 * form-encoded as short_url=...). The callback always comes, with the original URL when the
 * service fails.
 */
public class UrlShortener implements EventListener
{
	private static final String SERVICE_URL = "http://short.example/shorten?url=%s";

	public interface ShortenCallback
	{
		void onShortened(String originalUrl, String shortenedUrl);
	}

	private final ShortenCallback callback;
	/**
	 * Set by shorten and read by both answer paths, which pass it back alongside the result.
	 */
	private String originalUrl;

	public UrlShortener(ShortenCallback callback)
	{
		this.callback = callback;
	}

	public void shorten(String url)
	{
		originalUrl = url;
		try
		{
			new HttpRequestTask("shorten", this).execute(new HttpGet(String.format(SERVICE_URL, NetworkUtil.encodeUrlComponent(url))));
		}
		catch (Exception e)
		{
			onEvent("shorten");
		}
	}

	@Override
	public void onEvent(String event)
	{
		// Any bare event means failure, so the original URL is returned for both values.
		callback.onShortened(originalUrl, originalUrl);
	}

	@Override
	public void onEventWithData(String event, Object data)
	{
		String shortUrl = ((QueryResponse) data).getParam("short_url");
		// The returned value is URL-decoded before the callback receives it.
		callback.onShortened(originalUrl, shortUrl != null ? Uri.decode(shortUrl) : originalUrl);
	}
}

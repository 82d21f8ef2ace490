/*
 * Host stand-in: the link shortener at short.example that the app's UrlShortener calls, a plain stand-in that really
 * shortens: GET /shorten?url=<url> gives the URL a code (the same code each time for the same URL, kept while the
 * server runs) and answers short_url=http://short.example/<code>, form-encoded; GET /<code> redirects to its URL
 * (301), an unknown code is 404.
 */
package com.lanmetra.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Shortener implements PlatformServer.Route
{
	private final List<String> urls = new ArrayList<String>();

	@Override
	public synchronized void answer(HttpExchange exchange, String body) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = TwitterService.form(exchange.getRequestURI().getRawQuery());
		if (path.equals("/shorten") && query.containsKey("url"))
		{
			if (!urls.contains(query.get("url")))
				urls.add(query.get("url"));
			String code = Integer.toString(urls.indexOf(query.get("url")) + 1, 36);
			PlatformServer.reply(exchange, 200, "application/x-www-form-urlencoded", "short_url=" + URLEncoder.encode("http://short.example/" + code, "UTF-8"));
			return;
		}
		int index = path.matches("/[0-9a-z]{1,6}") ? Integer.parseInt(path.substring(1), 36) - 1 : -1;
		if (index < 0 || index >= urls.size())
		{
			PlatformServer.reply(exchange, 404, "text/plain", "unknown link");
			return;
		}
		exchange.getResponseHeaders().set("Location", urls.get(index));
		PlatformServer.reply(exchange, 301, "text/plain", "");
	}
}

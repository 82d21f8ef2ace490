/*
 * Host stand-in: the Twitter API at api.twitter.example that the app's TwitterClient calls, a plain stand-in. POST
 * /oauth/access_token (xAuth: x_auth_username, x_auth_password) checks the account against the accounts the content
 * folder holds (api.twitter.example/accounts.json, {"name": "password"}) and answers a new access token, form-encoded
 * with its secret and the screen name, or 401. POST /1.1/statuses/update.json takes a status of at most 140
 * characters from the holder of a token it gave and answers the kept status as JSON (401 without a valid token, 403
 * when too long).
 */
package com.lanmetra.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterService implements PlatformServer.Route
{
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final List<String> statuses = new ArrayList<String>();

	@Override
	public synchronized void answer(HttpExchange exchange, String body) throws IOException
	{
		Map<String, String> form = form(body);
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/oauth/access_token"))
		{
			File file = new File(PlatformServer.contentDir(), "api.twitter.example/accounts.json");
			JsonObject accounts = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
			String name = form.get("x_auth_username");
			if (name == null || !accounts.has(name) || !accounts.get(name).getAsString().equals(form.get("x_auth_password")))
			{
				PlatformServer.reply(exchange, 401, "text/plain", "Invalid user name or password");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, name);
			PlatformServer.reply(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&screen_name=" + name);
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// Only the token in the Authorization header is checked, not the OAuth signature, which
		// Twitter verifies.
		Matcher token = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
		String status = form.get("status");
		if (!path.equals("/1.1/statuses/update.json") || status == null)
			PlatformServer.reply(exchange, 404, "text/plain", "not found");
		else if (!token.find() || !tokens.containsKey(token.group(1)))
			PlatformServer.reply(exchange, 401, "text/plain", "Invalid or expired token");
		else if (status.length() > 140)
			PlatformServer.reply(exchange, 403, "text/plain", "Status is over 140 characters");
		else
		{
			// A repeat of an earlier status is kept again, while Twitter refuses a duplicate with
			// 403.
			statuses.add(status);
			JsonObject tweet = new JsonObject();
			tweet.addProperty("id", statuses.size());
			tweet.addProperty("text", status);
			// Twitter nests screen_name in the status's user object and gives ids of its own, not
			// 1, 2, 3.
			tweet.addProperty("screen_name", tokens.get(token.group(1)));
			PlatformServer.reply(exchange, 200, "application/json", tweet.toString());
		}
	}

	static Map<String, String> form(String query) throws IOException
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.contains("="))
				form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		return form;
	}
}

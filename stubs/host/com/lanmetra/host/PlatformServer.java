/*
 * Host stand-in: the church app platform's server (api., api1., api2.churchapp-platform.example) and the church's web
 * host, on 127.0.0.1:80 (stubs/hosts maps their names here). It does the platform's work from its content folder
 * (stubs/content, or the system property content.dir): GET /apps/<appKey>/setup answers the setup of a key it holds
 * (apps/<appKey>.json, with cache_manifest.hash computed from the manifest file it serves); other GETs and HEADs serve
 * <content>/<Host>/<path>; the app's POSTs and platform calls are recorded and answered with {}. A later service is one
 * route: ROUTES.put("host/path-prefix", route).
 */
package com.lanmetra.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlatformServer
{
	/** A service answering the requests under its "host/path-prefix"; body is a POST's body, else null. */
	public interface Route
	{
		void answer(HttpExchange exchange, String body) throws IOException;
	}

	public static final Map<String, Route> ROUTES = new HashMap<String, Route>();
	private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<String, String> TYPES = new HashMap<String, String>();
	private static HttpServer server;
	private static volatile boolean down;
	private static final int INBOX_PAGE = 5;

	static
	{
		Route apps = new Route()
		{
			@Override
			public void answer(HttpExchange exchange, String body) throws IOException
			{
				// /apps/<appKey>/setup; any other /apps/<appKey>/... is a platform call (play tracking, push token, settings)
				String[] path = exchange.getRequestURI().getPath().split("/");
				if (path.length == 4 && path[3].equals("setup"))
					setup(exchange, path[2]);
				else
					reply(exchange, 200, "application/json", "{}");
			}
		};
		for (String api : new String[] {"api", "api1", "api2"})
			ROUTES.put(api + ".churchapp-platform.example/apps/", apps);
		ROUTES.put("church.example/inbox/feed", new Route()
		{
			@Override
			public void answer(HttpExchange exchange, String body) throws IOException
			{
				inbox(exchange, body);
			}
		});
		ROUTES.put("church.example/inbox/auth", new Route()
		{
			@Override
			public void answer(HttpExchange exchange, String body) throws IOException
			{
				signIn(exchange);
			}
		});
		ROUTES.put("church.example/detail/watch/", new Route()
		{
			@Override
			public void answer(HttpExchange exchange, String body) throws IOException
			{
				// a sermon's video link: the media host redirects it to the file
				exchange.getResponseHeaders().set("Location", "http://church.example/detail/media/" + new File(exchange.getRequestURI().getPath()).getName() + ".mp4");
				reply(exchange, 302, "text/plain", "");
			}
		});

		String[] types = {"xml", "text/xml", "rss", "application/rss+xml", "json", "application/json", "html", "text/html",
				"txt", "text/plain", "png", "image/png", "jpg", "image/jpeg", "mp3", "audio/mpeg", "mp4", "video/mp4",
				"pdf", "application/pdf"};
		for (int i = 0; i < types.length; i += 2)
			TYPES.put(types[i], types[i + 1]);
		TYPES.put("wav", "audio/wav"); // the media a cast receiver loads by its type
		TYPES.put("m3u8", "application/x-mpegURL");
		ROUTES.put("api.twitter.example/", new TwitterService());
		ROUTES.put("short.example/", new Shortener());
	}

	public static synchronized void start()
	{
		if (server != null)
			return;
		try
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				dispatch(exchange);
			}
		});
		server.start();
	}

	public static synchronized void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** Every request so far: "METHOD http://host/path?query", a POST followed by " " and its body. */
	public static List<String> requests()
	{
		synchronized (REQUESTS)
		{
			return new ArrayList<String>(REQUESTS);
		}
	}

	/** While down, the server takes every request and answers nothing (the client sees the connection drop). */
	public static void setDown(boolean isDown)
	{
		down = isDown;
	}

	public static File contentDir()
	{
		return new File(System.getProperty("content.dir", "stubs/content"));
	}

	public static void reply(HttpExchange exchange, int status, String type, String text) throws IOException
	{
		reply(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void reply(HttpExchange exchange, int status, String type, byte[] data) throws IOException
	{
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
		if (!head)
			exchange.getResponseBody().write(data);
		exchange.close();
	}

	/** Serves a file of the content folder, 404 when there is none. */
	public static void serve(HttpExchange exchange, File file) throws IOException
	{
		if (!file.isFile())
		{
			reply(exchange, 404, "text/plain", "not found");
			return;
		}
		String name = file.getName();
		String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		reply(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	private static void dispatch(HttpExchange exchange) throws IOException
	{
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
		String method = exchange.getRequestMethod();
		String body = method.equals("POST") ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null;
		String request = method + " http://" + host + exchange.getRequestURI() + (body != null ? " " + body : "");
		REQUESTS.add(request);
		System.out.println("server: " + request);
		if (down)
			throw new IOException("server down"); // HttpServer drops the connection unanswered

		String path = exchange.getRequestURI().getPath();
		Route route = null;
		int matched = -1;
		for (Map.Entry<String, Route> entry : ROUTES.entrySet())
		{
			if ((host + path).startsWith(entry.getKey()) && entry.getKey().length() > matched)
			{
				route = entry.getValue();
				matched = entry.getKey().length();
			}
		}
		if (route != null)
			route.answer(exchange, body);
		else if (body != null)
			reply(exchange, 200, "application/json", "{}");
		else
			serve(exchange, new File(new File(contentDir(), host), path));
	}

	/** The setup of a key the platform holds, its cache manifest given the MD5 of the manifest file it serves. */
	private static void setup(HttpExchange exchange, String appKey) throws IOException
	{
		File file = new File(contentDir(), "apps/" + appKey + ".json");
		if (!file.isFile())
		{
			reply(exchange, 404, "text/plain", "unknown app key");
			return;
		}
		JsonObject setup = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject manifest = setup.getAsJsonObject("cache_manifest");
		if (manifest != null)
		{
			URL url = new URL(manifest.get("url").getAsString());
			manifest.addProperty("hash", md5(new File(new File(contentDir(), url.getHost()), url.getPath())));
		}
		reply(exchange, 200, "application/json", setup.toString());
	}

	private static JsonElement json(String file) throws IOException
	{
		return new JsonParser().parse(new String(Files.readAllBytes(new File(contentDir(), file).toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * The church's inbox from its data file (inbox/messages.json): POST {"items":{"page":N}} answers the feed with the
	 * rows of pages 1 to N (INBOX_PAGE rows a page), a GET as page 1; GET .../feed/<n> answers message n.
	 */
	private static void inbox(HttpExchange exchange, String body) throws IOException
	{
		JsonObject inbox = json("church.example/inbox/messages.json").getAsJsonObject();
		JsonArray items = inbox.getAsJsonArray("items");
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (path.length == 4)
		{
			int n = Integer.parseInt(path[3]);
			if (n < 1 || n > items.size())
				reply(exchange, 404, "text/plain", "no such message");
			else
				reply(exchange, 200, "application/json", items.get(n - 1).toString());
			return;
		}
		int page = body == null ? 1 : new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("items").get("page").getAsInt();
		JsonArray rows = new JsonArray();
		for (int i = 0; i < items.size() && i < page * INBOX_PAGE; i++)
			rows.add(items.get(i));
		inbox.add("items", rows);
		reply(exchange, 200, "application/json", inbox.toString());
	}

	/**
	 * The sign-in service: GET ?username=U&hashedPassword=<SHA-1 hex of the password> checked against the users file
	 * (inbox/users.json); a user with a "link" is turned away with that fix link.
	 */
	private static void signIn(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String answer = "<rejected>Wrong username or password</rejected>";
		for (JsonElement element : json("church.example/inbox/users.json").getAsJsonArray())
		{
			JsonObject user = element.getAsJsonObject();
			if (user.get("username").getAsString().equals(query.get("username")) && user.get("sha1").getAsString().equals(query.get("hashedPassword")))
				answer = !user.has("link") ? "<accepted/>" : "<rejected>" + user.get("rejected").getAsString() + "</rejected><link>"
						+ user.get("link").getAsString() + "</link><linkname>" + user.get("linkname").getAsString() + "</linkname>";
		}
		reply(exchange, 200, "text/xml", "<response>" + answer + "</response>");
	}

	public static String md5(File file) throws IOException
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}

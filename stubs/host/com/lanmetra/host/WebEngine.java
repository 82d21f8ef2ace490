/*
 * Host stand-in: the phone's web engine behind android.webkit.WebView, which Robolectric's WebView shadow only
 * records. Like the engine it loads each page the app asks for (http from the server stand-in with the app's headers,
 * data: URIs, the app's assets, about:blank), keeps the back and forward history, runs a javascript: URL on the page
 * after the page's own scripts (in Rhino, a test dependency), and calls the app's WebViewClient (onPageStarted,
 * onPageFinished, onReceivedError; shouldOverrideUrlLoading for a link the user taps or a location a script moves to).
 * The page takes the frame the layout gives it. The device prints a page's visible text and taps its links. Named in
 * robolectric.properties.
 */
package com.lanmetra.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class WebEngine extends ShadowWebView
{
	private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href\\s*=\\s*\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@RealObject
	private WebView view;
	private Map<String, String> headers;
	private String page = "";

	@Implementation
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders)
	{
		if (url.startsWith("javascript:"))
		{
			script(Uri.decode(url.substring("javascript:".length())));
			return;
		}
		super.loadUrl(url, additionalHttpHeaders);
		headers = additionalHttpHeaders;
		pushEntryToHistory(url);
		load(url);
	}

	@Implementation
	protected void reload()
	{
		super.reload();
		load(getUrl());
	}

	@Implementation
	protected void goBack()
	{
		if (canGoBack())
		{
			super.goBack();
			load(getUrl());
		}
	}

	@Implementation
	protected void goForward()
	{
		if (canGoForward())
		{
			super.goForward();
			load(getUrl());
		}
	}

	@Implementation
	protected String getTitle()
	{
		Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(page);
		return title.find() ? plain(title.group(1)) : getUrl();
	}

	/** The page takes the frame the layout gives it. */
	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom)
	{
		boolean changed = view.getLeft() != left || view.getTop() != top || view.getRight() != right || view.getBottom() != bottom;
		view.setLeft(left);
		view.setTop(top);
		view.setRight(right);
		view.setBottom(bottom);
		return changed;
	}

	/** The engine takes the touches on its page, as a phone's does (a tap, a scroll). */
	@Implementation(methodName = "onTouchEvent")
	protected boolean takeTouch(MotionEvent event)
	{
		return true;
	}

	/** The engine loads after the call returns, on the main thread, and reports to the client as it goes. */
	private void load(final String url)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				WebViewClient client = client();
				client.onPageStarted(view, url, null);
				try
				{
					page = fetch(url);
				}
				catch (IOException e)
				{
					page = "";
					client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_FAILED " + e.getMessage(), url);
				}
				client.onPageFinished(view, url);
			}
		});
	}

	/** The code runs after the call returns, on the page shown, after the page's own scripts; a location it moves
	 * document.location to is followed as the page's own link. */
	private void script(final String code)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				String location = getUrl() != null ? getUrl() : "about:blank";
				Context js = Context.enter();
				try
				{
					js.setOptimizationLevel(-1);
					Scriptable scope = js.initStandardObjects();
					Scriptable document = js.newObject(scope);
					document.put("location", document, location);
					scope.put("document", scope, document);
					// Each javascript: URL runs the page's inline scripts again in a fresh scope
					// that has only document.location, where a browser runs them once at load; a
					// script with a src attribute gives its empty body, and its file is never
					// fetched.
					for (Matcher script = Pattern.compile("(?is)<script[^>]*>(.*?)</script>").matcher(page); script.find();)
						js.evaluateString(scope, script.group(1), location, 1, null);
					js.evaluateString(scope, code, "javascript:", 1, null);
					String moved = Context.toString(document.get("location", document));
					// Setting the location to the URL already shown does not navigate here, though
					// a browser would load it again.
					if (!moved.equals(location))
						follow(moved);
				}
				catch (RhinoException e)
				{
					System.err.println("script error: " + e.getMessage()); // the engine's console
				}
				finally
				{
					Context.exit();
				}
			}
		});
	}

	/** The page moves to the URL: the app's client may take it, else the engine loads it. */
	private void follow(String url)
	{
		if (!client().shouldOverrideUrlLoading(view, url))
			view.loadUrl(url);
	}

	private WebViewClient client()
	{
		return getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
	}

	private String fetch(String url) throws IOException
	{
		if (url.startsWith("about:"))
			return "";
		if (url.startsWith("data:"))
		{
			String data = url.substring(url.indexOf(',') + 1);
			// URLDecoder turns '+' into a space, where a data: URI keeps it as '+'.
			return url.substring(0, url.indexOf(',')).endsWith(";base64") ? new String(Base64.decode(data, 0), StandardCharsets.UTF_8) : URLDecoder.decode(data, "UTF-8");
		}
		if (url.startsWith("file:///android_asset/"))
		{
			try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring(22)))
			{
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		if (!url.startsWith("http:") && !url.startsWith("https:"))
			throw new IOException("net::ERR_UNKNOWN_URL_SCHEME");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (headers != null)
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		// An HTTP error status shows its error body and calls no onReceivedHttpError, which
		// WebView calls from API 23 on.
		try (InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream())
		{
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The page's visible text, a line per block, each line indented as the device prints texts. */
	public static String text(View webView)
	{
		String body = ((WebEngine) Shadow.extract(webView)).page.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", "");
		StringBuilder text = new StringBuilder();
		for (String line : body.split("(?i)<(?:br|p|div|h[1-6]|li|tr|ul|ol|table)\\b[^>]*>|</(?:p|div|h[1-6]|li|tr)>"))
		{
			String shown = plain(line);
			if (shown.length() > 0)
				text.append("  ").append(shown).append('\n');
		}
		return text.toString();
	}

	/** The user taps the link showing that text on the page; the client may take it, else the engine loads it. */
	public static boolean tapLink(View webView, String target)
	{
		WebEngine engine = (WebEngine) Shadow.extract(webView);
		Matcher link = LINK.matcher(engine.page);
		while (link.find())
		{
			if (plain(link.group(2)).equals(target))
			{
				String url = plain(link.group(1));
				if (!url.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
					url = URI.create(engine.getUrl()).resolve(url).toString();
				long now = android.os.SystemClock.uptimeMillis();
				// Both touches go to the view's centre, not to the link, and open nothing
				// themselves; follow below opens the link.
				engine.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, webView.getWidth() / 2f, webView.getHeight() / 2f, 0));
				engine.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, webView.getWidth() / 2f, webView.getHeight() / 2f, 0));
				engine.follow(url);
				return true;
			}
		}
		return false;
	}

	private static String plain(String html)
	{
		// Only these six entities are decoded, with &amp; last so that &amp;lt; gives &lt;;
		// others, such as &eacute;, stay as written.
		return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
	}
}

/*
 * Stands between a caller's EventListener and the HTTP tasks that talk to Twitter. authenticate
 * and postStatus both go through post. post builds a form-encoded POST, adds the saved token as an
 * Authorization header when there is one, and runs an HttpRequestTask with this object as its
 * listener. Answers come back through onEvent or onEventWithData. A sign-in answer that carries a
 * token is saved to the shared preferences before it is passed on, so isAuthenticated and
 * getUserName read it from there.
 */
package com.lanmetra.util;

import android.content.SharedPreferences;

import com.lanmetra.thechurchapp.TheChurchApp;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs in to Twitter with a user name and password (xAuth) and posts statuses, over the
 * service at http://api.twitter.example. The access token and screen name are kept in the app's
 * preferences. Results reach the listener as "authentication_task" and "new_status_task" events,
 * with data on success and without on failure.
 */
public class TwitterClient implements EventListener
{
	private static final String SERVICE_URL = "http://api.twitter.example";
	private static final String KEY_TOKEN = "twitterAccessToken";
	private static final String KEY_TOKEN_SECRET = "twitterAccessTokenSecret";
	private static final String KEY_SCREEN_NAME = "twitterScreenName";

	/**
	 * Receives every outcome under the same event name the request was started with.
	 */
	private final EventListener listener;
	/**
	 * Set through the setters before authenticate, and read only when authenticate builds its
	 * form.
	 */
	private String username;
	private String password;

	public TwitterClient(EventListener listener)
	{
		this.listener = listener;
	}

	public static void clearCredentials()
	{
		// commit writes synchronously, so isAuthenticated is false as soon as this returns.
		TheChurchApp.getPrefs().edit().remove(KEY_TOKEN).remove(KEY_TOKEN_SECRET).remove(KEY_SCREEN_NAME).commit();
	}

	public void setXAuthUsername(String username)
	{
		this.username = username;
	}

	public void setXAuthPassword(String password)
	{
		this.password = password;
	}

	public boolean isAuthenticated()
	{
		// Only the token decides; the secret and the screen name are not checked.
		return TheChurchApp.getPrefs().getString(KEY_TOKEN, null) != null;
	}

	public String getUserName()
	{
		return TheChurchApp.getPrefs().getString(KEY_SCREEN_NAME, null);
	}

	public void authenticate()
	{
		// A null user name or password is sent as an empty form field.
		post("/oauth/access_token", "authentication_task", "x_auth_username", username, "x_auth_password", password, "x_auth_mode", "client_auth");
	}

	public void postStatus(String status)
	{
		post("/1.1/statuses/update.json", "new_status_task", "status", status);
	}

	@Override
	public void onEvent(String event)
	{
		// A bare event means failure and is passed on unchanged.
		listener.onEvent(event);
	}

	/**
	 * A sign-in answer is form-encoded: oauth_token, oauth_token_secret and screen_name.
	 */
	@Override
	public void onEventWithData(String event, Object data)
	{
		if ("authentication_task".equals(event))
		{
			QueryResponse response = (QueryResponse) data;
			// An answer without oauth_token is reported to the listener as a bare event, meaning
			// failure, and nothing is stored.
			if (response.getParam("oauth_token") == null)
			{
				listener.onEvent(event);
				return;
			}
			SharedPreferences.Editor editor = TheChurchApp.getPrefs().edit();
			editor.putString(KEY_TOKEN, response.getParam("oauth_token"));
			editor.putString(KEY_TOKEN_SECRET, response.getParam("oauth_token_secret"));
			editor.putString(KEY_SCREEN_NAME, response.getParam("screen_name"));
			// Saved before the listener hears of the success, so a listener that calls
			// isAuthenticated already gets true.
			editor.commit();
		}
		listener.onEventWithData(event, data);
	}

	private void post(String path, String event, String... params)
	{
		try
		{
			HttpPost request = new HttpPost(SERVICE_URL + path);
			List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
			// Params come in name, value pairs; an odd trailing name is ignored and a null value
			// is sent as "".
			for (int i = 0; i + 1 < params.length; i += 2)
				form.add(new BasicNameValuePair(params[i], params[i + 1] != null ? params[i + 1] : ""));
			request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			String token = TheChurchApp.getPrefs().getString(KEY_TOKEN, null);
			// Any saved token is sent, so a sign-in made while an older token is still saved
			// carries that header too.
			if (token != null)
				request.setHeader("Authorization", String.format("OAuth oauth_token=\"%s\"", token));
			new HttpRequestTask(event, this).execute(request);
		}
		catch (Exception e)
		{
			// If the request cannot be built or started, the caller gets a bare event straight
			// away.
			listener.onEvent(event);
		}
	}
}

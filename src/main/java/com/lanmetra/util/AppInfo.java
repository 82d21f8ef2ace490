/*
 * Gathers static helpers over the application context: an install id made once and stored in
 * preferences, version and launch time, optional-library checks by class lookup, and float
 * resources. It also holds the now-playing icon that every options menu reads, plus ready-made
 * dialogs, toasts and intents for mail, SMS, dialing and the browser. Several methods are plain
 * aliases of one another.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lanmetra.thechurchapp.ErrorActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.life360church.R;

import java.util.Date;
import java.util.UUID;

/**
 * The app's identity (install id, version, icons), its float resources, and the small user
 * interactions shared by every screen: alerts, toasts, mail, phone, browser and the now-playing
 * menu item.
 */
public class AppInfo
{
	private static final String INSTALL_ID_KEY = "sapUserInstallId";
	/**
	 * Read once when the class loads, so getLaunchDate reports that moment, not the current time.
	 */
	private static final long launchTime = System.currentTimeMillis();
	/**
	 * Static and shared by all screens, so a change shows in every menu prepared afterwards.
	 */
	private static Drawable nowPlayingIcon = null;

	// APP

	public static Context getContext()
	{
		return TheChurchApp.getAppContext();
	}

	/**
	 * A random id made on first use and kept in the app's preferences.
	 */
	public static synchronized String getInstallId()
	{
		// Synchronized so that two first calls cannot each store a different id. commit writes at
		// once rather than in the background.
		SharedPreferences prefs = TheChurchApp.getPrefs();
		String id = prefs.getString(INSTALL_ID_KEY, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString(INSTALL_ID_KEY, id).commit();
		}
		return id;
	}

	/**
	 * Identifies this app install as the sender of cast media.
	 */
	public static String getAppId()
	{
		return getInstallId();
	}

	/**
	 * The install id as a positive number.
	 */
	public static long getUniqueId()
	{
		// Clears the sign bit of the UUID's upper 64 bits: -1 becomes Long.MAX_VALUE, and the same
		// install always gives the same number.
		return UUID.fromString(getInstallId()).getMostSignificantBits() & Long.MAX_VALUE;
	}

	public static String getVersion()
	{
		try
		{
			Context context = getContext();
			// String.valueOf turns a missing versionName into "null"; any lookup failure gives an
			// empty string instead.
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * The login remembered by the authentication screen, or null.
	 */
	public static String getUserId()
	{
		return TheChurchApp.getPrefs().getString("authUsername", null);
	}

	public static long now()
	{
		return System.currentTimeMillis();
	}

	public static Date getCurrentDate()
	{
		return new Date(now());
	}

	public static Date getLaunchDate()
	{
		return new Date(launchTime);
	}

	public static boolean isPushSupported(Context context)
	{
		// Support is judged only by whether the messaging library's class can be loaded.
		return hasClass("com.google.android.gms.gcm.GoogleCloudMessaging");
	}

	public static boolean isCastEnabled(Context context)
	{
		return hasClass("com.google.android.gms.cast.framework.CastContext");
	}

	public static void logEvent(String message)
	{
		EventLogger.logEvent("AppInfo", message);
	}

	// RESOURCES

	/**
	 * Reads a float kept as an id resource: {@code <item type="id" name="x" format="float">0.9</item>}.
	 */
	public static float getFloat(int id)
	{
		TypedValue value = new TypedValue();
		// true resolves references, so an item that points at another float still reads its final
		// value.
		getContext().getResources().getValue(id, value, true);
		return value.getFloat();
	}

	public static float getResourceFloat(int id)
	{
		return getFloat(id);
	}

	public static float getContentRatio(int id)
	{
		return getFloat(id);
	}

	public static int getIconResId()
	{
		return R.mipmap.icon;
	}

	public static int getNotificationIconId()
	{
		return getIconResId();
	}

	public static int getActionBarLogo()
	{
		return getIconResId();
	}

	// NOW PLAYING

	/**
	 * Sets the icon of the now-playing menu item; null hides the item (no audio loaded).
	 */
	public static void setNowPlayingIcon(Drawable icon)
	{
		nowPlayingIcon = icon;
		Activity activity = TheChurchApp.getActivity();
		// Invalidating makes the current activity rebuild its options menu. With no current
		// activity, the new icon is used the next time a menu is prepared.
		if (activity != null)
			activity.invalidateOptionsMenu();
	}

	public static void prepareMenu(Menu menu, Activity activity)
	{
		MenuItem item = menu.findItem(R.id.nowPlayingButton);
		if (item == null)
		{
			// Added only when the menu lacks it, so repeated calls reuse one item.
			item = menu.add(Menu.NONE, R.id.nowPlayingButton, Menu.NONE, R.string.nowplaying_button);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		item.setIcon(nowPlayingIcon);
		// A null icon hides the item instead of removing it.
		item.setVisible(nowPlayingIcon != null);
	}

	public static void prepareOptionsMenu(Menu menu, Activity activity)
	{
		prepareMenu(menu, activity);
	}

	public static void configureMenu(Menu menu, Activity activity)
	{
		prepareMenu(menu, activity);
	}

	// MESSAGES

	public static void showAlert(Context context, String message)
	{
		showAlert(context, null, message);
	}

	public static void showAlert(Context context, String title, String message)
	{
		// A null title shows the dialog without one, and the OK button only dismisses it.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showToast(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void showMessage(Context context, String message)
	{
		showToast(context, message);
	}

	/**
	 * The fatal error screen, without the app menu (there is no structure to show).
	 */
	public static void showError(Activity activity)
	{
		activity.startActivity(new Intent(activity, ErrorActivity.class).putExtra("showOptionsMenu", false));
	}

	public static void showSoftKeyboard(View view, Context context)
	{
		// Focus comes first because the keyboard attaches to the focused view.
		view.requestFocus();
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	// INTENTS

	public static Intent createEmailIntent(Context context, String body)
	{
		// Builds a mail draft with only a body: no address and no subject.
		return createEmailIntent(null, null, body);
	}

	public static Intent createMessageIntent(Context context, String body)
	{
		// smsto: without a number lets the user pick the recipient, and the text goes in the
		// sms_body extra.
		return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", body);
	}

	public static Intent createSmsIntent(Context context, String body)
	{
		return createMessageIntent(context, body);
	}

	public static void shareByEmail(Context context, String subject, String url)
	{
		startEmail(context, createEmailIntent(null, subject, url));
	}

	public static void sendEmail(Context context, String address, String subject)
	{
		startEmail(context, createEmailIntent(address, subject, null));
	}

	public static void openInBrowser(Context context, String url)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void callPhone(Context context, String number)
	{
		// ACTION_DIAL only fills in the dialer and the user still places the call, so no call
		// permission is needed.
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	public static void callNumber(Context context, String number)
	{
		callPhone(context, number);
	}

	// PRIVATE

	private static Intent createEmailIntent(String address, String subject, String body)
	{
		// A non-null address goes both into the mailto URI, encoded, and into EXTRA_EMAIL. Null
		// gives a bare mailto: with no recipient extra.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address != null ? Uri.encode(address) : "")));
		if (address != null)
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		return intent;
	}

	private static void startEmail(Context context, Intent intent)
	{
		// Wrapped in a chooser titled by R.string.email_chooser, so the user picks the mail app
		// each time.
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_chooser)));
	}

	private static boolean hasClass(String name)
	{
		try
		{
			Class.forName(name);
			return true;
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
	}
}

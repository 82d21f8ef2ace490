/*
 * Turns the rows of a parsed feed into the app's dynamic launcher shortcuts. Once parsing fills
 * rows, onParseCompleted passes them to publishShortcuts, but only on devices at API 25 or later.
 * Each usable row becomes one shortcut. Its intent opens SplashActivity with a view URI that
 * carries the row handler's JSON, Base64-encoded. The finished list replaces any dynamic set
 * published earlier.
 */
package com.lanmetra.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Publishes the app's launcher shortcuts (Android 7.1 and later) from the cached "app_shortcuts"
 * feed, {"items":[rows]}. Each shortcut opens its row's handler through the deep link that
 * SplashActivity reads: sapyourappkey://sap/[base64url of the handler's JSON].
 */
public class AppShortcutManager extends ActionHandler
{
	private static final String KEY_APP_SHORTCUTS = "app_shortcuts";

	/**
	 * Created lazily by getInstance, so every caller shares this object and its rows.
	 */
	private static AppShortcutManager instance = null;

	/**
	 * Filled from the feed's items array, and null until that happens, which onParseCompleted
	 * checks before publishing.
	 */
	@Expose
	@SerializedName("items")
	public ArrayList<TableRow> rows;

	public static AppShortcutManager getInstance()
	{
		if (instance == null)
			instance = new AppShortcutManager();
		return instance;
	}

	private AppShortcutManager()
	{
		// The constructor only sets the cache key under which the base class keeps this feed.
		feedCacheKey = KEY_APP_SHORTCUTS;
	}

	@Override
	protected void onParseCompleted()
	{
		super.onParseCompleted();
		// ShortcutManager exists from API 25 (N_MR1), so nothing is published on older devices or
		// when there are no rows.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && rows != null)
			publishShortcuts(AppInfo.getContext());
	}

	@TargetApi(Build.VERSION_CODES.N_MR1)
	private void publishShortcuts(Context context)
	{
		ShortcutManager manager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
		List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
		for (TableRow row : rows)
		{
			ActionHandler handler = row.getHandler();
			// Rows with no handler or a blank name are skipped. Once the list holds the launcher's
			// per-activity maximum, every later row is skipped too, so with a limit of 4 only the
			// first four usable rows become shortcuts.
			if (handler == null || !StringUtils.hasText(row.getName()) || shortcuts.size() >= manager.getMaxShortcutCountPerActivity())
				continue;
			// URL_SAFE keeps '+' and '/' out of the encoded JSON so it fits in one path segment,
			// and NO_WRAP keeps line breaks out of it.
			String json = Base64.encodeToString(handler.toJson().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
			Uri link = new Uri.Builder().scheme("sapyourappkey").authority("sap").appendPath(json).build();
			// Ids are shortcut0, shortcut1, and so on, by position in the list, so a later publish
			// reuses the same ids.
			shortcuts.add(new ShortcutInfo.Builder(context, "shortcut" + shortcuts.size())
					.setShortLabel(row.getName())
					.setIcon(Icon.createWithResource(context, AppInfo.getIconResId()))
					.setIntent(new Intent(Intent.ACTION_VIEW, link, context, SplashActivity.class))
					.build());
		}
		// Replaces the whole dynamic set, so an empty list clears the shortcuts published before.
		manager.setDynamicShortcuts(shortcuts);
	}
}

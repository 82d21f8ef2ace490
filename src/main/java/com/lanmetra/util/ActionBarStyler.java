/*
 * style sets the bar's background from the current app instance's color and adds the fading title
 * view once. It then switches the bar to show that custom view in place of its own title. apply
 * only forwards to style.
 */
package com.lanmetra.util;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.widgets.FadingTextView;

/**
 * Styles an activity's support action bar: the app's header color as its background, and the
 * title shown in a FadingTextView (R.id.actionbar_title) in place of the built-in title.
 */
public class ActionBarStyler
{
	public static void style(AppCompatActivity activity)
	{
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar == null)
			return;

		int color = ApplicationInstance.getCurrentInstance().getParsedColor();
		// A color of 0 leaves the bar's own background in place.
		if (color != 0)
			actionBar.setBackgroundDrawable(new ColorDrawable(color));

		// This lookup keeps repeated calls from adding a second title view; an existing title
		// keeps its earlier text.
		if (activity.findViewById(R.id.actionbar_title) == null)
		{
			FadingTextView title = new FadingTextView(activity);
			title.setId(R.id.actionbar_title);
			title.setText(activity.getTitle().toString());
			actionBar.setCustomView(title, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));
		}
		actionBar.setDisplayShowCustomEnabled(true);
		// Hides the built-in title so that the text is not shown twice.
		actionBar.setDisplayShowTitleEnabled(false);
		// The navigation button: up, or the app menu's toggle at home (MainActivity turns it off without a menu).
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	public static void apply(AppCompatActivity activity)
	{
		style(activity);
	}
}

/*
 * A touch listener that runs timed actions on the main looper while a view is held down.
 * ACTION_DOWN schedules a runnable that repeats itself; UP or CANCEL removes it. The
 * longTouchFired flag, set by that runnable, decides whether a release also counts as a click.
 * Every event is consumed, so the view's own click handling never runs.
 */
package com.lanmetra.util;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells a tap from a hold: a hold of LONG_TOUCH_TIME ms fires onLongTouchAction, again every
 * LONG_TOUCH_ACTION_INTERVAL ms while held (0: once); a release fires onTouchUp, plus onClick when
 * no long action fired.
 */
public abstract class LongTouchListener implements View.OnTouchListener
{
	/**
	 * Both delays are public. The hold time is read at each press and the interval at each repeat,
	 * so a change takes effect from then on.
	 */
	public long LONG_TOUCH_TIME = ViewConfiguration.getLongPressTimeout();
	public long LONG_TOUCH_ACTION_INTERVAL = 250L;

	private final Handler handler;
	private Runnable longTouch = null;
	private boolean longTouchFired = false;

	public LongTouchListener(Context context)
	{
		handler = new Handler(context.getMainLooper());
	}

	public abstract void onTouchDown(View view);

	public abstract void onTouchUp(View view);

	public abstract void onClick(View view);

	public abstract void onLongTouchAction(View view);

	@Override
	public boolean onTouch(final View view, MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				// Removes any runnable left from an earlier press before replacing it, so two
				// presses never repeat at the same time.
				handler.removeCallbacks(longTouch);
				longTouchFired = false;
				onTouchDown(view);
				longTouch = new Runnable()
				{
					@Override
					public void run()
					{
						longTouchFired = true;
						onLongTouchAction(view);
						// The runnable reposts itself to repeat: with the defaults, the first
						// action fires at the system long-press timeout and then every 250 ms
						// until release.
						if (LONG_TOUCH_ACTION_INTERVAL > 0)
							handler.postDelayed(this, LONG_TOUCH_ACTION_INTERVAL);
					}
				};
				handler.postDelayed(longTouch, LONG_TOUCH_TIME);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(longTouch);
				onTouchUp(view);
				// CANCEL ends the hold without a click, and an UP that follows a long action gives
				// no click either.
				if (event.getActionMasked() == MotionEvent.ACTION_UP && !longTouchFired)
					onClick(view);
				break;
		}
		return true;
	}
}

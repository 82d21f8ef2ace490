/*
 * Feeds every touch to a GestureDetector, which passes confirmed single taps to the
 * ContentDelegate. Each scroll change becomes a wanted bar state, sent to the same delegate along
 * with the menu button. Without a delegate, the WebView still handles taps and scrolls, but
 * nothing is reported and lastKnownState stays unchanged.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView for one reader page that tells its delegate about taps and scrolling: scrolling back up
 * (or reaching the top) asks for the bars to show, scrolling down for them to hide.
 */
public class ReaderWebView extends WebView
{
    private ReaderPagerAdapter.ContentDelegate itemContentDelegate = null;
    /**
     * The bars start hidden once a page is ready, so only a change to shown is reported first.
     */
    private boolean lastKnownState = false;
    private final GestureDetector tapDetector;

    public ReaderWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                if (itemContentDelegate != null)
                {
                    itemContentDelegate.onContentTapped();
                }
                // Returning false leaves the gesture unconsumed, and onTouchEvent ignores the
                // detector's result anyway.
                return false;
            }
        });
    }

    public void setItemContentDelegate(ReaderPagerAdapter.ContentDelegate itemContentDelegate)
    {
        this.itemContentDelegate = itemContentDelegate;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        tapDetector.onTouchEvent(event);
        // The event still goes to the WebView, so links and scrolling keep working; the detector
        // only watches.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop)
    {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // Scrolling from 100 to 150 gives false, meaning hide. Scrolling from 150 to 120, or
        // reaching 0, gives true, meaning show.
        boolean show = top < oldTop || top == 0;
        // Reported only when the direction changes, not for every scrolled pixel.
        if (itemContentDelegate != null && show != lastKnownState)
        {
            lastKnownState = show;
            itemContentDelegate.onActionBarToggled(show);
            // Only a change to shown also reports the menu button; a change to hidden calls the
            // toggle alone.
            if (show)
            {
                itemContentDelegate.onMenuButtonShown();
            }
        }
    }
}

/*
 * Hosts the inbox screen: the first time it is created it builds an InboxHandler, takes that
 * handler's list fragment, starts the feed load and then shows the fragment.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.os.Bundle;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;

public class InboxActivity extends FragmentHostActivity
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup runs only while the inherited handler is still null, so an activity that already
        // has one does not build or load a second handler.
        if (handler == null)
        {
            initHandler();
        }
    }

    private void initHandler()
    {
        handler = new InboxHandler();
        final HandlerFragment fragment = handler.getFragment();
        handler.loadData();
        displayFragment(fragment);
    }
}

/*
 * Describes one inbox message for the detail screen. It adds a serialized date to the inherited
 * detail fields, lazily creates one InboxDetailFragment tied to itself, and points its intent at
 * InboxActivity.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.detail.DetailHandler;

import java.util.Date;

public class InboxDetailHandler extends DetailHandler
{
    private static final String TAG = "InboxHandler";

    /**
     * Shown in the detail screen through InboxHandler.getDateText, as a time when it is today and
     * as a date otherwise.
     */
    @Expose public Date date;

    public InboxDetailHandler()
    {
        super();
        type = HandlerType.InboxDetail;
    }

    @Override
    public HandlerFragment getFragment()
    {
        if (fragment == null)
        {
            // Created once and reused, so repeated calls return the same fragment.
            fragment = new InboxDetailFragment(this);
        }

        return fragment;
    }

    @Override
    public Intent getIntent(final Context context)
    {
        final Intent intent = super.getIntent(context);
        intent.setClass(context, InboxActivity.class);
        return intent;
    }
}

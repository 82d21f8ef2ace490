/*
 * Lets a caller take over a navigation handler's load results by registering an ActionCallback.
 * While a callback is set, a load error or a finished parse updates dataState and calls the
 * callback's onFailure or onSuccess instead of the superclass handling, so the fragment steps in
 * NavigationHandler are skipped. With no callback, the superclass runs as usual. The title is also
 * carried through parcels, written after the superclass fields.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.util.Log;

import com.lanmetra.thechurchapp.api.ActionCallback;

public class FragmentCompatNavigationHandler extends NavigationHandler
{
    public static final String TAG = "FragmentCompatNavigationHandler";

    private ActionCallback fragmentCompatCallback = null;

    @Override
    public void FeedLoadError(Exception e)
    {
        if (fragmentCompatCallback != null)
        {
            this.dataState = DataState.DOWNLOAD_FAILED;
            e.printStackTrace();
            Log.e(TAG, "Feed Load Error: " + e.toString());
            fragmentCompatCallback.onFailure();
        }
        else
        {
            super.FeedLoadError(e);
        }
    }

    @Override
    public Intent getIntent(Context context)
    {
        Intent intent = super.getIntent(context);
        if (hasData())
        {
            intent.putExtra(KEY_HANDLER_PARCEL, this);
        }
        return intent;
    }

    @Override
    protected void onParseCompleted()
    {
        Log.d(TAG, "Parse completed");
        if (fragmentCompatCallback != null)
        {
            this.dataState = DataState.DOWNLOAD_COMPLETE;
            fragmentCompatCallback.onSuccess();
        }
        else
        {
            super.onParseCompleted();
        }
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        // The title must be read from the same position writeToParcel writes it, after all
        // superclass fields; setTitle also creates the header if there is none.
        setTitle(in.readString());
    }

    public void setHandlerFragmentCompatCallback(ActionCallback actionCallback)
    {
        this.fragmentCompatCallback = actionCallback;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        out.writeString(getTitle());
    }
}

/*
 * Adds nothing to TableFragment but the click-listener role and two constructors; onClick is left
 * to subclasses.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;

/**
 * Table fragment whose rows are cells that report taps through View.OnClickListener; the row
 * adapter clears the list's own item click listener.
 */
public abstract class ReaderTableFragment extends TableFragment implements View.OnClickListener
{
    /**
     * Empty public constructor that the system uses when it recreates the fragment.
     */
    public ReaderTableFragment()
    {
    }

    /**
     * The lint check expects fragments to have only the default constructor; this one passes the
     * handler in directly.
     */
    @SuppressLint("ValidFragment")
    public ReaderTableFragment(NavigationHandler navigationHandler)
    {
        super(navigationHandler);
    }
}

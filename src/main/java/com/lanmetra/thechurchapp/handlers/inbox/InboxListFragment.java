/*
 * Shows the inbox rows in a list, with a footer button that loads the next page and extra disabled
 * and empty states. onCreateView appends the two extra views to the inherited viewStates.
 * initializeContent loads the saved read time before the rows are drawn. InboxHandler calls
 * refreshItems after each later page, and the footer is then rebuilt from canLoadMore. onResume
 * reloads when the notification setting changed.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ViewUtil;

public class InboxListFragment extends TableFragment
{
    // ======================================================================
    private InboxRowAdapter rowAdapter = null;
    /**
     * The same object as the inherited handler, cast once; it is null when the no-argument
     * constructor is used.
     */
    private InboxHandler inboxHandler = null;
    /**
     * Kept so updateFooter can remove the current footer before it adds a new one.
     */
    private View footerView = null;

    // ======================================================================
    public InboxListFragment()
    {
        super();
        inboxHandler = null;
    }

    public InboxListFragment(final NavigationHandler handler)
    {
        super(handler);

        inboxHandler = (InboxHandler) handler;
    }

    // ======================================================================
    private View createFooter()
    {
        // A new footer is built each time, so it always starts with the button visible and the
        // spinner hidden.
        final ViewGroup root = (ViewGroup) ViewUtil.inflateLayout(R.layout.inbox_list_footer, null, getActivity());

        // show more button
        final Button button = (Button) root.findViewById(R.id.show_more_button);

        // loading indicator
        final ProgressBar loadingIndicator = (ProgressBar) root.findViewById(R.id.show_more_loading);

        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {
                inboxHandler.loadMore();
                // The button is swapped for the spinner until the page loads or fails;
                // refreshItems then builds a new footer.
                ViewUtil.fadeVisibility(button, false, getActivity());
                ViewUtil.fadeVisibility(loadingIndicator, true, getActivity());
            }
        });

        // set initial values
        button.setVisibility(View.VISIBLE);
        // INVISIBLE, not GONE, so the spinner keeps its space and the footer height does not jump.
        loadingIndicator.setVisibility(View.INVISIBLE);

        return root;
    }

    // ======================================================================
    private void updateFooter()
    {
        if (getListView() != null)
        {
            // Removes the stored footer whenever the list has any footer, so no more than one
            // show-more footer is ever attached.
            if (getListView().getFooterViewsCount() > 0)
            {
                getListView().removeFooterView(footerView);
            }

            footerView = inboxHandler.canLoadMore ? createFooter() : null;
            if (footerView != null)
            {
                // The footer is added as not selectable, so taps on it reach only the button.
                getListView().addFooterView(footerView, null, false);
            }
        }
    }

    // ======================================================================
    public void showDisabledState()
    {
        // disabled view state
        setViewState(3);
    }

    // ======================================================================
    public void showEmptyState()
    {
        // empty view state
        setViewState(4);
    }

    // ======================================================================
    public void refreshItems()
    {
        rowAdapter.setItems(inboxHandler.tableRows);
        updateFooter();
    }

    // ======================================================================
    @Override
    public int getLayoutResourceId()
    {
        return R.layout.inbox;
    }

    // ======================================================================
    @Override
    public int getRowLayoutResourceId()
    {
        return R.layout.inbox_row;
    }

    // ======================================================================
    @Override
    public void initializeContent()
    {
        if (inboxHandler != null)
        {
            // The saved read time must be loaded before the base class fills the rows, because
            // each row compares its date with it.
            InboxHandler.loadSavedReadTime();
            updateFooter();
        }

        super.initializeContent();
    }

    // ======================================================================
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState)
    {
        final View view = super.onCreateView(inflater, parent, savedInstanceState);

        // Add disabled state to viewStates
        final ViewGroup disabledView = (ViewGroup) inflater.inflate(R.layout.inbox_error_disabled, null);
        final Button button = (Button) disabledView.findViewById(R.id.edit_settings_button);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // Opens the settings screen with the handler's settingsUrl.
                NavigationHandler.CreateHandler("settings", inboxHandler.settingsUrl).navigate(getActivity());
            }
        });
        if (inboxHandler == null || inboxHandler.settingsUrl == null)
        {
            // With no handler or no settings URL the button has nothing to open, so it is hidden.
            button.setVisibility(View.GONE);
        }

        // Appended after the inherited states, this becomes index 3, which showDisabledState
        // selects; the empty view below becomes index 4.
        viewStates.addView(disabledView);

        // Add empty state to viewStates
        final View emptyView = inflater.inflate(R.layout.inbox_error_empty, null);
        viewStates.addView(emptyView);

        // Applies currentViewState again now that indexes 3 and 4 exist, so a state chosen before
        // the views were added is shown.
        viewStates.setDisplayedChild(currentViewState);

        return view;
    }

    // ======================================================================
    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads only when the notification setting differs from the one last loaded with.
        // Turning it on fetches data, and turning it off shows the disabled state.
        if (inboxHandler != null && inboxHandler.inboxEnabled != SettingsHandler.notificationsEnabled())
        {
            handler.loadData();
        }
    }

    // ======================================================================
    @Override
    protected void setupTableRowAdapter()
    {
        // No adapter is created while the handler has no rows.
        if (inboxHandler.tableRows != null)
        {
            rowAdapter = new InboxRowAdapter<>(getActivity(), getRowLayoutResourceId(), inboxHandler.tableRows);
            setListAdapter(rowAdapter);
        }
    }
}

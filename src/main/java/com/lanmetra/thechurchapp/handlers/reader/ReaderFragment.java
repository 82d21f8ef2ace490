/*
 * Hosts the reader screen: a ViewPager shows one post per page, and a right-side drawer list shows
 * the same rows, with the shared ReaderHandler keeping the selected index and read state. Choosing
 * a row in the drawer or swiping the pager both go through the same steps: the old row is marked
 * read and restyled, selectedIndex is updated, and the new row is restyled and scrolled into view.
 * The action bar and drawer button hide themselves three seconds after they are shown, driven by
 * delayed messages on a weak-referenced Handler. initializeContent must run before any click or
 * page change, since it creates the pager adapter and finds the drawer.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.appMenu.AppMenuController;

import java.lang.ref.WeakReference;

public class ReaderFragment extends ReaderTableFragment implements ReaderPagerAdapter.ContentDelegate, ReaderRowAdapter.RowSetupListener
{
    /**
     * Posts the delayed hide messages; scheduleAutoHide and cancelAutoHide add and remove messages
     * 1 and 2 here.
     */
    private Handler messageHandler = new HideMessageHandler(this);

    /**
     * Becomes true once the share submenu is prepared; from then on onPageReady no longer hides
     * the action bar and drawer button.
     */
    private boolean shareInProgress = false;

    private DrawerLayout drawerLayout = null;
    /**
     * Survives a rebuild of the content view, so initializeContent can reopen a drawer that was
     * open before.
     */
    private boolean drawerOpen = false;
    private ReaderRowAdapter rowAdapter = null;
    private ReaderHandler readerHandler = null;
    private SharingData sharingData = null;

    public ReaderFragment()
    {
    }

    @SuppressLint("ValidFragment")
    public ReaderFragment(NavigationHandler navigationHandler)
    {
        super(navigationHandler);

        // Same handler as the base class's, kept here typed as ReaderHandler
        this.readerHandler = (ReaderHandler)navigationHandler;
    }


    /**
     * Holds the fragment only weakly, so a message still waiting its three seconds does not keep a
     * closed fragment alive; if the fragment is gone, the message is dropped.
     */
    private static class HideMessageHandler extends Handler
    {
        private final WeakReference<ReaderFragment> owner;

        HideMessageHandler(ReaderFragment owner)
        {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final ReaderFragment fragment = owner.get();
            if (fragment != null)
            {
                switch (msg.what)
                {
                    case 1:
                        fragment.setActionBarVisible(false);
                        break;
                    case 2:
                        fragment.setDrawerMenuButtonVisible(false);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * A negative index means no row was selected, so nothing is marked. The row's view is restyled
     * only if it is on screen; its read flag is set either way.
     */
    private void markItemUnselected(int indexToUnselect)
    {
        if (indexToUnselect >= 0)
        {
            TableRow itemToUnselect = this.readerHandler.tableRows.get(indexToUnselect);
            this.readerHandler.setItemRead(itemToUnselect);

            View cellFrame = findCellFrame(indexToUnselect);
            updateRowStyle(cellFrame, itemToUnselect, false);
        }
    }

    /**
     * A row that is read and not selected has its name, date and alt text at half alpha. A
     * selected row and an unread row stay fully opaque. The container is reset to full alpha in
     * every case. A null frame, for an off-screen row, is ignored.
     */
    private void updateRowStyle(View cellFrame, TableRow tableRow, boolean isSelected)
    {
        if (cellFrame != null)
        {
            boolean fadeRead = !isSelected && this.readerHandler.isItemRead(tableRow);
            final int[] childIds = new int[] { R.id.row_name, R.id.row_date, R.id.row_alt };

            for (int childIndex : childIds)
            {
                View childView = cellFrame.findViewById(childIndex);
                ViewUtil.setViewAlpha(childView, fadeRead ? 0.5f : 1f);
            }

            cellFrame.setSelected(isSelected);
            ViewUtil.setViewAlpha(cellFrame.findViewById(R.id.cell_container), 1f);
        }
    }

    /**
     * Only visible positions have child views, and children are indexed from the first visible
     * position: with positions 10–15 on screen, index 12 maps to child 2. Any other index returns
     * null.
     */
    private View findCellFrame(int index)
    {
        View cellFrame = null;

        ListView listView = getListView();

        if (listView != null && listView.getFirstVisiblePosition() <= index && index <= listView.getLastVisiblePosition())
        {
            View cell = listView.getChildAt(index - listView.getFirstVisiblePosition());
            if (cell != null)
            {
                cellFrame = cell.findViewById(R.id.cell_frame_1);
            }
        }
        return cellFrame;
    }

    private void setDrawerMenuButtonVisible(boolean visible)
    {
        ViewUtil.fadeVisibility(findViewById(R.id.drawer_menu_button), visible, getActivity());
    }

    @Override
    public int getBackgroundResourceId()
    {
        return R.color.table_drawer_background;
    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.table_drawer;
    }

    @Override
    public void initializeContent()
    {
        // Puts the list scroll at the selected row's share of the list, e.g. row 5 of 20 gives
        // 0.25; this happens before the base initialisation runs. An empty list divides by zero in
        // float, which gives NaN or Infinity, not an exception.
        this.scrollRatio = this.readerHandler.selectedIndex / (float)this.readerHandler.tableRows.size();
        super.initializeContent();

        ReaderPagerAdapter adapter = new ReaderPagerAdapter(getActivity(), this.readerHandler);
        adapter.setContentDelegate(this);
        ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        // Opens straight on the selected row without animation, and the page listener is added
        // only after that, so this first jump does not count as a user page change.
        viewPager.setCurrentItem(this.readerHandler.selectedIndex, false);
        viewPager.addOnPageChangeListener(createPageChangeListener());

        View button = findViewById(R.id.drawer_menu_button);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        if (this.contentRootView instanceof DrawerLayout)
        {
            this.drawerLayout = (DrawerLayout)this.contentRootView;
            // With the drawer locked closed it cannot be swiped open; only the drawer button opens
            // it, via openDrawer in onClick.
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            this.drawerLayout.setScrimColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.table_drawer_scrim));
            this.drawerLayout.setDrawerShadow(R.drawable.shadow_drawermenu_left, Gravity.RIGHT);
            this.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener()
            {
                @Override
                public void onDrawerOpened(View drawerView)
                {
                    drawerOpen = true;
                    // While the reader's drawer is open, the app-wide menu drawer is locked so the
                    // two do not compete for gestures.
                    AppMenuController.setDrawerLocked(getActivity(), true);
                }

                @Override
                public void onDrawerClosed(View drawerView)
                {
                    drawerOpen = false;
                    AppMenuController.setDrawerLocked(getActivity(), false);
                }
            });
            this.drawerLayout.setFocusableInTouchMode(false);

            if (this.drawerOpen)
            {
                this.drawerLayout.openDrawer(Gravity.RIGHT);
            }
        }
        else
        {
            this.drawerLayout = null;
        }

        // In landscape the reading area starts without the action bar.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            this.setActionBarVisible(false);
        }
    }

    @Override
    public boolean onBackKeyPressed()
    {
        // Returns true only when it closed an open drawer, which tells the caller the back press
        // was consumed.
        if (this.drawerLayout != null && this.drawerLayout.isDrawerOpen(Gravity.RIGHT))
        {
            this.drawerLayout.closeDrawers();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view)
    {
        // Row taps carry their TableRow as the view tag. Tapping the row that is already selected
        // does not change the selection but still closes the drawer.
        if (canClickItem(view))
        {
            TableRow tableRow = (TableRow)view.getTag();

            int pressedIndex = this.readerHandler.tableRows.indexOf(tableRow);
            if (pressedIndex != this.readerHandler.selectedIndex)
            {
                int indexToUnselect = this.readerHandler.selectedIndex;
                markItemUnselected(indexToUnselect);

                this.readerHandler.selectedIndex = pressedIndex;
                this.readerHandler.setItemRead(tableRow);

                // Styles the tapped view as selected and scrolls the list to it, since
                // selectedIndex already points at it.
                onRowViewSetup(this.readerHandler.selectedIndex, view, tableRow);

                if (this.rowAdapter != null)
                {
                    ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
                    if (viewPager != null)
                    {
                        // Jump without scrolling to items that are not neighbours of the previous one
                        if (Math.abs(this.readerHandler.selectedIndex - indexToUnselect) > 1)
                        {
                            viewPager.setCurrentItem(pressedIndex, false);
                        }
                        else
                        {
                            viewPager.setCurrentItem(pressedIndex);
                        }
                    }

                    this.lastItemClickTimestamp -= 1500;
                }
            }

            if (this.drawerLayout != null)
            {
                this.drawerLayout.closeDrawers();
            }
        }
        else if (view.getId() == R.id.drawer_menu_button && this.drawerLayout != null)
        {
            cancelAutoHide();
            setActionBarVisible(false);
            this.drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    private ViewPager.SimpleOnPageChangeListener createPageChangeListener()
    {
        return new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // Does the same steps as a row tap when the user swipes. The new row may be off
                // screen, so findCellFrame can return null; updateRowStyle then skips styling, but
                // the list is still scrolled to the row.
                int indexToUnselect = readerHandler.selectedIndex;
                markItemUnselected(indexToUnselect);

                TableRow tableRow = readerHandler.tableRows.get(position);
                readerHandler.selectedIndex = position;
                readerHandler.setItemRead(tableRow);

                onRowViewSetup(readerHandler.selectedIndex, findCellFrame(position), tableRow);
                onItemChanged();
            }
        };
    }

    private boolean isActionBarShowing()
    {
        // False when the host is not a FullscreenFragmentActivity, so onContentTapped will then
        // always ask to show the bar.
        return (getActivity() instanceof FullscreenFragmentActivity) && ((FullscreenFragmentActivity)getActivity()).isActionBarShowing();
    }

    @Override
    public void onPageReady()
    {
        if (!this.shareInProgress)
        {
            setActionBarVisible(false);
            setDrawerMenuButtonVisible(false);
        }
    }

    @Override
    public void onRowSelected(TableRow rowObject)
    {
        if (rowObject.getHandler() != null)
        {
            BrowserContentHandler contentHandler = (BrowserContentHandler)rowObject.getHandler();
            // A handler with no title text clears the title instead of keeping the previous row's
            // title.
            setTitle(StringUtils.hasText(contentHandler.title) ? contentHandler.title : "");

            // Compares references, so the options menu, and with it the share action, is rebuilt
            // only when the selected row brings different sharing data.
            if (this.sharingData != contentHandler.sharingData)
            {
                this.sharingData = contentHandler.sharingData;
                refreshOptionsMenu();
            }
        }
    }

    @Override
    public void onActionBarToggled(boolean lastKnownState)
    {
        setActionBarVisible(lastKnownState);
        scheduleAutoHide();
    }

    @Override
    public void onMenuButtonShown()
    {
        setDrawerMenuButtonVisible(true);
        scheduleAutoHide();
    }

    public void setActionBarVisible(boolean isVisible)
    {
        if (getActivity() instanceof FullscreenFragmentActivity)
        {
            ((FullscreenFragmentActivity)getActivity()).showActionBar(isVisible);
        }
    }

    @Override
    public void onContentTapped()
    {
        // Each tap flips both bars together to the opposite of the action bar's current state, and
        // then restarts the hide timer.
        boolean isVisible = !isActionBarShowing();

        setActionBarVisible(isVisible);
        setDrawerMenuButtonVisible(isVisible);
        scheduleAutoHide();
    }

    public void scheduleAutoHide()
    {
        // Cancelling first means repeated calls restart the three-second countdown instead of
        // stacking messages.
        cancelAutoHide();

        if (this.messageHandler != null)
        {
            Message actionBarMessage = this.messageHandler.obtainMessage(1);
            this.messageHandler.sendMessageDelayed(actionBarMessage, 3000);

            Message drawerButtonMessage = this.messageHandler.obtainMessage(2);
            this.messageHandler.sendMessageDelayed(drawerButtonMessage, 3000);
        }
    }

    public void cancelAutoHide()
    {
        this.messageHandler.removeMessages(1);
        this.messageHandler.removeMessages(2);
    }

    public void onItemChanged()
    {
        // After a page change only the drawer button is shown, and it hides again three seconds
        // later.
        setActionBarVisible(false);
        setDrawerMenuButtonVisible(true);
        scheduleAutoHide();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Builds the share action from the current row's sharing data; the listener stops
        // auto-hide so the bars stay up while the share submenu is open.
        TCAShareActionProvider.setup(getActivity(), menu, this.sharingData, createShareListener());
    }

    private TCAShareActionProvider.OnPreparedSubMenuListener createShareListener()
    {
        return new TCAShareActionProvider.OnPreparedSubMenuListener()
        {
            @Override
            public void onPrepared()
            {
                shareInProgress = true;
                cancelAutoHide();
            }
        };
    }

    @Override
    protected void setupTableRowAdapter()
    {
        // With no rows no adapter is created, and rowAdapter stays null; onClick then skips moving
        // the pager.
        if (this.readerHandler.tableRows != null)
        {
            this.rowAdapter = new ReaderRowAdapter<TableRow>(getActivity(), getListView(), this, getRowLayoutResourceId(), this.readerHandler.tableRows);
            this.rowAdapter.setRowSetupListener(this);
            setListAdapter(this.rowAdapter);
        }
    }

    @Override
    public void onRowViewSetup(int index, View rowView, TableRow tableRow)
    {
        // Called by the row adapter each time a row view is bound, and by this class on selection
        // changes, so a row's style always matches the current selectedIndex.
        boolean isSelected = index == this.readerHandler.selectedIndex;
        updateRowStyle(rowView, tableRow, isSelected);

        if (isSelected && getListView() != null)
        {
            getListView().smoothScrollToPosition(index);
        }
    }
}

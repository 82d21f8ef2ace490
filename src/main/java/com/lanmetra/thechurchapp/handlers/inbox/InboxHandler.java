/*
 * Loads the inbox feed page by page and keeps the shared read time that marks messages as read.
 * loadData first checks whether notifications are on and shows the disabled state when they are
 * off. Page 1 goes through the inherited table loading; loadMore asks for the next page with a
 * JSON body and refreshes the list fragment when it arrives. parseJson sets canLoadMore, which the
 * fragment reads to decide whether to show the show-more footer. lastReadTime is static, so every
 * handler, fragment and row adapter shares it.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.text.format.DateUtils;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.net.PostBody;

import java.util.Date;

public class InboxHandler extends TableHandler
{
    // ======================================================================
    private static final String TAG = "InboxHandler";
    public static final String JSON_VALUE = "inbox";

    private static final String INBOX_LAST_READ_TIME_KEY = "inbox_last_read_time";
    /**
     * A value of 0 means nothing has been read yet; InboxRowAdapter then shows every row as
     * unread.
     */
    private static long lastReadTime = 0;
    protected HandlerFragment fragment = null;

    public boolean inboxEnabled = false;
    /**
     * The page sent in the request body starts at 1. loadMore raises it, and a failed later page
     * lowers it again.
     */
    private int pageCount = 1;
    /**
     * The row count after the last successful parse, used to tell whether a new page added rows.
     */
    private int prevItemCount = 0;
    public boolean canLoadMore = false;

    @Expose public String settingsUrl = null;

    // ======================================================================
    public InboxHandler()
    {
        super();

        type = HandlerType.Inbox;
        handlerName = JSON_VALUE;
    }

    // ======================================================================
    public static String getDateText(final Date date)
    {
        String dateText = null;
        if (date != null)
        {
            final boolean today = DateUtils.isToday(date.getTime());
            // Today's messages show an abbreviated time only; older ones show the date only.
            final int flags = today ? DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME : DateUtils.FORMAT_SHOW_DATE;
            dateText = DateUtils.formatDateTime(TheChurchApp.getAppContext(), date.getTime(), flags);
        }
        return dateText;
    }

    // ======================================================================
    public static long getLastReadTime()
    {
        return lastReadTime;
    }

    // ======================================================================
    public static void loadSavedReadTime()
    {
        // Reads the stored read time into the static field, using 0 when none has been saved.
        lastReadTime = TheChurchApp.getAppPreferences().getLong(INBOX_LAST_READ_TIME_KEY, 0L);
    }

    // ======================================================================
    public static void saveReadTime()
    {
        // Takes the current time from AppInfo. commit writes it synchronously, so the value is
        // saved before this method returns.
        lastReadTime = AppInfo.getCurrentDate().getTime();
        final SharedPreferences.Editor editor = TheChurchApp.getAppPreferences().edit();
        editor.putLong(INBOX_LAST_READ_TIME_KEY, lastReadTime);
        editor.commit();
    }

    // ======================================================================
    @Override
    public void FeedLoaded(String json)
    {
        // Only page 1 uses the inherited flow. Later pages are parsed here and pushed to the
        // fragment, but only while its view exists.
        if (pageCount == 1)
        {
            super.FeedLoaded(json);
        }
        else
        {
            parseJson(json);

            final InboxListFragment fragment = (InboxListFragment) getFragment();
            if (fragment != null && fragment.getView() != null)
            {
                fragment.refreshItems();
            }
        }
    }

    // ======================================================================
    @Override
    public void FeedLoadError(Exception ex)
    {
        if (pageCount == 1)
        {
            super.FeedLoadError(ex);
        }
        else
        {
            // Steps the page back so the next loadMore asks for the same page again.
            pageCount--;

            final InboxListFragment fragment = (InboxListFragment) getFragment();
            if (fragment != null && fragment.getView() != null)
            {
                // Rebuilds the footer, which restores the show-more button in place of the loading
                // spinner.
                fragment.refreshItems();
            }
        }
    }

    // ======================================================================
    @Override
    public HandlerFragment getFragment()
    {
        if (fragment == null)
        {
            fragment = new InboxListFragment(this);
        }

        return fragment;
    }

    // ======================================================================
    @Override
    public PostBody getHttpURLConnectionOptions()
    {
        final PostBody options = new PostBody();
        options.contentType = "application/json";
        // For example, pageCount 2 gives the body {"items":{"page":2}}.
        options.body = String.format("{\"items\":{\"page\":%d}}", pageCount).getBytes();
        return options;
    }

    // ======================================================================
    @Override
    public Intent getIntent(final Context context)
    {
        final Intent intent = super.getIntent(context);
        intent.setClass(context, InboxActivity.class);
        return intent;
    }

    // ======================================================================
    @Override
    public boolean loadData()
    {
        inboxEnabled = SettingsHandler.notificationsEnabled();
        // When disabled, no request is made and false is returned, so the disabled state is what
        // the user sees.
        if (!inboxEnabled)
        {
            final InboxListFragment fragment = (InboxListFragment) getFragment();
            fragment.showDisabledState();

            return false;
        }
        else
        {
            boolean res = super.loadData(getFeedSource());

            return res;
        }
    }

    // ======================================================================
    public void loadMore()
    {
        // Raised before the options are built, so the request body carries the new page number.
        pageCount++;

        LanmetraApi.getInstance().loadFeed(getFeedSource(), getHandlerName(), this, getHttpURLConnectionOptions());
    }

    // ======================================================================
    @Override
    protected void onParseCompleted()
    {
        // show the empty state when no rows were parsed
        if (tableRows != null && tableRows.size() > 0)
        {
            super.onParseCompleted();
        }
        else
        {
            // nothing counts as loaded, so the next loadData asks again
            dataState = DataState.NOT_LOADED;
            final InboxListFragment fragment = (InboxListFragment) getFragment();
            fragment.showEmptyState();
        }
    }

    // ======================================================================
    @Override
    public boolean parseJson(final String json)
    {
        final boolean parseResult = super.parseJson(json);
        if (parseResult)
        {
            // More pages are offered only when the row count grew. For example, going from 20 to
            // 40 rows sets it true, while a page that stays at 40 sets it false and removes the
            // footer.
            canLoadMore = tableRows != null && prevItemCount < tableRows.size();

            if (tableRows != null)
            {
                prevItemCount = tableRows.size();
            }
        }

        return parseResult;
    }

    // ======================================================================
    @Override
    public void readFromParcel(final Parcel in)
    {
        super.readFromParcel(in);
        // Must be read in the same order writeToParcel writes it, directly after the inherited
        // fields.
        settingsUrl = in.readString();
    }

    // ======================================================================
    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(settingsUrl);
    }

}

/*
 * Turns a handler name and a feed URI into a concrete navigation handler subclass and launches it
 * by packing the handler into an Intent for FragmentHostActivity. The factory matches substrings
 * of the name in a fixed order, with PDF detection taking priority. setFeedUri runs the same PDF
 * check on later changes and can switch the type. navigateOrShowError builds the Intent with
 * getIntent, starts it if some activity resolves it, and otherwise shows an error string; the
 * navigate and loadHandler helpers route through it. During loading, the base hooks pass errors,
 * loading and parse completion to the fragment from getFragment, which is null here, so they have
 * no visible effect unless getFragment is overridden.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.dataObjects.BackNavigation;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.appDetail.AppDetailHandler;
import com.lanmetra.thechurchapp.handlers.audio.AudioHandler;
import com.lanmetra.thechurchapp.handlers.authentication.AuthenticationHandler;
import com.lanmetra.thechurchapp.handlers.bible.BibleHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;
import com.lanmetra.thechurchapp.handlers.eventDetail.EventDetailHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxDetailHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxHandler;
import com.lanmetra.thechurchapp.handlers.location.LocationsHandler;
import com.lanmetra.thechurchapp.handlers.more.MoreHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.reader.ReaderHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.thechurchapp.handlers.sharing.TwitterHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler;
import com.lanmetra.thechurchapp.handlers.system.EmailHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselTableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.video.VideoHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NavigationHandler extends ActionHandler implements Parcelable
{
    private static final String TAG = "NavigationHandler";

    public static final String KEY_HANDLER_PARCEL = "keyHandlerParcel";

    /**
     * Outside this package and its subclasses, instances come from CreateHandler or copy.
     */
    protected NavigationHandler()
    {
    }

    /*
    ***********************************
    * Getters and Setters
    ***********************************
    */

    public HandlerType getHandlerType()
    {
        // Returns the resolved type, including changes made by forceExternal and PDF detection.
        return type;
    }

    /**
     * Only an InternalBrowser type is changed; every other type, Undefined included, is left as it
     * is.
     */
    public void forceExternal()
    {
        if (type == HandlerType.InternalBrowser)
        {
            type = HandlerType.ExternalBrowser;
        }
    }

    /**
     * Stays Undefined unless a subclass, forceExternal or the PDF check in checkFeedUri sets it;
     * reuse puts it back to Undefined.
     */
    protected HandlerType type = HandlerType.Undefined;

    public void setFeedUri(URL url)
    {
        feedUri = Uri.parse(url.toExternalForm());
        checkFeedUri();
    }

    public void setFeedUri(String feedURL)
    {
        // Null or empty input leaves the current feed URI and type untouched; otherwise the string
        // is trimmed before parsing, so surrounding spaces never end up inside the URI.
        if (StringUtils.isNotEmpty(feedURL))
        {
            setFeedUri(Uri.parse(feedURL.trim()));
        }

    }

    public void setFeedUri(Uri uri)
    {
        this.feedUri = uri;
        checkFeedUri();
    }

    private void checkFeedUri()
    {
        // A feed whose extension is "pdf" forces the PDF type, whatever type was set before.
        String uriType = NetworkUtil.getExtension(getFeedUri());
        // Any other extension, or none, keeps the existing type, so a switch to PDF is never
        // undone here.
        if (uriType != null)
        {
            if (uriType.equals("pdf"))
            {
                type = HandlerType.PDF;
            }
        }
    }

    /**
     * Plain string extras copied into the launch Intent by putExtrasInIntent; copy gives the new
     * handler its own map.
     */
    protected HashMap<String, String> extras = new HashMap<String, String>();

    public void setExtra(String key, String value)
    {

        String trimmedKey = key.trim();
        String trimmedValue = value.trim();
        // Entries that are blank after trimming are dropped, and a repeated key overwrites the
        // earlier value; for example, setExtra(" id ", "7") stores "id" -> "7".
        if (!"".equals(trimmedKey) && !"".equals(trimmedValue))
        {
            extras.put(trimmedKey, trimmedValue);
        }
    }

    protected URL shortUrl;

    public URL getShortUrl()
    {
        return shortUrl;
    }

    public void setShortUrl(URL url)
    {
        this.shortUrl = url;
    }

    public void setShortUrl(String urlString)
    {
        try
        {
            // Null or empty input keeps the previous short URL, and so does a malformed string,
            // which is only logged.
            if (StringUtils.isNotEmpty(urlString))
            {
                shortUrl = new URL(urlString);
            }
        }
        catch (MalformedURLException e)
        {
            Log.e(TAG, e.toString());
        }
    }

    private String modifier;

    /**
     * Returned by toString, so toString gives null after reuse or when setHandlerName was never
     * called.
     */
    private String originalHandler;

    @Override
    public String toString()
    {
        return originalHandler;
    }

    public final void setHandlerName(String handlerName)
    {
        // Both fields hold the trimmed name; CreateHandler calls this for every handler it builds.
        this.handlerName = handlerName.trim();
        this.originalHandler = handlerName.trim();
    }

    @Expose
    public Header header;

    public void setTitle(String title)
    {
        // The header is created on first use, so setting a title also makes header non-null for
        // later getTitle calls.
        if (header == null)
        {
            header = new Header();
        }
        header.title = title;
    }

    public String getTitle()
    {
        if (header != null)
        {
            return header.title;
        }
        return null;
    }

    @Expose
    public BackNavigation backNavigation;

    /**
     * Carried over by copy and cleared by reuse.
     */
    private Context context;

    public NavigationHandler copy()
    {
        // Rebuilding through the factory keeps the same subclass; an unknown or null name falls
        // back to a plain NavigationHandler, with the name and feed URI copied by hand.
        NavigationHandler newHandler = NavigationHandler.CreateHandler(handlerName, feedUri);
        if (newHandler == null)
        {
            newHandler = new NavigationHandler();
            newHandler.handlerName = this.handlerName;
            newHandler.feedUri = this.feedUri;
        }
        newHandler.context = this.context;
        // Set after construction, so the source's resolved type, including a forceExternal change,
        // overrides any type the new instance chose itself.
        newHandler.type = this.type;
        newHandler.shortUrl = this.shortUrl;
        newHandler.modifier = this.modifier;
        newHandler.originalHandler = this.originalHandler;
        // The extras map is duplicated, so later setExtra calls on either handler don't affect the
        // other; header and backNavigation are not copied, so the title is not carried over.
        newHandler.extras = new HashMap<String, String>(extras);
        return newHandler;
    }

    public void reuse()
    {
        // Resets the routing and identity fields so the instance can be set up again; header and
        // backNavigation are not cleared.
        this.context = null;
        this.type = HandlerType.Undefined;
        this.feedUri = null;
        this.shortUrl = null;
        this.modifier = null;
        this.handlerName = null;
        this.originalHandler = null;
        this.extras.clear();
    }

	/*
	***********************************
	* Navigation Implementation
	***********************************
	*/

    public Intent getIntent(Context context)
    {
        Intent intent = new Intent(context, FragmentHostActivity.class);
        // Only a non-empty URI goes through NetUtil.withHttpScheme, and the result is stored back
        // on this handler, so the change lasts beyond this call and is what gets parceled.
        if (feedUri != null && !feedUri.equals(Uri.EMPTY))
        {
            feedUri = NetUtil.withHttpScheme(feedUri);
        }
        // The handler itself travels as the Parcelable under KEY_HANDLER_PARCEL; modifier and each
        // extra are added as separate string extras.
        intent.putExtra(KEY_HANDLER_PARCEL, this);
        intent.putExtra("modifier", modifier);
        this.putExtrasInIntent(intent);

        return intent;
    }

    public void navigate(Context context)
    {
        navigateOrShowError(this, context);
    }

    private void putExtrasInIntent(Intent intent)
    {
        for (Map.Entry<String, String> entry : extras.entrySet())
        {
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            intent.putExtra(key, value);
        }
    }

    public static void navigateOrShowError(NavigationHandler navigationHandler, Context context)
    {
        // Uses the generic unavailable-content message and adds no intent flags.
        navigateOrShowError(navigationHandler, context, R.string.error_content_is_unavailable, 0);
    }

    public static void navigate(String handlerType, String feedURL, Context context)
    {
        // An unrecognized type gives a null handler, which navigateOrShowError turns into the
        // handler-content error message.
        NavigationHandler handler = CreateHandler(handlerType, feedURL);
        int message = R.string.error_handler_content;
        navigateOrShowError(handler, context, message, 0);
    }

    public static void navigate(String handlerType, URL feedURL, Context context)
    {
        NavigationHandler handler = CreateHandler(handlerType, feedURL);
        int message = R.string.error_handler_content;
        navigateOrShowError(handler, context, message, 0);
    }

    /**
     * Navigate to the handler if it has a handler name and a feed URI.
     */
    public static void loadHandler(String handlerName, NavigationHandler handler, Context context)
    {
        // Nothing happens, not even an error message, when the handler is null or has no name or
        // feed URI.
        if (handler != null)
        {
            String hName = handler.getHandlerName();
            Uri feedUri = handler.getFeedUri();
            if ((hName != null) && (feedUri != null))
            {
                navigateOrShowError(handler, context);
            }
        }
    }

    /**
     * Navigate to a handler if possible, or show an error if not
     *
     * @return true if navigate successful
     */
    public static boolean navigateOrShowError(NavigationHandler handler, Context context, int errorMessageId, int intentFlags)
    {
        boolean activityLaunched = false;
        if (handler != null)
        {
            Intent intent = handler.getIntent(context);
            // The activity starts only if the Intent resolves to some activity; a null handler, a
            // null Intent or no match all lead to the error message and a false result.
            if (intent != null && intent.resolveActivity(context.getPackageManager()) != null)
            {
                // An intentFlags value of 0 adds no flags.
                intent.addFlags(intentFlags);
                context.startActivity(intent);
                activityLaunched = true;
            }
        }
        if (!activityLaunched)
        {
            AppInfo.showMessage(context, context.getString(errorMessageId));
        }
        return activityLaunched;
    }

    /**
     * In the base class no action item is supported and no click is consumed.
     */
    public boolean supportsActionItem(int id)
    {
        return false;
    }

    public boolean onActionItemClicked(int id)
    {
        return false;
    }

	/*
	***********************************
	* Helpers
	***********************************
	*/

    public static NavigationHandler CreateHandler(JsonObject jsonObject)
    {
        String handler = StringUtils.getString(jsonObject, "handler");

        // Only the exact name "list" is handed to TableHandler's own JSON factory; other names
        // containing "list" go through the substring match with just the url.
        if ("list".equals(handler))
        {
            return TableHandler.CreateHandler(jsonObject);
        }
        else
        {
            String url = StringUtils.getString(jsonObject, "url");
            return CreateHandler(handler, url);
        }
    }

    public static boolean isPDF(Uri feedUri)
    {
        String uriType = NetworkUtil.getExtension(feedUri);
        return (uriType != null && uriType.equals("pdf"));
    }

    public static NavigationHandler CreateHandler(String handlerType, Uri feedUri)
    {
        if (handlerType != null)
        {
            NavigationHandler handler = null;

            // A feed URI with a pdf extension wins over any name, so ("browser", ".../doc.pdf")
            // gives a PDFHandler, as does any name containing "pdf".
            if (handlerType.contains("pdf") || isPDF(feedUri))
            {
                handler = new PDFHandler();
            }
            else if (handlerType.contains("subtabs"))
            {
                handler = new SubtabsHandler();
            }
            else if (handlerType.contains("grid"))
            {
                handler = new GridHandler();
            }
            else if (handlerType.contains("grouped"))
            {
                handler = new TableHandler();
            }
            else if (handlerType.contains("plain"))
            {
                handler = new TableHandler();
            }
            else if (handlerType.contains("carousel"))
            {
                handler = new CarouselTableHandler();
            }
            else if (handlerType.contains("reader"))
            {
                handler = new ReaderHandler();
            }
            else if (handlerType.contains("table"))
            {
                handler = new TableHandler();
            }
            else if (handlerType.contains("list"))
            {
                handler = new TableHandler();
            }
            else if (handlerType.contains("authenticator"))
            {
                handler = new AuthenticationHandler();
            }
            else if (handlerType.contains("appDetail"))
            {
                handler = new AppDetailHandler();
            }
            else if (handlerType.contains("detail"))
            {
                handler = new MediaDetailHandler();
            }
            else if (handlerType.contains("eventDetail"))
            {
                handler = new EventDetailHandler();
            }
            else if (handlerType.contains("mediaDetail"))
            {
                handler = new MediaDetailHandler();
            }
            else if (handlerType.contains("internalBrowser"))
            {
                handler = new InternalBrowserHandler();
            }
            else if (handlerType.contains("externalBrowser"))
            {
                handler = new ExternalBrowserHandler();
            }
            else if (handlerType.contains("browser"))
            {
                handler = new BrowserHandler();
            }
            else if (handlerType.contains("rss"))
            {
                handler = new RssHandler();
            }
            else if (handlerType.contains("atom"))
            {
                handler = new RssHandler();
            }
            else if (handlerType.contains("bible"))
            {
                handler = new BibleHandler();
            }
            else if (handlerType.contains("locations"))
            {
                handler = new LocationsHandler();
            }
            else if (handlerType.contains("more"))
            {
                handler = new MoreHandler();
            }
            else if (handlerType.contains("audio"))
            {
                handler = new AudioHandler();
            }
            else if (handlerType.contains("video"))
            {
                handler = new VideoHandler();
            }
            else if (handlerType.contains("rtsp"))
            {
                handler = new VideoHandler();
            }
            else if (handlerType.contains("email"))
            {
                handler = new EmailHandler();
            }
            else if (handlerType.contains("phone"))
            {
                handler = new PhoneHandler();
            }
            else if (handlerType.contains("twitter"))
            {
                handler = new TwitterHandler();
            }
            else if (handlerType.contains("defaultShare"))
            {
                handler = new ShareHandler(ShareHandler.ShareStyle.DEFAULT_SHARE);
            }
            else if (handlerType.contains("htmlShare"))
            {
                handler = new ShareHandler(ShareHandler.ShareStyle.HTML_SHARE);
            }
            else if (handlerType.contains("home"))
            {
                handler = new ApplicationStructure();
            }
            else if (handlerType.contains("inboxDetail"))
            {
                handler = new InboxDetailHandler();
            }
            else if (handlerType.contains("inbox"))
            {
                handler = new InboxHandler();
            }
            else if (handlerType.contains("settings"))
            {
                handler = new SettingsHandler();
            }
            else if (handlerType.contains("nohandler"))
            {
                handler = new NavigationHandler();
            }
            else
            {
                return null;
            }

            handler.setHandlerName(handlerType);

            // A null URI leaves whatever feed URI the new instance already had; the field is set
            // directly, so checkFeedUri does not run, though isPDF above already covered the pdf
            // case.
            if (feedUri != null)
            {
                handler.feedUri = feedUri;
            }
            return handler;
        }
        return null;
    }

    /**
     * A null string becomes a null Uri; the name alone still decides the subclass.
     */
    public static NavigationHandler CreateHandler(String handlerType, String url)
    {
        return CreateHandler(handlerType, (url == null) ? null : Uri.parse(url));
    }

    public static NavigationHandler CreateHandler(String handlerType, URL url)
    {
        return CreateHandler(handlerType, (url == null) ? null : Uri.parse(url.toExternalForm()));
    }

    /**
     * With no fragment, the error, loading and parse-completed hooks below skip their fragment
     * steps unless this is overridden.
     */
    public HandlerFragment getFragment()
    {
        return null;
    }

	/*
	 * (non-Javadoc)
	 * @see com.lanmetra.thechurchapp.handlers.common.ActionHandler#FeedLoadError(java.lang.Exception)
	 */

    public void FeedLoadError(Exception e)
    {
        // The superclass error handling runs before the fragment is asked to show its error state.
        super.FeedLoadError(e);
        HandlerFragment fragment = this.getFragment();
        if (fragment != null)
        {
            fragment.showError();
        }
    }

    /**
     * load the data for this handler.
     */
    public boolean loadData(String url)
    {
        DataState originalDataState = this.dataState;
        boolean success = super.loadData(url);
        // The loading view is shown only when the load started successfully and changed dataState;
        // a call that leaves the state as it was does not touch the fragment.
        if (success && originalDataState != this.dataState)
        {
            HandlerFragment fragment = this.getFragment();
            if (fragment != null)
            {
                fragment.showLoading();
            }
        }
        return success;
    }

    @Override
    protected void onParseCompleted()
    {
        super.onParseCompleted();
        HandlerFragment fragment = this.getFragment();
        if (fragment != null)
        {
            // Content is initialized only once the fragment has a view; before that, nothing is
            // drawn here.
            if (fragment.getView() != null)
            {
                fragment.initializeContent();
            }
        }
    }

	/*
	***********************************
	* Parcelable Utilities
	***********************************
	*/

    public static NavigationHandler createParceledHandler(Parcel in)
    {
        // Reads the name and then the URL string, so the writer must put them first and in that
        // order; the subclass then restores its remaining fields in readFromParcel.
        String handlerName = in.readString();
        String url = in.readString();

        NavigationHandler handler = CreateHandler(handlerName, (url == null) ? null : Uri.parse(url));
        handler.readFromParcel(in);
        return handler;
    }

    /**
     * Lets Android rebuild handlers passed under KEY_HANDLER_PARCEL as the subclass named in the
     * parcel, rather than as a bare NavigationHandler.
     */
    public final static Creator<NavigationHandler> CREATOR = new Creator<NavigationHandler>()
    {
        @Override
        public NavigationHandler createFromParcel(Parcel in)
        {
            return NavigationHandler.createParceledHandler(in);
        }

        @Override
        public NavigationHandler[] newArray(int size)
        {
            return new NavigationHandler[size];
        }
    };
}

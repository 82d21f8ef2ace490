package com.lanmetra.thechurchapp.handlers.browser;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.LangUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowserFragment extends HandlerFragment {
	private static final String TAG = "BrowserFragment";
	private WebView webView;
	/**
	 * The content URI as a string, set by loadContentUrl; it is null when the handler has no URI.
	 */
	private String url;
	/**
	 * Inline HTML from the intent; when non-blank it is shown instead of url.
	 */
	private String content;
	private String title;
	private boolean hideNavBar = false;
	private boolean showBrowserBar = false;
	private boolean clickOpensExternalBrowser = false;
	/**
	 * When set, the back key finishes the activity instead of stepping back through WebView
	 * history.
	 */
	private boolean interceptBackButton = false;
	/**
	 * False until the first onPageFinished; after that showLoading does nothing and loadContent
	 * only reloads if the view has no URL.
	 */
	private boolean pageFinished = false;

	/**
	 * Android needs a public no-argument constructor to re-create fragments.
	 */
	public BrowserFragment() {
	}
	
	public BrowserFragment(NavigationHandler handler) {
		super(handler);
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.browser;
	}

	@Override
	public int getSupportedOrientations() {
		return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	}

	/**
	 * loadContentUrl must run first because it sets url, title, content and showBrowserBar;
	 * applyModifiers can then only turn flags on, and loadContent comes last because it reads
	 * content and url.
	 */
	@Override
	public void initializeContent() {
		super.initializeContent();
		loadContentUrl();
		applyModifiers();
		applyTitle();
		setupBrowserBar();
		refreshBrowserBar();
		loadContent();
	}

	@Override
	public boolean onBackKeyPressed() {
		boolean goingBack = false;
		// finishIfIntercepted is checked first, so interception wins even when there is history;
		// in every case except stepping back, the page is blanked and false is returned.
		if (!finishIfIntercepted() && this.webView.canGoBack()) {
			this.webView.goBack();
			goingBack = true;
		} else {
			this.webView.loadUrl("about:blank");
		}
		return goingBack;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		
		// The view and the WebView are built only while viewPort is null, so later calls return
		// the same view with its loaded page and history.
		if (this.viewPort == null) {
			super.onCreateView(inflater, container, savedInstanceState);
			this.setBackgroundResource(this.getBackgroundResourceId());
			this.initWebView();
		}
		return this.viewPort;
	}

	@Override
	public void onPause() {
		super.onPause();
		// webView stays null until initWebView has run.
		if (this.webView != null)
		this.webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.webView != null)
			this.webView.onResume();
	}

	private View.OnClickListener createActionsListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionsDialog();
			}
		};
	}

	/**
	 * Reads the "modifier" extra as whitespace-separated tokens, compared without case; for
	 * example "hideNavBar showBrowserBar" sets both flags. Unknown tokens are ignored, and flags
	 * are never cleared here.
	 */
	private void applyModifiers() {
		String modifiers = this.getActivity().getIntent().getStringExtra("modifier");
		if (modifiers != null && !modifiers.equals("")) {
			String[] modifierArray = modifiers.split("\\s+");
			for (int i = 0; i < modifierArray.length; i++) {
				String m = modifierArray[i].toLowerCase();
				if (m.equals("hidenavbar"))
					this.hideNavBar = true;
				else if (m.equals("showbrowserbar"))
					this.showBrowserBar = true;
			}
			this.refreshBrowserBar();
		}
	}

	private void applyTitle() {
		if (LangUtil.isNotBlank(this.title))
			setTitle(this.title);
	}

	/**
	 * The handler is built from the handler name and the link, and each data entry becomes an
	 * extra on the item's default handler.
	 */
	private NavigationItem createNavigationItem(String name, String handler, String link, HashMap<String, String> data) {
		NavigationItem item = new NavigationItem(false);
		item.setName(name);
		NavigationHandler navHandler = NavigationHandler.CreateHandler(handler, link);
		item.setNavigationHandler(navHandler);
		if (data != null) {
			for (Map.Entry<String, String> entry : data.entrySet()) {
				item.getDefaultHandler().setExtra(entry.getKey(), entry.getValue());
			}
		}
		return item;
	}

	private View.OnClickListener createBackListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.goBack();
				updateNavButtons();
			}
		};
	}

	private View.OnClickListener createForwardListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.goForward();
				updateNavButtons();
			}
		};
	}

	private View.OnClickListener createReloadListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.reload();
			}
		};
	}

	/**
	 * The cast runs before the null check; casting null is allowed, so a missing handler just
	 * leaves url null and shows the error.
	 */
	private void loadContentUrl() {
		// Pull the content URL from the handler
        BrowserHandler handler = (BrowserHandler)this.handler;
		url = null;
		if (this.handler != null && handler.getContentUri() != null) {
			url = handler.getContentUri().toString();
		}

		if (url == null) {
			this.showError();
		} else {

			// Intercept 'offline' url
			if (NetUtil.isOfflineUrl(url))
				url=NetUtil.toAssetUri(url).toString();

			Log.d(TAG, "Original URL: " + url);

			Intent i = getActivity().getIntent();
			Bundle b = i.getExtras();
			if (b != null) {
				this.title = b.getString("title");
				this.content = b.getString("content");
			}

			// Recomputed on each call, so the bar is shown only if the handler name contains
			// "showBrowserBar" or the handler asks for browser controls.
			this.showBrowserBar = this.handler.getHandlerName().contains("showBrowserBar") || handler.showBrowserControls;
		}
	}

	protected boolean handleUrl(String url) {
		return this.handleAudioUrl(url) || 
				this.handleMp4Video(url) || 
				this.handle3gpVideo(url) || 
				this.handleIntentUrl(url) || 
				this.handlePhoneUrl(url) || 
				this.handleEmailUrl(url) || 
				this.handlePdfUrl(url) || 
				this.handleInternalBrowserUrl(url) ||
				this.handleAppLink(url) || 
				this.handleYouTubeUrl(url) || 
				this.handleSapUrl(url);
	}

	private boolean handleAudioUrl(String url) {
		boolean handled = false;
		if (url.contains(".mp3")) {
			this.openWithType(url, "audio/mp3");
			handled = true;
		}
		return handled;
	}

	private boolean handleMp4Video(String url) {
		boolean handled = false;
		if (url.contains(".mp4")) {
			this.openWithType(url, "video/mp4");
			handled = true;
		}
		return handled;
	}

	private boolean handle3gpVideo(String url) {
		boolean handled = false;
		if (url.contains(".3gp")) {
			this.openWithType(url, "video/3gp");
			handled = true;
		}
		return handled;
	}
	
	private boolean handleIntentUrl(String url) {
		// Android intent urls carry a fallback URL for when the expected app is not installed, e.g.:
		// intent://app.org/extras#Intent;scheme=new;package=com.example.test;S.browser_fallback_url=http%3A%2F%2Fwww.example.com;end
		// The decoded fallback URL is loaded if it is an http or https URL and not already the current page.

		boolean handled = false;
		Pattern pattern = Pattern.compile("intent://(.+);S.browser_fallback_url=(.+?);(.*)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(url);
		String fallbackUrl = null;
		boolean matches = matcher.matches();
		// The lazy group 2 stops the fallback at the first semicolon after it.
		if (matches && matcher.groupCount() >= 2) {
			fallbackUrl = URLDecoder.decode(matcher.group(2));
		}
		if (fallbackUrl != null) {
			handled = true;
			String scheme = Uri.parse(fallbackUrl).getScheme();
			boolean webScheme = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
			if (webScheme && !fallbackUrl.equals(this.webView.getUrl())) {
				this.webView.loadUrl(fallbackUrl);
			}
		}
		return handled;
	}
	
	private boolean handleSapUrl(String url) {
		boolean handled = false;
		
		// Links in the app's own schemes are handled internally by creating
		// the matching action item and navigating to it
		Uri uri = Uri.parse(url);
		boolean sapScheme = NetworkUtil.isSapSchemeUri(uri);
		boolean appScheme = NetworkUtil.isAppSchemeUri(uri);
		if (sapScheme || appScheme)	{
			ActionHandler item = ActionHandler.createSapActionItem(uri);
			// Items that are not navigation handlers stay unhandled and fall through to
			// isAppSchemeUrl.
			if (item != null && item instanceof NavigationHandler) {
				NavigationHandler navItem = (NavigationHandler)item;
				navItem.navigate(getActivity());
				handled = true;
			}
		}
		
		return handled;
	}
	


	/**
	 * Each flag parse uses the flag's current value as its default, so parameters that are absent
	 * keep earlier state; for example "...?link=http%3A%2F%2Fa.org&showBrowserBar=1" turns the bar
	 * on, leaves the other flags as they were, and then opens the decoded link.
	 * clickOpensExternalBrowser must be parsed before loadBrowserUrl, which reads it.
	 */
	private boolean handleInternalBrowserUrl(String url) {
		boolean handled = false;
		Pattern pattern = Pattern.compile("lanmetra://internalBrowser\\?(.*)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(url);
		String loadUrl = null;
		if (matcher.matches()) {
			loadUrl = extractLink(url);
			this.hideNavBar = this.parseHideNavBar(url);
			this.showBrowserBar = this.parseShowBrowserBar(url);
			this.clickOpensExternalBrowser = this.parseClickOpensExternal(url);
			this.interceptBackButton = this.parseInterceptBackButton(url);
			this.updateBrowserBarVisibility(this.parseTitle(url));
			this.loadBrowserUrl(loadUrl);
			handled = true;
		}
		return handled;
	}

	private String extractLink(String url) {
		// In Java "[.[^&]]" is the union of "." and "[^&]", so it matches any character except
		// "&". The greedy ".+" before "link=" finds the last "link=", and the value runs to the
		// next "&"; for example "...?link=a%2Fb&title=T" gives "a%2Fb". A link that contains "&"
		// must therefore be percent-encoded.
		return this.matchGroup(url, ".+link=([.[^&]]+)&*.*", "about:blank");
	}

	private boolean parseHideNavBar(String url) {
		boolean result = this.parseFlag(url, ".+hideNavBar=([0-1])&*.*", this.hideNavBar);
		return result;
	}

	private boolean parseShowBrowserBar(String url) {
		boolean result = this.parseFlag(url, ".+showBrowserBar=([0-1])&*.*", this.showBrowserBar);
		return result;
	}

	private boolean parseClickOpensExternal(String url) {
		boolean result = this.parseFlag(url, ".+clickOpensExternalBrowser=([0-1])&*.*", this.clickOpensExternalBrowser);
		return result;
	}

	private boolean parseInterceptBackButton(String url) {
		boolean result = this.parseFlag(url, ".+interceptBackButton=([0-1])&*.*", this.interceptBackButton);
		return result;
	}

	private boolean parseFlag(String url, String pattern, boolean defaultFlag) {
		try {
			// The default is turned into "1" or "0" so that a missing parameter returns it
			// unchanged; "hideNavBar=0" yields false even when the flag was true.
			String fStr = this.matchGroup(url, pattern, defaultFlag ? "1" : "0");
			int val = (new Integer(fStr)).intValue();
			defaultFlag = val != 0;
		} catch (NumberFormatException e) {
			Log.e(TAG, e.toString());
		}
		return defaultFlag;
	}

	private String parseTitle(String url) {
		// An empty string is returned when there is no title parameter.
		String t = this.matchGroup(url, ".+title=([.[^&]]+)&*.*", "");
		return URLDecoder.decode(t);
	}

	private void loadBrowserUrl(String url) {
		url = URLDecoder.decode(url);
		// "about:blank" is the default from extractLink, so a link that is missing or empty opens
		// nothing.
		if (!LangUtil.isEmpty(url) && !url.toLowerCase().equals("about:blank")) {
			// The same string serves as the item name and the handler name.
			String handler = this.clickOpensExternalBrowser ? "externalBrowser" : "internalBrowser";
			NavigationItem item = this.createNavigationItem(handler, handler, url, null);
			NavigationHandler.loadHandler(TAG, item.getNavigationHandler(), this.getActivity());
		}
	}

	private void showActionsDialog() {
		final String items[] = { "Open in Browser", "Mail Link to this Page" };

		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setTitle("Actions");
		ab.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int n) {
				final Context ctx = getActivity();
				// Item 0 opens the current page in a browser and item 1 emails its URL; Cancel
				// does nothing.
				switch (n) {
				case 0:
					AppInfo.openInBrowser(ctx, webView.getUrl());
					break;
				case 1:
					AppInfo.shareByEmail(ctx, ctx.getString(R.string.email_share_subject), webView.getUrl());
					break;
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// CANCEL
			}
		});
		ab.show();
	}
	
	private void initWebView() {
		// Runs only once, since onCreateView guards it; the WebView comes from the inflated
		// content layout.
		if (this.webView == null) {
			// Configure the web view from the layout
			this.webView = (WebView) this.contentRootView.findViewById(R.id.browser_webview);
			this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			
			this.webView.setWebViewClient(this.createWebViewClient());
			this.webView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
				}
			});

			WebSettings webSettings = this.webView.getSettings();
			webSettings.setBuiltInZoomControls(true);
			webSettings.setDefaultTextEncodingName("utf-8");
			
			// Default zoom and plugin state are applied only on older API levels.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			}
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				webSettings.setPluginState(WebSettings.PluginState.ON);
			}
			
			webSettings.setDomStorageEnabled(true);
			webSettings.setDisplayZoomControls(false);
			webSettings.setJavaScriptEnabled(true);
			// Wide viewport together with overview mode fits pages to the screen width; zoom stays
			// on, but the on-screen controls are hidden.
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setSupportZoom(true);
			webSettings.setUseWideViewPort(true);

			this.webView.requestFocus(View.FOCUS_DOWN);
		}
	}

	private boolean handlePhoneUrl(String url) {
		boolean handled = false;
		Pattern pattern = Pattern.compile("lanmetra://phone\\?number=[0-9]+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(url);
		if (matcher.matches()) {
			handled = true;

			// extract number from url
			String number = url.replace("lanmetra://phone?number=", "");

			// make the call
			AppInfo.callPhone(this.getActivity(), number);
		}
		return handled;
	}

	private boolean handleEmailUrl(String url) {
		boolean handled = false;
		// The parameters must appear in the order subject, address, body; the address needs an "@"
		// and a dot after it, and each value is URL-decoded.
		Pattern pattern = Pattern.compile("lanmetra://email\\?subject=(.+)&address=(.+@.+\\..+)&body=(.+)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(url);
		if (matcher.matches()) {
			handled = true;
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { URLDecoder.decode(matcher.group(2)) });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, URLDecoder.decode(matcher.group(1)));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, URLDecoder.decode(matcher.group(3)));
			emailIntent.setType("plain/text");
			String emailChooserText = this.getString(R.string.email_chooser);
			this.getActivity().startActivity(Intent.createChooser(emailIntent, emailChooserText));
		}
		return handled;
	}

	private boolean handleAppLink(String url) {
		boolean handled = false;
		Pattern pattern = Pattern.compile("lanmetra://([a-zA-Z 0-9]+)\\?link=([.[^&]]+)&?(.*)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(url);
		if (matcher.matches()) {
			handled = true;

			String linkType = matcher.group(1);
			String link = URLDecoder.decode(matcher.group(2));
			HashMap<String, String> data = this.parseQuery(matcher.group(3));
			NavigationItem item = this.createNavigationItem(linkType, linkType, link, data);
			NavigationHandler.loadHandler(TAG, item.getNavigationHandler(), this.getActivity());
		}
		return handled;
	}

	private boolean handleYouTubeUrl(String url) {
		boolean handled = false;
		// Any vnd.youtube: URL is handed to whichever app handles it.
		Pattern pattern = Pattern.compile("vnd.youtube:([^\\?]+)?.*", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(url);
		if (matcher.matches()) {
			handled = true;

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			this.startLinkIntent(i);
		}

		return handled;
	}

	private boolean handlePdfUrl(String url) {
		boolean handled = false;
		Uri uri = Uri.parse(url);
		// Whether a URI is a PDF is decided by NavigationHandler.isPDF, and a match opens in the
		// "pdf" handler.
		if (NavigationHandler.isPDF(uri)) {
			handled = true;
			NavigationHandler.navigate("pdf", url, this.getActivity());

		}
		return handled;
	}

	/**
	 * The whole string must match the pattern; group 1 is returned, or the default when there is
	 * no match or the pattern has no group.
	 */
	protected String matchGroup(String str, String pattern, String defaultVal) {
		Pattern ptrn = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		Matcher mtchr = ptrn.matcher(str);
		boolean matches = mtchr.matches();
		if (matches && mtchr.groupCount() > 0) {
			return mtchr.group(1);
		} else {
			return defaultVal;
		}
	}

	private void openWithType(String url, String type) {
		Intent audioIntent = new Intent(Intent.ACTION_VIEW);
		// The explicit MIME type lets apps registered for that media type be offered.
		audioIntent.setDataAndType(Uri.parse(url), type);
		startLinkIntent(audioIntent);
	}

	/** Another app opens the link; without one that takes it, the tap does nothing. */
	private void startLinkIntent(Intent intent) {
		try {
			getActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No activity for link: " + e.toString());
		}
	}

	/**
	 * Splits on "&" and "="; pairs without a value are dropped, "a=b=c" keeps only "b", values are
	 * not decoded, and a later duplicate key overwrites an earlier one. An empty query gives an
	 * empty map.
	 */
	private HashMap<String, String> parseQuery(String query) {
		HashMap<String, String> data = new HashMap<String, String>();
		if (!LangUtil.isEmpty(query)) {
			String queryParams[] = query.split("&");
			for (int i = 0; i < queryParams.length; i++) {
				String pair[] = queryParams[i].split("=");
				if (pair.length > 1) {
					data.put(pair[0], pair[1]);
				}
			}
		}
		return data;
	}

	private void setupBrowserBar() {
		// Expects the layout to contain the bar and all four buttons.
		View bar = this.findViewById(R.id.browser_bar);

		ImageButton back = (ImageButton) bar.findViewById(R.id.browser_back);
		ImageButton forward = (ImageButton) bar.findViewById(R.id.browser_forward);
		ImageButton reload = (ImageButton) bar.findViewById(R.id.browser_refresh);
		ImageButton actions = (ImageButton) bar.findViewById(R.id.browser_actions);

		this.updateNavButtons();

		// Touches on the page refresh the back and forward buttons, since links can change history
		// without the bar being used.
		this.webView.setOnTouchListener(createTouchListener());
		back.setOnClickListener(createBackListener());
		forward.setOnClickListener(createForwardListener());
		reload.setOnClickListener(createReloadListener());
		actions.setOnClickListener(createActionsListener());
	}

	private View.OnTouchListener createTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				updateNavButtons();
				// Returning false lets the WebView still receive the touch.
				return false;
			}
		};
	}
	
	private void updateNavButtons() {
		ImageButton back = (ImageButton) this.contentRootView.findViewById(R.id.browser_back);
		ImageButton forward = (ImageButton) this.contentRootView.findViewById(R.id.browser_forward);
		back.setEnabled(this.webView.canGoBack());
		forward.setEnabled(this.webView.canGoForward());
	}

	@Override
	public void showLoading() {
		// Once a page has finished, later calls (for example from BrowserHandler.loadData) don't
		// cover it with the loading view.
		if (!this.pageFinished) {
		    super.showLoading();
		}
	}
	
	private void onPageLoaded(WebView view, String url) {
		Log.i(TAG, "onPageFinished()");
		// The page's own title is used only when no title came in the intent.
		if (LangUtil.isBlank(this.title))
			this.setTitle(view.getTitle());
		this.showContent();
		this.updateNavButtons();
		view.requestFocus(View.FOCUS_DOWN);
		// On the very first finish of a URL containing "#", loadContent runs again before
		// pageFinished is set, which loads the content or url once more; later finishes never do
		// this.
		if (!this.pageFinished && url.contains("#")) {
			this.loadContent();
		}
		this.pageFinished = true;
	}
	
	private WebViewClient createWebViewClient() {
		final BrowserFragment that = this;
		return new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				that.onPageLoaded(view, url);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				that.showLoadError(view, errorCode, description, failingUrl);
			}
			@Override
			public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
				// Every SSL error cancels the load.
				handler.cancel();
			};
			@Override
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return that.shouldOverrideUrl(view, url);
			}
		};
	}

	protected boolean shouldOverrideUrl(WebView view, String url) {
		return this.handleUrl(url) || this.isAppSchemeUrl(url);
	}
	
	private void loadContent() {
		if (LangUtil.isNotBlank(this.content)) {
			// data:[<media type>][;charset=<character set>][;base64],<data>
			String content64 = String.format("data:text/html;charset=utf-8;base64,%s", Base64.encodeToString(this.content.getBytes(), 0));
			this.webView.loadUrl(content64);
			this.showContent();
		} else if (!this.pageFinished || this.webView.getUrl() == null) {
			Log.i(TAG, "Loading url in webView: " + url);
			this.webView.loadUrl(url, NetworkUtil.getHeaders());
		}
	}
	
	private void showLoadError(WebView view, int errorCode, String description, String failingUrl) {
		// The full details go to the log, while the user sees only the description.
		String msg = String.format("Loading page: %s failed with error code: %d. %s", failingUrl, errorCode, description);
		Log.e(TAG, msg);
		String m = this.getActivity().getString(R.string.error_sorry);
		Toast.makeText(this.getActivity(),m + " " + description, Toast.LENGTH_SHORT).show();
	}

	private boolean isAppSchemeUrl(String url) {
		Pattern pattern = Pattern.compile("lanmetra://(.*)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(url);
		return matcher.matches();
	}
	
	private boolean finishIfIntercepted() {
		boolean isIntercepted = false;
		if (this.interceptBackButton) {
			this.getActivity().finish();
			isIntercepted = true;
		}
		return isIntercepted;
	}

	private void refreshBrowserBar() {
		this.updateBrowserBarVisibility(null);
	}
	
	private void updateBrowserBarVisibility(String title) {
		// Does nothing when the bar isn't in the view.
		View bar = this.findViewById(R.id.browser_bar);
	    if (bar != null)
	    	bar.setVisibility(this.showBrowserBar ? View.VISIBLE : View.GONE);
	}
}

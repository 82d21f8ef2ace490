/*
 * Runs the app's main screen. On a fresh start it shows a splash layout, resolves an app key
 * through LanmetraApi, loads the structure feed and then builds a tabbed ViewPager from the
 * structure's navigation items. Control passes through resolveAppKey, onResult, FeedLoaded,
 * onStructureLoaded and initializeContent in that order. A failure at either load step goes to
 * onError or FeedLoadError, which show an error and finish. The parsed structure survives
 * configuration changes through onRetainCustomNonConfigurationInstance, so a recreated activity
 * skips loading. TabPagerAdapter keeps the action bar tabs and the pager in step, capped at five
 * items.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;
import com.lanmetra.thechurchapp.api.ActionBarTitleListener;
import com.lanmetra.thechurchapp.api.FeedListener;
import com.lanmetra.thechurchapp.api.ResultCallback;
import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.thechurchapp.handlers.audio.AudioLibrary;
import com.lanmetra.thechurchapp.handlers.audio.AudioPlayer;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ActionBarStyler;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.AppShortcutManager;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TextUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.trigger.TriggerKey;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.appMenu.AppMenuController;

import java.util.Date;
import java.util.List;

/**
 * Acts as its own FeedListener, ResultCallback and ActionBarTitleListener, so the API calls made
 * in resolveAppKey and onResult report back into this same instance.
 */
public class MainActivity extends AppCompatActivity implements FeedListener, ResultCallback, ActionBarTitleListener
{
	 //<-- Stats -->//
	private long startTime = 0;

	//<-- App Menu -->//
	private AppMenuController appMenuController = null;

	//<-- Content -->//
	private int selectedIndex = 0;
	/**
	 * Null until initializeContent runs, so the back key and title click handlers check it and do
	 * nothing during the splash.
	 */
	private TabPagerAdapter pagerAdapter = null;
	/**
	 * Set by FeedLoaded or restored from the retained instance, and reset to null when parsing
	 * fails; the app menu receives it in onPause and onResume.
	 */
	private ApplicationStructure structure = null;

	//<-- View -->//
	private View.OnClickListener actionTitleClickListener = null;


	/**
	 * Resets the app menu history, then starts SubAppMainActivity when the instance for appKey is
	 * a sub app and MainActivity otherwise. The key travels as the appKey extra that resolveAppKey
	 * reads back. The context is cast to Activity to turn off the transition animation, so callers
	 * must pass an Activity.
	 */
	public static void launch(String appKey, Context context, int addedFlags)
	{
		AppMenuController.resetHistory();

		ApplicationInstance appInstance = ApplicationInstance.getInstance(appKey);
		Class activityClass = appInstance.isSubApp() ? SubAppMainActivity.class : MainActivity.class;
		Intent intent = new Intent(context, activityClass);
		intent.addFlags(addedFlags);
		intent.putExtra("appKey", appKey);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(0, 0);
	}

	/**
	 * Alias of launch with the same arguments.
	 */
	public static void openApp(String appKey, Context context, int addedFlags)
	{
		launch(appKey, context, addedFlags);
	}

	private void resolveAppKey()
	{
		// Schedules the splash spinner to fade in two seconds from now; the key and feed requests
		// start straight away below.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				final View spinner = findViewById(R.id.splash_spinner);
				ViewUtil.fadeVisibility(spinner, true, MainActivity.this);
			}
		}, 2000);
		String appKey = getIntent().getStringExtra("appKey");
		// Without an appKey extra, non-utility builds fall back to the built-in key, while app
		// utility builds pass null on.
		if(appKey == null && !LanmetraApi.isAppUtilityBuild())
		{
			appKey = "YOUR_APP_KEY"; //	default app key
		}
		// The answer arrives in onResult with the resolved value or in onError, and onResult
		// starts the feed load.
		LanmetraApi.getInstance().loadSetup(appKey, this);
	}

	/**
	 * Clears the stock title in favour of the custom actionbar_title view, which starts
	 * non-clickable, and builds the listener that setTitleClickable attaches later.
	 */
	private void setupActionBarTitle()
	{
		FadingTextView titleView = (FadingTextView)findViewById(R.id.actionbar_title);
		getSupportActionBar().setTitle(null);
		if (titleView != null)
		{
			titleView.setText("Riverside");
			titleView.setClickable(false);
			
		}
		final MainActivity activity = this;
		actionTitleClickListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Looks up the page showing at click time rather than when the listener was built,
				// so one listener serves every tab.
				NavigationItem item = activity.pagerAdapter != null ? activity.pagerAdapter.getCurrentItem() : null;
				NavigationHandler navigationHandler = item != null ? item.getNavigationHandler() : null;
				if (navigationHandler != null)
				{
					navigationHandler.onActionItemClicked(R.id.actionbar_title);
				}
			}
		};
	}

	/**
	 * Replaces the splash with a ViewPager and its tabs; structure must already be non-null.
	 * onCreate calls it directly for a retained structure, otherwise onStructureLoaded calls it,
	 * and onStructureLoaded runs again on onToggle.
	 */
	private void initializeContent()
	{
		Log.i("MainActivity", "initializeContent()");

        //  lock to portrait on handsets
		if(!DeviceUtil.isTablet())
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

        ActionBarStyler.style(this);
        ViewPager pager = new ViewPager(this);
        pagerAdapter = new TabPagerAdapter(this, pager);
    	pager.setId(R.id.viewPager);
		// Keeps up to four pages on each side alive, so with the five-tab cap every visited page
		// stays created.
		pager.setOffscreenPageLimit(4);
    	setContentView(pager);

		// Creates tabs from at most the first five navigation items; getCount applies the same
		// cap, so tabs and pages match.
		pagerAdapter.setItems(structure.navigationItems);

		//  create app menu (if needed)
		appMenuController = AppMenuController.create(this);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			// With a drawer toggle, the side-menu trigger is bound to the menu button view;
			// without one, the up affordance is hidden.
			if (appMenuController != null && appMenuController.getDrawerToggle() != null)
			{
				ApplicationInstance.getCurrentInstance().getTriggers().bindView(TriggerKey.SIDEMENU, R.id.app_menu_button);
			}
			else
			{
				actionBar.setDisplayHomeAsUpEnabled(false);
			}

			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			// If the bar is already showing, show is called once more 100 ms later on the pager's
			// message queue.
			if (!actionBar.isShowing())
			{
				actionBar.show();
			}
			else
			{
				pager.postDelayed(new Runnable() 
				{
					@Override
					public void run()
					{
						actionBar.show();
					}
				}, 100L);
			}
		}

		// Registers this activity as current before triggers attach and before navigation runs.
		TheChurchApp.setActivity(this);
		ApplicationInstance.getCurrentInstance().getTriggers().attach(this);
		//  navigate based on current intent
		navigateTo(TheChurchApp.pendingHandler);
		TheChurchApp.pendingHandler = null;
	}

	private void logDebugMode()
	{
		AppInfo.logEvent("Debug mode is ON");
	}

	/**
	 * Shared failure path for feed loading and parsing; the isFinishing check keeps an activity
	 * that is already closing from showing the error and finishing again.
	 */
	@Override
	public void FeedLoadError(Exception error)
	{
		Log.e("MainActivity", "Structure Load Error: " + error.toString());
		if(!this.isFinishing())
		{
			//  show fatal error
			AppInfo.showError(this);
			finish();
		}
	}

	@Override
	public void FeedLoaded(String feed)
	{
		//  init content
		Exception ex = null;
		boolean structureLoaded = false;

		try
		{
			if (StringUtils.isXml(feed))
			{
				structure = new ApplicationStructure();
				StructureParser parser = (StructureParser) structure.getParser();
				// If getParser returns null, the empty ApplicationStructure still counts as
				// loaded.
				if (parser != null)
				{
					parser.parse(feed, structure);
				}
			}
			else
			{
				GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
				TypeAdapterFactory adapter = HandlerTypeAdapter.FACTORY;
				gsonBuilder.registerTypeAdapterFactory(adapter);
				Gson gson = gsonBuilder.create();
				structure = gson.fromJson(feed, ApplicationStructure.class);
			}

			structureLoaded = true;
		}
		catch (Exception e)
		{
			ex = e;
		}

		if(!structureLoaded)
		{
			if (ex == null)
			{
				ex = new Exception("Structure failed to load");
			}
			structure = null;
			this.FeedLoadError(ex);
		}
		else if(!ApplicationInstance.getCurrentInstance().isBlockAppLaunch())
		{
			onStructureLoaded();
		}
	}

	/**
	 * Applies the header tint and loads shortcut data for a standalone, non-utility app, then
	 * enforces the two-second minimum splash. For example, if the feed arrives 700 ms after
	 * onCreate, initializeContent is posted with a 1300 ms delay; at 2500 ms it runs at once.
	 */
	public void onStructureLoaded()
	{
		if(structure.header != null)
		{
			ApplicationInstance.getCurrentInstance().setColor(structure.header.tintColorHex);
		}

		if (!LanmetraApi.isAppUtilityBuild() && !ApplicationInstance.getCurrentInstance().isSubApp())
		{
			AppShortcutManager.getInstance().loadData();
		}

		//  show content no sooner than 2 sec after start
		long timeElapsedMs = new Date().getTime() - startTime;
		if (timeElapsedMs > 2000)
		{
			this.initializeContent();
		}
		else
		{
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					MainActivity.this.initializeContent();
				}
			}, 2000 - timeElapsedMs);
		}
	}

	/**
	 * A handler equal to one of the first five navigation items selects that tab. Any other
	 * NavigationHandler opens through navigateOrShowError with a sapTimestamp extra. Null and
	 * non-navigation handlers are ignored, and structure must already be loaded.
	 */
	public void navigateTo(ActionHandler actionHandler)
	{
		if(actionHandler != null && actionHandler instanceof NavigationHandler)
		{
			NavigationHandler nh = (NavigationHandler)actionHandler;
			List<NavigationItem> items = structure.navigationItems;
			int index = -1;
			// Only the first five items have tabs, so the search stops after index 4.
			for(int i = 0; i < items.size() && i < 5; i++)
			{
				if(nh.equals(items.get(i).getNavigationHandler()))
				{
					index = i;
					break;
				}
			}
			if(index >= 0)
			{
				ActionBar actionBar = this.getSupportActionBar();
				if(actionBar != null)
				{
					actionBar.setSelectedNavigationItem(index);
				}
			}
			else
			{
				nh.setExtra("sapTimestamp", String.valueOf(System.currentTimeMillis()));
				NavigationHandler.navigateOrShowError(nh, this, R.string.error_content_is_unavailable, 0);
			}
		}
	}

	/**
	 * Key resolution failed; this takes the same show-error-and-finish path as FeedLoadError.
	 */
	@Override
	public void onError(Exception error)
	{
		Log.e("MainActivity", "App Key Resolver Error: " + error.toString());
		if(!this.isFinishing())
		{
			//  show fatal error
			AppInfo.showError(this);
			finish();
		}
	}

	/**
	 * Second startup step: the resolved string is used to request the structure feed, which comes
	 * back to FeedLoaded.
	 */
	@Override
	public void onResult(String result)
	{
		LanmetraApi.getInstance().loadFeed(result, "structure", this);
	}

	/**
	 * Rebuilds content from the current structure, and initializeContent creates a new pager and
	 * adapter. Before the first feed arrives it does nothing.
	 */
	@Override
	public void onToggle(boolean activated)
	{
		if(this.structure != null)
		{
			this.onStructureLoaded();
		}
	}

	/**
	 * Attaches the listener from setupActionBarTitle only when clickable is true, otherwise clears
	 * it; the adapter calls this on every tab change.
	 */
	public void setTitleClickable(final boolean clickable)
	{
		FadingTextView titleView = (FadingTextView) findViewById(R.id.actionbar_title);
		if (titleView != null)
		{
			titleView.setClickable(clickable);
			titleView.setOnClickListener(clickable ? actionTitleClickListener : null);
		}
	}

	/**
	 * The splash layout is set only on a fresh start. A retained structure with content goes
	 * straight to initializeContent. Otherwise the orientation is locked on handsets, the action
	 * bar is hidden and the load chain starts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("MainActivity", "starting onCreate()");
       	super.onCreate(savedInstanceState);

       	//  save start time for splash screen display
       	startTime = (new Date()).getTime();

		this.overridePendingTransition(0, 0);
       	this.getWindow().setFormat(PixelFormat.RGBA_8888);

       	if(savedInstanceState == null)
       	{
       		this.setContentView(R.layout.splash);
       	}

		setupActionBarTitle();
		AudioLibrary.checkAndMigrateAudioDownloads(this);

       	structure = (ApplicationStructure)getLastCustomNonConfigurationInstance();
       	if(structure != null && structure.hasContent())
       	{
       		this.initializeContent();
       	}
       	else
       	{
			//	show splash (and lock orientation)
			if(!DeviceUtil.isTablet())
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
			ActionBar actionBar = this.getSupportActionBar();
			if(actionBar != null)
			{
				actionBar.hide();
			}

			resolveAppKey();
			Log.i("MainActivity", "finishing onCreate()");
       	}
	}

	/**
	 * Only a real finish drops the current app instance and releases shared components; a
	 * configuration change keeps them for the recreated activity.
	 */
	@Override
    public void onDestroy()
    {
        super.onDestroy();
        
        if(isFinishing())
        {
            ApplicationInstance.removeCurrentInstance();

        	//	handle release of various app components
        	TheChurchApp.release();
        }
    }
    
	/**
	 * Offers the back key to the selected tab's HandlerFragment first; if that returns true the
	 * key is consumed, otherwise default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			ActionBar actionBar = this.getSupportActionBar();
			if(actionBar != null && pagerAdapter != null)
			{
				int index = actionBar.getSelectedNavigationIndex();
				Fragment fragment = pagerAdapter.getItem(index);
				if(fragment != null && fragment instanceof HandlerFragment)
				{
					if(((HandlerFragment)fragment).onBackKeyPressed())
					{
						return true;
					}
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/** Handle action bar item clicks here **/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (appMenuController != null && appMenuController.getDrawerToggle() != null && appMenuController.getDrawerToggle().onOptionsItemSelected(item)) 
		{
		  return true;
		}
		else
		{
			// nowPlayingButton opens the audio player; any other id goes to the superclass.
			switch(item.getItemId()) 
		    {
		    	case R.id.nowPlayingButton:
	    		{
		    		AudioPlayer.getInstance().show(this);
		    	}
	    		break;
		        default:
		            return super.onOptionsItemSelected(item);
		    }

			return true;
		}
	}  
  
	/**
	 * When finishing, removes this structure from the app menu history. markPaused always runs,
	 * clearing the current activity and recording the time that onResumeCheck compares against.
	 */
	@Override
	public void onPause()
	{
    	super.onPause();
    	if(this.isFinishing())
    	{
    		//	remove app menu from history if needed
    		if(appMenuController != null)
    		{
    			appMenuController.removeFromHistory(structure);
    		}
    	}
    	TheChurchApp.markPaused();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		AppInfo.prepareMenu(menu, this);
		return true;
	}

	/**
	 * onResumeCheck may restart the app after a pause longer than 12 hours; then the app menu
	 * re-selects the handler for this structure.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		//	check for elapsed time longer than pause only
		TheChurchApp.onResumeCheck(this);
		
		if(appMenuController != null)
		{
			appMenuController.selectHandler(structure);
		}
	}
	
	/**
	 * Carries the parsed structure across configuration changes; onCreate reads it back.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		return structure;
	}
	
	/**
	 * Logs debug mode once per process, because the flag starts true and is cleared after the
	 * first log.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		//	add debug logging for app cold start
		if(TheChurchApp.shouldShowDebug())
		{
			this.logDebugMode();
			TheChurchApp.clearDebugFlag();
		}
	}

	/**
	 * Updates the custom title view and does nothing when that view is not found.
	 */
	@Override
	public void setActionBarTitle(String title)
	{	
		FadingTextView titleView = (FadingTextView)findViewById(R.id.actionbar_title);
		if(titleView != null)
		{
			titleView.setText(title);
		}
	}
	
 	/**
 	 * Binds navigation items to both the action bar tabs and the ViewPager and listens to each, so
 	 * selecting one moves the other. The constructor attaches itself to the pager as adapter and
 	 * page listener.
 	 */
 	public static class TabPagerAdapter 
 			extends FragmentStatePagerAdapter
 			implements ViewPager.OnPageChangeListener, ActionBar.TabListener 
	{
	    private final MainActivity activity;
	    private final ActionBar actionBar;
		private final ViewPager pager;

		private List<NavigationItem> items;

	    public TabPagerAdapter(MainActivity activity, ViewPager pager) {
	        super(activity.getSupportFragmentManager());
	        this.actionBar = activity.getSupportActionBar();
	        this.activity = activity;
	        this.pager = pager;
	        this.pager.setAdapter(this);
	        this.pager.addOnPageChangeListener(this);
	    }

		/**
		 * When the pager drops a page, the item's handler is replaced by a copy so that the next
		 * getItem builds a new fragment rather than reusing the destroyed one.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			if(items != null)
			{
				NavigationItem item = items.get(position);
				NavigationHandler previous = item.getNavigationHandler();
				//  force a new fragment
				item.setNavigationHandler(previous.copy());
				super.destroyItem(container, position, object);
			}
		}

		/**
		 * Asks the page's handler to load data on every selection, whether it comes from a tab or
		 * from a swipe.
		 */
		private void loadPage(int index)
		{
			NavigationItem item = items.get(index);
			NavigationHandler handler = item.getNavigationHandler();
			if (handler != null)
			{
				handler.loadData();
			}
		}
		
		/**
		 * Maps the pager position to its item; a negative position gives null.
		 */
		public NavigationItem getCurrentItem()
		{
			int index = pager.getCurrentItem();
			return index >= 0 ? items.get(index) : null;
		}

		/**
		 * Adds one tab per item, up to five. Names longer than ten characters go through
		 * TextUtil.splitLines, so a 14-character name is split while a 10-character one is kept.
		 * notifyDataSetChanged runs even when items is null.
		 */
		public void setItems(List<NavigationItem> items)
		{
			this.items = items;
			if(items != null)
			{
				//  add tabs
				int count = 0;
				for(NavigationItem item : this.items)
				{
					if(count >= 5) {break;}

					String name = item.getName();
					name = name != null && name.length() > 10 ? TextUtil.splitLines(name) : name;
					Tab tab = actionBar.newTab().setText(name).setTabListener(this);
					actionBar.addTab(tab);

					++count;
				}
			}

			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			// Same five-item cap as setItems; null items give zero pages.
			return items != null ? Math.min(items.size(), 5) : 0;
		}
	
	    /**
	     * The fragment comes from the item's handler, or is an ErrorFragment when the item has no
	     * handler, and is null when items are unset. Tab callbacks and onKeyDown also call this to
	     * reach a page's fragment.
	     */
	    @Override
	    public Fragment getItem(final int position) 
	    {
			Fragment fragment = null;
			if(items != null)
			{
				Log.d("MainActivity", "getItem(" + position + ")");

				NavigationHandler handler = items.get(position).getNavigationHandler();
				if (handler != null)
				{
					fragment = handler.getFragment();
				}
				else
				{
					fragment = new ErrorFragment();
				}
			}

			return fragment;
	    }
	    
	    // When the given tab is selected, switch to the corresponding page in the ViewPager.
	    @Override
	    public void onTabSelected(final Tab tab, FragmentTransaction ft) 
	    {
			if (items != null)
			{
				int pager_position = tab.getPosition();
				Log.d("MainActivity","onTabSelected(" + pager_position + ")");

				// When the position changes, this also fires onPageSelected, which reselects the
				// tab (handled by the empty onTabReselected) and loads the page.
				pager.setCurrentItem(pager_position);
				loadPage(pager_position);
				// The title is reset to the fixed name on every tab change.
				activity.setActionBarTitle("Riverside");

				// notify the fragment that its tab is now active
				Fragment s = getItem(pager_position);
				if (s != null && s instanceof HandlerFragment)
				{
					((HandlerFragment) s).onTabActive(true);
				}

				NavigationItem item = items.get(pager_position);
				NavigationHandler handler = item.getNavigationHandler();
				if (handler != null)
				{
					// Title clicks are enabled only when the handler supports the actionbar_title
					// action; with no handler, the previous setting stays.
					activity.setTitleClickable(handler.supportsActionItem(R.id.actionbar_title));
				}

			}
	    }
	
	    @Override
	    public void onTabUnselected(Tab tab, FragmentTransaction ft) 
	    {
	        // Tells the page being left that its tab is no longer active.
	        Fragment fragment = getItem(tab.getPosition());
	        if (fragment != null && fragment instanceof HandlerFragment)
			{
				((HandlerFragment) fragment).onTabActive(false);
			}
	    }
	    
	    // ignore for now
	    @Override
	    public void onTabReselected(Tab tab, FragmentTransaction ft) 
	    {
	    }


	    // Called when the state of the pager changes, ignore for now.
	    @Override
	    public void onPageScrollStateChanged(int state) 
	    {
	    }
	
	    @Override
	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	    {
	    }
	
	    // When the current page changes, switch to the corresponding tab.
	    @Override
	    public void onPageSelected(int position) 
	    {
	    	// A swipe selects the matching tab, which in turn runs onTabSelected for that
	    	// position.
	    	if(items != null)
	    	{
				Log.d("MainActivity", "onPageSelected(" + position + ")");

				actionBar.setSelectedNavigationItem(position);
				loadPage(position);
			}

	    }
	}
}

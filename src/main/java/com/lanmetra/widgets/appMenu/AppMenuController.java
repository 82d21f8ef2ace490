package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanmetra.thechurchapp.DebugActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.LongTouchListener;

import java.util.ArrayList;

/**
 * Defines the model and view controllers for an App Menu.
 */
public class AppMenuController implements AdapterView.OnItemClickListener {

    //we use the selection history to retain the list of menu items that have been selected.
    //this is used to reselect the old item when the Back button is hit
    private static ArrayList<Integer> selectionHistory = new ArrayList<>();

    //the activity this app Menu was created in
    private AppCompatActivity activity = null;

    //the toggle (hamburger button) used to open/close the menu
    private ActionBarDrawerToggle drawerToggle = null;

    //the menu list that displays the menu items
    private ListView menuList = null;

    //the parent-most drawer layout that contains the app menu's container view
    private DrawerLayout drawerLayout = null;

    //the model
    private AppMenuHandler handler = null;

    //the adapter that matches the menu items to the list items
    private AppMenuAdapter adapter = null;

    //the ratio of the screen width to use for the drawer menu width
    private float widthRatio = 0.84f;

    //the max width the menu should occupy
    private int maxWidth = (int) TheChurchApp.getInstance().getResources().getDimension(R.dimen.app_menu_max_content_width);

    //the width of the menu, limited to maxWidth
    private int menuWidth = Math.min((int) (DeviceUtil.getSmallestScreenWidth() * widthRatio), maxWidth);

    //the position to open after the app menu is closed
    private int pendingPosition = -1;

    //sets up the view and model objects for the app menu
    public AppMenuController(Context context, AppMenuHandler handler) {
        // The context must be an AppCompatActivity; create() checks this, direct construction does
        // not.
        this.activity = (AppCompatActivity) context;
        this.handler = handler;

        // The drawer must be installed before the other steps, which look up views inside it.
        installDrawer();
        setupToggle();
        applyWidth();
        setupList();
        setupBadge();
    }

    /**
     * Returns null for a null or non-AppCompat context.
     */
    public static AppMenuController create(Context context) {
        AppMenuController controller = null;

        if (context != null && (context instanceof AppCompatActivity)) {
            AppMenuHandler handler = new AppMenuHandler();
            handler.loadData();

            controller = new AppMenuController(context, handler);
        }

        return controller;
    }

    public static void setDrawerLocked(Context context, boolean locked) {
        if ((context instanceof AppCompatActivity)) {
            DrawerLayout layout = (DrawerLayout) ((AppCompatActivity) context).findViewById(R.id.main_drawer_layout);
            // 1 and 0 are DrawerLayout's locked-closed and unlocked modes.
            layout.setDrawerLockMode(locked ? 1 : 0);
        }
    }

    public static void resetHistory() {
        // History is static, so it is shared by all controllers until reset here.
        selectionHistory = new ArrayList<>();
    }

    /**
     * Inserts the drawer layout into the root content view.  The first existing child view is moved into the containerId().
     */
    private void installDrawer() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        drawerLayout = (DrawerLayout) inflater.inflate(drawerLayoutRes(), null);

        drawerLayout.setDrawerShadow(R.drawable.shadow_drawermenu_right, Gravity.LEFT);

        FrameLayout container = (FrameLayout) drawerLayout.findViewById(containerId());

        ViewGroup rootContent;
        if (useDecorView()) {
            rootContent = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            rootContent = (ViewGroup) activity.findViewById(android.R.id.content);
        }

        // Moves the current first child under the drawer's container so the drawer wraps the whole
        // existing content.
        View sibling = rootContent.getChildAt(0);
        rootContent.removeView(sibling);
        container.addView(sibling);

        rootContent.addView(drawerLayout);
    }

    /**
     * Sets the menu's width to menuWidth pixels.
     */
    private void applyWidth() {
        if (activity == null) return;
        RelativeLayout container = (RelativeLayout) activity.findViewById(R.id.app_menu_container);

        if (container != null) {
            DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) container.getLayoutParams();
            params.width = menuWidth;
            container.setLayoutParams(params);

            if (useDecorView()) {

                final RelativeLayout containerView = container;

                //we don't know the actual height of the content view right away, so we register a listener. When
                //the height is available, we call this code
                container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {

                        //check if the view dimenions are available
                        if (containerView.getWidth() > 0 && containerView.getHeight() > 0) {

                            //remove this listener since it's no longer needed
                            if (containerView.getViewTreeObserver().isAlive()) {
                                containerView.getViewTreeObserver().removeOnPreDrawListener(this);
                            }

                            RelativeLayout container = null;
                            if (activity != null) {
                                container = (RelativeLayout) activity.findViewById(R.id.app_menu_container);
                            }

                            if (container != null) {
                                DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) container.getLayoutParams();

                                //we use the visible display frame to compute the top/bottom
                                Rect visibleFrame = new Rect();

                                container.getWindowVisibleDisplayFrame(visibleFrame);

                                // With the drawer in the decor view it would otherwise go under
                                // the status and navigation bars; the margins keep it inside the
                                // visible frame.
                                params.topMargin = visibleFrame.top;
                                params.bottomMargin = (containerView.getHeight() - visibleFrame.bottom);

                                container.setLayoutParams(params);
                            }
                        }
                        // Returning true lets this draw pass continue.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * sets up the content views for each menu item
     */
    private void setupList() {

        menuList = (ListView) drawerLayout.findViewById(listId());

        if (menuList != null) {

            View menuHeader = ViewUtil.inflateLayout(R.layout.app_menu_header, null, activity);
            // The header is not selectable and shifts list positions by one, which onItemClick
            // subtracts.
            menuList.addHeaderView(menuHeader, null, false);

            adapter = new AppMenuAdapter<TableRow>(activity, itemLayoutRes(), handler.rows != null ? handler.rows : new ArrayList<TableRow>());
            menuList.setAdapter(adapter);

            menuList.setOnItemClickListener(this);
        }
    }

    /**
     * Initializes the badge to show the app-specific badge from the cache
     */
    private void setupBadge() {
        if (activity == null)
            return;

        FrameLayout badgeContainer = (FrameLayout) activity.findViewById(R.id.app_menu_badge_container);

        LongTouchListener touchListener = createBadgeTouchListener();

        badgeContainer.setOnTouchListener(touchListener);

        boolean needsFeature = StringUtils.isNotEmpty("http://badge.example/app-badge/menu");

        if (!needsFeature) {
            badgeContainer.setForeground(null);
            ViewUtil.setViewVisible(badgeContainer.findViewById(R.id.badge_chevron), false);
        }

        //we need to compute the expected width of the logo so we load a locally cached bitmap with the expected size
        int sidePadding = activity.getResources().getDimensionPixelSize(R.dimen.app_menu_badge_padding);
        int chevronWidth = activity.getResources().getDimensionPixelSize(R.dimen.app_menu_badge_chevron_width);
        // Example: menu 300px, padding 16, chevron 20 gives a 248px logo.
        int expectedLogoWidth = menuWidth - 2 * sidePadding - chevronWidth;

        ImageView logo = (ImageView) badgeContainer.findViewById(R.id.badge_logo);

        FrameLayout.LayoutParams logoParams = (FrameLayout.LayoutParams) logo.getLayoutParams();
        logoParams.width = expectedLogoWidth;

        logo.setLayoutParams(logoParams);
        logo.setImageBitmap(LocalCache.getCachedBitmap("menu_branding", expectedLogoWidth));
    }

    /**
     * creates the badge's touch listener: a click opens the badge page in the external browser,
     * a long touch opens the debug screen
     */
    private LongTouchListener createBadgeTouchListener() {
        LongTouchListener touchListener = new LongTouchListener(activity) {
            @Override
            public void onTouchDown(View view) {
            }

            @Override
            public void onTouchUp(View view) {
            }

            @Override
            public void onClick(View view) {
                Log.d("Touch", "onClick()");
                if (StringUtils.isNotEmpty("http://badge.example/app-badge/menu")) {
                    NavigationHandler.navigate("externalBrowser", "http://badge.example/app-badge/menu", activity);
                }
            }

            @Override
            public void onLongTouchAction(View view) {
                Intent intent = new Intent(activity, DebugActivity.class);
                activity.startActivity(intent);
            }
        };

        // The debug screen opens only after a five-second hold.
        touchListener.LONG_TOUCH_TIME = 5000L;
        touchListener.LONG_TOUCH_ACTION_INTERVAL = 0;

        return touchListener;
    }

    //id of the drawer layout
    protected int drawerLayoutRes() {
        return R.layout.drawer_wrapper;
    }

    //id of the the frame layout that contains the main content
    protected int containerId() {
        return R.id.content_container;
    }

    //id of the list view that contains the menu items
    protected int listId() {
        return R.id.drawer_list;
    }

    //whether to place the drawer at the decor view level
    protected boolean useDecorView() {
        return true;
    }

    //id of the layout to use for each menu item
    protected int itemLayoutRes() {
        return R.layout.app_menu_item;
    }

    protected void setupToggle() {
        if (activity.getSupportActionBar() != null) {

            drawerToggle = new ActionBarDrawerToggle(
                    activity, drawerLayout, R.string.app_menu_open, R.string.app_menu_close) {

                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);

                    activity.invalidateOptionsMenu();

                    // Navigation waits until the drawer has fully closed, so the close animation
                    // is not interrupted.
                    if (pendingPosition != -1) {
                        openRow(pendingPosition);
                        pendingPosition = -1;
                    }
                }

                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);

                    // Opening the drawer cancels any row chosen before.
                    activity.invalidateOptionsMenu(); // creates call to
                    // onPrepareOptionsMenu()

                    pendingPosition = -1;
                }

                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);

                    //when the user starts dragging the drawer, we reset the pending position and reselect the current row
                    if (newState == DrawerLayout.STATE_DRAGGING) {
                        pendingPosition = -1;

                        // Dragging restores the highlight of the current page, dropping a tapped
                        // but unopened row.
                        selectRow(currentIndex());
                    }
                }
            };

            drawerLayout.addDrawerListener(drawerToggle);

            drawerToggle.syncState();
        }
    }

    /**
     * Defaults to row 0 when there is no history.
     */
    public int currentIndex() {
        int index = 0;
        if (selectionHistory.size() > 0) {
            index = selectionHistory.get(selectionHistory.size() - 1);
        }
        return index;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    public void selectHandler(NavigationHandler handler) {
        selectRow(currentIndex());

        if (drawerToggle != null && handler != null) {
            boolean isMenuHandler = false;
            if (this.handler.rows != null) {
                for (int i = 0; i < this.handler.rows.size(); i++) {
                    TableRow row = this.handler.rows.get(i);
                    if (row.getHandler() != null && row.getHandler().equals(handler)) {
                        isMenuHandler = true;

                        //store the new index into our history
                        if (i != currentIndex()) {
                            // Only a change of row is stored, so repeated visits to the same page
                            // do not stack.
                            selectionHistory.add(i);
                            selectRow(i);
                        }

                        break;
                    }
                }
            }

            drawerToggle.setDrawerIndicatorEnabled(isMenuHandler);
        }
    }

    public void openRow(final int i) {
        ActionHandler handler = this.handler.rows.get(i).getHandler();
        if (handler instanceof NavigationHandler) {
            NavigationHandler navHandler = (NavigationHandler) handler;

            navHandler.navigate(activity);
            activity.overridePendingTransition(0, 0);

            //store the new index into our history
            if (selectionHistory.size() == 0 || selectionHistory.get(selectionHistory.size() - 1) != i) {
                selectionHistory.add(i);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {

        if (menuList != null) {
            // Positions count the header, so they are shifted to row indices.
            position -= menuList.getHeaderViewsCount();
        }

        selectRow(position);

        //we'll act on this later after the drawer is closed
        if (drawerLayout != null) {
            // Stored only when the toggle will open it after the close; without a drawer the row
            // is highlighted but not opened.
            drawerLayout.closeDrawer(Gravity.LEFT);
            if (drawerToggle != null) {
                pendingPosition = position;
            } else {
                openRow(position);
            }
        }
    }

    /**
     * Removes only the latest occurrence, so earlier visits to the same row still count for Back.
     */
    public void removeFromHistory(NavigationHandler handler) {

        if (selectionHistory.size() == 0) return;

        //search for the index of the handler
        for (int i = 0; i < this.handler.rows.size(); i++) {

            final TableRow row = this.handler.rows.get(i);
            if (row.getHandler() != null && row.getHandler().equals(handler)) {

                //remove the the LAST occurrance of the item
                int historyIndex = selectionHistory.size() - 1;
                while (historyIndex >= 0) {
                    if (selectionHistory.get(historyIndex) == i) {
                        break;
                    }
                    historyIndex--;
                }

                if (historyIndex >= 0) {
                    selectionHistory.remove(historyIndex);
                }

                break;
            }
        }
    }

    /**
     * sets the selected state for the index
     *
     * @param i
     */
    public void selectRow(int i) {
        if (adapter != null) {
            adapter.selectedIndex = i;

            adapter.notifyDataSetChanged();
        }
    }


}

/*
 * Displays a table handler's rows as a list with at most one header: a banner image when the
 * handler has one, otherwise a swipeable pager of featured items, otherwise whatever
 * createEmptyHeaderView returns. initializeContent sets the title, adds the header before the row
 * adapter and then restores the scroll position. The featured pager builds its pages once from the
 * header items, moves and fades their text while swiping, and keeps its current page across
 * recreation through the saved instance state. Tapping a row navigates with that row's navigation
 * handler or shows an error alert.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.LogoLoader;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.DotIndicator;
import com.lanmetra.widgets.dotViewPager.DotPagerAdapter;
import com.lanmetra.widgets.dotViewPager.WrappingPagerAdapter;

import java.net.URL;
import java.util.ArrayList;

public class TableFragment extends HandlerListFragment {
  private static final String TAG = "TableFragment";

  /**
   * Minimum milliseconds between two accepted clicks in canClickItem.
   */
  protected static final long MINIMUM_CLICK_INTERVAL = 1500;
  /**
   * Banner height as a fraction of its width: 1000 px wide gives 353 px.
   */
  protected static double ASPECT_RATIO_BANNER = 0.353125;
  /**
   * Featured frames are 16:9, height = width × 1080/1920, so 1000 px wide gives 562 px.
   */
  protected static double ASPECT_RATIO_FEATURED = 1080.0 / 1920.0;

  protected long lastItemClickTimestamp = 0;
  /**
   * Featured page read from saved state in onCreateView and applied when the featured pager is
   * built.
   */
  private int featuredIndex;

  private ViewPager viewPager;
  /**
   * Built once and reused, so a rebuilt featured pager gets the same page views.
   */
  private ArrayList<android.view.View> featuredList;

  protected ViewGroup containerView;

  public TableFragment() {}

  @SuppressLint("ValidFragment")
  public TableFragment(NavigationHandler handler) {
    super(handler);
  }

  /**
   * Featured images start invisible; this listener reveals each one with the enter animation once
   * it loads and leaves it hidden if the download fails.
   */
  private ImageLoader.ImageLoadListener getFeaturedImageLoadDelegate() {
    final Context context = getActivity();
    return new ImageLoader.ImageLoadListener() {

      public void imageLoadComplete(ImageView iv, boolean wasAlreadyInMemory) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.featured_item_enter);
        iv.setVisibility(View.VISIBLE);
        iv.startAnimation(animation);
      }

      public void imageDownloadFailed(ImageView iv) {}
    };
  }

  private boolean hasBanner() {
    TableHandler tableHandler = (TableHandler) handler;
    // With no handler both checks give false, so ensureHeaderViews falls through to the empty
    // header.
    return handler != null && tableHandler.hasBanner();
  }

  private boolean hasFeaturedItems() {
    TableHandler tableHandler = (TableHandler) handler;
    return handler != null && tableHandler.hasFeaturedItems();
  }

  private void setBackgroundColorForHeaderView(android.view.View v) {
    if (v != null) {
      android.view.View backgroundView = v.findViewById(R.id.table_header_background);
      if (backgroundView != null) {
        backgroundView.setBackgroundResource(getHeaderLogoLoaderBackgroundColor());
      }
    }
  }

  private void setupFeaturedItems() {
    // Only the first call builds the pages; later calls keep the existing list.
    if (featuredList == null) {
      featuredList = new ArrayList<android.view.View>();
      TableHandler tableHandler = (TableHandler) handler;
      for (int j = 0; j < tableHandler.header.items.size(); j++) {
        final HeaderItem headerItem = tableHandler.getHeaderItem(j);
        // Header slots whose item is null get no page.
        if (headerItem != null) {
          android.view.View element = getActivity().getLayoutInflater()
              .inflate(R.layout.featured_item, null);
          int width = getHeaderContentWidth();
          int height = (int) (getHeaderContentWidth() * ASPECT_RATIO_FEATURED);
          LogoLoader.setupLogoLoaderWithScale(element, width, height,
              R.color.logo_loader_featured_foreground, 0.55f);

          final Context context = getActivity();
          element.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View v) {
              NavigationHandler navHandler = headerItem.getNavigationHandler();
              if (navHandler != null) {
                navHandler.navigate(context);
              }
            }
          });

          // Letter spacing exists only from Lollipop on, so older devices keep the default
          // spacing.
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            TextView subtitle = (TextView) element.findViewById(R.id.subtitle);
            subtitle.setLetterSpacing(.05f);
          }

          ViewUtil.setTextById(element, R.id.title, headerItem.name, true);
          ViewUtil.setTextById(element, R.id.subtitle, headerItem.subtitle, true);
          // When both title and subtitle are empty, the text gradients are swapped for the plain
          // bottom gradient.
          if (!StringUtils.isNotEmpty(headerItem.name) && !StringUtils.isNotEmpty(headerItem.subtitle)) {
            element.findViewById(R.id.gradient_top).setVisibility(android.view.View.GONE);
            element.findViewById(R.id.gradient_bottom_title).setVisibility(android.view.View.GONE);
            element.findViewById(R.id.gradient_bottom_no_title)
                .setVisibility(android.view.View.VISIBLE);
          }

          // The image is requested for the header content width; without a url no image is loaded
          // for this page.
          URL bestUrl = headerItem.getImageUrl(getHeaderContentWidth());
          if (bestUrl != null) {
            ImageView iv = (ImageView) element.findViewById(R.id.featured_image);
            iv.setVisibility(View.INVISIBLE);
            ImageLoader.displayWithListener(iv, bestUrl.toString(), true,
                getFeaturedImageLoadDelegate());
          }

          // Appended in order, so null header items leave no gap.
          featuredList.add(element);
        }

      }
    }
  }

  private void setupPageTransformer() {
    viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
      // Worked out once, when the transformer is created.
      final boolean isLandscapeTablet = DeviceUtil.isTablet()
          && DeviceUtil.getRealMetrics().widthPixels > DeviceUtil.getRealMetrics().heightPixels;

      // Returns (1 - |position|) raised to power: 1 at the centre and 0 one page away. At offset
      // 0.5, power 10 gives about 0.001, so the title is nearly gone halfway through a swipe, and
      // the subtitle with power 14 fades faster still.
      float computeFadeAlpha(float position, int power) {
        float alpha = 1;
        if (position <= 0) {
          alpha = (float) Math.pow(1 + position, power);
        } else {
          alpha = (float) Math.pow(1 - position, power);
        }
        return alpha;
      }

      public void transformPage(android.view.View view, float position) {
        float offset;
        int viewWidth = view.getWidth();
        // Subtracts the pager's side padding as a share of the page width, e.g. 40 / 1000 = 0.04,
        // to line the offset up with the padding set in createFeaturedView.
        offset = position
            - (getResources().getDimensionPixelOffset(R.dimen.featured_viewpager_margin) / (float) viewWidth);

        android.view.View title = view.findViewById(R.id.title);
        android.view.View subtitle = view.findViewById(R.id.subtitle);
        ImageView image = (ImageView) view.findViewById(R.id.featured_image);

        // Pages a full width or more away only have their text hidden; translations keep their
        // last values.
        if (offset <= -1) {
          title.setAlpha(0);
          subtitle.setAlpha(0);
        } else if (offset <= 1) {
          // The title moves at half the rate and the subtitle at a third, while the image moves
          // the opposite way at the title's rate, giving a parallax; landscape tablets keep the
          // image still.
          title.setTranslationX(offset / 2 * (title.getWidth() + viewWidth));
          subtitle.setTranslationX(offset / 3 * (title.getWidth() + viewWidth));

          if (!isLandscapeTablet) {
            image.setTranslationX((viewWidth + title.getWidth()) * (offset / 2) * -1);
          } else {
            image.setTranslationX(0);
          }

          title.setAlpha(computeFadeAlpha(offset, 10));
          subtitle.setAlpha(computeFadeAlpha(offset, 14));
        } else {
          title.setAlpha(0);
          subtitle.setAlpha(0);
        }
      }
    });
  }

  /**
   * Accepts a click only for a view with a tag and only when more than MINIMUM_CLICK_INTERVAL ms
   * have passed since the last accepted one; a rejected click does not reset the timer. E.g.
   * accepted at 0 ms, rejected at 1500 ms, accepted at 1501 ms.
   */
  public boolean canClickItem(android.view.View v) {
    boolean canClick = false;
    if (v.getTag() != null) {
      long timestamp = System.currentTimeMillis();
      long delta = timestamp - lastItemClickTimestamp;
      if (delta > MINIMUM_CLICK_INTERVAL) {
        lastItemClickTimestamp = timestamp;
        canClick = true;
      }
    }

    return canClick;
  }

  /**
   * Returns null when the handler has no banner url.
   */
  protected android.view.View createBannerView() {
    android.view.View view = null;
    URL bannerUrl = ((TableHandler) handler).getBannerUrl();

    if (bannerUrl != null) {

      Context context = getActivity();
      view = ViewUtil.inflateLayout(R.layout.table_header, containerView, context);

      int width = getHeaderContentWidth();
      int height = (int) (width * ASPECT_RATIO_BANNER);

      setBackgroundColorForHeaderView(view);
      LogoLoader.setupLogoLoaderWithColor(view, width, height, getHeaderLogoLoaderForegroundColor());

      ImageView iv = (ImageView) view.findViewById(R.id.table_banner);
      // The image view is sized to the banner frame explicitly, at content width by width ×
      // ASPECT_RATIO_BANNER.
      ViewGroup.LayoutParams lp = iv.getLayoutParams();
      lp.width = width;
      lp.height = height;
      iv.setLayoutParams(lp);
      ImageLoader.display(iv, bannerUrl.toString(), true);

      // Tapping the banner follows the first header item's navigation handler, if it has one.
      final HeaderItem bannerItem = ((TableHandler) handler).getHeaderItem(0);
      view.setOnClickListener(new android.view.View.OnClickListener() {

        public void onClick(android.view.View v) {
          NavigationHandler navHandler = bannerItem.getNavigationHandler();
          if (navHandler != null) {
            navHandler.navigate(getActivity());
          }
        }
      });
    }

    return view;
  }

  /**
   * Null means no header is added; subclasses may return a view instead.
   */
  protected android.view.View createEmptyHeaderView() {
    return null;
  }

  protected android.view.View createFeaturedView() {
    android.view.View view = ViewUtil.inflateLayout(R.layout.featured_view, containerView,
        getActivity());
    viewPager = (ViewPager) view.findViewById(R.id.featured_pager);

    // Returning false lets the pager still handle the touch itself.
    viewPager.setOnTouchListener(new android.view.View.OnTouchListener() {

      public boolean onTouch(android.view.View v, MotionEvent event) {
        // this setting keeps the parent list from grabbing the touch events
        v.getParent().requestDisallowInterceptTouchEvent(true);

        return false;
      }
    });

    viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // this setting keeps the parent list from grabbing the touch events
        viewPager.getParent().requestDisallowInterceptTouchEvent(true);
      }
    });

    ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
    // The pager spans the full header width while its height follows the narrower content width;
    // with clipToPadding off, the side padding shows the edges of neighbouring pages.
    layoutParams.width = getHeaderWidth();
    layoutParams.height = (int) (getHeaderContentWidth() * ASPECT_RATIO_FEATURED);
    int featuredItemMargin = getResources().getDimensionPixelOffset(R.dimen.featured_viewpager_margin);
    viewPager.setClipToPadding(false);
    // this adds margins around images
    viewPager.setPadding(featuredItemMargin, 0, featuredItemMargin, 0);
    viewPager.setPageMargin(0);

    final DotPagerAdapter pagerAdapter = new DotPagerAdapter();
    setupFeaturedItems();

    for (int j = 0; j < featuredList.size(); j++) {
      pagerAdapter.addView(featuredList.get(j), j);
    }

    setupPageTransformer();

    // Fewer than four pages use the plain adapter; four or more go through WrappingPagerAdapter.
    if (pagerAdapter.getCount() < 4) {
      viewPager.setAdapter(pagerAdapter);
    } else {
      WrappingPagerAdapter dotAdapter = new WrappingPagerAdapter(pagerAdapter);
      viewPager.setAdapter(dotAdapter);
    }

    DotIndicator indicator = (DotIndicator) view.findViewById(R.id.indicator);
    // The dots are bound only when the adapter in use has more than one page; otherwise they are
    // hidden but keep their space.
    if (viewPager.getAdapter().getCount() > 1) {
      indicator.setViewPager(viewPager);
    } else {
      indicator.setVisibility(android.view.View.INVISIBLE);
    }
    // Restores the page saved across recreation; 0 is already the pager's starting page.
    if (featuredIndex != 0) {
      viewPager.setCurrentItem(featuredIndex);
    }

    return view;
  }

  protected void ensureHeaderViews() {
    // Runs at most once per list: it stops when there is no list yet or a header is already
    // present. A banner takes precedence over featured items.
    if (getListView() == null || getListView().getHeaderViewsCount() > 0) {
      return;
    }

    android.view.View headerView = null;

    if (hasBanner()) {
      headerView = createBannerView();
    } else if (hasFeaturedItems()) {
      headerView = createFeaturedView();
    } else {
      headerView = createEmptyHeaderView();
    }

    if (headerView != null) {
      // Added as not selectable, so taps on the header are not delivered to onItemClick.
      getListView().addHeaderView(headerView, null, false);
    }
  }

  @Override
  public int getBackgroundResourceId() {
    return R.color.plain_background;
  }

  protected int getHeaderContentWidth() {
    // Header width minus featured_viewpager_margin on both sides: 1080 - 2 × 40 = 1000.
    int bufferSize = getResources().getDimensionPixelOffset(R.dimen.featured_viewpager_margin);
    int totalWidth = getHeaderWidth() - (bufferSize * 2);
    return totalWidth;
  }

  public int getHeaderLogoLoaderBackgroundColor() {
    return R.color.logo_loader_header_table_background;
  }

  public int getHeaderLogoLoaderForegroundColor() {
    return R.color.logo_loader_header_table_foreground;
  }

  protected int getHeaderWidth() {
    return DeviceUtil.getRealMetrics().widthPixels;
  }

  @Override
  public int getLayoutResourceId() {
    return R.layout.table_plain;
  }

  @Override
  public int getRowLayoutResourceId() {
    return com.lanmetra.thechurchapp.life360church.R.layout.table_row_plain;
  }

  @Override
  protected int getRowPositionOffset(int visiblePosition) {
    // List positions count the header views first, so with one header list position 1 is row 0.
    int offset = visiblePosition - (getListView().getHeaderViewsCount());
    return offset;
  }

  @Override
  public void initializeContent() {
    if (handler != null) {
      TableHandler tableHandler = (TableHandler) handler;
      setTitle(tableHandler.getHeaderTitle());
      // Header views go in before the adapter, since older ListView versions reject addHeaderView
      // after setAdapter.
      ensureHeaderViews();
      setupTableRowAdapter();
      loadScrollPosition();
      showContent();
    }
  }

  @Override
  public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // The saved featured page is read before the base class builds the view.
    if (savedInstanceState != null) {
      featuredIndex = savedInstanceState.getInt("featuredIndex");
    }

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, android.view.View view, int pos, long id) {
    int position = getRowPositionOffset(pos);
    TableHandler tableHandler = (TableHandler) handler;
    TableRow row = tableHandler.tableRows.get(position);

    Context context = getActivity();

    // A row whose handler is not a NavigationHandler, including a null handler, shows an error
    // alert instead.
    if (row.getHandler() instanceof NavigationHandler) {
      NavigationHandler navHandler = (NavigationHandler) row.getHandler();
      navHandler.navigate(context);
    } else {
      AppInfo.showAlert(context, context.getString(R.string.error_handler_content));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saved only when a featured pager exists; the index is the pager's position in whichever
    // adapter it uses.
    if (viewPager != null) {
      outState.putInt("featuredIndex", viewPager.getCurrentItem());
    }
    super.onSaveInstanceState(outState);
  }

  protected void setupTableRowAdapter() {
    TableHandler tableHandler = (TableHandler) handler;

    // When the handler has no rows, no list adapter is set.
    if (tableHandler.tableRows != null) {
      TableRowAdapter<TableRow> rowAdapter = new TableRowAdapter<TableRow>(getActivity(), getRowLayoutResourceId(), tableHandler.tableRows);
      setListAdapter(rowAdapter);
    }
  }
}

/*
 * Shows the carousel table as a full-screen pager of large images above a horizontal strip of
 * thumbnails with a sliding indicator and a description text. onCreateView measures the screen and
 * hooks a page listener onto the pager; initializeContent then builds the pager adapter, then the
 * thumbnail strip, and both rely on that measured size. Selecting a page, by swiping or by tapping
 * a thumbnail, loads that item's content into the description and scrolls the strip so the
 * thumbnail sits under the indicator. Dragging hides the description, strip and action bar, and a
 * tap on a large image toggles them.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtil;

public class CarouselFragment extends HandlerFragment {
  /**
   * Tracks whether the description and thumbnail strip are currently shown; toggleContentVisible
   * flips it.
   */
  private boolean contentVisible = true;
  /**
   * Display size in pixels, zero until onCreateView fills it; the pager adapter's page size and
   * the thumbnail layout math both read it.
   */
  private int screenWidth;
  private int screenHeight;

  public CarouselFragment() {}

  @SuppressLint("ValidFragment")
  public CarouselFragment(CarouselTableHandler handler) {
    super(handler);
  }

  private ViewPager.OnPageChangeListener createPageChangeListener() {
    final CarouselFragment _fragment = this;
    return new ViewPager.OnPageChangeListener() {

      public void onPageScrollStateChanged(int state) {
        // Only the start of a drag hides the content; settling or going idle never brings it back,
        // which is left to a tap on the large image.
        boolean shouldHideContent = (state == ViewPager.SCROLL_STATE_DRAGGING);

        if (shouldHideContent) {
          _fragment.setContentVisible(false);
        }
      }

      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
      }

      // ViewPager does not report the page it starts on, so setupSmallCarousel makes these same
      // two calls for item 0 itself.
      public void onPageSelected(int position) {
        _fragment.loadCarouselItem(position);
        _fragment.scrollToItem(position);
      }
    };
  }

  private android.view.View.OnClickListener createItemClickListener(final ViewPager pager,
      final int position) {
    return new android.view.View.OnClickListener() {

      public void onClick(View v) {
        // Jumping without animation still fires onPageSelected when the page changes, which loads
        // the item and moves the strip.
        pager.setCurrentItem(position, false);
      }
    };
  }

  /**
   * Builds the bordered frame for one thumbnail; startPadding and endPadding become its horizontal
   * margins, which setupSmallCarousel uses to pad the two ends of the strip.
   */
  private ViewGroup createThumbnailContainer(int w, int h, int startPadding, int endPadding) {
    ViewGroup view = new LinearLayout(getActivity());
    view.setBackgroundResource(com.lanmetra.thechurchapp.life360church.R.drawable.small_carousel_image_border);

    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
    layoutParams.setMargins(startPadding, 0, endPadding, 0);

    view.setLayoutParams(layoutParams);

    return view;
  }

  private ImageView createThumbnailImage(int w, int h, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
    layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

    ImageView iv = new ImageView(getActivity());
    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
    iv.setLayoutParams(layoutParams);

    return iv;
  }

  private void loadCarouselItem(final int position) {
    // The root view is captured now so the callback, which may come later, writes into the view
    // tree that was current when the load was requested.
    final View rootView = contentRootView;
    ((CarouselTableHandler) handler).loadItemContent(position, new ContentHandler.OnContentLoadedListener() {

      public void onContentLoaded(ContentHandler contentHandler) {
        CarouselContentHandler carouselContentHandler = (CarouselContentHandler) contentHandler;
        ViewUtil.setTextById(rootView, R.id.description, carouselContentHandler.body, false);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.large_carousel);
        // Only the adapter's primary page reacts to refreshItem, so the large image is swapped
        // only if this item is the one on screen.
        CarouselPagerAdapter pagerAdapter = (CarouselPagerAdapter) viewPager.getAdapter();
        if (pagerAdapter != null) {
          pagerAdapter.refreshItem(position);
        }
      }
    });
  }

  /**
   * Fades the description and thumbnail strip together and, only when hosted by a
   * FullscreenFragmentActivity, shows or hides the action bar as well.
   */
  private void setContentVisible(boolean visible) {
    contentVisible = visible;

    FragmentActivity activity = getActivity();

    View descriptionView = findViewById(R.id.description);
    ViewUtil.fadeVisibility(descriptionView, visible, activity);
    ViewUtil.fadeVisibility(findViewById(R.id.small_carousel_container), visible, activity);

    if (activity instanceof FullscreenFragmentActivity) {
      ((FullscreenFragmentActivity) activity).showActionBar(visible);
    }
  }

  private void toggleContentVisible() {
    boolean newValue = !contentVisible;
    setContentVisible(newValue);
  }

  // ------------------------------------------------
  // Initiailization (small carousel)
  // ------------------------------------------------

  private void setIndicatorMargin(int leftMargin) {
    // Positions the indicator by writing the left margin of its RelativeLayout params in place.
    ImageView indicator = (ImageView) findViewById(R.id.small_carousel_indicator);
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
    lp.leftMargin = leftMargin;
  }

  private void setupLargeCarousel() {
    CarouselPagerAdapter pagerAdapter = new CarouselPagerAdapter(getActivity(),
        (CarouselTableHandler) handler, screenWidth, screenHeight);
    pagerAdapter.setItemClickListener(new android.view.View.OnClickListener() {

      public void onClick(View v) {
        toggleContentVisible();
      }
    });

    ViewPager viewPager = (ViewPager) findViewById(R.id.large_carousel);
    viewPager.setAdapter(pagerAdapter);
  }

  private void scrollToItem(int position) {
    HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.small_carousel_container);
    ViewPager viewPager = (ViewPager) findViewById(R.id.large_carousel);

    int thumbnailWidth = (int) getResources().getDimension(R.dimen.small_carousel_thumbnail_width);
    int indicatorWidth = (int) getResources().getDimension(R.dimen.small_carousel_indicator_width);
    int thumbnailHeight = (int) getResources().getDimension(R.dimen.small_carousel_thumbnail_height);
    int margin = (int) getResources()
        .getDimension(R.dimen.small_carousel_thumbnail_left_margin);

    // The strip starts with a lead margin of indicatorStart and each later thumbnail adds margin,
    // so the centre of item i lies at indicatorStart + margin*i + itemCenter. Example: screen
    // 1080, thumbnail 200, margin 20, position 2: itemCenter 500, indicatorStart 440, centre 980;
    // scrolling to 440 puts it at 540, mid-screen.
    int itemCenter = position * thumbnailWidth + (thumbnailWidth / 2);
    int indicatorStart = screenWidth / 2 - thumbnailWidth / 2;

    int scrollToX = indicatorStart + margin * position + itemCenter - screenWidth / 2;
    // The indicator's left edge is the thumbnail's left edge minus half the extra width, so a
    // wider indicator is centred over it; with an indicator of 240 in the example above, 880 - 20
    // = 860.
    int indicatorX = indicatorStart + margin * position + itemCenter - (thumbnailWidth / 2)
        - ((indicatorWidth - thumbnailWidth) / 2);
    scroller.smoothScrollTo(scrollToX, 0);
    setIndicatorMargin(indicatorX);
  }

  private void setupSmallCarousel() {

    TableHandler tableHandler = (TableHandler) handler;
    ViewGroup carouselContainer = (ViewGroup) findViewById(R.id.small_carousel);
    ViewPager viewPager = (ViewPager) findViewById(R.id.large_carousel);

    int thumbnailWidth = (int) getResources().getDimension(R.dimen.small_carousel_thumbnail_width);
    int thumbnailHeight = (int) getResources().getDimension(R.dimen.small_carousel_thumbnail_height);
    // Half a screen minus half a thumbnail at each end lets the first and last thumbnails reach
    // the centre; 1080 wide with 200 wide thumbnails gives 440.
    int paddingWidth = screenWidth / 2 - thumbnailWidth / 2;

    int endPadding = paddingWidth;
    int leftMargin = paddingWidth;

    // store the relative margin for the left side of each thumbnail
    int thumbnailLeftMargin = (int) getResources()
        .getDimension(R.dimen.small_carousel_thumbnail_left_margin);

    for (int i = 0; i < tableHandler.tableRows.size(); i++) {
      TableRow row = tableHandler.tableRows.get(i);

      // Only the last thumbnail gets the trailing space.
      int rightmostEndPadding = (i == tableHandler.tableRows.size() - 1) ? endPadding : 0;
      ViewGroup container = createThumbnailContainer(thumbnailWidth, thumbnailHeight, leftMargin,
          rightmostEndPadding);

      // The image is 2 px smaller than its container and offset by 1 px, leaving a 1 px band of
      // the container's border background on every side.
      ImageView iv = createThumbnailImage(thumbnailWidth - 2, thumbnailHeight - 2, 1, 1, 0, 0);
      android.view.View.OnClickListener listener = createItemClickListener(viewPager, i);
      iv.setOnClickListener(listener);
      container.addView(iv);
      carouselContainer.addView(container);

      // After the first thumbnail only the regular spacing applies.
      leftMargin = thumbnailLeftMargin;

      ImageLoader.display(iv, row.getOptimalUrlForWidth(thumbnailWidth).toString(), true);
    }

    // Brings the strip and description to item 0, since no page-selection event announces the
    // first page.
    scrollToItem(0);
    loadCarouselItem(0);
  }

  // ------------------------------------------------
  // HandlerFragment
  // ------------------------------------------------

  @Override
  public int getBackgroundResourceId() {
    return com.lanmetra.thechurchapp.life360church.R.color.carousel_background;
  }

  @Override
  public int getLayoutResourceId() {
    return R.layout.table_carousel;
  }

  @Override
  public void initializeContent() {
    setupLargeCarousel();
    setupSmallCarousel();
    // Starts with everything shown, which also resets contentVisible to true.
    setContentVisible(true);
    showContent();
  }

  @Override
  public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);

    setBackgroundResource(getBackgroundResourceId());
    ViewPager pager = (ViewPager) findViewById(R.id.large_carousel);

    FragmentActivity activity = getActivity();
    // Full display size; it sizes the adapter's pages and centres the thumbnail strip.
    Display display = activity.getWindowManager().getDefaultDisplay();
    Point screenSize = new Point();

    display.getSize(screenSize);

    screenWidth = screenSize.x;
    screenHeight = screenSize.y;

    ViewPager.OnPageChangeListener pageChangeListener = createPageChangeListener();
    pager.addOnPageChangeListener(pageChangeListener);

    return v;
  }

  @Override
  public void onDestroyView() {
    ViewPager pager = (ViewPager) findViewById(R.id.large_carousel);
    android.view.View smallCarousel = findViewById(R.id.small_carousel);
    android.view.View smallCarouselContainer = findViewById(R.id.small_carousel_container);

    ViewUtil.releaseView(pager);
    ViewUtil.releaseView(smallCarousel);
    ViewUtil.releaseView(smallCarouselContainer);

    // The adapter frees its cached large images and drops its references before the base class
    // tears the view down.
    CarouselPagerAdapter pagerAdapter = (CarouselPagerAdapter) pager.getAdapter();
    if (pagerAdapter != null) {
      pagerAdapter.releaseResources();
    }

    super.onDestroyView();
  }

}

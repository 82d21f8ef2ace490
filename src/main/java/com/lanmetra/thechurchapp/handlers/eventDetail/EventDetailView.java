package com.lanmetra.thechurchapp.handlers.eventDetail;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.dataObjects.EventItem;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.sharing.SharingView;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ImageUtil;
import com.lanmetra.util.LogoLoader;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.TypefaceTextView;
import com.lanmetra.widgets.map.HandlerContentView;
import com.lanmetra.widgets.map.MapViewOptions;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Detail screen for an event: a header with optional artwork and a list of detail items. The
 * layout is chosen in createView from whether an image URL exists, and populate must run after
 * createView because every step reads contentView and layoutId.
 */
public class EventDetailView extends HandlerContentView implements View.OnClickListener, ImageLoader.ImageLoadListener {
   public EventDetailHandler detailHandler = null;
   protected Context context = null;
   /**
    * Receives the downloaded header bitmap from ImageLoader. It is cleared before each load, so
    * index 0 is always the image of the latest request.
    */
   private ArrayList<Bitmap> bitmaps = null;
   /**
    * Width in pixels that the header and artwork are sized to. It is set in createView and stays 0
    * until then.
    */
   private int contentWidth = 0;
   private URL imageUrl = null;
   private int layoutId = 0;

   /**
    * Constructs a new EventDetailsView.
    * @param detailHandler the DetailHandler associated with this view, if any.
    * @param context the Context of the view, can be derived from the parent view.
    */
   public EventDetailView(final EventDetailHandler detailHandler, Context context) {
      super(context);

      this.detailHandler = detailHandler;
      this.context = context;
      this.bitmaps = new ArrayList<Bitmap>();
   }

   /**
    * Adds all the items in the ItemGroup with the specified type value to the items container.
    * @param type the ItemGroup type value.
    */
   private void addItemGroup(int type) {
      if (detailHandler != null) {
         ViewGroup container = (ViewGroup) contentView.findViewById(R.id.itemsContainer);
         // A null itemGroups is treated the same as an empty group, so nothing is added.
         List<NavigationItem> items = (detailHandler.itemGroups != null) ? detailHandler.itemGroups.getItems(type) : null;

         if (items != null) {
            for (NavigationItem item : items) {
               View itemView = ViewUtil.inflateLayout(R.layout.detail_item, null, context);
               ViewUtil.setTextById(itemView, R.id.title, item.name, false);
               ViewUtil.setTextById(itemView, R.id.subtitle, item.subtitle, false);

               // With no subtitle, the title gets the alternate styling used for a single-line
               // item.
               if (StringUtils.isEmpty(item.subtitle)) {
                  ViewUtil.styleTextView(itemView, R.id.title);
               }

               NavigationHandler handler = item.getNavigationHandler();
               if (handler != null) {
                  // The tag carries the item so onClick can find its handler. The inflated
                  // detail_item root has the detailItem id, so the click goes through that case.
                  itemView.setTag(item);
                  itemView.setClickable(true);
                  itemView.setOnClickListener(this);

                  TypefaceTextView subtitleView = (TypefaceTextView) itemView.findViewById(R.id.subtitle);
                  subtitleView.setTextColor(0xff1d8dfe);

                  // Links and phone numbers can be long, so they stay on one line and fade at the
                  // edge rather than wrapping.
                  if (handler instanceof ExternalBrowserHandler || handler instanceof InternalBrowserHandler || handler instanceof PhoneHandler) {
                     subtitleView.setSingleLine(true);
                     subtitleView.setFadingEdge(TypefaceTextView.FadingEdge.HORIZONTAL);
                  }
               }

               container.addView(itemView);
            }
         }
      }
   }

   /**
    * Sets the contents of the header group; artwork (if not event_detail_no_image), title, subtitle, time and the calendar button.
    */
   private void bindHeader() {
      ViewGroup headerContainer = (ViewGroup) contentView.findViewById(R.id.headerContainer);
      // Returns quietly instead of failing when the inflated layout has no header container.
      if (headerContainer == null) {
         // The layout is not what we expect.
         return;
      }

      // If the image is being used, load it.
      if (detailHandler != null) {
         // Only the image layout has artwork to load. The no-image layout skips the download
         // entirely.
         if (layoutId == R.layout.event_detail) {
            loadHeaderImage();
         }

         // Populate the info container group.
         View infoContainer = headerContainer.findViewById(R.id.infoContainer);

         // If there is no artwork, position the infoContainer group in the middle instead of the bottom.
         if (layoutId == R.layout.event_detail_no_image) {
            // The infoContainer's parent is assumed to be a RelativeLayout. Passing 0 removes the
            // bottom alignment so that CENTER_VERTICAL can take effect.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoContainer.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.CENTER_VERTICAL);

            params.topMargin = 0;
            params.bottomMargin = 0;
            infoContainer.setLayoutParams(params);

            // Set shadowLayers to none and clear the shadowColor on TextViews.
            int[] ids = new int[] { R.id.title, R.id.subtitle, R.id.time };
            for (int id : ids) {
               TextView txt = (TextView) infoContainer.findViewById(id);
               if (txt != null) {
                  // Text shadows are only needed for legibility over artwork. On a plain
                  // background they are removed.
                  txt.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
               }
            }
         }

         // Set title and subtitle.
         ViewUtil.setTextById(infoContainer, R.id.title, detailHandler.title, true);
         ViewUtil.setTextById(infoContainer, R.id.subtitle, detailHandler.subtitle, true);

         // Use the date description for the time field only if the title or the subtitle is missing.
         String dateDescription = detailHandler.getDateDescription();
         // The time row appears only when the title or the subtitle is missing. When both are
         // present, passing null lets setTextById handle the empty row, so the date shows up once,
         // in the date item below.
         ViewUtil.setTextById(infoContainer, R.id.time,
                              (StringUtils.hasText(detailHandler.title) && StringUtils.hasText(detailHandler.subtitle)) ? null : dateDescription,
                              true);

         TypefaceTextView subtitleView = (TypefaceTextView) infoContainer.findViewById(R.id.subtitle);
         TypefaceTextView timeView = (TypefaceTextView) infoContainer.findViewById(R.id.time);

         // If the subtitle is gone and the time is visible, set the top margin for time.
         if (subtitleView != null && timeView != null && subtitleView.getVisibility() == View.GONE && timeView.getVisibility() != View.GONE) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) timeView.getLayoutParams();
            params.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.event_detail_time_no_subtitle_margin_top), 0, 0);
            timeView.setLayoutParams(params);
         }

         // Add the click listener for the calendar.
         View calendarView = infoContainer.findViewById(R.id.calendar);
         // The calendar insert needs the first event's start date, so the button is hidden when
         // that date is missing.
         if (detailHandler.events != null && detailHandler.events.size() > 0 && detailHandler.events.get(0).startDate != null) {
            calendarView.setOnClickListener(this);
         }
         else {
            // Hide it if there is no suitable date.
            calendarView.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Sizes the header for the device orientation and starts loading the artwork.
    */
   private void loadHeaderImage() {
      ViewGroup headerContainer = (ViewGroup) contentView.findViewById(R.id.headerContainer);

      // In portrait, the header and the image are 9/16 of the content width high. In landscape, the artwork gets that height and the container matches its parent's height.
      int containerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
      int imageHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
      int containerWidth = contentWidth;

      if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
         // In portrait, the container and the image share the same height.
         containerHeight = imageHeight = (int) (contentWidth * 0.5625f);
      }
      else {
         // In landscape, the container fills the parent's height and only the artwork is held to
         // 9:16.
         containerHeight = ViewGroup.LayoutParams.MATCH_PARENT;

         ImageView artwork = (ImageView) headerContainer.findViewById(R.id.artwork);
         if (artwork != null) {
            ViewGroup.LayoutParams params = artwork.getLayoutParams();
            params.height = (int) (contentWidth * 0.5625f);
            artwork.setLayoutParams(params);

            imageHeight = params.height;
         }
      }

      // Resize the container to match the contentWidth.
      ViewGroup.LayoutParams containerParams = headerContainer.getLayoutParams();
      containerParams.width = containerWidth;
      containerParams.height = containerHeight;
      headerContainer.setLayoutParams(containerParams);

      // Set up the loader background while the image loads.
      LogoLoader.setupLogoLoaderWithColor(headerContainer, contentWidth, imageHeight, R.color.event_detail_header_logo_loader);

      // Download the image, calling the imageLoadComplete method once it has finished.
      bitmaps.clear();
      // imageUrl is non-null here because the event_detail layout is chosen only when an image URL
      // exists. The result arrives in imageLoadComplete.
      ImageLoader.loadIntoList(bitmaps, imageUrl.toString(), true, this);
   }

   /**
    * Adds items to the items container; map, date, location, items1, description, items2, social sharing.
    */
   private void populateItems() {
      ViewGroup itemsContainer = (ViewGroup) contentView.findViewById(R.id.itemsContainer);

      // Clears the container first so that repopulating does not leave duplicate items.
      itemsContainer.removeAllViews();

      if (layoutId == R.layout.event_detail_no_image) {
         // Set layout width for the no image layout.
         LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemsContainer.getLayoutParams();
         // With no header to match, the list is given the smallest screen width instead.
         params.width = DeviceUtil.getSmallestScreenWidth();
         itemsContainer.setLayoutParams(params);
      }

      // Add the various fields, these methods check for any null value and will not do anything if there is no data for their respective fields.
      addMapItem();
      addDateItem();
      addLocationItem();
      addItemGroup(0);
      addDescriptionItem();
      addItemGroup(1);
      addSharingItem();
   }

   /**
    * Adds the location map view and a click listener if the map is hidden.
    */
   private void addMapItem() {
      if (detailHandler != null && detailHandler.location != null && detailHandler.location.isValid()) {
         // Remove the mapView from another ViewGroup if it has been added already.
         ViewGroup parent = (ViewGroup) mapView.getParent();
         if (parent != null) {
            parent.removeView(mapView);
         }

         // Add the map view.
         ViewGroup container = (ViewGroup) contentView.findViewById(R.id.itemsContainer);

         ViewGroup itemView = (ViewGroup) ViewUtil.inflateLayout(R.layout.detail_item, null, context);
         ViewGroup itemContent = (ViewGroup) itemView.findViewById(R.id.detailItemContent);

         // Remove any existing views and set the item content padding to 0. Add the mapView to the content.
         // Without a map (GONE) the item keeps its title, which becomes the directions row below.
         if (mapView.getVisibility() != View.GONE) {
            itemContent.removeAllViews();
            // The map fills the item edge to edge.
            itemContent.setPadding(0, 0, 0, 0);

            itemContent.addView(mapView);
         }
         container.addView(itemView);

         // When the map is hidden, the item becomes a tappable directions row. Its id is changed
         // to mapClickView so that onClick opens the map.
         if (mapView.getVisibility() == View.GONE) {
            // Show the directions text instead of the map.
            String directions = context.getResources().getString(R.string.directions_field_text);
            ViewUtil.setTextById(itemView, R.id.title, directions, false);

            // Set the click listener for the mapClickView.
            itemView.setId(R.id.mapClickView);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
         }
         else if (detailHandler.location.hasPosition()) {
            showMapPins();
         }
      }
   }

   /**
    * Add the pins to the map and, once it is ready, manually set the view's zoom/position.
    */
   private void showMapPins() {
      // The pins and the camera are set only when the location has a position, so getLatitude and
      // getLongitude are meaningful.
      mapView.setLocationPins(Arrays.asList(detailHandler.location));
      // The offsets (0.001, -0.0075) roughly place the pin in view.
      mapView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
         @Override
         public boolean onPreDraw() {
            // moveCamera has no effect until the map is ready, so the listener keeps checking on
            // every draw. It removes itself once the camera has been moved. Returning true never
            // cancels the draw.
            if (mapView.isMapReady()) {
               if (mapView.getViewTreeObserver().isAlive()) {
                  mapView.getViewTreeObserver().removeOnPreDrawListener(this);
               }

               mapView.moveCamera(detailHandler.location.getLatitude() + 0.001, detailHandler.location.getLongitude() - 0.0075, 14.0f);
            }

            return true;
         }
      });
   }

   /**
    * Adds the location field using the detailHandler's set location.
    */
   private void addLocationItem() {
      if (detailHandler != null && detailHandler.location != null) {
         String loc = detailHandler.location.getFormattedDescription();
         if (loc != null) {
            ViewGroup container = (ViewGroup) contentView.findViewById(R.id.itemsContainer);

            ViewGroup itemView = (ViewGroup) ViewUtil.inflateLayout(R.layout.detail_item, null, context);
            // The Location item's subtitle is selectable so the address can be copied.
            ViewUtil.setTextById(itemView, R.id.title, "Location", false);

            TypefaceTextView subtitleView = (TypefaceTextView) itemView.findViewById(R.id.subtitle);
            if (subtitleView != null) {
               subtitleView.setText(loc);
               subtitleView.setTextIsSelectable(true);
            }

            container.addView(itemView);
         }
      }
   }

   /**
    * Adds the date field using the detailHandler's date description.
    */
   private void addDateItem() {
      if (detailHandler != null) {
         String dateTime = detailHandler.getDateDescription();
         if (StringUtils.hasText(dateTime)) {
            ViewGroup container = (ViewGroup) contentView.findViewById(R.id.itemsContainer);

            ViewGroup itemView = (ViewGroup) ViewUtil.inflateLayout(R.layout.detail_item, null, context);
            ViewUtil.setTextById(itemView, R.id.title, "Date/Time", false);
            ViewUtil.setTextById(itemView, R.id.subtitle, dateTime, false);

            container.addView(itemView);
         }
      }
   }

   /**
    * Adds the social sharing view to the items container if there is sharing data and no action sheet data.
    */
   private void addSharingItem() {
      // When action sheet data exists, sharing is offered from the action sheet, so the inline
      // sharing row is omitted.
      if (detailHandler != null && detailHandler.sharing != null && !detailHandler.hasActionSheetData()) {
         SharingView sharingView = new SharingView(context, null);
         sharingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
         sharingView.setGravity(Gravity.CENTER);
         sharingView.setStyle(1);
         sharingView.setSharing(detailHandler.sharing);

         ViewGroup container = (ViewGroup) contentView.findViewById(R.id.itemsContainer);

         ViewGroup item = (ViewGroup) ViewUtil.inflateLayout(R.layout.detail_item, null, context);
         FrameLayout borderView = (FrameLayout) item.findViewById(R.id.detailItemFrame);
         // The border and foreground are cleared so the sharing row appears without the card frame
         // the other items have.
         borderView.setBackgroundResource(0);
         borderView.setForeground(null);

         ViewGroup itemContent = (ViewGroup) item.findViewById(R.id.detailItemContent);
         itemContent.addView(sharingView);

         container.addView(item);
      }
   }

   /**
    * Adds the description field using the detailHandler's set description.
    */
   private void addDescriptionItem() {
      if (detailHandler != null && StringUtils.hasText(detailHandler.description)) {
         ViewGroup container = (ViewGroup) contentView.findViewById(R.id.itemsContainer);

         ViewGroup itemView = (ViewGroup) ViewUtil.inflateLayout(R.layout.detail_item, null, context);
         ViewUtil.setTextById(itemView, R.id.title, detailHandler.description, false);
         ViewUtil.styleTextView(itemView, R.id.title);

         container.addView(itemView);
      }
   }

   // ---------- BEGIN HandlerContentView ----------

   /**
    * Called when a view's content needs to be populated.
    */
   @Override
   public void populate() {
      // Bind header groups.
      bindHeader();

      // Add items to the items container.
      populateItems();
   }

   @Override
   public void setupMap(MapViewOptions mapView) {
      // This must be set before super.setupMap builds the map from these options.
      mapView.interactive = false;
      super.setupMap(mapView);

      this.mapView.setEnabled(false);
      this.mapView.setHeightRatio(0.3f);
      this.mapView.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.event_detail_map_item_corner_radius));

      // This transparent overlay catches taps on the disabled map, and its mapClickView id routes
      // them to the maps intent.
      View clickView = new View(context);
      clickView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      clickView.setId(R.id.mapClickView);
      clickView.setClickable(true);
      clickView.setOnClickListener(this);
      this.mapView.addView(clickView);
   }

   /**
    * Creates the layout for the current orientation; the headerContainer and the items container.
    * @return the inflated view.
    */
   @Override
   public View createView() {
      boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

      // Save the content width based on the screen width and orientation.
      contentWidth = isPortrait ? DeviceUtil.getSmallestScreenWidth() : (int) (DeviceUtil.getRealMetrics().widthPixels * 0.5f);

      // Get the header image URL (of size appropriate for the device screen).
      imageUrl = (detailHandler != null) ? detailHandler.getImageUrl(contentWidth) : null;

      // Set the appropriate layout based on if there is any artwork to be displayed.
      layoutId = (imageUrl != null) ? R.layout.event_detail : R.layout.event_detail_no_image;

      // This load the correct contentView based on if showing a header image or not.
      contentView = ViewUtil.inflateLayout(layoutId, null, context);

      // This sets up the map since the contentView is present.
      initializeMap();

      return contentView;
   }

   // ---------- END HandlerContentView ----------

   // ---------- BEGIN ImageLoader.ImageLoadListener ----------

   @Override
   public void imageDownloadFailed(ImageView view) {
   }

   @Override
   public void imageLoadComplete(ImageView view, boolean success) {
      final ImageView artworkView = (ImageView) contentView.findViewById(R.id.artwork);
      final ImageView backgroundArtworkView = (ImageView) contentView.findViewById(R.id.background_artwork);

      // The callback is ignored if the layout has no artwork view or the download produced
      // nothing.
      if (artworkView == null || bitmaps.size() == 0) {
         return;
      }

      // Set the image to the view if no backgroundArtwork, otherwise blur the image for the background and set both.
      if (backgroundArtworkView == null) {
         artworkView.setImageBitmap(bitmaps.get(0));
      }
      else {
         // Set the background artwork from the downloaded image after it has been blurred asynchronously.
         AsyncTask<Object, Void, Bitmap> asyncTask = new AsyncTask<Object, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Object... params) {
               return blurInBackground(params);
            }

            protected Bitmap blurInBackground(Object... params) {
               if (params.length > 0) {
                  try {
                     // Blurring runs off the main thread. Any failure yields null, so the
                     // background is cleared while the sharp artwork is still set.
                     return ImageUtil.AsyncImageUtil.blurAsync((Bitmap) params[0]);
                  }
                  catch (Exception e) {}
               }

               return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
               applyResult(bitmap);
            }

            protected void applyResult(Bitmap bitmap) {
               // onPostExecute runs on the main thread, so both views are updated there together.
               artworkView.setImageBitmap(bitmaps.get(0));
               backgroundArtworkView.setImageBitmap(bitmap);
            }
         };
         asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmaps.get(0));
      }
   }

   // ---------- END ImageLoader.ImageLoadListener ----------

   /**
    * Handle various clicks, clicking on sub handlers and selecting fields. Almost all views are handled using the detailItem tag, only a few views have unique IDs; map and calendar.
    * @param v the view that was clicked.
    */
   @Override
   public void onClick(View v) {
      if (detailHandler != null) {
         switch (v.getId()) {
            case R.id.mapClickView:{
               // Open the location in Google Maps.
               Intent googleMapsIntent = new Intent(Intent.ACTION_VIEW, detailHandler.location.getGoogleMapsUri());
               context.startActivity(googleMapsIntent);
            }
            break;
            case R.id.detailItem:{
               NavigationItem detailItem = (NavigationItem) v.getTag();
               NavigationHandler handler = (detailItem != null) ? detailItem.getNavigationHandler() : null;
               if (handler != null) {
                  handler.navigate(context);
               }
            }
            break;
            case R.id.calendar:{
               // This repeats the check made when the button was bound, because clicks are routed
               // by id alone.
               if (detailHandler != null && detailHandler.events != null && detailHandler.events.size() != 0) {
                  EventItem event = detailHandler.events.get(0);
                  if (event.startDate != null) {
                     // Create an intent and call the context to start the calendar activity.
                     Date end = event.getCalendarEndDate();
                     String description = (detailHandler.location != null) ? detailHandler.location.getFormattedDescription() : null;

                     Intent intent = new Intent(Intent.ACTION_INSERT);

                     intent.setData(Events.CONTENT_URI);

                     intent.putExtra(Events.ALL_DAY, event.allDay);
                     intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.startDate.getTime());
                     // The end date is optional. Without one, only the begin time is passed to the
                     // calendar.
                     if (end != null)
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTime());

                     // Set the title, description, and location.
                     if (StringUtils.hasText(detailHandler.title)) {
                        intent.putExtra(Events.TITLE, detailHandler.title);
                     }

                     if (detailHandler.getCalendarEventDescription() != null) {
                        intent.putExtra(Events.DESCRIPTION, detailHandler.getCalendarEventDescription());
                     }

                     if (detailHandler.location != null && description != null) {
                        intent.putExtra(Events.EVENT_LOCATION, description);
                     }

                     // Start the activity.
                     context.startActivity(intent);
                  }
               }
            }
            break;
         }
      }
   }
}

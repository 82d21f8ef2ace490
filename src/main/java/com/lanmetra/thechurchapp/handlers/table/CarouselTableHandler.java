/*
 * Table handler for a carousel: it uses CarouselFragment, opens in FullscreenFragmentActivity, and
 * resolves each row to a CarouselContentHandler on demand. getItemContent replaces a placeholder
 * row handler with a carousel content handler and stores it in the row. loadItemContent then hands
 * that handler to a listener, at once if it already has data or through the listener after
 * loadData.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class CarouselTableHandler extends TableHandler {

	/***************************************************************************
	 * Constants
	 ***************************************************************************/

	private static final String TAG = "CarouselTableHandler";

	/***************************************************************************
	 * Constructor
	 ***************************************************************************/

	public CarouselTableHandler() {
		super();
		type = HandlerType.CarouselTable;
	}

	/***************************************************************************
	 * Public Methods
	 ***************************************************************************/

	public HandlerFragment getFragment() {
		// Created lazily in the inherited fragment field and cached per handler.
		if (fragment == null) {
			fragment = new CarouselFragment(this);
		}
		return fragment;
	}

	public Intent getIntent(Context context) {
		// Reuses the superclass intent and only changes its target class.
		Intent intent = super.getIntent(context);
		intent.setClass(context, FullscreenFragmentActivity.class);
		return intent;
	}
	
	 public CarouselContentHandler getItemContent(int position)
     {
         // Null for a missing row list or a position outside 0 to size - 1.
         if (tableRows == null || position < 0 || position >= tableRows.size()) {
        	 return null;
         }
         
         TableRow row = tableRows.get(position);
         ActionHandler handler = row.getHandler();
         // A NavigationHandler whose toString is "nohandler" stands in for content; it is swapped
         // for a "carousel" ContentHandler built from its feed URI and written back to the row, so
         // later calls return that same instance with any data it has loaded.
         if (handler != null && handler instanceof NavigationHandler && "nohandler".equals(handler.toString())) {
            ContentHandler contentHandler = ContentHandler.CreateHandler("carousel", handler.getFeedUri());
            row.setHandler(contentHandler);
            handler = contentHandler;
         }
         
         // Anything other than a CarouselContentHandler, including a null handler, yields null.
         if (handler != null && handler instanceof CarouselContentHandler) {
        	 return (CarouselContentHandler)handler;
         }
         else {
        	 return null;
         }
   }
	 
	 public void loadItemContent(int position, ContentHandler.OnContentLoadedListener listener) {
		 CarouselContentHandler carouselItemHandler = getItemContent(position);
		 // Nothing happens unless there is both a carousel handler and a listener.
		 if (carouselItemHandler != null && listener != null) {
			 if (carouselItemHandler.hasData()) {
				 // Called synchronously when data is already present.
				 listener.onContentLoaded(carouselItemHandler);
			 }
			 else {
				 // The listener is set before loadData so the load result reaches it.
				 carouselItemHandler.setOnContentLoadedListener(listener);
				 carouselItemHandler.loadData();
			 }
		 }
	 }	
}

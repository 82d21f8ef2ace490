/*
 * Shows an event's detail screen. createContent builds an EventDetailView for the handler once,
 * and onCreateView keeps the saved instance state. initializeContent then sets the title and menu,
 * swaps any earlier content view out of viewStates for a new one, populates it and shows it.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.map.HandlerFragment;

public class EventDetailFragment extends HandlerFragment {
   /**
    * Set in onCreateView and handed to createContentView on each initializeContent call.
    */
   private Bundle savedState = null;

   public EventDetailFragment() {
      super();
   }

   @SuppressLint("ValidFragment")
   public EventDetailFragment(NavigationHandler handler) {
      super(handler);
   }

   @Override
   protected void createContent() {
      // Reuses an existing view, so later calls do not build another one.
      if (handlerView == null) {
         handlerView = new EventDetailView((EventDetailHandler) handler, getActivity());
      }
   }

   @Override
   public int getBackgroundResourceId() {
      return R.color.detail_items_layout_background;
   }

   @Override
   public void initializeContent() {
      setTitle(((EventDetailHandler) handler).getTitle());
      refreshOptionsMenu();

      // Destroys and removes the earlier content first, so calling initializeContent again
      // replaces the views rather than stacking them.
      if (contentRootView != null) {
         if (handlerView != null) {
            handlerView.destroy();
         }
         viewStates.removeView(contentRootView);
      }

      contentRootView = createContentView(savedState);
      // Index 1 puts the content after the first child of viewStates.
      viewStates.addView(contentRootView, 1);
      handlerView.populate();
      handlerView.onPopulated();

      showContent();
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      TCAShareActionProvider.setup(getActivity(), menu, ((EventDetailHandler) handler).sharingData, null);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = super.onCreateView(inflater, container, savedInstanceState);
      setBackgroundResource(getBackgroundResourceId());

      savedState = savedInstanceState;

      return view;
   }
}

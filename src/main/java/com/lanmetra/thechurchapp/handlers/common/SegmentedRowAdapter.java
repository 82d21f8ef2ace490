package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class SegmentedRowAdapter<T> extends TableRowAdapter<T>  {

	/** The Constant TAG. */
	private static final String TAG = "SegmentedRowAdapter";
	
	/** The on internal click listener. */
	protected OnClickListener onInternalClickListener = null;	
	
	/** The row layout resource id. */
	protected int rowLayoutResourceId;
		
	/** The animation views. */
	private List<View> animationViews = new ArrayList<View>();
	
	/** The animation handler. */
	private Handler animationHandler = new Handler();
	
	/** The should queue item views for animation. */
	private boolean shouldQueueItemViewsForAnimation = false;

	/** Whether an animation chain is currently running. */
	private boolean isAnimationChainRunning = false;


	
	/**
	 * Instantiates a new segmented row adapter.
	 * 
	 * @param context the context
	 * @param list the list view in which the cells will belong
	 * @param onInternalClickListener the on internal click listener
	 * @param rowLayoutResourceId	the id of the XML resource that represents the layout of the row
	 * @param items the list of items
	 */
	public SegmentedRowAdapter(Context context, AbsListView list, OnClickListener onInternalClickListener, int rowLayoutResourceId, List<T> items) {
		super(context, rowLayoutResourceId, items);
		
		this.rowLayoutResourceId = rowLayoutResourceId;
		this.onInternalClickListener = onInternalClickListener;
		
		if (list != null) {
			list.setOnItemClickListener(null);
			
			// should they be animated?
			this.shouldQueueItemViewsForAnimation = shouldAnimateItemViews() && !DeviceUtil.hasRetainedInstance(context) && list.getAdapter() == null;
			if (shouldQueueItemViewsForAnimation) {
				list.setOnScrollListener(new OnScrollListener() {
	                @Override
	                public void onScroll(AbsListView view, int firstVisibleItem,
	                        int visibleItemCount, int totalItemCount) {}
	                @Override
	                public void onScrollStateChanged(AbsListView view, int scrollState) {
	                    // Any scroll state change stops queuing new views; views already queued
	                    // still animate.
	                    shouldQueueItemViewsForAnimation = false;
	                }
	            });
			}
		}
	}
	

	/**
	 * Returns the id of the animation XML resource to use for entry views.
	 * 
	 * @return the animation resource id
	 */
	protected int getAnimationResourceId() {
		return R.anim.list_item_enter;
	}

	/**
	 * Animate cell.
	 * 
	 * @param position the position
	 */
	private void animateCell(final int position){
        // Entries may be null placeholders for positions not yet seen; they are skipped.
        View view = animationViews.get(position);
        
        if (view != null) {
            // Load Animation
            final Animation enterAnim = AnimationUtils.loadAnimation(getContext(), getAnimationResourceId());
            enterAnim.setAnimationListener(new AnimationListener() { 		
                @Override public void onAnimationEnd(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }
                @Override
                public void onAnimationStart(Animation animation) { 
                    // make the view visible and go on with the next cell
                	if (view != null)
                		view.setVisibility(View.VISIBLE);
                    // The next cell is posted when this one starts, so cells cascade one per
                    // handler turn rather than waiting for each animation to end.
                    postViewAnimation(position+1);  	
                }
            });
            
            // Start Animation
            view.startAnimation(enterAnim);
        }
        else
            postViewAnimation(position+1);
    }
    
    
    /**
	 * Post view animation.
	 * 
	 * @param position the position
	 */
    private void postViewAnimation(final int position) { 	

    	// Stops the chain once position passes the last queued view.
    	if (animationViews != null && position < animationViews.size() ) {
            animationHandler.post(new Runnable() {
            	@Override
            	public void run() {
            		animateCell(position);
            	}
            });
    	} else {
    		isAnimationChainRunning = false;
    	}
    }
    
    
    /**
	 * Queue view for animation.
	 * 
	 * @param position the position
	 * @param view the view
	 */
    private void queueViewForAnimation(int position, final View view) {
		// Only a position not already queued is added; repeated binds of the same position do not
		// hide or queue it again.
		if (animationViews != null && animationViews.size() < position + 1) {
	    	if (view != null) {
    			view.setVisibility(View.INVISIBLE);
	    	}
			
    		// Pads with nulls so that position matches its list index, e.g. size 2 and position 5
    		// adds nulls at 2, 3 and 4.
    		for (int i = animationViews.size(); i < position; i++) {
    			animationViews.add(null);
    		}
    		
    		animationViews.add(position, view);

    		// A chain is started only when none is running; a running chain reaches newly
    		// queued cells by itself.
    		if (!isAnimationChainRunning) {
    			isAnimationChainRunning = true;
    			postViewAnimation(position);
    		}
		}
	}


	/**
	 * Setup reusable view.
	 * 
	 * @param position the position
	 * @param cellView the cell view
	 * @param item the item
	 */
	@Override
	protected void setupReusableView(int position, View cellView, T item) {
		super.setupReusableView(position, cellView, item);
		
		// queue view for animation
		if (shouldQueueItemViewsForAnimation) {
		    queueViewForAnimation(position, cellView);
		}
	}
	
	/**
	 * Subclasses can override this method in order to require item views to be animated if desired.
	 * 
	 * @return true, if item views should be animated when displayed
	 */
	protected boolean shouldAnimateItemViews() {
		// Defaults to off, so the base adapter never queues or animates views.
		return false;
	}


}

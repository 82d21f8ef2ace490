/*
 * Array-backed list adapter that renders TableRow items as rows with a name, an alternative, a
 * thumbnail and an indicator showing a position or a date. getView inflates or recycles a row
 * view, and setupReusableView fills it. Thumbnails load through ImageLoader with this adapter as
 * the listener, and imageLoadComplete then shows the image or fades it in. Sizing, the logo-loader
 * look and empty-title handling come from protected methods that subclasses can override.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.LangUtil;
import com.lanmetra.util.LogoLoader;
import com.lanmetra.util.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.List;

public class TableRowAdapter<T> extends ArrayAdapter<T> implements ImageLoader.ImageLoadListener {
	
	private static final String TAG="TableRowAdapter";
	
	protected int rowLayoutResourceId;
	
	public TableRowAdapter(Context context, int rowLayoutResourceId, List<T> items) {
		super(context, rowLayoutResourceId, items);
		this.rowLayoutResourceId=rowLayoutResourceId;
	}
	
	public void setItems(List<T> items) {
        clear();
        
        addAll(items);
        
        notifyDataSetChanged();
    }

	@Override
	public View getView(int position, View convertView,ViewGroup parent) {
		
		// A recycled view still holds the previous row's state, so setupReusableView has to reset
		// every view it uses.
		if (convertView == null) {
	        // if it's not recycled, inflate the row layout
	    	convertView = ViewUtil.inflateLayout(rowLayoutResourceId, null, getContext());			
		}
		
		try {
		    T item = getItem(position);
		    setupReusableView(position, convertView, item);
		    
		} catch (Resources.NotFoundException ex) {
			// A missing resource is only logged, and the view is still returned, possibly only
			// partly bound.
			Log.e(TAG, ex.toString());
		}
		
		return convertView;
	}
	
	protected void setupReusableView(int position, View convertView, T item) {
		// Items that are not TableRow instances, including null, leave the recycled view as it
		// was.
		if (item instanceof TableRow) {
			TableRow row=(TableRow)item;

			if (row == null) {
				row = new TableRow();
			}
		
			// The row is stored as the view's tag so that code holding the view can get it back.
			convertView.setTag(row);
			
			ViewUtil.setTextById(convertView, R.id.row_name,row.getName(), isEmptyTitleSetGone());
			ViewUtil.setTextById(convertView, R.id.row_alt,row.getAlternative(), true);

			LogoLoader.setupLogoLoaderFull(convertView,getLogoLoaderWidth(),getLogoLoaderHeight(),getLogoLoaderColor(),getLogoLoaderScale(),shouldSetLogoContainerSize());

			ImageView thumbnail = (ImageView) convertView.findViewById(R.id.row_thumbnail);

			// get the best ImageSpec for the given row width
			ImageSet.ImageSpec spec = row.getOptimalImageSpecForWidth(thumbnail.getLayoutParams().width);
				
			boolean hasThumbnailUrl=spec != null && spec.url != null;
			
			if(thumbnail != null) {
	            // A recycled thumbnail may still be running a fade-in started for an earlier row.
	            // Cancelling and clearing it keeps that animation off this row's image.
	            if (thumbnail.getAnimation() != null) {
	                thumbnail.getAnimation().cancel();
	                thumbnail.getAnimation().reset();
	            }

	            thumbnail.clearAnimation();
	        }
			setupThumbnailView(position, convertView, thumbnail, spec, hasThumbnailUrl);			
			ViewUtil.setViewVisible(convertView.findViewById(R.id.row_thumbnail_shadow), hasThumbnailUrl);		
			
			// The indicator shows at most one thing, in this order: thumbnail, then position, then
			// date. isPositionShown, and then isDateShown, stay true only while nothing has filled
			// the indicator yet. So row_indicator is hidden only when there is no thumbnail, no
			// position and no date. For example, no thumbnail, an empty position and a date give a
			// formatted date with the indicator shown.
			boolean isPositionShown=!hasThumbnailUrl;
			TextView positionView = (TextView) convertView.findViewById(R.id.row_position);
			if (positionView != null) {
				if (!isPositionShown || LangUtil.isEmpty(row.getPosition())) {
					positionView.setVisibility(View.GONE);
				}
				else {
					positionView.setText(row.getPosition());
					positionView.setVisibility(View.VISIBLE);
					
					// if position is longer than two characters on a phone
					// scale down to fit
					int textSize=(row.getPosition().length() > 2 && !DeviceUtil.isTablet()) ? 
							R.dimen.table_row_indicator_position_text_size_small :
							R.dimen.table_row_indicator_position_text_size;
							
					positionView.setTextSize(ViewUtil.getDimensionDp(getContext(), textSize));
					
					isPositionShown=false;
				}
			}		
				
			boolean isDateShown=isPositionShown;
			String month = null;
			String day = null;	
			if (isDateShown && row.getDate() != null) {
				// Formats with the default locale. In English, 5 March gives month "MAR" and day
				// "5", with no leading zero.
				SimpleDateFormat sdf = new SimpleDateFormat();
				sdf.applyPattern("MMM");
				month = sdf.format(row.getDate()).toUpperCase();
				sdf.applyPattern("d");
				day = sdf.format(row.getDate());
				
				isDateShown=false;
			}
			ViewUtil.setTextById(convertView, R.id.row_month,month, true);
			ViewUtil.setTextById(convertView, R.id.row_dayOfMonth,day, true);
			ViewUtil.setViewVisible(convertView.findViewById(R.id.row_indicator), !isDateShown);		
		}
	}
	
	protected void setupThumbnailView(int position, View convertView, ImageView thumbnailView, ImageSet.ImageSpec spec, boolean hasThumbnailUrl) {
		String url = (spec != null && spec.url != null) ? spec.url.toString() : null;
		if (hasThumbnailUrl){
			// A view already tagged with this URL whose image is cached shows the right image, so
			// it is only made visible. Otherwise it stays invisible, with the logo loader showing,
			// until imageLoadComplete.
			if(!ImageLoader.isViewTagged(thumbnailView, url) || !ImageLoader.isCached(url)){
				thumbnailView.setVisibility(View.INVISIBLE);
				loadImage(position, thumbnailView, url);
				LogoLoader.setLoaderVisibility(convertView, View.VISIBLE);
			}
			else {
				thumbnailView.setVisibility(View.VISIBLE);
			}					
		}
		else {
			if (thumbnailView != null){
				thumbnailView.setVisibility(View.GONE);
			}
			LogoLoader.setLoaderVisibility(convertView, View.GONE);
		}		
	}
	
	protected void loadImage(int position, ImageView view, String url){
		// This adapter receives the load callbacks.
		ImageLoader.displayWithViewListener(view, url, true, true, this);
	}
	
	protected boolean shouldSetLogoContainerSize() {
		return true;
	}
	
	protected int getItemWidth() {
		return getDimension(R.dimen.table_row_thumbnail_width);
	}
	
	protected int getIndicatorHeight() {
		return getDimension(R.dimen.table_row_thumbnail_height);
	}

	protected int getLogoLoaderWidth() {
		return getItemWidth();
	}
	
	protected int getLogoLoaderHeight() {
		return getIndicatorHeight();
	}
	
	protected int getLogoLoaderColor() {
		return R.color.logo_loader_table_row_foreground;
	}
	
	protected float getLogoLoaderScale() {
		return 0.7f;
	}
	
	protected boolean isEmptyTitleSetGone() {
		return false;
	}
	
	/**
	 * Converts the dimension resource to pixels and truncates it to an int.
	 */
	protected int getDimension(int id) {
		return (int)getContext().getResources().getDimension(id);
	}
	
	protected String getString(int id) {
		return getContext().getResources().getString(id);
	}

	@Override
	public void imageDownloadFailed(ImageView view) {

	}

	@Override
	public void imageLoadComplete(final ImageView view, boolean fromDisk) {
		// Results are ignored for views that are GONE or whose tagged URL is not cached, such as a
		// recycled view now bound to a row without a thumbnail.
		if(!canShowImageView(view)){
			return;
        }

		// Images from disk appear at once. Downloaded images fade in, but only while the view is
		// still INVISIBLE as setupThumbnailView left it, so an image that is already shown is not
		// animated again.
		if(fromDisk){
			if(view != null)
				view.setVisibility(View.VISIBLE);
		}
		else if (view.getVisibility() == View.INVISIBLE){
			animateImageView(view);
		}
		
	}
	
	private void animateImageView(final ImageView view) {
		Animation anims = AnimationUtils.loadAnimation(getContext(), R.anim.artwork_downloaded);
		anims.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// show the view once the animation starts
				if(view != null)
					view.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {}
		});

		view.clearAnimation();
		view.startAnimation(anims);
	}

	protected boolean canShowImageView(ImageView imageView) {
		boolean hasView = imageView != null && imageView.getVisibility() != View.GONE;
		// The view's tag is read as the image URL string, and only a cached image counts as
		// downloaded.
		boolean validImageDownloaded = ImageLoader.isCached((String) imageView.getTag());
		
		return hasView && validImageDownloaded;
	}
}

/*
 * Cross-fades through the bitmaps in an observable list, using an ImageSwitcher whose two
 * ImageViews take turns being shown. Callers fill the list from getBitmapCollection, and each
 * change reaches update and then onBitmapsChanged. That method shows the first bitmap and, when a
 * second one arrives, starts the timer. A Handler reposts slideRunnable every slideInterval
 * milliseconds, advancing one image per tick. The timer is removed on detach and, if at least two
 * bitmaps exist, restarted on attach.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanmetra.util.ObservableList;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * <p>SlideShowImageView is a simple view which cycles through a series of images.</p>
 */
public class SlideShowImageView extends RelativeLayout implements Observer {

	/**
	 * Fade length in milliseconds for both the in and out animations.
	 */
	private final int animationDuration = 1100;
	private final int slideInterval = 10000;
	private final boolean autoPlay = true;

	private ImageSwitcher imageSwitcher;
	private ImageView firstImageView;
	private ImageView secondImageView;

	private final ObservableList<Bitmap> bitmaps;
	private int currentIndex = 0;
	private boolean firstTick = true;
	private Handler handler = new Handler();
	private Runnable slideRunnable = new Runnable() {
		@Override
		public void run() {
			// The very first run only schedules the next tick, so the second bitmap is not shown
			// at once when onBitmapsChanged starts the timer.
			if (!firstTick) {
				advance(true);
			}
			firstTick = false;
			handler.postDelayed(this, slideInterval);
		}
	};

	public SlideShowImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		fadeIn.setDuration(animationDuration);
		final Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		fadeOut.setDuration(animationDuration);

		imageSwitcher = new ImageSwitcher(context);
		imageSwitcher.setInAnimation(fadeIn);
		imageSwitcher.setOutAnimation(fadeOut);

		bitmaps = new ObservableList<>();
		bitmaps.addObserver(this);

		firstImageView = new ImageView(context);
		firstImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		secondImageView = new ImageView(context);
		secondImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT
		);

		imageSwitcher.addView(firstImageView, 0, lp);
		imageSwitcher.addView(secondImageView, 1, lp);

		imageSwitcher.setDisplayedChild(0);

		addView(imageSwitcher, lp);

	}

	/**
	 * Wraps around the list: with three bitmaps, forward from index 2 gives 3, which becomes 0,
	 * and backward from 0 gives -1, which becomes 2. With fewer than two bitmaps the index resets
	 * to 0 and nothing switches.
	 */
	public void advance(boolean forward) {
		if (bitmaps.size() < 2) {
			currentIndex = 0;
		} else {
			currentIndex = (forward) ? currentIndex + 1 : currentIndex - 1;
			if (currentIndex < 0) {
				currentIndex = bitmaps.size() - 1;
			} else if (currentIndex >= bitmaps.size()) {
				currentIndex = 0;
			}
			// The next bitmap goes into the hidden view before the flip. With two children,
			// showNext from child 0 and showPrevious from child 1 make the views alternate.
			if (imageSwitcher.getCurrentView() == firstImageView) {
				secondImageView.setImageBitmap(bitmaps.get(currentIndex));
				imageSwitcher.showNext();
			} else {
				firstImageView.setImageBitmap(bitmaps.get(currentIndex));
				imageSwitcher.showPrevious();
			}
		}
	}

	private ImageView getDisplayedView() {

		if (imageSwitcher.getCurrentView() == firstImageView) {
			return firstImageView;
		} else {
			return secondImageView;
		}
	}

	private ImageView getOffScreenView() {
		if (imageSwitcher.getCurrentView() == firstImageView) {
			return secondImageView;
		} else {
			return firstImageView;
		}
	}

	private void onBitmapsChanged() {
		// Preloading the second bitmap into the hidden view means the first advance only needs to
		// flip the views.
		if (bitmaps.size() == 1) {
			getDisplayedView().setImageBitmap(bitmaps.get(0));
		}
		if (bitmaps.size() == 2) {
			getOffScreenView().setImageBitmap(bitmaps.get(1));
			slideRunnable.run();
		}
	}

	public List<Bitmap> getBitmapCollection() {
		return this.bitmaps;
	}

	@Override
	public void update(Observable observable, Object data) {
		onBitmapsChanged();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing first keeps repeated attaches from stacking several timers.
		if (bitmaps.size() >= 2) {
			handler.removeCallbacks(slideRunnable);
			handler.postDelayed(slideRunnable, slideInterval);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(slideRunnable);
		super.onDetachedFromWindow();
	}
}

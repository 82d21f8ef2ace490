/*
 * Lays out a flat list of items as a grid inside a list view by packing one row of columnCount
 * cells into each list position. Cells cannot be sized until the list has a width, so a pre-draw
 * listener measures it once, computes the column count, cell width and padding in
 * updateLayoutSpecs, and refreshes the data. Until then columnCount is zero and getCount reports
 * no rows. getView reserves position 0 as a blank spacer and fills later positions from the flat
 * item index, reusing cells when the column count is unchanged. setupReusableView and
 * setupGridItemContent then style each cell from its TableRow's name, position and image
 * availability.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.SegmentedRowAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.LogoLoader;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtil;

import java.util.List;

/**
 * List adapter for grid data.
 */
public class GridAdapter<T> extends SegmentedRowAdapter<T> {

	public GridAdapter(Context context, final AbsListView absListView, View.OnClickListener internalClickListener, int rowLayoutResourceId, List<T> items) {
		super(context, absListView, internalClickListener, rowLayoutResourceId, items);
		// Runs before each draw until the list has a nonzero width, then removes itself so the
		// layout is computed once; returning true lets the draw proceed.
		absListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				
				if (absListView.getWidth() > 0) {
					// The width inside the horizontal padding is the space that the cells and
					// their margins share.
					viewPortWidth = absListView.getWidth() - absListView.getPaddingLeft() - absListView.getPaddingRight();
					updateLayoutSpecs();
					notifyDataSetChanged();
					if (absListView.getViewTreeObserver().isAlive()) {
						absListView.getViewTreeObserver().removeOnPreDrawListener(this);
					}
				}
				
				return true;
			}
		});
	}

	protected float getGridContentRatio() {
		return AppInfo.getFloat(R.id.grid_content_ratio);
	}

	@Override
	public int getCount() {
		// One list row per columnCount items, rounded up, plus one for the spacer row at position
		// 0; for example, 7 items in 3 columns give ceil(7/3)+1 = 4. The count is zero while
		// columnCount is zero, so nothing renders before layout.
		return getItemCount() > 0 && columnCount > 0 ? (int)Math.ceil((double)getItemCount()/(double)columnCount) + 1 : 0;
	}

	/**
	 * This is the number of underlying items, as opposed to getCount's number of grid rows.
	 */
	public int getItemCount() {
		return super.getCount();
	}

	@Override
	protected int getLogoLoaderColor() {
		return R.color.logo_loader_foreground;
	}

	@Override
	protected int getIndicatorHeight() {
		// The image area of each cell is square: its height equals the cell width.
		return getItemWidth();
	}

	protected int getItemHeight() {
		// Padding is added above and below the square image, plus a fixed-height name strip only
		// when titles sit below it.
		int itemHeight = getIndicatorHeight() + (itemPadding * 2);
		int nameHeight = (isRowTitleBelow) ? getDimension(R.dimen.grid_item_fixed_height) : 0;
		return itemHeight + nameHeight;
	}

	/**
	 * Override to alter width of cells.
	 */
	@Override
	protected int getItemWidth() {
		return itemWidth;
	}

	protected int getItemWidthMax() {
		return getDimension(R.dimen.grid_item_width_max);
	}

	@Override
	protected boolean shouldAnimateItemViews() {
		return true;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v_cell = view;
		// First check to see if the view is null. If it is, inflate xml container.
		if (v_cell == null) {
			v_cell = ViewUtil.inflateLayout(rowLayoutResourceId, null, getContext());
		}

		// Get item height.
		int itemHeight = getItemHeight();

		final ViewGroup v_container = (ViewGroup)v_cell;

		// Ensure first adapter item is a top padding view.
		if (position == 0) {
			// Display a custom padding view for grid content to trick it into looking like there is padding at the top of the container view.
			v_container.removeAllViews();
			View topPaddingView = new View(getContext());
			// The spacer is twice itemPadding tall, matching the horizontal gap between
			// neighbouring cells.
			topPaddingView.setMinimumHeight(itemPadding * 2);
			v_container.addView(topPaddingView);
		}

		else {
			// Attempt to reuse cell container view.
			boolean containerViewMatchesColumnCount = v_container.getChildCount() == columnCount;
			// Position 1 starts at item 0; for example, with 3 columns, position 2 covers items 3
			// to 5.
			int itemIndex = (position - 1) * columnCount;

			if (!containerViewMatchesColumnCount) {
				v_container.removeAllViews();
			}

			for (int i = 0; i < columnCount; i++) {
				ViewGroup itemView = (ViewGroup)v_container.getChildAt(i);
				if (itemView == null) {
					itemView = (ViewGroup)inflateItemView(itemIndex);
				}

				// Cells past the last item in the final row stay in place but are emptied and
				// disabled, so the row keeps its full width.
				if (itemIndex < getItemCount()) {
					setupReusableView(itemIndex, itemView, getItem(itemIndex));
					itemView.setOnClickListener(onInternalClickListener);
					itemView.setEnabled(true);
				}

				else {
					setupReusableView(itemIndex, itemView, null);
					itemView.setOnClickListener(null);
					itemView.setEnabled(false);
				}

				// Add view and set params if container view was not reused. Otherwise, views were recycled.
				if (!containerViewMatchesColumnCount) {
					// Inner edges get itemPadding on each side, so neighbours sit 2*itemPadding
					// apart, while the outer edges of the first and last cells get no margin.
					v_container.addView(itemView, getItemWidth(), itemHeight);
					LinearLayout.LayoutParams itemViewParams = (LinearLayout.LayoutParams)itemView.getLayoutParams();
					if (i > 0)
						itemViewParams.leftMargin = itemPadding;
					if (i < columnCount - 1)
						itemViewParams.rightMargin = itemPadding;
					itemView.setLayoutParams(itemViewParams);
				}

				itemIndex++;
			}
		}

		return v_cell;
	}

	protected void setupGridItemContent(int position, View v_item, T item, boolean isInitialSetup) {
		// Items that are not TableRows get no grid-specific styling.
		TableRow row = (item instanceof TableRow) ? (TableRow)item : null;
		if (row != null) {
			// Whether an image URL exists for this width decides the title colour and the gradient
			// below.
			boolean hasOptimalUrl = row.getOptimalUrlForWidth(getItemWidth()) != null;
			if (isInitialSetup)
				LogoLoader.setLoaderVisibility(v_item, View.VISIBLE);
			// The title is shown either below the image in row_name or overlaid in
			// grid_indicator_name, not both; with titles hidden, neither shows a title.
			ViewUtil.setViewVisible(v_item.findViewById(R.id.row_name), isRowTitleVisible && isRowTitleBelow);
			String rowTitle = (isRowTitleVisible && !isRowTitleBelow) ? row.getName() : null;
			ViewUtil.setTextById(v_item, R.id.grid_indicator_name, rowTitle, true);
			TextView v_indicatorTitle = (TextView)v_item.findViewById(R.id.grid_indicator_name);
			if (v_indicatorTitle != null) {
				int titleColor = (hasOptimalUrl) ? R.color.white : R.color.grid_indicator_title_text;
				v_indicatorTitle.setTextColor(ContextCompat.getColor(TheChurchApp.getAppContext(), titleColor));
			}

			TextView v_position = (TextView)v_item.findViewById(R.id.row_position);
			if (v_position != null && StringUtils.isNotEmpty(row.getPosition())) {
				// Positions of up to two characters get the larger text size; longer ones get the
				// small size.
				int textSize = (row.getPosition().length() <= 2) ? R.dimen.grid_indicator_text_size_position : R.dimen.grid_indicator_text_size_position_small;
				v_position.setTextSize(ViewUtil.getDimensionDp(getContext(), textSize));
			}

			ViewUtil.setViewVisible(v_item.findViewById(R.id.grid_indicator_gradient), rowTitle != null);
			if (rowTitle != null) {
				// The gradient is sized to the full cell width and half the indicator height, and
				// is shown only with an overlaid title.
				setViewParams(v_item, R.id.grid_indicator_gradient, getItemWidth(), getIndicatorHeight() / 2);
			}

			ImageView gradientImage = (ImageView)v_item.findViewById(R.id.grid_indicator_gradient);
			if (gradientImage != null) {
				// Use a darker gradient when a thumbnail URL is available; otherwise, use a more vibrant gradient.
				int gradient = hasOptimalUrl ? R.drawable.grid_indicator_gradient_thumb_dark : R.drawable.grid_indicator_gradient;
				gradientImage.setImageResource(gradient);
			}
		}
	}

	@Override
	protected void setupReusableView(int position, View v_item, T item) {
		ViewUtil.setViewVisible(v_item.findViewById(R.id.row_container), item != null);
		super.setupReusableView(position, v_item, item);
		View v_indicator = v_item.findViewById(R.id.row_indicator);
		// An indicator that is still GONE is treated as a first setup: it is made visible here,
		// and only in that case does setupGridItemContent show the loader.
		boolean isInitialSetup = v_indicator != null && v_indicator.getVisibility() == View.GONE;
		if (isInitialSetup) {
			v_indicator.setVisibility(View.VISIBLE);
		}
		setupGridItemContent(position, v_item, item, isInitialSetup);
	}

	protected void setRowTitleBelow(boolean isBelow) {
		this.isRowTitleBelow = isBelow;
	}

	protected void setRowTitleVisible(boolean isVisible) {
		this.isRowTitleVisible = isVisible;
	}

	protected void setViewParams(View v_parent, int elementId, int width, int height) {
		View view = v_parent.findViewById(elementId);
		// Views that are absent from the layout are skipped.
		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = width;
			params.height = height;
		}
	}

	protected View inflateItemView(int position) {
		View v_item = ViewUtil.inflateLayout(getItemLayoutId(), null, getContext());
		int indicatorHeight = getIndicatorHeight();
		int itemWidth = getItemWidth();
		// The indicator, thumbnail and shadow all get the same square size.
		setViewParams(v_item, R.id.row_indicator, itemWidth, indicatorHeight);
		setViewParams(v_item, R.id.row_thumbnail, itemWidth, indicatorHeight);
		setViewParams(v_item, R.id.row_thumbnail_shadow, itemWidth, indicatorHeight);
		return v_item;
	}

	protected int getItemLayoutId() {
		return R.layout.grid_item;
	}

	private void updateLayoutSpecs() {
		// Worked example: a 1000 px viewport, a ratio of 0.9 and a maximum item width of 300 give
		// gridViewWidth 900, ceil(900/300) = 3 columns, itemWidth 300 and padding (1000-900)/4/2 =
		// 12 after integer division.
		int gridViewWidth = (int)(this.viewPortWidth * getGridContentRatio());
		columnCount = (int)Math.ceil((double)gridViewWidth / (double)getItemWidthMax());
		// At least two columns are always used, even when one maximum-width cell would fill the
		// grid width.
		columnCount = Math.max(columnCount, 2);
		itemWidth = gridViewWidth / columnCount;
		itemPadding = (viewPortWidth - (itemWidth * columnCount)) / (columnCount + 1) / 2;
	}

	/**
	 * These layout values are written only by updateLayoutSpecs and stay zero until the first
	 * measured pre-draw.
	 */
	private int viewPortWidth;
	private int itemWidth;
	private int itemPadding;
	private int columnCount;
	private boolean isRowTitleBelow;
	private boolean isRowTitleVisible;
	private static final String TAG = "GridAdapter";
}

/*
 * Lays out the More screen for a MoreHandler: a banner slide show, a description, a pre-button
 * grid fed by group 0 and a post-button grid fed by group 1. initializeContent finds these views
 * and decides whether a horizontal container collapses to one column. It then loads the banner,
 * sizes the content, binds the description and fills the grids, in that order. Sizes come from
 * static values that are read from app resources and the screen width when the class loads.
 */
package com.lanmetra.thechurchapp.handlers.more;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.LogoLoader;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.ButtonGridLayout;
import com.lanmetra.widgets.SlideShowImageView;

import java.net.URL;
import java.util.List;

public class MoreFragment extends HandlerFragment {

    /**
     * These statics are computed once, when the class is first initialised, so the TheChurchApp
     * instance and its resources must exist before MoreFragment is first used.
     */
    private static int contentMarginHorizontal = TheChurchApp.getInstance().getResources().getDimensionPixelSize(R.dimen.more_content_margin_horizontal);
    /**
     * This is a fraction of the smallest screen side taken from a resource ratio. For example, a
     * 600 px side with a ratio of 0.8 gives 480 px.
     */
    private static int contentWidth = (int) (DeviceUtil.getSmallestScreenWidth() * AppInfo.getFloat(R.id.more_width_ratio_content_container));
    private static int buttonSpacing = TheChurchApp.getInstance().getResources().getDimensionPixelSize(R.dimen.button_grid_spacing);

    /*
     * Constructors
     */

    public MoreFragment() {
        super();
    }

    /**
     * The handler is kept both by the superclass and in the typed field below. The no-argument
     * constructor leaves that typed field null.
     */
    @SuppressLint("ValidFragment")
    public MoreFragment(MoreHandler handler) {
        super(handler);
        this.handler = handler;
    }

    /*
     * Private Fields
     */

    private MoreHandler handler;
    private LinearLayout contentContainer = null;
    private ButtonGridLayout preButtons = null;
    private ButtonGridLayout postButtons = null;
    /**
     * initializeContent assigns this before any layout step reads it. It is true only for a
     * horizontal container that lacks a description or buttons.
     */
    private boolean singleColumn = false;

    /**
     * Sizes the banner container from the screen width and sets up the logo loader over it. Every
     * banner URL is then queued into the slide show's bitmap collection, and the loader is hidden
     * whenever an image finishes loading.
     */
    private void loadBanner() {
        View bannerContent = findViewById(R.id.banner_container);
        ViewGroup.LayoutParams lp = bannerContent.getLayoutParams();
        lp.width = (int) (DeviceUtil.getSmallestScreenWidth() * AppInfo.getFloat(R.id.more_width_ratio_banner));
        // The height keeps a fixed ratio to the width. A width of 1000 px gives 364.58, which the
        // cast truncates to 364 px.
        lp.height = (int) (lp.width * 0.3645833333333333);
        bannerContent.setLayoutParams(lp);

        final View bannerContainer = findViewById(R.id.banner_container);
        LogoLoader.setupLogoLoader(bannerContainer, lp.width, lp.height);

        final SlideShowImageView ssiv = (SlideShowImageView) findViewById(R.id.more_banner);

        ImageLoader.ImageLoadListener listener = new ImageLoader.ImageLoadListener() {

            @Override
            public void imageDownloadFailed(ImageView image) {
            }

            @Override
            public void imageLoadComplete(ImageView image, boolean fetched) {
                LogoLoader.setLoaderVisibility(bannerContainer, View.GONE);
            }

        };

        // getBannerUrls prefers URLs parsed from the feed and falls back to a banner-style header.
        // When it returns null, no image is queued.
        List<URL> bannerUrls = handler.getBannerUrls();
        if (bannerUrls != null) {
            for (URL url : bannerUrls) {
                ImageLoader.loadIntoList(ssiv.getBitmapCollection(), url.toString(), true, listener);
            }
        }
    }

    /**
     * A null grid is ignored. The cast requires the grid's layout params to be
     * LinearLayout.LayoutParams.
     */
    private void setGridWidth(ButtonGridLayout grid, int width) {
        if (grid != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) grid.getLayoutParams();
            lp.width = width;
            grid.setLayoutParams(lp);
        }
    }

    /**
     * In single-column mode the container takes the fixed contentWidth, and both the container and
     * each child lose their left and right margins. Otherwise, on screens whose smallest width is
     * at least 720dp, the container spans the smallest screen side. In any other case the XML
     * layout is left as it is.
     */
    private void applyContentWidth() {

        if (contentContainer != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentContainer.getLayoutParams();
            if (singleColumn) {
                lp.width = contentWidth;
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                contentContainer.setLayoutParams(lp);

                int count = contentContainer.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = contentContainer.getChildAt(i);
                    LinearLayout.LayoutParams vlp = (LinearLayout.LayoutParams) v.getLayoutParams();
                    vlp.leftMargin = 0;
                    vlp.rightMargin = 0;
                    v.setLayoutParams(vlp);
                }

            } else if (DeviceUtil.isSw720dp()) {
                lp.width = DeviceUtil.getSmallestScreenWidth();
                contentContainer.setLayoutParams(lp);
            }
        }
    }

    /**
     * When the handler has no description text, the view is hidden rather than left empty.
     */
    private void bindDescription() {
        TextView description = (TextView) findViewById(R.id.more_description);

        if (handler.hasDescription()) {
            description.setText(handler.description);
        } else {
            description.setVisibility(View.GONE);
        }
    }

    private void bindButtons() {
        // Each grid is visible only when its group has items: group 0 feeds the pre-button grid
        // and group 1 the post-button grid.
        ViewUtil.setViewVisible(preButtons, handler.hasButtons(0));
        ViewUtil.setViewVisible(postButtons, handler.hasButtons(1));

        if (handler.hasButtons()) {
            // In a vertical container with no description, the pre-button grid gets a bottom
            // margin equal to the grid spacing.
            if (contentContainer != null && contentContainer.getOrientation() == LinearLayout.VERTICAL && !handler.hasDescription()) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) preButtons.getLayoutParams();
                lp.bottomMargin = buttonSpacing;
                preButtons.setLayoutParams(lp);
            }

            // A single column gives each grid that has items the same fixed width as the content
            // container.
            if (singleColumn) {
                if (handler.hasButtons(0)) {
                    setGridWidth(preButtons, contentWidth);
                }
                if (handler.hasButtons(1)) {
                    setGridWidth(postButtons, contentWidth);
                }
            }

            // A grid is filled only while it has no children, so running this again on the same
            // views does not add the buttons twice.
            if (preButtons != null && preButtons.getChildCount() == 0) {
                List<NavigationItem> buttons = handler.getButtons(0);
                preButtons.setButtons(buttons, true, getActivity());
            }
            if (postButtons != null && postButtons.getChildCount() == 0) {
                List<NavigationItem> buttons = handler.getButtons(1);
                postButtons.setButtons(buttons, true, getActivity());
            }
        }
    }

    /*
     * Overrides
     */

    @Override
    public int getBackgroundResourceId() {
        return R.color.detail_background_color;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.more;
    }

    @Override
    public void initializeContent() {
        contentContainer = (LinearLayout) findViewById(R.id.content_container);
        preButtons = (ButtonGridLayout) getView().findViewById(R.id.more_pre_buttons);
        postButtons = (ButtonGridLayout) getView().findViewById(R.id.more_post_buttons);

        // A horizontal container with both a description and buttons keeps its layout. If either
        // is missing, it collapses to a single column of contentWidth.
        singleColumn = contentContainer.getOrientation() == LinearLayout.HORIZONTAL && (!handler.hasDescription() || !handler.hasButtons());

        // singleColumn has to be set before these calls, because applyContentWidth and bindButtons
        // both read it.
        loadBanner();
        applyContentWidth();
        bindDescription();
        bindButtons();

        setTitle(handler.title);

        showContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // The background is applied after the superclass has created the view.
        setBackgroundResource(getBackgroundResourceId());
        return root;
    }

}

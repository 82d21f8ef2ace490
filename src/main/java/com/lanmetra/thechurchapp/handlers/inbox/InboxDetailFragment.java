/*
 * Shows one inbox message from an InboxDetailHandler: a 16:9 poster, the title, an optional action
 * button, a description, the channel and the date. initializeContent does the work once
 * contentRootView exists, and it first records the current time as the inbox read time. Because
 * rows are styled by that time, every message dated up to now shows as read in the list
 * afterwards. The poster size comes from the screen width minus the side margins, and an image of
 * matching width is then picked from the handler's ImageSet.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.LogoLoader;
import com.lanmetra.util.ViewUtil;

import java.util.List;

public class InboxDetailFragment extends HandlerFragment
{
    /**
     * Holds the same handler as the inherited field, cast once so its fields can be read without
     * repeated casts; the no-argument constructor leaves it null.
     */
    private InboxDetailHandler detailHandler = null;

    // ======================================================================
    public InboxDetailFragment()
    {
        super();
        detailHandler = null;
    }

    public InboxDetailFragment(final NavigationHandler handler)
    {
        super(handler);

        // The cast fails at once if the handler passed in is not an InboxDetailHandler.
        detailHandler = (InboxDetailHandler) this.handler;
    }

    // ======================================================================
    private void loadPoster()
    {
        // With no ImageSet the poster views keep their layout sizes and nothing is loaded into
        // them.
        if (detailHandler.images != null)
        {
            // calculate width and height of image
            final float horizontalMargin = getResources().getDimension(R.dimen.inbox_detail_poster_margin_horizontal);
            // The horizontal margin is doubled to cover both the left and the right side of the
            // poster.
            final int margin = (int) (horizontalMargin * 2);
            final int posterWidth = DeviceUtil.getDisplayMetrics().widthPixels - margin;
            // Gives a 16:9 height, truncated to int. For example, width 1080 with a margin of 32
            // gives posterWidth 1048, and 1048 * 9 / 16f = 589.5 gives a height of 589.
            final int posterHeight = (int) (posterWidth * 9 / 16f);

            // find the best sized image
            final ImageSet.ImageSpec thumbnailImageSpec = detailHandler.images.getOptimalImageSpecForWidth(posterWidth);

            // A null spec means the set has nothing usable for this width, so the whole poster
            // setup is skipped.
            if (thumbnailImageSpec != null)
            {
                // setup poster container view
                final ViewGroup posterContainerView = (ViewGroup) findViewById(R.id.inbox_detail_poster_container);
                final ViewGroup.LayoutParams posterContainerLayout = posterContainerView.getLayoutParams();
                // The container gets the height and the inner content gets the width, so together
                // they form the posterWidth by posterHeight box.
                posterContainerLayout.height = posterHeight;
                posterContainerView.setLayoutParams(posterContainerLayout);

                // setup poster content view
                final ViewGroup posterContentView = (ViewGroup) findViewById(R.id.inbox_detail_poster_content);
                final ViewGroup.LayoutParams posterLayout = posterContentView.getLayoutParams();
                posterLayout.width = posterWidth;
                posterContentView.setLayoutParams(posterLayout);

                // The logo loader is given the same size as the poster, so it fills the box while
                // the image is missing or loading.
                LogoLoader.setupLogoLoader(contentRootView, posterWidth, posterHeight);

                if (thumbnailImageSpec.url != null)
                {
                    final ImageView posterImageView = (ImageView) findViewById(R.id.poster_image);
                    ImageLoader.display(posterImageView, thumbnailImageSpec.url.toString(), true);
                }

                if (thumbnailImageSpec.color != null)
                {
                    // A spec color fills the container behind the image;
                    // ColorUtil.parseColorOrZero is used for the parsing.
                    posterContainerView.setBackgroundColor(ColorUtil.parseColorOrZero(thumbnailImageSpec.color));
                }
            }
        }
    }

    // ======================================================================
    private void setupButton()
    {
        // create button for first action only
        final List<NavigationItem> homeButtons = detailHandler.getButtons(0);
        // Only the first item of button group 0 is used. A null or empty list gives null, and the
        // button is then hidden.
        final NavigationItem homeNavigationItem = homeButtons != null && !homeButtons.isEmpty() ? homeButtons.get(0) : null;

        final Button button = (Button) findViewById(R.id.inbox_detail_button);
        if (homeNavigationItem != null)
        {
            button.setText(homeNavigationItem.getName());

            // Captured as a final local so the anonymous click listener can reach it.
            final NavigationItem item = homeNavigationItem;
            button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(final View v)
                {
                    NavigationHandler.navigateOrShowError(item.getNavigationHandler(), getActivity());
                }
            });
        }
        else
        {
            button.setVisibility(View.GONE);
        }
    }

    // ======================================================================
    @Override
    public int getBackgroundResourceId()
    {
        return R.color.white;
    }

    // ======================================================================
    @Override
    public int getLayoutResourceId()
    {
        return R.layout.inbox_detail;
    }

    // ======================================================================
    @Override
    public void initializeContent()
    {
        if (contentRootView != null)
        {
            // Stamps the shared read time with the current time before anything is drawn. Opening
            // any message therefore marks every row dated up to now as read.
            InboxHandler.saveReadTime();

            loadPoster();
            ViewUtil.setTextById(contentRootView, R.id.inbox_detail_text, detailHandler.title, true);
            setupButton();
            ViewUtil.setTextById(contentRootView, R.id.inbox_detail_more_information, detailHandler.description, true);
            ViewUtil.setTextById(contentRootView, R.id.inbox_detail_channel, detailHandler.subtitle, true);
            ViewUtil.setTextById(contentRootView, R.id.inbox_detail_date, InboxHandler.getDateText(detailHandler.date), true);
            // Runs only after every field has been filled, so the content appears complete in one
            // step.
            showContent();
        }
    }

    // ======================================================================
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState)
    {
        final View view = super.onCreateView(inflater, parent, savedInstanceState);
        // The white background is applied after the base class has built the view.
        setBackgroundResource(getBackgroundResourceId());
        return view;
    }

}

/*
 * Fills an error layout with an optional background image, title and message taken from resource
 * ids, and shows it as a fragment. The static helper works on any view that contains the same
 * error ids. The fragment reads those ids and an options-menu flag from its arguments and passes
 * them to that helper.
 */
package com.lanmetra.thechurchapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ViewUtil;

public class ErrorFragment extends HandlerFragment {
    /**
     * An id of zero or less leaves that part as the layout has it, so callers pass 0 to skip a
     * part. The image is set and made visible only when the view actually contains the background
     * image view.
     */
    public static void showErrorContent(View view, int errorBackgroundImage, int errorTitleId, int errorTextId) {
        ImageView backgroundImage = (ImageView) view.findViewById(R.id.error_background_image);
        if(errorBackgroundImage > 0 && backgroundImage != null) {
            backgroundImage.setImageResource(errorBackgroundImage);
            backgroundImage.setVisibility(View.VISIBLE);
        }

        if(errorTitleId > 0) {
            // Strings are resolved through the application context, so no activity is needed to
            // look them up.
            String errorTitle = TheChurchApp.getContext().getResources().getString(errorTitleId);
            ViewUtil.setTextById(view, R.id.error_title, errorTitle, true);
        }
        if(errorTextId > 0) {
            String errorText = TheChurchApp.getContext().getResources().getString(errorTextId);
            ViewUtil.setTextById(view, R.id.error_text, errorText, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.error, null);

        // Without arguments, no content is set and the options menu flag is left unchanged. With
        // arguments, a missing title or text key falls back to the default error string, while a
        // missing image key gives 0, which means no image.
        Bundle args = getArguments();
        if(args != null) {
            int errorBackgroundImage = args.getInt("errorBackgroundImage", 0);
            int errorTitleId = args.getInt("errorTitleId", R.string.error_default_title);
            int errorTextId = args.getInt("errorTextId", R.string.error_default_text);
            showErrorContent(view, errorBackgroundImage, errorTitleId, errorTextId);

            boolean showOptionsMenu = args.getBoolean("showOptionsMenu", true);
            setHasOptionsMenu(showOptionsMenu);
        }

        return view;
    }
}

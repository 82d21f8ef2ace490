/*
 * Backs the app menu's list. At construction it drops rows whose network requirement does not fit
 * the current connection mode and picks a highlight colour that contrasts with the menu
 * background. For each bound row it loads the icon, sets the name, highlights the row at
 * selectedIndex and fades the others. It shows a share button only when the row carries share
 * handlers and the device is online. A caller changes selectedIndex and then refreshes the
 * adapter.
 */
package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtil;

import java.util.List;

/**
 * T is treated as TableRow throughout: removeUnavailableRows casts every item, and
 * setupReusableView binds only TableRow items.
 */
public class AppMenuAdapter<T> extends TableRowAdapter<T> {

    private Context context = null;
    /**
     * Written by the owner of the adapter and compared with each position at bind time, so a
     * change shows only after notifyDataSetChanged.
     */
    public int selectedIndex = 0;

    /**
     * Holds white only until the constructor calls resolveHighlightColor.
     */
    private int highlightColor = Color.WHITE;

    public AppMenuAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);

        this.context = context;

        // Runs before any view is bound, so getCount and positions already exclude rows that need
        // a different connection.
        removeUnavailableRows();

        resolveHighlightColor();
    }

    private void removeUnavailableRows() {
        NetUtil.ConnectionFilter currentFilter = NetUtil.getConnectionMode();

        // Walks from the end so removing an item never shifts an index not yet visited; with 3
        // rows, removing index 2 leaves 0 and 1 where they were.
        for (int i = getCount() - 1; i >= 0; i--) {
            T item = getItem(i);
            TableRow row = (TableRow) item;
            // A row is kept if it needs Any connection or exactly the current mode; any other
            // requirement removes it.
            if (row.requireNetwork != NetUtil.ConnectionFilter.Any && row.requireNetwork != currentFilter) {
                remove(item);
            }
        }
    }

    /**
     * A selected row gets the highlight colour on its indicator and full opacity; every other row
     * gets a transparent indicator and 0.35 alpha.
     */
    private void setRowSelected(View view, boolean selected) {
        if (view == null) return;

        //set the selected indicator
        View rowIndicator = view.findViewById(R.id.row_selected_indicator);
        if (rowIndicator != null) {
            int color = selected ? highlightColor : ContextCompat.getColor(TheChurchApp.getInstance(), R.color.transparent);
            rowIndicator.setBackgroundColor(color);
        }

        //fade the menu out if it isn't selected
        ViewUtil.setViewAlpha(view.findViewById(R.id.row_alpha), selected ? 1.0f : 0.35f);
    }

    private void bindShareButton(TableRow row, ImageButton button, int size) {
        //collect the share handlers attached to the list item
        List<ActionHandler> handlers = row.getActions();
        SharingData sd = null;
        // Every ShareHandler on the row is merged into one SharingData, created lazily so a row
        // without share handlers leaves sd null.
        for (ActionHandler h : handlers) {
            if (h instanceof ShareHandler) {

                if (sd == null) {
                    sd = new SharingData();
                }

                sd.applyShareHandler((ShareHandler) h);
            }
        }

        // The button is shown only when there is sharing data and a network connection; INVISIBLE,
        // not GONE, keeps its layout space.
        if (sd != null && NetUtil.isNetworkConnected()) {
            button.setVisibility(View.VISIBLE);

            button.setImageResource(R.drawable.appmenu_button_share);

            final Intent shareIntent = Intent.createChooser(sd.createShareIntent(), "Share via");

            //include the message and email sharing intents for the share url
            AppCompatActivity activity = (AppCompatActivity) context;
            String shareUrl = sd.getDefaultUrl();
            // Message and email intents are added to the chooser as initial intents only when a
            // default URL exists; otherwise the chooser offers just the general share targets.
            if (StringUtils.isNotEmpty(shareUrl)) {
                Intent messageIntent = AppInfo.createMessageIntent(activity, shareUrl);
                Intent emailIntent = AppInfo.createEmailIntent(activity, shareUrl);
                shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{messageIntent, emailIntent});
            }

            final AppCompatActivity finalActivity = activity;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalActivity.startActivity(shareIntent);
                }
            });

        } else {
            button.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void setupReusableView(int position, View view, T item) {
        // Views for items that are not TableRow are left as bound before.
        if (item instanceof TableRow) {
            TableRow row = (TableRow) item;

            if (row == null) {
                row = new TableRow();
            }

            int imageSize = (int) context.getResources().getDimensionPixelSize(R.dimen.app_menu_row_indicator_size);

            ImageView image = (ImageView) view.findViewById(R.id.row_indicator);
            ImageButton shareButton = (ImageButton) view.findViewById(R.id.row_secondary_action);

            //load the image into the image view
            ImageLoader.loadInto(image, imageSize, R.color.white, row.getOptimalKeyForWidth(imageSize));
            ViewUtil.setTextById(view, R.id.row_name, row.getName(), false);
            // The adapter position is compared directly with selectedIndex, so the caller must set
            // the index in the same numbering.
            setRowSelected(view, position == selectedIndex);

            bindShareButton(row, shareButton, imageSize);
        }
    }

    private void resolveHighlightColor() {
        int backgroundColor = ContextCompat.getColor(TheChurchApp.getInstance(), R.color.app_menu_background);
        int instanceColor = ApplicationInstance.getCurrentInstance().getParsedColor();
        // When the instance colour does not contrast with the menu background, white is used, so
        // the selection indicator stays visible.
        if (!ColorUtil.isContrasting(instanceColor, backgroundColor)) {
            instanceColor = ContextCompat.getColor(TheChurchApp.getInstance(), R.color.white);
        }
        highlightColor = instanceColor;
    }

}

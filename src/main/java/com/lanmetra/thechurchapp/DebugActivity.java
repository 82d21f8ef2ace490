/*
 * Collects diagnostic name/value pairs from NetworkUtil, LanmetraApi, TheChurchApp and LocalCache
 * and shows each pair as an inflated row. The same pairs are built into one text block. Copy and
 * email buttons in two button grids share a single listener that sends that block either to
 * ClipboardActivity or to an email chooser. The home action closes the screen.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.cache.LocalCache;

import java.util.ArrayList;

/**
 * Shows debug information and some helpful debug buttons.
 */
public class DebugActivity extends AppCompatActivity
{
    // ------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------

    private View.OnClickListener createButtonListener(final String strToCopy)
    {
        // The activity is held in a final local so the anonymous listener can start activities
        // from it.
        final Activity activity = this;
        return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Switching on the clicked view's id lets one listener serve both copies of each
                // button; any other id is ignored.
                switch (v.getId())
                {
                    case R.id.debugCopy:
                        // Copying is delegated to ClipboardActivity, which places the text on the
                        // clipboard, shows a toast and finishes on its own.
                        Intent intent = new Intent(activity, ClipboardActivity.class);
                        intent.putExtra("textToCopy", strToCopy);
                        activity.startActivity(intent);
                        break;
                    case R.id.debugEmail:
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_EMAIL, new String[] {
                                "support@app.example"
                        });
                        i.putExtra(Intent.EXTRA_SUBJECT, "App Debug Menu");
                        i.putExtra(Intent.EXTRA_TEXT, strToCopy);
                        i.setType("plain/text");
                        // The chooser, titled by email_chooser, asks the user to pick a sending
                        // app rather than opening one directly.
                        activity.startActivity(Intent.createChooser(i,
                                activity.getString(R.string.email_chooser)));
                        break;
                    default:
                        break;
                }
            }

        };
    }

    private void populateDebugInfo()
    {
        ViewGroup content = (ViewGroup) findViewById(R.id.debugContent);

        ArrayList<Pair<String, String>> diagnostics = new ArrayList<>();

        // The order of these calls sets the row order both on screen and in the copied text.
        NetworkUtil.addHeadersTo(diagnostics);
        LanmetraApi.addDiagnostics(diagnostics);
        TheChurchApp.addAnalyticsParams(diagnostics);
        LocalCache.debugAppendCacheData(diagnostics);

        StringBuilder diagnosticsStr = new StringBuilder();

        // The block starts with the more_debug_title line, then one name,value line per row; for
        // example, the pair (A, B) adds "A,B" and a newline.
        diagnosticsStr.append(getString(R.string.more_debug_title)).append('\n');
        for (Pair<String, String> row : diagnostics)
        {
            View item = getLayoutInflater().inflate(R.layout.debug_item, null);

            ViewUtil.setTextById(item, R.id.title, row.first, false);
            ViewUtil.setTextById(item, R.id.subtitle, row.second, false);

            content.addView(item);

            diagnosticsStr.append(row.first).append(',').append(row.second).append('\n');
        }

        View buttons1 = findViewById(R.id.debugOverlay_buttonGrid1);
        View buttons2 = findViewById(R.id.debugOverlay_buttonGrid2);

        // The listener is built after the loop so it captures the finished text, and one instance
        // is set on the buttons of both grids.
        View.OnClickListener onClickListener = createButtonListener(diagnosticsStr.toString());
        buttons1.findViewById(R.id.debugCopy).setOnClickListener(onClickListener);
        buttons1.findViewById(R.id.debugEmail).setOnClickListener(onClickListener);
        buttons2.findViewById(R.id.debugCopy).setOnClickListener(onClickListener);
        buttons2.findViewById(R.id.debugEmail).setOnClickListener(onClickListener);
    }

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Phones are locked to sensor portrait, matching the other utility screens; tablets are
        // left alone.
        if (!DeviceUtil.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.debug);

        populateDebugInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Home finishes the screen and reports the item handled; every other item goes to the
            // superclass.
            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}

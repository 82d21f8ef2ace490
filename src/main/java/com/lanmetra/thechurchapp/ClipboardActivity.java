/*
 * Copies the textToCopy extra to the system clipboard under the label "link", shows a toast, and
 * finishes immediately.
 */
package com.lanmetra.thechurchapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanmetra.util.AppInfo;
import com.lanmetra.util.StringUtils;

/**
 * An invisible activity which handles copying text to clipboard.
 */
public class ClipboardActivity extends AppCompatActivity {

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String textToCopy = getIntent().getStringExtra("textToCopy");
        // The clipboard is touched only when the text has content. The toast is shown regardless,
        // so a missing extra still produces a message, with String.format rendering the null as
        // "null".
        if (StringUtils.hasText(textToCopy)) {
            ClipboardManager clipboard = (ClipboardManager) TheChurchApp.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("link", textToCopy));
        }
        AppInfo.showToast(this, String.format("Copied %s", textToCopy));
        finish();
    }

}

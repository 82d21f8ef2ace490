/*
 * Callback base for UriResolver; onResolved does nothing unless overridden.
 */
package com.lanmetra.util.net;

import android.net.Uri;

public class UriListener {
    public void onResolved (Uri uri) {

    }
}

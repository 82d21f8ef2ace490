package com.lanmetra.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class NetUtil {


    // FILES

    public static AssetFileDescriptor openOfflineFd(Context ctx, String path) {
        if (NetUtil.isOfflineUrl(path)) {
            try {
                path = resolvePath(path);
                return ctx.getAssets().openFd(path);
            } catch (Exception e) {
                Log.d("NetUtil", "Error getting file descriptor for offline file: " + e.toString());
            }
        }

        return null;
    }


    // HTTP SCHEME

    public static Uri withHttpScheme(Uri uri) {
        if (uri != null && (uri.getScheme() == null || "".equals(uri.getScheme()))) {
            String path = resolvePath(uri.toString());
            if (!isAssetFile(path)) {
                uri = Uri.parse(String.format("http://%s", uri.toString()));
            }
        }

        return uri;
    }


    // NETWORK

    public static ConnectionFilter getConnectionMode() {
        // Only Online or Offline is returned here, never Any.
        if (isNetworkConnected()) {
            return ConnectionFilter.Online;
        } else {
            return ConnectionFilter.Offline;
        }
    }


    // STRINGS

    public static String toStringOr(URL url, String otherwise) {
        return url != null ? url.toString() : otherwise;
    }

    public static boolean isOfflineUrl(String url) {
        boolean offlineUrl = false;
        URI uri;
        try {
            uri = new URI(url);
            boolean offlineToken = url.startsWith("/");
            boolean offlineAbsolutePath = !uri.isAbsolute();
            boolean offlineUri = "file".equals(uri.getScheme());
            boolean androidResourceUri = "android.resource".equals(uri.getScheme());

            if (!offlineToken && (offlineAbsolutePath || offlineUri || androidResourceUri)) {
                offlineUrl = true;
            }
        } catch (Exception e) {
            Log.d("NetUtil", "Error checking for offline URL: " + url);
            e.printStackTrace();
        }

        return offlineUrl;
    }

    /**
     * True only when a ConnectivityManager exists and its active network reports connected; a
     * missing manager or no active network gives false.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) TheChurchApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }

        boolean isConnected = (networkInfo != null && networkInfo.isConnected());
        return isConnected;
    }

    /**
     * Checks by opening the asset stream: a missing asset, any exception, or an available() of 0
     * all give false, so an empty asset is not treated as present.
     */
    public static boolean isAssetFile(String filename) {
        boolean exists = false;
        try {
            InputStream ims = TheChurchApp.getInstance().getAssets().open(filename);
            int size = ims.available();
            ims.close();
            if (size > 0) {
                exists = true;
            }
        } catch (Exception e) {
        }

        if (!exists)
            Log.d("NetUtil", "...Attempted to open the file but couldn't so it's most likely not an offline file");

        return exists;
    }


    // URLS

    public static URL toUrl(String path) {
        // Offline paths go through toFileUrl and the rest through the URL constructor; any
        // exception is logged and null is returned, which resolvePath and toAssetUri test for.
        URL url = null;

        try {
            if (isOfflineUrl(path)) {
                url = toFileUrl(path);
            } else {
                url = new URL(path);
            }
        } catch (Exception e) {
            Log.e("NetUtil", e.toString());
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Wi-Fi always counts as fast. Mobile depends on the subtype: GPRS, EDGE, CDMA, 1xRTT and
     * EVDO_0 are slow, and the UMTS, HSPA, EVDO A/B, eHRPD and LTE family is fast. Any other
     * connection type, no manager, or no connected network gives false.
     */
    public static boolean isConnectedFast() {
        ConnectivityManager connectivityManager = (ConnectivityManager) TheChurchApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isConnectedFast = false;
        if (connectivityManager == null) {
            isConnectedFast = false;
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                isConnectedFast = false;
            } else {
                int connectionType = networkInfo.getType();

                // WiFi is good
                if (connectionType == ConnectivityManager.TYPE_WIFI) {
                    isConnectedFast = true;
                }
                // Cellular depends on subtype
                else if (connectionType == ConnectivityManager.TYPE_MOBILE) {
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            isConnectedFast = false;
                            break;

                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            isConnectedFast = true;
                            break;

                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        default:
                            isConnectedFast = false;
                            break;
                    }
                }
            }
        }

        return isConnectedFast;
    }

    /**
     * Returns "unknown" without a ConnectivityManager and "none" without an active network.
     * Otherwise it joins the type name and state with a space, such as "WIFI CONNECTED".
     * NetworkUtil.addHeadersTo sends this string as the connectivity parameter.
     */
    public static String getConnectionDescription() {
        ConnectivityManager connectivityManager = (ConnectivityManager) TheChurchApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        String connectionDescription = "unknown";
        if (connectivityManager == null) {
            connectionDescription = "unknown";
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            connectionDescription = (networkInfo == null) ? "none" : networkInfo.getTypeName() + " " + networkInfo.getState().toString();
        }

        return connectionDescription;
    }

    public static URL parseUrl(String path) {
        URL url = null;
        if (path != null) {
            try {
                url = new URL(path);
            } catch (Exception e) {
            }
            if (url == null || !StringUtils.hasText(url.getProtocol())) {
                try {
                    if (isAssetFile(resolvePath(path))) {
                        url = toFileUrl(path);
                    } else {
                        url = new URL(String.format("http://%s", path));
                    }
                } catch (Exception e) {
                }
            }
        }

        return url;
    }


    // URIS

    public static Uri getResourceUri(String resourcePath) {
        String packageName = "com.lanmetra.thechurchapp.sampleapp";
        return Uri.parse(String.format("android.resource://%s/%s", packageName, resolvePath(resourcePath)));
    }

    public static Uri toAssetUri(String filePath) {
        filePath = resolvePath(filePath);
        URL url = toUrl(filePath);
        if (url != null) {
            filePath = url.toString().replaceFirst("localhost", "/android_asset");
        }

        return Uri.parse(filePath);
    }


    // PATHS

    public static String resolvePath(String filePath) {
        if (isOfflineUrl(filePath)) {
            // toUrl returns null for schemes java.net.URL does not know, such as android.resource;
            // the URI's own path is taken then.
            URL url = toUrl(filePath);
            String path = url != null ? url.getPath() : Uri.parse(filePath).getPath();
            if (path != null) {
                filePath = path.replaceFirst("^\\/", "");
                if (!isAssetFile(filePath)) {
                    filePath = prefixPath(filePath);
                }
            }
        }

        return filePath;
    }


    // PRIVATE STATIC

    private static String prefixPath(String path) {
        String dir = "";
        if (!path.contains(dir)) {
            path = String.format("%s/%s", dir, path);
        }
        return path;
    }

    private static URL toFileUrl(String path) throws MalformedURLException, URISyntaxException {
        URI baseUri = new URI("file://localhost/");
        URL result = baseUri.resolve(path).toURL();

        return result;
    }

    // ENUMS

    public enum ConnectionFilter {
        /**
         * The SerializedName values let Gson map the lowercase strings any, offline and online to
         * these constants when reading and writing.
         */
        @SerializedName("any")
        Any,

        @SerializedName("offline")
        Offline,

        @SerializedName("online")
        Online,
    }
}

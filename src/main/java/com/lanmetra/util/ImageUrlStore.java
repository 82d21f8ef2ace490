/*
 * Holds image URLs in a grid of screen type by image type and returns the best stored one for the
 * current device. storeValue creates the grid and the shared variant list on first use; lookup
 * walks the variants in order, skips any that need high density, a fast network or an orientation
 * level the device lacks, and returns the first non-null entry. A cell holds either a single URL
 * or a List of URLs, so the getter has to match what was stored.
 */
package com.lanmetra.util;

import java.lang.reflect.Array;
import java.net.URL;
import java.util.List;

/**
 * Provides storage for image urls for different screen types and densities, looked up in priority order.
 */
public class ImageUrlStore {
    public enum ScreenType {
        IPADDOUBLE, IPAD, DOUBLE, NONE
    }

    public static enum ImageType {
        ALBUMART, ICON, IMAGE, IMAGES, POSTERIMAGE
    }

    /**
     * level is passed to DeviceUtil.isOrientationAllowed when deciding whether this screen type
     * may be used.
     */
    class ImageVariant {
        public ScreenType screen;
        public int level = 2;
        public boolean requiresHighDensity = false;
        public boolean requiresFastNetwork = false;

        public ImageVariant(ScreenType screen, int level, boolean requiresHighDensity, boolean requiresFastNetwork) {
            super();
            this.screen = screen;
            this.level = level;
            this.requiresHighDensity = requiresHighDensity;
            this.requiresFastNetwork = requiresFastNetwork;
        }
    }

    /**
     * Static and shared by every store; built on the first storeValue call, and its order is the
     * lookup priority.
     */
    static public ImageVariant[] variants = null;

    /**
     * Indexed by ScreenType ordinal, then ImageType ordinal; null until the first value is stored.
     */
    private Object[][] urls;
    private boolean hasValues = false;

    /**
     * Throws ClassCastException if the best match holds a List rather than a URL.
     */
    public URL getUrl(ImageType type) {
        return (URL) lookup(type);
    }

    public void storeValue(ScreenType screenType, ImageType imageType, Object value) {
        if (urls == null) {
            // Four screen types by five image types, so adding an enum constant resizes the grid
            // automatically.
            int[] dims = {ScreenType.values().length, ImageType.values().length};
            urls = (Object[][]) Array.newInstance(Object.class, dims);
        }

        if (ImageUrlStore.variants == null) {
            ImageUrlStore.variants = new ImageVariant[]{
                    new ImageVariant(ScreenType.IPADDOUBLE, 1, true, true),
                    new ImageVariant(ScreenType.IPAD, 1, false, false),
                    new ImageVariant(ScreenType.DOUBLE, 3, true, false),
                    new ImageVariant(ScreenType.NONE, 3, false, false)
            };
        }

        // Storing again for the same pair replaces the earlier value.
        urls[screenType.ordinal()][imageType.ordinal()] = value;
        hasValues = true;
    }

    public void setUrl(ScreenType screenType, ImageType imageType, URL url) {
        storeValue(screenType, imageType, url);
    }

    public void setUrls(ScreenType screenType, ImageType imageType, List<URL> array) {
        storeValue(screenType, imageType, array);
    }

    public boolean hasAnyValue() {
        return urls != null || hasValues;
    }

    @SuppressWarnings("unchecked")
    public List<URL> getUrls(ImageType imageType) {
        return (List<URL>) lookup(imageType);
    }

    public void clear() {
        urls = null;
        hasValues = false;
    }

    /**
     * On a device that is not high density with a slow network, IPADDOUBLE and DOUBLE are skipped,
     * so IPAD is tried if level 1 is allowed, then NONE if level 3 is allowed; null means no
     * allowed variant has a value for this type.
     */
    public Object lookup(ImageType type) {
        if (urls != null) {
            boolean highDensity = DeviceUtil.isHighDensity();
            boolean fastNetwork = NetUtil.isConnectedFast();

            DeviceUtil.getXLargeOrientationPolicy();
            for (ImageVariant variant : variants) {
                boolean fits = true;

                // A variant requiring high density is used only on high-density screens; one requiring
                // a fast network only on fast connections.
                if (!highDensity && variant.requiresHighDensity) {
                    fits = false;
                }
                if (!fastNetwork && variant.requiresFastNetwork) {
                    fits = false;
                }
                // Even a variant that fits on density and network is skipped when the device
                // policy does not allow its level.
                if (!DeviceUtil.isOrientationAllowed(variant.level)) {
                    fits = false;
                }
                if (fits) {
                    Object value = urls[variant.screen.ordinal()][type.ordinal()];
                    if (value != null) {
                        return value;
                    }
                }
            }
        }
        return null;
    }
}

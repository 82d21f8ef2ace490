/*
 * Parses the More feed XML into a MoreHandler using android.sax listeners. Each listened-for
 * element stores its text either on the handler or on scratch objects that the listeners share.
 * Image URLs collect into four lists, one per screen type, and an ImageUrlStore receives each list
 * when its images element closes. Each button fills a reused NavigationItem plus a pending handler
 * name and link, and when the button closes a copy is added to group 0 or group 1. After parsing,
 * the banner URLs are taken from the store, and any map, give, Facebook and Twitter URLs become
 * buttons at the start indexes of group 0.
 */
package com.lanmetra.thechurchapp.handlers.more;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ImageUrlStore;
import com.lanmetra.util.ImageUrlStore.ImageType;
import com.lanmetra.util.ImageUrlStore.ScreenType;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MoreParser implements ContentParser {

    /*
     * Private Fields
     */

    private String pendingHandlerName = null;
    /**
     * The pending handler name and link are shared by the pre-button and post-button listeners.
     * They carry values between the listeners of a single button and are cleared when that button
     * closes.
     */
    private String pendingLink = null;

    /*
     * Public Methods
     */

    @Override
    public void parse(String rawXml, ActionHandler actionHandler) {
        final MoreHandler handler = (MoreHandler) actionHandler;

        // There is one scratch item per button group. A button's values collect here, and a copy
        // is stored when the button element ends.
        final NavigationItem preButtonItem = new NavigationItem(true);
        final NavigationItem postButtonItem = new NavigationItem(true);

        final ImageUrlStore store = new ImageUrlStore();
        // The image lists are declared outside the listeners, so the image listeners can add to
        // them and the images-end listeners can hand them to the store.
        final List<URL> images = new ArrayList<URL>();
        final List<URL> imagesDouble = new ArrayList<URL>();
        final List<URL> imagesIpad = new ArrayList<URL>();
        final List<URL> imagesDoubleIpad = new ArrayList<URL>();

        // header parsing

        RootElement root = new RootElement("data");

        // requireChild makes header, its title and content mandatory. The android.sax parse throws
        // if any of them is missing, and that ends up as the RuntimeException at the bottom.
        Element headerElement = root.requireChild("header");
        Element titleElement = headerElement.requireChild("title");

        // contents parsing
        Element contentElement = root.requireChild("content");
        // The description, images, link and button containers are optional. Their listeners never
        // fire when the element is absent, so the matching handler fields stay null.
        Element descriptionElement = contentElement.getChild("description");
        Element moreImagesElement = contentElement.getChild("images");
        // The same images element is also read in three other namespaces, one per screen type, and
        // each one feeds its own list.
        Element doubleMoreImagesElement = contentElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "images");
        Element ipadMoreImagesElement = contentElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "images");
        Element ipadDoubleMoreImagesElement = contentElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/",
                "images");
        Element mapElement = contentElement.getChild("map");
        Element twitterElement = contentElement.getChild("twitter");
        Element facebookElement = contentElement.getChild("facebook");
        Element giveElement = contentElement.getChild("give");

        Element preButtonsElement = contentElement.getChild("prebuttons");
        // Only the button children of prebuttons are listened to. getChild returns a handle
        // whether or not the element appears in the feed.
        Element preButtonElement = preButtonsElement.getChild("button");

        Element postButtonsElement = contentElement.getChild("postbuttons");
        Element postButtonElement = postButtonsElement.getChild("button");

        titleElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                handler.title = StringUtils.parseText("MoreParser", body);
            }
        });

        descriptionElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                handler.description = StringUtils.parseText("MoreParser", body);
            }
        });

        mapElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // parseUrl converts the text to a URL. The default buttons further down are built
                // only for links whose URL ends up non-null.
                handler.mapUrl = StringUtils.parseUrl("MoreParser", body);
            }
        });

        giveElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                handler.giveUrl = StringUtils.parseUrl("MoreParser", body);
            }
        });

        twitterElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                handler.twitterUrl = StringUtils.parseUrl("MoreParser", body);
            }
        });

        facebookElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                handler.facebookUrl = StringUtils.parseUrl("MoreParser", body);
            }
        });

        Element img = moreImagesElement.getChild("image");
        img.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // A null result from parseUrl is skipped, so the list holds only URL objects.
                URL url = StringUtils.parseUrl("MoreParser", body);
                if (url != null) {
                    images.add(url);
                }
            }
        });

        Element imgDouble = doubleMoreImagesElement.getChild("image");
        imgDouble.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl("MoreParser", body);
                if (url != null) {
                    imagesDouble.add(url);
                }
            }
        });

        Element imgIpad = ipadMoreImagesElement.getChild("image");
        imgIpad.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl("MoreParser", body);
                if (url != null) {
                    imagesIpad.add(url);
                }
            }
        });

        Element imgDoubleIpad = ipadDoubleMoreImagesElement.getChild("image");
        imgDoubleIpad.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl("MoreParser", body);
                if (url != null) {
                    imagesDoubleIpad.add(url);
                }
            }
        });

        // Each list reaches the store only when its own images element closes. A screen type whose
        // element is absent never receives a list.
        moreImagesElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                store.setUrls(ScreenType.NONE, ImageType.IMAGES, images);
            }
        });

        doubleMoreImagesElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                store.setUrls(ScreenType.DOUBLE, ImageType.IMAGES, imagesDouble);
            }
        });

        ipadMoreImagesElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                store.setUrls(ScreenType.IPAD, ImageType.IMAGES, imagesIpad);
            }
        });

        ipadDoubleMoreImagesElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                store.setUrls(ScreenType.IPADDOUBLE, ImageType.IMAGES, imagesDoubleIpad);
            }
        });

        Element preButtonNameAndroid = preButtonElement.getChild("nameandroid");
        preButtonNameAndroid.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The Android-specific name is stored as the item's priority name, separate from
                // the plain name set below.
                preButtonItem.setPriorityName(StringUtils.parsePriorityText("MoreParser", body));
            }
        });

        // name and handler are required children of each button, so a button that lacks either one
        // fails the whole parse.
        Element preButtonName = preButtonElement.requireChild("name");
        preButtonName.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                preButtonItem.setName(StringUtils.parseText("MoreParser", body));
            }
        });

        Element preButtonHandlerAndroid = preButtonElement.getChild("handlerandroid");
        preButtonHandlerAndroid.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The Android-specific handler always overwrites the pending name.
                pendingHandlerName = body;
            }
        });

        Element preButtonHandler = preButtonElement.requireChild("handler");
        preButtonHandler.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The plain handler fills the name only when nothing is pending, so the Android
                // value wins in either order. If handlerandroid comes first, it is kept. If
                // handler comes first, handlerandroid overwrites it.
                if (pendingHandlerName == null) {
                    pendingHandlerName = body;
                }
            }
        });

        Element preButtonLinkAndroid = preButtonElement.getChild("linkandroid");
        preButtonLinkAndroid.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                pendingLink = body;
            }
        });

        Element preButtonLink = preButtonElement.getChild("link");
        preButtonLink.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Links use the same rule: linkandroid overrides link whichever one appears first.
                if (pendingLink == null) {
                    pendingLink = body;
                }
            }
        });

        preButtonElement.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                // pendingLink may still be null here when the button has neither link element.
                NavigationHandler menuAction = NavigationHandler.CreateHandler(pendingHandlerName, pendingLink);
                preButtonItem.setNavigationHandler(menuAction);

                // A copy is stored because preButtonItem is reused for the next button in this
                // group.
                handler.addButtonItem(0, preButtonItem.copy());
                preButtonItem.reuse();

                // Clearing here stops one button's handler or link from carrying into the next,
                // including from a pre button into a post button, since both kinds share these
                // fields.
                pendingHandlerName = null;
                pendingLink = null;
            }

        });

        Element postButtonNameAndroid = postButtonElement.getChild("nameandroid");
        postButtonNameAndroid.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                postButtonItem.setPriorityName(StringUtils.parsePriorityText("MoreParser", body));
            }
        });

        Element postButtonName = postButtonElement.requireChild("name");
        postButtonName.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                postButtonItem.setName(StringUtils.parseText("MoreParser", body));
            }
        });

        Element postButtonHandlerAndroid = postButtonElement.getChild("handlerandroid");
        postButtonHandlerAndroid.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Post buttons follow the same precedence as pre buttons: the Android handler and
                // link win over the plain ones.
                pendingHandlerName = body;
            }
        });

        Element postButtonHandler = postButtonElement.requireChild("handler");
        postButtonHandler.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (pendingHandlerName == null) {
                    pendingHandlerName = body;
                }
            }
        });

        Element postButtonLinkAndroid = postButtonElement.getChild("linkandroid");
        postButtonLinkAndroid.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                pendingLink = body;
            }
        });

        Element postButtonLink = postButtonElement.getChild("link");
        postButtonLink.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (pendingLink == null) {
                    pendingLink = body;
                }
            }
        });

        postButtonElement.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                NavigationHandler menuAction = NavigationHandler.CreateHandler(pendingHandlerName, pendingLink);
                postButtonItem.setNavigationHandler(menuAction);

                // Post buttons go into group 1, which MoreFragment shows in the post-button grid;
                // the item is copied before postButtonItem is reused.
                handler.addButtonItem(1, postButtonItem.copy());
                postButtonItem.reuse();

                pendingHandlerName = null;
                pendingLink = null;
            }

        });

        try {
            // Xml.parse runs every listener during this call, so the handler fields, button groups
            // and image store are complete when it returns.
            Xml.parse(rawXml, root.getContentHandler());

            // The store holds the lists under their screen types. Whatever getUrls returns for
            // IMAGES becomes the list that getBannerUrls prefers over the header.
            handler.bannerURLs = store.getUrls(ImageType.IMAGES);

            // build default buttons

            int count = 0;

            if (handler.mapUrl != null) {
                handler.addButtonItem(0, count++, NavigationItem.createNavigationItem(R.string.view_map, "locations",
                        handler.mapUrl));
            }

            if (handler.giveUrl != null) {
                handler.addButtonItem(0, count++,
                        NavigationItem.createNavigationItem(R.string.give, "externalBrowser", handler.giveUrl));
            }

            if (handler.facebookUrl != null) {
                handler.addButtonItem(0, count++,
                        NavigationItem.createNavigationItem(R.string.facebook, "externalBrowser", handler.facebookUrl));
            }

            if (handler.twitterUrl != null) {
                handler.addButtonItem(0, count++,
                        NavigationItem.createNavigationItem(R.string.twitter, "externalBrowser", handler.twitterUrl));
            }

            Log.i("MoreParser", "Parsed");
        } catch (Exception e) {
            // Any failure, including a missing required element, is rethrown unchecked, unlike
            // LocationsParser, which only logs it. Fields and buttons already set on the handler
            // stay in place.
            throw new RuntimeException(e);
        }
    }

}

/*
 * Parses the app structure XML into the header tint color and the list of navigation tabs of an
 * ApplicationStructure, using Android's SAX element listeners. All listeners are registered first
 * and run only during the Xml.parse call at the end. Text listeners store values in the parser's
 * fields, and the end-of-element listeners of header and tab turn those fields into objects. The
 * tab fields are cleared after each tab so that no value carries over to the next one. The
 * finished list is attached to the structure only when the tabs element closes.
 */
package com.lanmetra.thechurchapp;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Parse state lives in instance fields, so one instance must not run two parses at the same time.
 */
public class StructureParser implements ContentParser {
    private static final String LOG_TAG = "Structure";

    /**
     * Per-tab values, filled by the text listeners and reset at the end of every tab.
     */
    private String handlerName = null;
    private String itemName = null;
    private String iconName = null;
    private String linkUrl = null;

    /**
     * Header color parts: either a hex string or separate red, green and blue texts.
     */
    private String tintHex;
    private String red;
    private String green;
    private String blue;

    @Override
    public void parse(String xml, ActionHandler actionHandler) throws SAXException {
        // The handler passed in must be an ApplicationStructure; any other type makes this cast
        // throw ClassCastException.
        final ApplicationStructure structure = (ApplicationStructure) actionHandler;
        final List<NavigationItem> navItems = new ArrayList<NavigationItem>();

        RootElement root = new RootElement("structure");
        Element header = root.getChild("header");

        // requireChild makes the parse fail with a SAX error when the document has no tabs
        // element, or when tabs has no tab.
        Element tabs = root.requireChild("tabs");
        Element colorElement = header.getChild("color");
        Element tabElement = tabs.requireChild("tab");

        header.getChild("color").getChild("hex").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                tintHex = StringUtils.sanitize(LOG_TAG, body);
            }
        });
        colorElement.getChild("red").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                red = StringUtils.sanitize(LOG_TAG, body);
            }
        });
        colorElement.getChild("green").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                green = StringUtils.sanitize(LOG_TAG, body);
            }
        });
        colorElement.getChild("blue").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                blue = StringUtils.sanitize(LOG_TAG, body);
            }
        });

        header.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // An existing header is kept as it is, so neither a second header element nor a
                // structure that already has a header gets overwritten.
                if (structure.header == null) {
                    structure.header = new Header();

                    // fall back to the separate red/green/blue values when no hex color is given
                    if (tintHex == null && red != null) {
                        tintHex = ColorUtil.toHexString(
                                StringUtils.parseInt(LOG_TAG, red),
                                StringUtils.parseInt(LOG_TAG, green),
                                StringUtils.parseInt(LOG_TAG, blue)
                        );
                    }
                    structure.header.tintColorHex = tintHex;
                }
            }
        });

        tabElement.getChild("name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                itemName = StringUtils.sanitize(LOG_TAG, body);
            }
        });

        tabElement.getChild("icon").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                iconName = StringUtils.sanitize(LOG_TAG, body);
            }
        });

        // The Android-specific handler always overwrites, while the generic handler is used only
        // when nothing is set yet. So handlerandroid wins whichever of the two comes first in the
        // tab. The value is stored without sanitizing, unlike name and icon.
        tabElement.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                handlerName = body;
            }
        });

        tabElement.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (handlerName == null) {
                    handlerName = body;
                }
            }
        });

        // Same precedence as for the handler: linkandroid beats url regardless of the order in
        // which they appear.
        tabElement.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                linkUrl = body;
            }
        });

        tabElement.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (linkUrl == null) {
                    linkUrl = body;
                }
            }
        });

        tabElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // A tab is dropped without notice when it lacks a handler or a link, or when
                // CreateHandler returns null for the handler name. Name and icon may be null.
                if (handlerName != null && linkUrl != null) {

                    Uri linkUri = Uri.parse(linkUrl);
                    NavigationHandler navHandler = NavigationHandler.CreateHandler(handlerName, linkUri);
                    if (navHandler != null) {
                        NavigationItem navItem = new NavigationItem(navHandler);
                        navItem.icon = iconName;
                        navItem.setName(itemName);

                        navItems.add(navItem);
                        Log.i(LOG_TAG, "Nav item found: " + itemName);
                    }
                }

                // Reset even for dropped tabs, so a following tab cannot inherit, for example, the
                // link of the previous one.
                handlerName = null;
                itemName = null;
                iconName = null;
                linkUrl = null;

            }
        });

        tabs.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // The list is assigned only here, so if parsing throws before tabs closes, the
                // structure keeps its previous list.
                structure.navigationItems = navItems;
            }
        });

        // Parsing runs synchronously and fires the listeners above in document order. Malformed
        // XML surfaces as SAXException.
        Xml.parse(xml, root.getContentHandler());
    }
}

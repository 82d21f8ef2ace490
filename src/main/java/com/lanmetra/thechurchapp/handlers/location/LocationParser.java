/*
 * Turns one location XML document into a Location using Android's SAX helpers. Listeners set on
 * the "location" root's children fill the title, coordinates and address lines directly. The same
 * listeners collect website, phone and service-times entries as FieldItems. After the parse
 * succeeds, those collected items are added first, followed by whatever FieldItemsParser finds in
 * the same content. Any parse exception is logged and the result is null.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.dataObjects.FieldItemsParser;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationParser {

    // region Private Constants

    private static final String TAG = "LocationParser";

    // endregion

    // region Public Methods

    public Location parse(String content) {

        // Create a new location
        final Location l = new Location();

        // Create a list to hold the field items
        final List<FieldItem> items = new ArrayList<FieldItem>();

        // Only children of a root element named "location" are matched. A document with a
        // different root yields a Location with no data and no error.
        RootElement root = new RootElement("location");
        Element addrElement = root.getChild("address");

        // Set up the element listeners
        root.getChild("name").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                l.title = StringUtils.parseText("LocationParser", body);
            }
        });

        root.getChild("latitude").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Each coordinate is parsed on its own, so a document with only one of the two
                // still leaves hasPosition false.
                l.setLatitude(StringUtils.parseDouble("LocationParser", body));
            }
        });

        root.getChild("longitude").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                l.setLongitude(StringUtils.parseDouble("LocationParser", body));
            }
        });

        root.getChild("link").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (StringUtils.isNotEmpty(body)) {
                    FieldItem item = new FieldItem();
                    // A non-empty link becomes a "Website" row. Its handler name is
                    // externalBrowser, and the URL is both the subtitle and the uri.
                    item.handlerName = "externalBrowser";
                    item.name = "Website";
                    item.subtitle = body;
                    item.uri = Uri.parse(body);
                    items.add(item);
                }
            }
        });

        root.getChild("phone").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (StringUtils.isNotEmpty(body)) {
                    FieldItem item = new FieldItem();
                    item.handlerName = "phone";
                    item.name = "Phone";
                    item.subtitle = body;
                    // The phone number is passed to the phone handler as its "param" value as well
                    // as being shown as the subtitle.
                    item.putParam("param", body);
                    items.add(item);
                }
            }
        });

        root.getChild("servicetimes").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (StringUtils.isNotEmpty(body)) {
                    FieldItem item = new FieldItem();
                    item.name = "Service Times";
                    item.subtitle = body;
                    // Inserting at index 0 puts service times ahead of the website and phone rows,
                    // whatever order the elements appear in. This row has no handler name.
                    items.add(0, item);
                }
            }
        });

        addrElement.getChild("line").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Each line child is added in document order, and getAddressLine(1) returns the
                // first one.
                l.addAddressLine(StringUtils.parseLine("LocationParser", body));
            }
        });

        try {
            Xml.parse(content, root.getContentHandler());
            Log.i(TAG, "Parsed");
        } catch (Exception e) {
            Log.e(TAG, "Error processing location: " + e.toString());
            // Returning null on failure throws away anything the listeners had already set on the
            // partially filled location.
            return null;
        }

        // These items are added only after a successful parse. The content is then read a second
        // time by FieldItemsParser, and its items are placed after the built-in rows.
        l.addFieldItems(items);
        l.addFieldItems(FieldItemsParser.parse(content));
        return l;
    }

    // endregion

}

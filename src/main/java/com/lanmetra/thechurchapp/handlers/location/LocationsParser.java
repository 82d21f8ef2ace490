/*
 * Parses the locations feed into a DOM tree and hands each location element to LocationParser as
 * its own XML string. Each non-null result is added to the LocationsHandler, and the handler's
 * title is set after that. Any exception is logged and not rethrown.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.util.Log;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LocationsParser implements ContentParser {

    private Location parseLocation(String rawXml) {
        Location location = new LocationParser().parse(rawXml);
        return location;
    }

    /**
     * Takes the first title element in document order. If there is none, the title becomes an
     * empty string.
     */
    private String parseTitle(Document doc) {
        NodeList nl = doc.getElementsByTagName("title");
        if (nl.getLength() > 0) {
            Node node = nl.item(0);
            return node.getTextContent();
        }

        return "";
    }

    private void parseLocations(LocationsHandler handler, Document doc) {
        NodeList nl = doc.getElementsByTagName("location");
        for (int i = 0; i < nl.getLength(); i++) {
            // The node is turned back into XML text because LocationParser takes a raw string, not
            // a DOM node.
            String rawXml = XmlUtil.nodeToString(nl.item(i));
            Location location = parseLocation(rawXml);
            if (location != null) {
                handler.addLocation(location);
            }
        }
    }

    @Override
    public void parse(String rawXml, ActionHandler actionHandler) {
        LocationsHandler handler = (LocationsHandler) actionHandler;

        // Locations are added before the title is set. A failure partway through keeps the
        // locations already added and leaves the title unset.
        try {
            Document doc = XmlUtil.parseDocument(rawXml);
            parseLocations(handler, doc);
            handler.setTitle(parseTitle(doc));
        } catch (Exception ex) {
            Log.e("LocationsParser", ex.toString());
        }
    }

}

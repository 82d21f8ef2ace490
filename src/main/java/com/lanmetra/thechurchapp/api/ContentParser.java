/*
 * Parses an XML string into data held by the given action handler, failing with SAXException.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

import org.xml.sax.SAXException;

public interface ContentParser {
    public void parse(String xml, ActionHandler actionHandler) throws SAXException;
}

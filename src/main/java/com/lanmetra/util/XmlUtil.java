/*
 * Converts between XML text and the DOM with the JDK's javax.xml parser and transformer.
 * parseDocument throws on bad input and leaves the handling to its caller, while nodeToString logs
 * and returns null. Both make new factories on every call.
 */
package com.lanmetra.util;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * DOM reading of XML text, and writing a node back to text.
 */
public class XmlUtil
{
	public static Document parseDocument(String xml) throws Exception
	{
		// The text is read as characters through a StringReader, so an encoding named in the XML
		// declaration plays no part.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * The node's markup without an XML declaration; null if it cannot be written.
	 */
	public static String nodeToString(Node node)
	{
		try
		{
			StringWriter writer = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// The default transformer copies the node and its children as they are; given a
			// Document, it writes the whole tree.
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		}
		catch (Exception e)
		{
			Log.e("XmlUtil", e.toString());
			return null;
		}
	}
}

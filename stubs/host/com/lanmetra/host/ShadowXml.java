/*
 * Host stand-in: the device's android.util.Xml parser. On a phone Xml.parse runs the platform's native Expat
 * parser; under Robolectric that native code is missing (UnsatisfiedLinkError). This shadow gives the same calls
 * the JDK's namespace-aware SAX parser, so every android.sax feed parser of the app runs as on a device.
 */
package com.lanmetra.host;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

@Implements(Xml.class)
public class ShadowXml
{
	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException
	{
		try
		{
			parse(new InputSource(new StringReader(xml)), contentHandler);
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
	}

	@Implementation
	protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException
	{
		parse(new InputSource(in), contentHandler);
	}

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException
	{
		InputSource source = new InputSource(in);
		source.setEncoding(encoding.toString().replace('_', '-')); // UTF_8 is the charset UTF-8
		parse(source, contentHandler);
	}

	private static void parse(InputSource source, ContentHandler contentHandler) throws IOException, SAXException
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(source);
		}
		catch (javax.xml.parsers.ParserConfigurationException e)
		{
			throw new SAXException(e);
		}
	}
}

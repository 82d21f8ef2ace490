/*
 * Turns an XML document into FieldItem objects, one per field element found anywhere in it. Each
 * field's direct children fill the name, subtitle, handler name, link and params. XML that fails
 * to parse is logged and yields an empty list.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.util.Log;

import com.lanmetra.util.StringUtils;
import com.lanmetra.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FieldItemsParser
{
	private static final String TAG = "FieldItemsParser";
	private static final String FIELD = "field";
	private static final String NAME = "name";
	private static final String LABEL = "label";
	private static final String VALUE = "value";
	private static final String HANDLER = "handler";
	private static final String LINK = "link";
	private static final String PARAMS = "params";
	private static final String PARAM = "param";
	private static final String OTHER_FIELDS = "otherfields";
	
	public static List<FieldItem> parse (String xml)
	{
		List<FieldItem> result = new ArrayList<FieldItem>();
		
		Document doc;
		try
		{
			doc = XmlUtil.parseDocument(xml);
		}
		catch (Exception e)
		{				
			Log.e(TAG, e.toString());
			return result;
		}
		
		// Matches field elements at any depth, in document order.
		NodeList fieldListNode = doc.getElementsByTagName(FIELD);
		
		for (int x = 0; x < fieldListNode.getLength(); x++)
		{
			NodeList childNodes = fieldListNode.item(x).getChildNodes();
			FieldItem item = new FieldItem();
			
			for (int y = 0; y < childNodes.getLength(); y++)
			{
				Node currentNode = childNodes.item(y);
				String nodeName = currentNode.getNodeName();
				// Both name and label set the display name; when both appear, the later child
				// wins.
				if (NAME.equals(nodeName) || LABEL.equals(nodeName))
				{
					item.name = StringUtils.parseString(TAG, currentNode.getTextContent());
				}
				else if (VALUE.equals(nodeName)) 
				{
					item.subtitle = StringUtils.parseString(TAG, currentNode.getTextContent());
				}
				else if (HANDLER.equals(nodeName))
				{
					item.handlerName = StringUtils.parseString(TAG, currentNode.getTextContent());
				}
				else if (LINK.equals(nodeName))
				{
					item.uri = StringUtils.parseUri(TAG, currentNode.getTextContent());
				}
				else if (PARAM.equals(nodeName))
				{
					String value = currentNode.getTextContent();
					if (StringUtils.isNotEmpty(value)) 
					{
						// Every bare param child uses the same key, so only the last non-empty one
						// is kept.
						item.putParam(PARAM, value);
					}
				}

				// Nested params.
				if (PARAMS.equals(nodeName))
				{
					NodeList params = currentNode.getChildNodes();
					for (int z = 0; z < params.getLength(); z++)
					{
						Node param = params.item(z);
						String value = param.getTextContent();
						if (StringUtils.isNotEmpty(value)) 
						{
							item.putParam(param.getNodeName(), value);
						}
					}
				}
			}
			// If this item has a valid name or subtitle, add it to the list...
			if (item.name != null || item.subtitle != null) 
			{
				result.add(item);
			}
		}
		return result;
	}
}

/*
 * Recognizes email handler XML and fills an EmailField's address, subject and body from the text
 * of the matching children of params. canParse accepts the XML only when it has the email handler
 * type, passes the base parser's check, and contains all three elements. registerFields then
 * attaches listeners that write each element's text into the field.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.sax.Element;
import android.sax.EndTextElementListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailFieldParser extends HandlerFieldParser<EmailField>
{
	private static final String TAG = "EmailFieldParser";
	private static final String PARAMS = "params";
	private static final String BODY = "body";
	private static final String SUBJECT = "subject";
	private static final String ADDRESS = "address";
	private static final String EMAIL = "email";
	/**
	 * Expands to "<params>.*<element>.*</params>". Only the element's opening tag has to appear
	 * between the params tags.
	 */
	private static final String MATCHER_FORMAT = "<%s>" + ".*" + "<%s>" + ".*" + "</%s>";
	
	//
	// Listeners
	//
	private EndTextElementListener getBodyListener (final EmailField field)
	{
		EndTextElementListener result = new EndTextElementListener()
		{
			
			@Override 
			public void end (String body)
			{
				field.body = body;
			}
		};
		return result;
	}

	private EndTextElementListener getAddressListener (final EmailField field)
	{
		EndTextElementListener result = new EndTextElementListener()
		{
			
			@Override 
			public void end (String address)
			{
				field.address = address;
			}
		};
		return result;
	}
	
	private EndTextElementListener getSubjectListener (final EmailField field)
	{
		EndTextElementListener result = new EndTextElementListener()
		{
			
			@Override 
			public void end (String subject)
			{
				field.subject = subject;
			}
		};
		return result;
	}
	//
	// Helpers
	//
	private boolean hasElement (String xml, String element)
	{
		String regexString = String.format(MATCHER_FORMAT, PARAMS, element, PARAMS);
		// The match ignores case. Without DOTALL, '.' does not cross line breaks, so the tags must
		// sit on one line to be found.
		Pattern pattern = Pattern.compile(regexString, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(xml);
		return matcher.find();
	}
	//
	// Overrides 
	//
	@Override
	public String getIdentity ()
	{
		return TAG;
	}
	
	@Override
	public Boolean canParse (String xml)
	{
		// Checked first, so XML with another handler type skips the regex scans.
		if (!isHandler(xml, EMAIL)) { return false; }
		
		Boolean result = super.canParse(xml);
		Boolean hasBody = hasElement(xml, BODY);
		Boolean hasSubject = hasElement(xml, SUBJECT);
		Boolean hasAddress = hasElement(xml, ADDRESS);
		
		if (!result || !hasBody || !hasSubject || !hasAddress)
		{
			result = false;
		}
		else
		{
			result = true;
		}
			
		return result;
	}
	
	@Override
	protected void parseXml (String xml)
	{
		super.parseXml(xml);
	}
	
	@Override
	protected EmailField createField ()
	{
		return new EmailField();
	}
	
	@Override
	protected void registerFields ()
	{
		super.registerFields();
		
		// Each listener captures the field object present at registration, so parsed text lands in
		// that object.
		Element params = root.getChild(PARAMS);
		
		registerEndTextElementListener(params, ADDRESS, getAddressListener(field));
		registerEndTextElementListener(params, SUBJECT, getSubjectListener(field));
		registerEndTextElementListener(params, BODY, getBodyListener(field));
	}
}

/*
 * Feeds one otherfields XML block to OtherFieldsParser.getOtherFields and checks which Field
 * subclass each field element becomes, along with the values it carries. The result keeps document
 * order, so the kinds array lines up with the fields index by index.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OtherFieldsParserTest
{
	/**
	 * A field's handler and link elements; %s takes the handler name.
	 */
	private static final String LINK = "<handler>%s</handler><link>x</link>";

	@Test
	public void eachFieldGoesToTheFirstParserThatCanTakeIt()
	{
		// An email field with address, subject and body becomes an EmailField, but one with only
		// an address falls back to HandlerField. Likewise, a phone field with a param becomes a
		// TelephoneField and one without it a HandlerField, while a field with a label and value
		// but no handler stays a plain Field.
		String xml = "<data>\n<content><otherfields>\n"
				+ "<field><name>Email</name>" + String.format(LINK, "email") + "<params><address>a@church.example</address><subject>Hi</subject><body>Yo</body></params></field>\n"
				+ "<field><name>Email</name>" + String.format(LINK, "email") + "<params><address>a@church.example</address></params></field>\n"
				+ "<field><name>Phone</name>" + String.format(LINK, "phone") + "<param>5550100</param></field>\n"
				+ "<field><name>Phone</name>" + String.format(LINK, "phone") + "</field>\n"
				+ "<field><name>Site</name><value>Visit</value><handler>internalBrowser</handler><link>http://church.example/</link></field>\n"
				+ "<field><label>Leader</label><value>Sarah</value></field>\n"
				+ "</otherfields></content></data>";
		List<Field> fields = OtherFieldsParser.getOtherFields(xml);
		Class<?>[] kinds = {EmailField.class, HandlerField.class, TelephoneField.class, HandlerField.class, HandlerField.class, Field.class};
		assertEquals(kinds.length, fields.size());
		for (int i = 0; i < kinds.length; i++)
			assertEquals(fields.get(i).toString(), kinds[i], fields.get(i).getClass());
		EmailField email = (EmailField) fields.get(0);
		assertEquals("a@church.example Hi Yo", email.address + " " + email.subject + " " + email.body);
		assertEquals("5550100", ((TelephoneField) fields.get(2)).number);
		// The internalBrowser handler name gives the field's navigation item an
		// InternalBrowserHandler.
		assertTrue(((HandlerField) fields.get(4)).getNavigationItem().getNavigationHandler() instanceof InternalBrowserHandler);
		// For a plain field, the label element fills name.
		assertEquals("Leader Sarah", fields.get(5).name + " " + fields.get(5).value);
	}
}

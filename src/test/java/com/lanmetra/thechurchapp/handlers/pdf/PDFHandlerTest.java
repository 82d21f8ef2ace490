/*
 * Checks that a PDF reaches the device's viewer two ways: through a table row whose link ends in
 * .pdf, and through a PDF handler row. Both must send the same view intent with type
 * application/pdf.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import com.lanmetra.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanmetra.thechurchapp.handlers.table.TableTest.open;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PDFHandlerTest
{
	private final Device device = new Device(false);

	@Test
	public void pdfHandlerOrALinkEndingInPdfHandsTheDocumentToAViewer()
	{
		String viewer = "intent: android.intent.action.VIEW data=http://church.example/content/bulletin.pdf type=application/pdf\n";
		open(device, "Table list (XML)");
		String link = device.step("tap:Weekly Bulletin");
		assertTrue(link, link.contains(viewer));
		device.step("back");
		// Two backs leave the viewer and the table, and the swipe brings the PDF row into view.
		device.step("back");
		device.step("swipe:up");
		String pdf = device.step("tap:PDF");
		assertTrue(pdf, pdf.contains(viewer));
	}
}

/*
 * Turns the handler's feed URI into an ACTION_VIEW intent with the PDF MIME type, so the system
 * offers an installed app that opens PDFs.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.NetUtil;

/**
 * Hands a PDF feed URL to a viewer app; there is no PDF screen in this app.
 */
public class PDFHandler extends NavigationHandler {

	public PDFHandler() {
		super();
		type = HandlerType.PDF;
	}

	/**
	 * Without a feed URI there is nothing to show, so the intent is null.
	 */
	@Override
	public Intent getIntent(Context context) {
		Intent intent = null;
		if (getFeedUri() != null) {
			intent = new Intent(Intent.ACTION_VIEW);
			// Data and type are set together because setting either one alone clears the other.
			intent.setDataAndType(NetUtil.withHttpScheme(getFeedUri()), "application/pdf");
		}
		return intent;
	}
}

/*
 * Builds an email chooser intent from an address, subject and body. Each value comes from its Gson
 * field or, when that is null, from the inherited extras map under the keys address, subject and
 * body; the first getIntent call writes those fallbacks into the fields. The three fields are
 * parceled after the superclass state in the order address, body, subject, which readFromParcel
 * must mirror.
 */
package com.lanmetra.thechurchapp.handlers.system;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;

public class EmailHandler extends NavigationHandler {

	/***************************************************************************
	 * Constants
	 ***************************************************************************/

	public final static String PARAM = "param";
	/**
	 * Keys looked up in extras when the matching field is null.
	 */
	public final static String ADDRESS = "address";
	public final static String SUBJECT = "subject";
	public final static String BODY = "body";

	/***************************************************************************
	 * Members
	 ***************************************************************************/

	@Expose
	public String address = null;

	@Expose
	public String body = null;

	@Expose
	public String subject = null;

	/***************************************************************************
	 * Constructor
	 ***************************************************************************/

	public EmailHandler() {
		super();
		type = HandlerType.Email;
	}

	/***************************************************************************
	 * Public Methods
	 ***************************************************************************/

	@Override
	public Intent getIntent(Context context) {
		// Stays null when neither the field nor extras supply an address, so callers get null.
		Intent shareEmail = null;

		if (address == null) {
			// Assigned to the field, so later calls and writeToParcel see the value taken from
			// extras.
			address = extras.get(ADDRESS);
		}

		if (body == null) {
			body = extras.get(BODY);
		}

		if (subject == null) {
			subject = extras.get(SUBJECT);
		}

		if (address != null) {
			shareEmail = new Intent(Intent.ACTION_SEND);
			// EXTRA_EMAIL takes an array of recipients; a one-element array holds the single
			// address.
			shareEmail.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
			// A missing subject or body is passed as a null extra.
			shareEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
			shareEmail.putExtra(Intent.EXTRA_TEXT, body);
			shareEmail.setType("plain/text");
			// The chooser title comes from R.string.email_chooser, read through the application
			// context rather than the context argument.
			shareEmail = Intent.createChooser(shareEmail, TheChurchApp.getContext().getString(R.string.email_chooser));

		}

		return shareEmail;
	}

	@Override
	public boolean hasData() {
		return true;
	}

	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// Read in the same order writeToParcel writes.
		address = in.readString();
		body = in.readString();
		subject = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(address);
		out.writeString(body);
		out.writeString(subject);
	}
}

/*
 * Turns a phone number into a dial intent. The number comes from the number field, else the extras
 * key "number", else the extras key "param". Non-digits are stripped, the result is stored back in
 * the field and fills a tel: URI for ACTION_DIAL. The field is parceled after the superclass
 * state.
 */
package com.lanmetra.thechurchapp.handlers.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class PhoneHandler extends NavigationHandler {

	/***************************************************************************
	 * Constants
	 ***************************************************************************/

	public final static String PARAM = "param";
	public final static String NUMBER = "number";

	/***************************************************************************
	 * Members
	 ***************************************************************************/

	@Expose
	public String number = null;

	/***************************************************************************
	 * Constructor
	 ***************************************************************************/

	public PhoneHandler() {
		super();
		type = HandlerType.Phone;
	}

	/***************************************************************************
	 * Public Methods
	 ***************************************************************************/

	@Override
	public Intent getIntent(Context context) {
		Intent phone = null;
		// Fallback order is field, then "number", then "param"; if none is present the result is
		// null.
		if (number == null)
			number = extras.get(NUMBER);
		if (number == null) {
			number = extras.get(PARAM);
			if (number == null)
				return null;
		}
		// Removes every non-digit, including a leading plus: "+1 (800) 555-0100" becomes
		// "18005550100". Stored back, so later calls reuse the stripped value.
		number = number.replaceAll("\\D", "");
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
		phone = new Intent(Intent.ACTION_DIAL);
		phone.setData(Uri.parse("tel:" + number));
		return phone;
	}

	@Override
	public boolean hasData() {
		return true;
	}

	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		number = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(number);
	}

}

/*
 * Builds a directions URI from the field value, encoded so that spaces and commas survive in the
 * destination query.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.net.Uri;

/**
 * A field whose value is an address; its row opens directions to it.
 */
public class DirectionsField extends Field {
	public Uri getUri() {
		return Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(value));
	}
}

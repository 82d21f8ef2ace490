/*
 * Adds the number its row dials to a handler field.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * A field whose row calls a phone number.
 */
public class TelephoneField extends HandlerField {
	public String number;
}

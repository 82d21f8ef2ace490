/*
 * Adds the address, subject and body that its email row uses to a handler field.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * A field whose row writes an email with a given address, subject and body.
 */
public class EmailField extends HandlerField {
	public String address;
	public String subject;
	public String body;
}

/*
 * Plain name and value pair that can be copied and printed for logs.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * A name and value row of a detail screen's "other fields".
 */
public class Field {
	public String name;
	public String value;

	/**
	 * Protected so that a subclass can copy these two fields into an instance of its own type.
	 */
	protected void copyTo(Field field) {
		field.name = name;
		field.value = value;
	}

	public Field copy() {
		Field newField = new Field();
		copyTo(newField);
		return newField;
	}

	@Override
	public String toString() {
		return String.format("Name: %s Value: %s", name, value);
	}
}

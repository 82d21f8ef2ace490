/*
 * Plain holder of one app's name, image, key, description and rows, filled in field by field.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import com.lanmetra.thechurchapp.dataObjects.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * The app shown on the app detail screen, as read by AppDetailParser.
 */
public class AppDetailInfo {
	public String name;
	public String imageUrl;
	public String appKey;
	public String description;
	/**
	 * Never null: the parser adds to it and the fragment reads its size.
	 */
	public List<String> alternativeRows = new ArrayList<String>();
	/**
	 * Has no initial list, so this stays null until something assigns it.
	 */
	public List<Field> otherFields;
}

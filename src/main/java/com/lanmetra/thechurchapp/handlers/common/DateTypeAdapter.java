/*
 * Gson adapter that turns a JSON string into a java.util.Date through StringUtils.parseDate, with
 * JSON null giving a null Date; ActionHandler registers its FACTORY for all handler parsing.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.util.Date;

public final class DateTypeAdapter extends TypeAdapter<Date> {

	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			Class<? super T> rawType = type.getRawType();
			// Matches Date and any subclass of it, since the test is isAssignableFrom on the raw
			// type.
			if (!Date.class.isAssignableFrom(rawType)) {
				return null;
			}
			return (TypeAdapter<T>) new DateTypeAdapter(gson, type);
		}
	};

	private final Gson gson;
	private final TypeToken<?> typeToken;

	public DateTypeAdapter(Gson gson, TypeToken<?> typeToken) {
		this.gson = gson;
		this.typeToken = typeToken;
	}

	public Date readDate(JsonReader in) throws IOException {
		Date date = null;
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
		} else {
			// nextString also accepts a JSON number and returns its text, so a value such as
			// 1400000000 reaches parseDate as a string.
			String dateStr = in.nextString();
			date = StringUtils.parseDate("DateTypeAdapter", dateStr);
		}
		return date;
	}

	public void writeDate(JsonWriter out, Date date) {
		
	}
	
	@Override
	public Date read(JsonReader in) throws IOException {
		return readDate(in);
	}

	@Override
	public void write(JsonWriter out, Date date) {
		writeDate(out, date);
	}
}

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
import java.net.URL;

/**
 * Generic adapter factory for Url.
 * 
 * When this adapter factory is included in the GsonBuilder, it will automatically serialize and deserialize classes which extend a URL.
 * 
 */
public final class UrlTypeAdapter extends TypeAdapter {

	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@SuppressWarnings({ "unchecked" })
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			// Claims URL types only; other types fall to other factories.
			if (!URL.class.isAssignableFrom(type.getRawType()))
				return null;

			return (TypeAdapter<T>) new UrlTypeAdapter(gson, type);
		}
	};

	private final Gson gson;
	private final TypeToken<?> typeToken;

	/**
	 * Instantiates a new url type adapter
	 * 
	 * @param gson
	 *            the gson
	 * @param typeToken
	 *            the type token
	 */
	public UrlTypeAdapter(Gson gson, TypeToken<?> typeToken) {
		this.gson = gson;
		this.typeToken = typeToken;
	}

	public void write(JsonWriter writer, Object value) throws IOException {
		writeUrl(writer, (URL) value);
	}

	/**
	 * Writes the URL specified to the JSON writer.
	 * 
	 * @param writer
	 *            the writer
	 * @param url
	 *            the URL
	 */
	public void writeUrl(JsonWriter writer, URL url) throws IOException {
		// A null URL is written as a JSON null, so it reads back as null.
		if (url != null)
			writer.value(url.toString());
		else
			writer.nullValue();
	}

	public Object read(JsonReader reader) throws IOException {
		return readUrl(reader);
	}

	/**
	 * Reads and returns the URL from the reader.
	 * 
	 * @param reader
	 *            the reader
	 * @return the URL
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public URL readUrl(JsonReader reader) throws IOException {
		URL url = null;
		// A JSON null is consumed and returns a null URL.
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
		}
		else {
			// A non-string token makes nextString throw; the result is whatever
			// StringUtils.parseUrl returns for the text.
			url = StringUtils.parseUrl("UrlTypeAdapter", reader.nextString());
		}
		return url;
	}
}

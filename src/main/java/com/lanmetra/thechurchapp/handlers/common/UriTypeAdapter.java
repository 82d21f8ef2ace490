package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;

/**
 * Generic adapter factory for Uri.
 * 
 * When this adapter factory is included in the GsonBuilder, it will automatically serialize and deserialize classes which extend a Uri.
 * 
 */
public final class UriTypeAdapter extends TypeAdapter {

	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@SuppressWarnings({ "unchecked" })
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			// Claims Uri and its subclasses only; other types fall to other factories.
			if (!Uri.class.isAssignableFrom(type.getRawType()))
				return null;

			return (TypeAdapter<T>) new UriTypeAdapter(gson, type);
		}
	};

	private final Gson gson;
	private final TypeToken<?> typeToken;

	/**
	 * Instantiates a new uri type adapter
	 * 
	 * @param gson
	 *            the gson
	 * @param typeToken
	 *            the type token
	 */
	public UriTypeAdapter(Gson gson, TypeToken<?> typeToken) {
		this.gson = gson;
		this.typeToken = typeToken;
	}

	public void write(JsonWriter writer, Object value) throws IOException {
		writeUri(writer, (Uri) value);
	}

	/**
	 * Writes the Uri specified to the JSON writer.
	 * 
	 * @param writer
	 *            the writer
	 * @param uri
	 *            the Uri
	 */
	public void writeUri(JsonWriter writer, Uri uri) throws IOException {
		// A null Uri is written as a JSON null, so it reads back as null.
		if (uri != null)
			writer.value(uri.toString());
		else
			writer.nullValue();
	}

	public Object read(JsonReader reader) throws IOException {
		return readUri(reader);
	}

	/**
	 * Reads and returns the Uri from the reader.
	 * 
	 * @param reader
	 *            the reader
	 * @return the Uri
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public Uri readUri(JsonReader reader) throws IOException {
		Uri uri = null;
		// A JSON null is consumed and returns a null Uri.
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
		}
		else {
			// A non-string token makes nextString throw; the result is whatever
			// StringUtils.parseUri returns for the text.
			uri = StringUtils.parseUri("UrlTypeAdapter", reader.nextString());
		}
		return uri;
	}
}

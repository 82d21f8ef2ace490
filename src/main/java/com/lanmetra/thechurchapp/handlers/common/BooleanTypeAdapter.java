/*
 * Gson adapter for boxed Boolean values that maps JSON null to a null Boolean and writes a null
 * Boolean back as JSON null; ActionHandler registers its FACTORY in every Gson builder it makes.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class BooleanTypeAdapter extends TypeAdapter<Boolean> {

	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			Class<? super T> rawType = type.getRawType();
			// Boolean is final, so only Boolean.class passes; primitive boolean fields fail
			// isAssignableFrom and keep Gson's default adapter.
			if (!Boolean.class.isAssignableFrom(rawType)) {
				return null;
			}
			return (TypeAdapter<T>) new BooleanTypeAdapter(gson, type);
		}
	};

	private final Gson gson;
	private final TypeToken<?> typeToken;

	public BooleanTypeAdapter(Gson gson, TypeToken<?> typeToken) {
		this.gson = gson;
		this.typeToken = typeToken;
	}

	public Boolean readBoolean(JsonReader in) throws IOException {
		Boolean bool = null;
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
		} else {
			// nextBoolean accepts only a JSON true or false literal; a quoted "true" or a number
			// throws IllegalStateException.
			bool = new Boolean(in.nextBoolean());
		}
		return bool;
	}

	public void writeBoolean(JsonWriter out, Boolean bool) throws IOException {
		if (bool != null)
			out.value(bool.booleanValue());
		else
			out.nullValue();
	}
	
	@Override
	public Boolean read(JsonReader in) throws IOException {
		return readBoolean(in);
	}

	@Override
	public void write(JsonWriter out, Boolean bool) throws IOException {
		writeBoolean(out, bool);
	}
}

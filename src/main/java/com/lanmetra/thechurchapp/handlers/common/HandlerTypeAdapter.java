package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Generic adapter factory for ActionHandler (and all of its subclasses).
 * 
 * When this adapter factory is included in the GsonBuilder, it will automatically deserialize classes which extend ActionHandler.
 * 
 */
public final class HandlerTypeAdapter extends TypeAdapter {

	/** The TypeAdapterFactory. */
	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {

		// Claims only ActionHandler and its subclasses; returning null lets Gson fall through to
		// other factories for every other type.
		@SuppressWarnings({ "unchecked" })
        @Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			if (!ActionHandler.class.isAssignableFrom(type.getRawType())) {
				return null;
			}
			// The delegate skips this factory, so calling it from read cannot recurse back into
			// this adapter.
			TypeAdapter<T> delegate = (TypeAdapter<T>) gson.getDelegateAdapter(this, type);
			return (TypeAdapter<T>) new HandlerTypeAdapter(gson, (TypeToken<ActionHandler>) type, (TypeAdapter<ActionHandler>) delegate);
		}
	};

	/** The gson. */
	private final Gson gson;
    
    /** The delegate adapter. */
    private final TypeAdapter delegateAdapter;
    
    /** The type token. */
    private final TypeToken<?> typeToken;
    
	/**
	 * Instantiates a new handler type adapter.
	 * 
	 * @param gson the gson
	 * @param typeToken the type token
	 * @param delegateAdapter the delegate adapter
	 */
	public HandlerTypeAdapter(Gson gson, TypeToken<?> typeToken, TypeAdapter delegateAdapter) {
		this.gson = gson;
		this.typeToken = typeToken;
		this.delegateAdapter = delegateAdapter;
	}

	@Override
    public void write(JsonWriter writer, Object value) {
		// Writing is a no-op, so handlers serialised through this adapter produce no output.
		writeHandler(writer, (ActionHandler) value);
    }

	/**
	 * Writes the handler specified to the writer.
	 * 
	 * @param writer the writer
	 * @param handler the handler
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
    public void writeHandler(JsonWriter writer, ActionHandler handler) {
		// we do not currently write ActionHandlers in this adapter
	}
    
	@SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Object read(JsonReader reader) throws IOException {
    	return readHandler(reader);
    }
	
	/**
	 * Reads and returns the ActionHandler from the reader.
	 * 
	 * @param reader the reader
	 * @return the ActionHandler
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@SuppressWarnings({ "rawtypes" })
    public ActionHandler readHandler(JsonReader reader) throws IOException {
		ActionHandler handler = null;
		JsonObject json = null;
        // A JSON null is consumed and yields a null handler rather than failing.
        if (reader.peek() == JsonToken.NULL){
            reader.nextNull();
        } else{
            // Reads through the JsonObject adapter; the isJsonArray branch below only runs if that
            // adapter returns an array.
            TypeAdapter<? extends JsonElement> elementAdapter = gson.getAdapter(JsonObject.class);
            JsonElement element = elementAdapter.read(reader);
            
            if (element.isJsonObject()) {
            	json = element.getAsJsonObject();
            	// For a concrete subclass the delegate parses directly; for the base ActionHandler
            	// the concrete type is unknown, so it falls through to CreateHandler.
            	if (typeToken.getRawType() != ActionHandler.class) 
            		handler = (ActionHandler) delegateAdapter.fromJsonTree(json);
            } 
    		
            if (handler == null) {
            	// if it's a json array, look at the first element as if it were the dictionary
            	if (element.isJsonArray() ) {
            		JsonArray elements = element.getAsJsonArray();
            		
        			// An empty array, or one whose first element is not an object, leaves json
        			// null, so the method returns null.
        			JsonElement firstElement = (elements != null && elements.size() > 0)?elements.get(0):null;
        			json = firstElement != null && firstElement.isJsonObject()?firstElement.getAsJsonObject():null;
            	}
            	
	        	// create a new instance of the requested action handler...
	        	if (json != null)
	        		handler = ActionHandler.CreateHandler(json);
	        	
	    		// ...and then parse the json with the handler's own gson configuration
	        	if (handler != null)
	        		handler.createGsonBuilder().create().fromJson(json, handler.getClass());
            }
        }
        // Null for JSON null, unusable arrays, or when CreateHandler gives nothing.
        return handler;
	}

}

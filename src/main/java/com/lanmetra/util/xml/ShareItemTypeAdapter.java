/*
 * Lets Gson read SharingData from JSON shaped as
 * {"items":[{"actions":[{"handler","body","url"}]}]}. The factory returns this adapter for
 * SharingData or any subclass, and read passes to parseShare, which looks at each item's first
 * action and copies body and url into the SharingData according to its handler, as the XML share
 * parser does.
 */
package com.lanmetra.util.xml;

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
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.io.IOException;

public final class ShareItemTypeAdapter extends TypeAdapter {
    public static final TypeAdapterFactory factory = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> rawType = type.getRawType();
            if (!SharingData.class.isAssignableFrom(rawType)) {
                return null; // this adapter only handles SharingData and subclasses
            }

            return (TypeAdapter<T>) new ShareItemTypeAdapter(gson, type);
        }
    };

    private final Gson gson;
    private final TypeToken<?> typeToken;

    public ShareItemTypeAdapter(Gson gson, TypeToken<?> typeToken) {
        this.gson = gson;
        this.typeToken = typeToken;
    }

    /**
     * A JSON null gives null; an object without "items" gives an empty SharingData, not null.
     */
    public SharingData parseShare(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        SharingData share = new SharingData();

        // The whole value is read as one JsonObject through the same Gson, leaving the reader just
        // past it.
        JsonObject root = gson.getAdapter(JsonObject.class).read(reader);

        if (root == null || !root.has("items")) {
            return share;
        }

        JsonArray items = root.getAsJsonArray("items");
        if (items == null) {
            return share;
        }

        // Only the first entry of each item's actions array is used, and an item with no actions
        // or no handler changes nothing. Items are applied in order, so a later "defaultShare"
        // overwrites an earlier one.
        for (JsonElement element : items) {
            JsonObject itemObj = element.getAsJsonObject();

            JsonArray actions = null;
            if (itemObj.has("actions")) {
                actions = itemObj.getAsJsonArray("actions");
            }

            JsonObject action = null;
            if (actions != null && actions.size() > 0) {
                action = actions.get(0).getAsJsonObject();
            }

            String handler = null;
            if (action != null) {
                handler = StringUtils.getString(action, "handler");
            }

            // equals is called on the literal, so a null handler simply matches neither branch.
            if ("defaultShare".equals(handler)) {
                share.setDefaultBody(StringUtils.getString(action, "body"));
                // The JSON key here is "url", where the XML form uses raw_url.
                share.setDefaultUrl(StringUtils.getString(action, "url"));
            } else if ("htmlShare".equals(handler)) {
                share.setHtmlBody(StringUtils.getString(action, "body"));
            }
        }

        return share;
    }

    public void writeShare(JsonWriter writer, SharingData share) {
        // not implemented
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        return parseShare(reader);
    }

    @Override
    public void write(JsonWriter writer, Object value) {
        writeShare(writer, (SharingData) value);
    }
}

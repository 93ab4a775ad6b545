/*
 * Converts between JSON text and plain Java collections. write walks a value recursively, emitting
 * maps as objects and collections as arrays, and hands strings and scalars to SdkUtils; toJson
 * runs it into a StringWriter. fromJson parses text with JSONTokener, and fromJsonValue rebuilds
 * the org.json tree as maps and lists, turning JSONObject.NULL into null so that write prints it
 * back as null. The shared DEFAULT instance has no fields, so one instance serves every caller.
 */
package com.albevex.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.albevex.sdk.internal.SdkUtils;

/**
 * Encodes maps, lists, events and JSON values as JSON text, and decodes JSON text into
 * LinkedHashMap and ArrayList values. Map entries keep their order; null map values are written
 * as null.
 */
public class EventSerializer {
    public static final EventSerializer DEFAULT = new EventSerializer();

    @NonNull
    public String toJson(@Nullable Object value) {
        StringWriter writer = new StringWriter();
        try {
            write(writer, value);
        } catch (IOException | JSONException e) {
            // StringWriter does not throw; a value that can't be written leaves what was written.
        }
        return writer.toString();
    }

    public void write(@NonNull Writer writer, @Nullable Object value) throws IOException, JSONException {
        // Map is checked before Collection, and org.json's JSONObject and JSONArray implement
        // neither, so they reach writeJsonValue.
        if (value instanceof Map) {
            writer.write('{');
            // Set after the first entry, so a comma goes before each later one: {a=1, b=2} is
            // written as {"a":1,"b":2}.
            boolean needsComma = false;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (needsComma) {
                    writer.write(',');
                }
                // Keys go through String.valueOf, so a null key is written as "null" and a
                // non-string key as its text.
                writer.write(JSONObject.quote(String.valueOf(entry.getKey())));
                writer.write(':');
                write(writer, entry.getValue());
                needsComma = true;
            }
            writer.write('}');
        } else if (value instanceof Collection) {
            writer.write('[');
            boolean needsComma = false;
            for (Object item : (Collection<?>) value) {
                if (needsComma) {
                    writer.write(',');
                }
                write(writer, item);
                needsComma = true;
            }
            writer.write(']');
        } else if (value == null || value == JSONObject.NULL) {
            writer.write("null");
        } else if (value instanceof String) {
            SdkUtils.writeJsonString((String) value, writer);
        } else {
            // Numbers, booleans, JSONObject, JSONArray and anything else.
            SdkUtils.writeJsonValue(writer, value);
        }
    }

    /**
     * Decodes a JSON object; objects become LinkedHashMap, arrays ArrayList, JSON null null.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public Map<String, Object> fromJson(@Nullable String json) throws IOException {
        if (json == null) {
            throw new IOException("No JSON text");
        }
        try {
            Object value = new JSONTokener(json).nextValue();
            // Only an object is accepted at the top level; text such as [1,2] or 5 parses but is
            // refused here.
            if (!(value instanceof JSONObject)) {
                throw new IOException("Not a JSON object: " + json);
            }
            return (Map<String, Object>) fromJsonValue(value);
        } catch (JSONException e) {
            // Parse errors are rethrown as IOException, so callers of fromJson catch only that one
            // type.
            throw new IOException(e);
        }
    }

    @Nullable
    public static Object fromJsonValue(@Nullable Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Recurses into each member, so nested objects and arrays at any depth become maps
                // and lists; keys keep the order that object.keys() returns.
                map.put(key, fromJsonValue(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJsonValue(array.get(i)));
            }
            return list;
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        // Strings, numbers and booleans come back as the objects org.json produced.
        return value;
    }
}

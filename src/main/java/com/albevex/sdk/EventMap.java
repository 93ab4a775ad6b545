/*
 * Wraps a Map<String, Object> and forwards every Map method to it, adding chained puts and typed
 * getters that coerce stored values. The typed getters all read through get, so they see whatever
 * the wrapped map holds, including writes made to that map directly. Numbers and text are accepted
 * interchangeably where a parse is possible, and a value of the wrong kind falls back to the
 * caller's default or to null. Text output goes through EventSerializer.DEFAULT, which sees this
 * object as a map and writes its entries in the wrapped map's iteration order.
 */
package com.albevex.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import com.albevex.sdk.internal.SdkUtils;

/**
 * A string-keyed map of event or settings values. The map given to the constructor is wrapped, not
 * copied, so a concurrent or unmodifiable map keeps its behaviour. toString gives JSON text.
 */
public class EventMap implements Map<String, Object> {
    /**
     * Every Map method forwards here; the two built-in constructors use a LinkedHashMap, so
     * entries keep insertion order, and toString keeps that order too.
     */
    private final Map<String, Object> delegate;

    public EventMap() {
        this.delegate = new LinkedHashMap<>();
    }

    public EventMap(int initialCapacity) {
        this.delegate = new LinkedHashMap<>(initialCapacity);
    }

    public EventMap(@NonNull Map<String, Object> delegate) {
        this.delegate = delegate;
    }

    /**
     * Puts the value and returns this, so calls can be chained.
     */
    public EventMap putValue(String key, Object value) {
        put(key, value);
        return this;
    }

    /**
     * Null when absent; a value of another type gives its text.
     */
    @Nullable
    public String getString(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        return value instanceof String ? (String) value : value.toString();
    }

    public int getInt(String key, int defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            // intValue narrows: a stored 3.9 gives 3, and a Long beyond the int range keeps only
            // its low 32 bits.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Text must be a plain integer: "42" gives 42, while " 42" or "4.2" throws and
                // falls through to the default.
                return Integer.parseInt((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        // Only a Boolean or the text true or false, in any letter case, counts; a stored 1 or
        // "yes" gives the default.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            if ("true".equalsIgnoreCase((String) value)) {
                return true;
            }
            if ("false".equalsIgnoreCase((String) value)) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * Accepts a stored JSONObject, a map (as decoded from storage) or JSON text; anything else
     * gives null.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public JSONObject getJsonObject(String key) {
        Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            // A nested map, such as one decoded by EventSerializer.fromJsonValue, is converted
            // through SdkUtils.mapToJsonObject.
            return SdkUtils.mapToJsonObject((Map<String, ?>) value);
        }
        if (value instanceof String) {
            try {
                // Text that is not a JSON object, such as "[1]" or "abc", throws inside the
                // constructor and gives null.
                return new JSONObject((String) value);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return delegate.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return delegate.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return delegate.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return delegate.remove(key);
    }

    @Override
    public void putAll(@NonNull Map<? extends String, ?> map) {
        delegate.putAll(map);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @NonNull
    @Override
    public Set<String> keySet() {
        return delegate.keySet();
    }

    @NonNull
    @Override
    public Collection<Object> values() {
        return delegate.values();
    }

    @NonNull
    @Override
    public Set<Entry<String, Object>> entrySet() {
        return delegate.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        // Any Map with the same entries compares equal, whether or not it is an EventMap, which
        // matches hashCode below, since that also comes from the delegate.
        return o == this || delegate.equals(o);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return EventSerializer.DEFAULT.toJson(this);
    }
}

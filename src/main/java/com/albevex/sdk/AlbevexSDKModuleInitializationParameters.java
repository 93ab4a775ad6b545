package com.albevex.sdk;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.albevex.sdk.internal.SdkUtils;

/**
 * Wraps a JSONObject behind lenient lookups that fall back to defaults, empty strings or null
 * instead of throwing JSONException.
 */
public class AlbevexSDKModuleInitializationParameters {
    public JSONObject json;

    public AlbevexSDKModuleInitializationParameters() {
        json = new JSONObject();
    }

    /**
     * Any parse failure, including text that is not a JSON object, leaves an empty object, so
     * every lookup then returns its fallback.
     */
    public AlbevexSDKModuleInitializationParameters(@NonNull String jsonString) {
        try {
            this.json = new JSONObject(jsonString);
        } catch (Exception e) {
            this.json = new JSONObject();
        }
    }

    public AlbevexSDKModuleInitializationParameters(@NonNull JSONObject json) {
        // Keeps the caller's object itself, so later changes to it are seen through this wrapper.
        this.json = json;
    }

    /**
     * Checks whether the object contains a mapping for the specified key.
     *
     * @param key is a String.
     */
    public boolean hasKey(@NonNull String key) {
        return json.has(key);
    }

    /**
     * Returns the string keyed by 'key' or an empty string if no such mapping exists.
     *
     * @param key is a String.
     */
    public String getString(@NonNull String key) {
        // A non-string value comes back as its text form, e.g. the number 5 yields "5".
        return json.optString(key);
    }

    /**
     * Returns the string keyed by 'key' or defaultValue if no such mapping exists.
     *
     * @param key is a String.
     * @param defaultValue is a String.
     */
    public String getString(@NonNull String key, @NonNull String defaultValue) {
        return json.optString(key, defaultValue);
    }

    /**
     * Returns the integer keyed by 'key' or defaultValue if either no such mapping exists or the
     * mapped value is not numeric.
     *
     * @param key is a String.
     * @param defaultValue is an integer.
     */
    public int getInt(@NonNull String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    /**
     * Returns the long keyed by 'key' or defaultValue if either no such mapping exists or the
     * mapped value is not numeric.
     *
     * @param key is a String.
     * @param defaultValue is a long.
     */
    public long getLong(@NonNull String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }

    /**
     * Returns the double keyed by 'key' or defaultValue if either no such mapping exists or the
     * mapped value is not numeric.
     *
     * @param key is a String.
     * @param defaultValue is a double.
     */
    public double getDouble(@NonNull String key, double defaultValue) {
        return json.optDouble(key, defaultValue);
    }

    /**
     * Returns the boolean keyed by 'key' or defaultValue if either no such mapping exists or the
     * mapped value is not Boolean.
     *
     * @param key is a String.
     * @param defaultValue is a boolean.
     */
    public boolean getBoolean(@NonNull String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    /**
     * Returns the JSONObject keyed by 'key' or null if either no such mapping exists or the mapped
     * value is not a JSONObject.
     *
     * @param key is a String.
     */
    public JSONObject getJSONObject(@NonNull String key) {
        return json.optJSONObject(key);
    }

    /**
     * Returns the Map keyed by 'key' or null if no such mapping exists, the mapped value is not a
     * JSONObject, or it holds no non-empty entries.
     *
     * @param key is a String.
     */
    public Map<String, String> getMap(@NonNull String key) {
        // Non-string values are turned into text, e.g. {"a":1,"b":""} gives {"a"="1"}, since the
        // empty "b" is skipped.
        JSONObject object = getJSONObject(key);
        if (object == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        Iterator<String> iter = object.keys();
        while (iter.hasNext()){
            String mapKey = iter.next();
            if (SdkUtils.isNullOrEmpty(mapKey)) {
                continue;
            }
            String mapValue = object.optString(mapKey);
            if (SdkUtils.isNullOrEmpty(mapValue)) {
                continue;
            }
            map.put(mapKey, mapValue);
        }
        // An object whose entries were all skipped gives null rather than an empty map, the same
        // as a missing key.
        if(map.isEmpty()) {
            return null;
        }
        return map;
    }

    /**
     * Returns the JSONArray keyed by 'key' or null if either no such mapping exists or the mapped
     * value is not a JSONArray.
     *
     * @param key is a String.
     */
    public JSONArray getJSONArray(@NonNull String key) {
        return json.optJSONArray(key);
    }

    /**
     * Returns the String[] keyed by 'key' or null if either no such mapping exists or the mapped
     * value is not a parsable array of String.
     *
     * @param key is a String.
     */
    public String[] getStringArray(@NonNull String key) {
        JSONArray array = getJSONArray(key);
        if (array == null) {
            return null;
        }
        int size = array.length();
        // An empty array is treated like a missing key.
        if (size == 0) {
            return null;
        }
        List<String> values = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Non-string elements become their text form and empty ones are dropped, e.g.
            // ["x","",2] gives {"x","2"}, so the result can be shorter than the array.
            String str = array.optString(i);
            if (str == null || str.isEmpty()) {
                continue;
            }
            values.add(str);
        }
        if(values.isEmpty()) {
            return null;
        }
        return values.toArray(new String[0]);
    }

    /**
     * Returns the List<String> keyed by 'key' or null if either no such mapping exists or the mapped
     * value is not a parsable array of String.
     *
     * @param key is a String.
     */
    public List<String> getStringList(@NonNull String key) {
        // Same filtering as getStringArray, but the list is returned as built and can be modified.
        JSONArray array = getJSONArray(key);
        if (array == null) {
            return null;
        }
        int size = array.length();
        if (size == 0) {
            return null;
        }
        List<String> values = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String str = array.optString(i);
            if (str == null || str.isEmpty()) {
                continue;
            }
            values.add(str);
        }
        if(values.isEmpty()) {
            return null;
        }
        return values;
    }

}

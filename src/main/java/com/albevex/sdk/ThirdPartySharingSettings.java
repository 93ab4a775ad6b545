/*
 * Collects settings per partner in two nested maps: values maps partner to key to string, and
 * flags maps partner to key to boolean. addValue and addFlag create a partner's inner map on first
 * use and overwrite an existing key. Calls with a null argument are ignored. The second
 * constructor keeps the given maps, which must be non-null and mutable for the add methods.
 */
package com.albevex.sdk;

import java.util.HashMap;
import java.util.Map;

public class ThirdPartySharingSettings {
    Map<String, Map<String, String>> values;
    Map<String, Map<String, Boolean>> flags;

    public ThirdPartySharingSettings() {
        values = new HashMap<>();
        flags = new HashMap<>();
    }

    public ThirdPartySharingSettings(Map<String, Map<String, String>> thirdPartySharingValues, Map<String, Map<String, Boolean>> thirdPartySharingFlags) {
        values = thirdPartySharingValues;
        flags = thirdPartySharingFlags;
    }

    public void addValue(String partner, String key, String value) {
        if (partner == null || key == null || value == null) {
            return;
        }
        Map<String, String> map = values.get(partner);
        if (map == null) {
            map = new HashMap<>();
            values.put(partner, map);
        }
        // Last write wins: addValue("p", "k", "a") then addValue("p", "k", "b") leaves values as
        // {p={k=b}}.
        map.put(key, value);
    }

    public void addFlag(String partner, String key, boolean value) {
        if (partner == null || key == null) {
            return;
        }
        Map<String, Boolean> map = flags.get(partner);
        if (map == null) {
            map = new HashMap<>();
            flags.put(partner, map);
        }
        map.put(key, value);
    }
}

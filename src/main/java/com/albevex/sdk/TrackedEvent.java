/*
 * Represents one tracked event as an EventMap of fields: eId, eventName, optional cfgId and
 * customUid, id, timeInMs and an optional value object. Events are built through Builder or the
 * constructor. Revenue, when given, is nested inside the value object under REVENUE_KEY rather
 * than kept as its own field. After construction, putString and putBoolean add keys to the value
 * object, creating it on first use. addSubEvent attaches child events, which take this event's id
 * when they have none.
 */
package com.albevex.sdk;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.albevex.sdk.internal.SdkUtils;

public class TrackedEvent extends EventMap {
    /**
     * This key names the revenue object inside the value object, and any caller value key with the
     * same name is replaced by the revenue.
     */
    public static final String REVENUE_KEY = "__revenue__";

    /**
     * The id is mirrored in the map under "id", and setId updates both along with every sub-event.
     */
    public String id;
    /**
     * This list is null until the first addSubEvent, which creates it and puts it in the map under
     * subEvents.
     */
    public ArrayList<TrackedEvent> subEvents;

    public TrackedEvent(@NonNull String eId,
                        @NonNull String eventName,
                        @Nullable JSONObject value,
                        @Nullable JSONObject revenueObject,
                        long timeInMs,
                        @Nullable String cfgId,
                        @Nullable String customUid,
                        @NonNull String id) {
        this.id = id;
        subEvents = null;

        put("eId", eId);
        put("eventName", eventName);
        if (!SdkUtils.isBlank(cfgId)) {
            put("cfgId", cfgId);
        }
        if (!SdkUtils.isBlank(customUid)) {
            put("customUid", customUid);
        }
        put("id", id);
        put("timeInMs", timeInMs);

        // With revenue, the value goes through SdkUtils.copyJsonObject before REVENUE_KEY is
        // added. For example, value {"lvl":3} with revenue 1.5 USD becomes
        // {"lvl":3,"__revenue__":{"revenue":1.5,"currency":"USD"}}.
        if (revenueObject != null) {
            JSONObject valueWithRevenue;
            if (value == null) {
                valueWithRevenue = new JSONObject();
            } else {
                valueWithRevenue = SdkUtils.copyJsonObject(value);
            }
            try {
                // If this put fails, the error is ignored and the event keeps the value without
                // its revenue entry.
                valueWithRevenue.put(REVENUE_KEY, revenueObject);
            } catch (JSONException ignored) {
            }
            value = valueWithRevenue;
        }

        // Without revenue the value is copied too, so putString and putBoolean change this event
        // alone.
        if (value != null) {
            put("value", revenueObject == null ? SdkUtils.copyJsonObject(value) : value);
        }
    }

    public String getId() {
        return id;
    }

    /**
     * setId writes the field and the map, then recurses into each sub-event, so nested children at
     * any depth take the new id.
     */
    public void setId(@NonNull String value) {
        id = value;
        put("id", value);

        if (subEvents != null) {
            for (int i = 0, size = subEvents.size(); i < size; ++i) {
                subEvents.get(i).setId(value);
            }
        }
    }

    /**
     * Blank strings return false and leave the event unchanged. An event built without a value
     * gains a value object on its first successful write.
     */
    public boolean putString(@NonNull String key, @Nullable String value) {
        if (SdkUtils.isBlank(value)) {
            return false;
        }

        // The cast relies on "value" holding a JSONObject, which is the only type this class
        // stores there.
        JSONObject valueJson = (JSONObject) get("value");
        if (valueJson == null) {
            valueJson = EventPayloads.newJsonObject();
            put("value", valueJson);
        }

        try {
            valueJson.put(key, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike putString, false is written as a real value, so this returns false only when the put
     * itself fails.
     */
    public boolean putBoolean(@NonNull String key, boolean value) {
        JSONObject valueJson = (JSONObject) get("value");
        if (valueJson == null) {
            valueJson = EventPayloads.newJsonObject();
            put("value", valueJson);
        }

        try {
            valueJson.put(key, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A child takes this event's id only when its own id is empty and this one is not; a child
     * with its own id keeps it.
     */
    public void addSubEvent(@NonNull TrackedEvent subEvent) {
        if (subEvents == null) {
            subEvents = new ArrayList<>();
            put("subEvents", subEvents);
        }

        if (subEvent.getId().isEmpty() && !this.id.isEmpty()) {
            subEvent.setId(this.id);
        }

        subEvents.add(subEvent);
    }

    public ArrayList<TrackedEvent> getSubEvents() {
        return subEvents;
    }

    public String getEventName() {
        // A missing name is reported as an empty string rather than null.
        String value = this.getString("eventName");
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Nothing under "value", or something that is not a JSONObject, gives an empty string.
     */
    public String getValueString() {
        Object value = get("value");
        if (value == null) {
            return "";
        }
        if (value instanceof JSONObject) {
            return SdkUtils.toJsonString((JSONObject) value);
        }
        return "";
    }

    /**
     * build stamps a new random eId and the current time on each call, so building twice gives two
     * distinct events.
     */
    public static class Builder {
        public String eventId = "";
        public String eventName = "";
        public String cfgId = null;
        public String customUid = null;
        public JSONObject value = null;
        public JSONObject revenue = null;

        public Builder() {
        }

        public Builder self() {
            return this;
        }

        @NonNull
        public Builder setEventName(@NonNull String value) {
            eventName = value;
            return self();
        }

        @NonNull
        public Builder setEventId(@NonNull String value) {
            eventId = value;
            return self();
        }

        @NonNull
        public Builder setCfgId(@NonNull String cfgId) {
            this.cfgId = cfgId;
            return self();
        }

        @NonNull
        public Builder setCustomUid(@NonNull String customUid) {
            this.customUid = customUid;
            return self();
        }

        @NonNull
        public Builder setValue(@Nullable JSONObject value) {
            this.value = value;
            return self();
        }

        /**
         * Each call replaces any earlier revenue. If put throws, for example on a NaN amount, the
         * previous revenue, or null, stays in place.
         */
        @NonNull
        public Builder setRevenue(double revenue, @NonNull String currency) {
            try {
                JSONObject revenueJson = new JSONObject();
                revenueJson.put("revenue", revenue);
                revenueJson.put("currency", currency);
                this.revenue = revenueJson;
            } catch (JSONException e) {
            }
            return self();
        }

        @CheckResult
        @NonNull
        public TrackedEvent build() {
            final String eId = UUID.randomUUID().toString();
            final long time = System.currentTimeMillis();

            // eventId becomes the event's id and defaults to an empty string, which addSubEvent
            // treats as unset.
            return new TrackedEvent(eId, eventName, value, revenue, time, cfgId, customUid, eventId);
        }
    }
}

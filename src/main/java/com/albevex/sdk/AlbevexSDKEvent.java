/*
 * Mutable holder for one app-built event. The name is fixed at construction; the value, flags and
 * revenue can change until the event is used.
 */
package com.albevex.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * An event as an app builds it: a name, an optional JSON value, flag bits and an optional revenue.
 * Flag bits: 2 raises forget-me, 4 holds the event behind the open event, 8 lets it through before
 * start().
 */
public class AlbevexSDKEvent {
    public final String name;
    public JSONObject value;
    public int flags;

    /**
     * A separate marker is needed because a revenue of 0.0 is a real amount and can't signal that
     * no revenue was given.
     */
    private boolean revenueSet;
    private double revenue;
    private String currency;

    public AlbevexSDKEvent(@NonNull String name) {
        this.name = name;
    }

    public void setJSONValue(@Nullable JSONObject value) {
        this.value = value;
    }

    /**
     * Adds the bits to the ones already set.
     */
    public void setFlag(int flag) {
        // OR keeps the earlier bits, so setFlag(2) followed by setFlag(4) leaves 6; no method
        // clears a bit.
        this.flags |= flag;
    }

    public void setRevenue(double revenue, @NonNull String currency) {
        this.revenue = revenue;
        this.currency = currency;
        this.revenueSet = true;
    }

    public boolean hasRevenue() {
        return revenueSet;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }
}

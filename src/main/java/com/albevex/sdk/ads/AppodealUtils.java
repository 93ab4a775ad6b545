/*
 * Forwards ad revenue events from the Appodeal SDK callback to the manager's logAdRevenue, along
 * with a JSON object built from the revenue details. create makes one shared instance, guarded by
 * the initialized flag, and getInstance returns null until create has run. The put helpers and
 * mapToJson skip missing values and log JSON errors instead of throwing them.
 */
package com.albevex.sdk.ads;

import com.appodeal.ads.revenue.AdRevenueCallbacks;
import com.appodeal.ads.revenue.RevenueInfo;
import com.albevex.sdk.AlbevexSDKManager;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppodealUtils implements AdRevenueCallbacks {

    public final static Logger logger = Logger.getLogger(AppodealUtils.class.getName());

    /**
     * The flag is set before the instance is built, so any later create call is ignored, even one
     * with a different manager.
     */
    public static boolean initialized = false;
    public static AppodealUtils instance;
    public final AlbevexSDKManager manager;

    public static void create(AlbevexSDKManager albevexManager) {
        if (initialized) return;
        initialized = true;

        instance = new AppodealUtils(albevexManager);
    }

    public static AppodealUtils getInstance() {
        return instance;
    }

    public AppodealUtils(AlbevexSDKManager albevexManager) {
        this.manager = albevexManager;
    }

    /**
     * Does nothing when either argument is null, so a null result from mapToJson leaves out the
     * "payload" key entirely.
     */
    public static void putJsonObject(JSONObject json, String key, JSONObject value) {
        if (value == null) return;
        if (json == null) return;
        try {
            json.put(key, value);
        } catch (JSONException e) {
            logger.log(Level.INFO, String.format("Failed to put JSONObject property for key = %s %s", key, e.getMessage()));
        }
    }

    public static void putString(JSONObject json, String key, String value) {
        // Empty strings are skipped as well as nulls, so missing fields are left out of the JSON
        // instead of being written as "".
        if (value == null || value.isEmpty()) return;
        if (json != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                logger.log(Level.INFO, String.format("Failed to put String property for key = %s %s", key, e.getMessage()));
            }
        }
    }

    /**
     * The int is always written when json is non-null, because a primitive has no absent value.
     */
    public static void putInt(JSONObject json, String key, int value) {
        if (json != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                logger.log(Level.INFO, String.format("Failed to put int property for key = %s %s", key, e.getMessage()));
            }
        }
    }

    public static JSONObject mapToJson(Map<String, String> map) {
        // Returns null rather than an empty object here. Entries with a null or empty key or value
        // are dropped, so {"a":"1","b":""} becomes {"a":"1"}.
        if (map == null || map.isEmpty()) return null;

        JSONObject json = new JSONObject();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isEmpty()) continue;
            String value = entry.getValue();
            if (value == null || value.isEmpty()) continue;

            try {
                json.put(key, value);
            } catch (JSONException ignored) {
                // should never happen
            }
        }

        return json;
    }

    public static JSONObject revenueInfoToJson(RevenueInfo revenueInfo) {
        JSONObject json = new JSONObject();
        putString(json, "demandSource", revenueInfo.getDemandSource());
        putString(json, "adUnitName", revenueInfo.getAdUnitName());
        putString(json, "placement", revenueInfo.getPlacement());
        putString(json, "placementId", revenueInfo.getPlacementId());
        putString(json, "revenuePrecision", revenueInfo.getRevenuePrecision());
        putString(json, "adType", revenueInfo.getAdTypeString());
        // The ad type is stored twice: as a string under "adType" and as a number under
        // "adTypeInt".
        putInt(json, "adTypeInt", revenueInfo.getAdType());

        putJsonObject(json, "payload", mapToJson(revenueInfo.getPayload()));

        return json;
    }

    @Override
    public void onAdRevenueReceive(RevenueInfo revenueInfo) {
        // Revenue, currency and network name are passed as separate arguments and are not added to
        // the JSON.
        JSONObject json = revenueInfoToJson(revenueInfo);
        manager.logAdRevenue(
                "Appodeal",
                revenueInfo.getRevenue(),
                revenueInfo.getCurrency(),
                revenueInfo.getNetworkName(),
                json
        );
    }
}

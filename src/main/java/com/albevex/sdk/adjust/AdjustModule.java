/*
 * Connects the host SDK manager to the Adjust library. initialize reads the module parameters,
 * builds an AdjustConfig when autoStart is on, and registers this module with the manager for
 * lifecycle, event, deep-link and push-token callbacks. Lifecycle callbacks forward resume and
 * pause to Adjust and refresh a sessionId session parameter. onSendEvent turns named events into
 * Adjust events, using the eventTokens map and any extracted revenue, or into ad revenue records.
 * Attribution and deferred deep links come back from Adjust through two small listener classes,
 * and the static put helpers build the JSON that is logged to the manager. initialize sets the
 * instance fields, and the later callbacks read them, so it must run first.
 */
package com.albevex.sdk.adjust;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.albevex.sdk.DeepLinkListener;
import com.albevex.sdk.LifecycleListener;
import com.albevex.sdk.PushTokenListener;
import com.albevex.sdk.SendEventListener;
import com.albevex.sdk.AlbevexSDKManager;
import com.albevex.sdk.AlbevexSDKModule;
import com.albevex.sdk.AlbevexSDKModuleInitializationParameters;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adjust SDK module for tracking events for Adjust.
 */
public class AdjustModule extends AlbevexSDKModule implements LifecycleListener, SendEventListener, DeepLinkListener, PushTokenListener {
    /**
     * Shared by the static helpers and the instance methods. Every parse or put failure in this
     * class is logged at INFO and then dropped rather than thrown.
     */
    @NonNull
    public static final Logger logger = Logger.getLogger(AdjustModule.class.getName());

    /**
     * This name and the next are the event names this module logs to the manager itself.
     * onSendEvent ignores both names, so they are never sent back to Adjust as events.
     */
    public static final String attributionEventName = "adjust_attribution";
    public static final String deeplinkEventName = "adjust_deeplink";

    /**
     * Parallel to logLevels: the name at index i selects the level at index i. Both arrays have
     * seven entries and must stay the same length and in the same order.
     */
    public static final String[] logLevelNames = {"verbose", "debug", "info", "warn", "error", "assert", "suppress"};
    public static final LogLevel[] logLevels = {LogLevel.VERBOSE, LogLevel.DEBUG, LogLevel.INFO, LogLevel.WARN, LogLevel.ERROR, LogLevel.ASSERT, LogLevel.SUPRESS};

    /**
     * Parallel to mediationSdkNames, nine entries each. mediationSdkName returns the SDK name at
     * the index where the adapter name matched, so both lists must be edited together.
     */
    public static final String[] mediationAdapterNames = {"ironsource", "applovin", "mopub", "admob", "admost", "unity", "chartboost", "topon", "adx"};
    public static final String[] mediationSdkNames = {
            "ironsource_sdk",
            "applovin_max_sdk",
            "mopub",
            "admob_sdk",
            "admost_sdk",
            "unity_sdk",
            "helium_chartboost_sdk",
            "topon_sdk",
            "adx_sdk"
    };

    /**
     * Holds the same seven strings, in the same order, as urlStrategyKeys. A matched key therefore
     * resolves to its own lowercased text.
     */
    public static final String[] urlStrategies = {
            "url_strategy_india",
            "url_strategy_china",
            "url_strategy_cn",
            "url_strategy_cn_only",
            "data_residency_eu",
            "data_residency_tr",
            "data_residency_us"
    };

    public static final String[] urlStrategyKeys = {"url_strategy_india", "url_strategy_china", "url_strategy_cn", "url_strategy_cn_only", "data_residency_eu", "data_residency_tr", "data_residency_us"};

    /**
     * Set in initialize and defaulting to true. When false, Adjust.onCreate is never called, and
     * onStart, onResume and onPause do nothing.
     */
    public boolean autoStart;
    /**
     * Maps an event name to an Adjust event token. It is null when the parameter is absent, and
     * then only ad revenue events can be sent.
     */
    public Map<String, String> eventTokens;
    /**
     * Read by onSendEvent, which sends the ad revenue event to trackAdRevenue only when this is
     * true.
     */
    public boolean sendAdRevenue;
    /**
     * Returned to Adjust by DeepLinkResponseListener for every deferred deep link. It defaults to
     * true.
     */
    public boolean launchDeferredDeeplink;

    /**
     * Get a log level for a given name.
     *
     * @param name log level name ["verbose", "debug", "info", "warn", "error", "assert", "suppress"]
     * @return log level
     */
    @NonNull
    public static LogLevel parseLogLevel(@NonNull String name) {
        // The name is lowercased but not trimmed, so "WARN" matches "warn" at index 3 and returns
        // WARN, while " warn" finds no match.
        name = name.toLowerCase(Locale.ROOT);
        int index = -1;
        for (int i = 0, n = logLevelNames.length; i < n; i++) {
            if (logLevelNames[i].equals(name)) {
                index = i;
                break;
            }
        }

        // default log level
        if (index == -1) {
            // Unknown names never throw. They fall back to INFO, so a caller's try/catch around
            // this method never fires for a non-null name.
            return LogLevel.INFO;
        }
        return logLevels[index];
    }

    /**
     * Get SDK name for a given mediation network name.
     *
     * @param adapterName adapter name
     * @return SDK name
     */
    @NonNull
    public static String mediationSdkName(@NonNull String adapterName) {
        int index = -1;
        // The lookup ignores case. An input differing only in case from the fourth adapter name
        // returns the fourth SDK name, and any unlisted name, such as "custom", returns
        // "publisher_sdk".
        adapterName = adapterName.toLowerCase(Locale.ROOT);
        for (int i = 0, n = mediationAdapterNames.length; i < n; i++) {
            if (mediationAdapterNames[i].equals(adapterName)) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return "publisher_sdk";
        }
        return mediationSdkNames[index];
    }

    /**
     * Get URL strategy.
     *
     * @param name urlStrategy key
     * @return url strategy, null if the key is unknown
     */
    @Nullable
    public static String resolveUrlStrategy(@Nullable String name) {
        if (isBlank(name)) {
            return null;
        }

        // The blank check above trims, but the lookup here does not. "DATA_RESIDENCY_EU" resolves
        // to "data_residency_eu", while the same key with surrounding spaces returns null.
        name = name.toLowerCase(Locale.ROOT);
        int index = -1;
        for (int i = 0, n = urlStrategyKeys.length; i < n; i++) {
            if (urlStrategyKeys[i].equals(name)) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return null;
        }
        return urlStrategies[index];
    }

    /**
     * If a string is undefined or represents an empty string.
     *
     * @param s string
     * @return true if it is undefined or empty, false otherwise
     */
    public static boolean isBlank(@Nullable String s) {
        // TextUtils.isEmpty is true for both null and "", so trim is only reached for a non-null
        // string. "   " counts as blank.
        return TextUtils.isEmpty(s) || s.trim().isEmpty();
    }

    /**
     * Put String property.
     *
     * @param json  json object
     * @param key   key
     * @param value String value
     */
    public static void putString(@NonNull JSONObject json, @NonNull String key, @Nullable String value) {
        // Null or empty values leave the key absent rather than storing an empty string.
        // Whitespace-only strings are still stored.
        if (value == null || value.isEmpty()) {
            return;
        }

        try {
            json.put(key, value);
        } catch (JSONException e) {
            logger.log(Level.INFO, String.format("Failed to put String property for key = %s %s", key, e.getMessage()));
        }
    }

    /**
     * Put int property.
     *
     * @param json  json object
     * @param key   key
     * @param value int value
     */
    public static void putInt(@NonNull JSONObject json, @NonNull String key, int value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            logger.log(Level.INFO, String.format("Failed to put int property for key = %s %s", key, e.getMessage()));
        }
    }

    /**
     * Put double property.
     *
     * @param json  json object
     * @param key   key
     * @param value double value
     */
    public static void putDouble(@NonNull JSONObject json, @NonNull String key, double value) {
        // For NaN or an infinite value, JSONObject.put throws. The key is then simply left out,
        // and the failure is logged.
        try {
            json.put(key, value);
        } catch (JSONException e) {
            logger.log(Level.INFO, String.format("Failed to put double property for key = %s %s", key, e.getMessage()));
        }
    }

    /**
     * Put boolean property.
     *
     * @param json  json object
     * @param key   key
     * @param value boolean value
     */
    public static void putBoolean(@NonNull JSONObject json, @NonNull String key, boolean value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            logger.log(Level.INFO, String.format("Failed to put boolean property for key = %s %s", key, e.getMessage()));
        }
    }

    /**
     * Put JSONObject property.
     *
     * @param json     json object
     * @param key      key
     * @param value    JSONObject value
     */
    public static void putJsonObject(@NonNull JSONObject json, @NonNull String key, @Nullable JSONObject value) {
        if (value == null) {
            return;
        }

        try {
            json.put(key, value);
        } catch (JSONException e) {
            logger.log(Level.INFO, String.format("Failed to put JSONObject property for key = %s %s", key, e.getMessage()));
        }
    }

    /**
     * Add a value to a json array, converting maps, collections and arrays.
     */
    public static void addToJsonArray(@NonNull JSONArray json, @Nullable Object o) {
        // Null elements are skipped rather than stored as JSON null, so a list [1, null, 2]
        // becomes [1, 2].
        Object value = o;
        if (o == null) {
            return;
        }

        if (o instanceof Number || o instanceof Boolean) {
            json.put(o);
            return;
        }

        // Enums are stored by constant name, not by toString, so an overridden toString does not
        // change the output.
        if (o instanceof Enum<?>) {
            json.put(((Enum<?>) o).name());
            return;
        }

        // Map keys are converted with toString, and the values go through putObject, so nested
        // maps, lists and arrays convert recursively.
        if (o instanceof Map<?, ?>) {
            JSONObject jsonObject = new JSONObject();
            Map<?, ?> map = (Map<?, ?>) o;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                putObject(jsonObject, entry.getKey().toString(), entry.getValue());
            }
            value = jsonObject;
        } else if (o instanceof Collection<?>) {
            JSONArray arr = new JSONArray();
            Collection<?> collection = (Collection<?>) o;
            for (Object element : collection) {
                addToJsonArray(arr, element);
            }
            value = arr;
        } else if (o.getClass().isArray()) {
            JSONArray arr = new JSONArray();
            // Read through Array, so arrays of primitives are converted too.
            for (int i = 0, length = Array.getLength(o); i < length; i++) {
                addToJsonArray(arr, Array.get(o, i));
            }
            value = arr;
        } else {
            // Any other type, String included, is stored as its toString text.
            json.put(o.toString());
            return;
        }
        json.put(value);
    }

    /**
     * Put Object property.
     *
     * @param json  json object
     * @param key   key
     * @param o object value
     */
    public static void putObject(@NonNull JSONObject json, @NonNull String key, @Nullable Object o) {
        // Mirrors addToJsonArray but writes under a key. A null value returns before touching
        // json, so an existing value under the key is kept, not removed.
        Object value = o;
        if (o == null) {
            return;
        }

        try {
            if (o instanceof Number || o instanceof Boolean) {
                json.put(key, o);
                return;
            }

            if (o instanceof Enum<?>) {
                json.put(key, ((Enum<?>) o).name());
                return;
            }

            if (o instanceof Map<?, ?>) {
                JSONObject jsonObject = new JSONObject();
                Map<?, ?> map = (Map<?, ?>) o;
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    putObject(jsonObject, entry.getKey().toString(), entry.getValue());
                }
                value = jsonObject;
            } else if (o instanceof Collection<?>) {
                JSONArray arr = new JSONArray();
                Collection<?> collection = (Collection<?>) o;
                for (Object element : collection) {
                    addToJsonArray(arr, element);
                }
                value = arr;
            } else if (o.getClass().isArray()) {
                JSONArray arr = new JSONArray();
                // Read through Array, so arrays of primitives are converted too.
                for (int i = 0, length = Array.getLength(o); i < length; i++) {
                    addToJsonArray(arr, Array.get(o, i));
                }
                value = arr;
            } else {
                json.put(key, o.toString());
                return;
            }

            // Only the map, collection and array branches reach this put. The other types returned
            // earlier with their own put.
            json.put(key, value);
        } catch (JSONException e) {
            logger.log(Level.INFO, String.format("Failed to put Object property for key = %s %s", key, e.getMessage()));
        }
    }

    /**
     * Convert Android Uri into a json object.
     */
    @NonNull
    public static JSONObject uriToJson(@NonNull Uri uri) {
        JSONObject json = new JSONObject();
        // The result holds the single key "url". An empty URI string leaves the object empty,
        // because putString skips empty values.
        putString(json, "url", uri.toString());
        return json;
    }

    /**
     * Convert AdjustAttribution into a json object.
     */
    @NonNull
    public static JSONObject attributionToJson(@NonNull AdjustAttribution attribution) {
        JSONObject json = new JSONObject();
        putString(json, "trackerToken", attribution.trackerToken);
        putString(json, "trackerName", attribution.trackerName);
        putString(json, "network", attribution.network);
        putString(json, "campaign", attribution.campaign);
        putString(json, "adgroup", attribution.adgroup);
        putString(json, "creative", attribution.creative);
        putString(json, "clickLabel", attribution.clickLabel);
        putString(json, "adid", attribution.adid);
        putString(json, "costType", attribution.costType);
        // costAmount is a boxed Double, so it is unboxed only when present. A null cost leaves
        // "costAmount" out rather than storing 0.
        if (attribution.costAmount != null) {
            putDouble(json, "costAmount", attribution.costAmount);
        }
        putString(json, "costCurrency", attribution.costCurrency);
        putString(json, "fbInstallReferrer", attribution.fbInstallReferrer);
        return json;
    }

    /**
     * Get Adjust event token for a given event name.
     *
     * @param eventName event name
     * @return Adjust event token, null if a mapping is not found
     */
    @Nullable
    public final String getEventToken(@Nullable String eventName) {
        // Lookup is exact and case-sensitive on the name as given. An unmapped name also returns
        // null, from the map itself.
        if (isBlank(eventName) || eventTokens == null) {
            return null;
        }
        return eventTokens.get(eventName);
    }

    /**
     * Get ad revenue unit from network info json
     *
     * @param network     ad network name
     * @param networkData ad network data
     * @return ad unit
     */
    @Nullable
    public final String getAdRevenueUnit(@NonNull String network, @Nullable JSONObject networkData) {
        if (networkData == null) {
            return null;
        }

        // Matches exact, case-sensitive labels. trackAdRevenue passes the "source" field here, not
        // "network". optString returns "" for a missing key, and the caller's isBlank check drops
        // that.
        switch (network) {
            case "AdMob":
                return networkData.optString("adUnitId");
            case "AppLovin":
                return networkData.optString("adUnitId");
            case "Appodeal":
                return networkData.optString("adUnitName");
            default:
                return null;
        }
    }

    /**
     * Get ad revenue placement from network info json
     *
     * @param network     ad network name
     * @param networkData ad network data
     * @return ad placement
     */
    @Nullable
    public final String getAdRevenuePlacement(@NonNull String network, @Nullable JSONObject networkData) {
        if (networkData == null) {
            return null;
        }

        // The placement key is the same for every listed label. Any other label, or a label that
        // differs in case, yields null.
        switch (network) {
            case "IronSource":
                return networkData.optString("placement");
            case "AdMob":
                return networkData.optString("placement");
            case "AppLovin":
                return networkData.optString("placement");
            case "Appodeal":
                return networkData.optString("placement");
            default:
                return null;
        }
    }

    /**
     * Track ad revenue for Adjust.
     *
     * @param eventDataString ad revenue data as json object string
     */
    public final void trackAdRevenue(@Nullable String eventDataString) {
        // Blank input and malformed JSON both return without calling Adjust, so nothing partial is
        // tracked.
        if (isBlank(eventDataString)) {
            return;
        }

        JSONObject eventData;
        try {
            eventData = new JSONObject(eventDataString);
        } catch (JSONException e) {
            logger.log(Level.INFO, String.format("Failed to parse event value %s", e.getMessage()));
            return;
        }

        String adSource;
        try {
            // source, revenue and currency are required. A missing key, or a revenue that cannot
            // be read as a number, logs and aborts, while a numeric string such as "0.5" is
            // accepted by getDouble.
            adSource = eventData.getString("source");
        } catch (JSONException e) {
            logger.log(Level.INFO, String.format("Failed to get source from ad revenue data %s", e.getMessage()));
            return;
        }
        // An unknown source still produces a record, under "publisher_sdk", rather than being
        // dropped.
        String mediationSdk = mediationSdkName(adSource);

        double revenue;
        try {
            revenue = eventData.getDouble("revenue");
        } catch (JSONException e) {
            logger.log(Level.INFO, String.format("Failed to get revenue from ad revenue data %s", e.getMessage()));
            return;
        }

        String currency;
        try {
            currency = eventData.getString("currency");
        } catch (JSONException e) {
            logger.log(Level.INFO, String.format("Failed to get currency from ad revenue data %s", e.getMessage()));
            return;
        }

        String adNetwork = eventData.optString("network");
        JSONObject networkData = eventData.optJSONObject("network_data");

        AdjustAdRevenue adRevenue = new AdjustAdRevenue(mediationSdk);
        adRevenue.setRevenue(revenue, currency);
        // Each call reports one impression. The revenue value is used as given, not divided or
        // summed.
        adRevenue.setAdImpressionsCount(1);
        if (!isBlank(adNetwork)) {
            adRevenue.setAdRevenueNetwork(adNetwork);
        }
        // Both lookups use adSource and return null when network_data is absent, so unit and
        // placement are then left unset.
        String adUnit = getAdRevenueUnit(adSource, networkData);
        String placement = getAdRevenuePlacement(adSource, networkData);
        if (!isBlank(adUnit)) {
            adRevenue.setAdRevenueUnit(adUnit);
        }
        if (!isBlank(placement)) {
            adRevenue.setAdRevenuePlacement(placement);
        }
        // Every non-blank key of network_data is also attached as a callback parameter, including
        // the unit and placement keys already set above. Nested values are sent as their JSON
        // text.
        if (networkData != null) {
            Iterator<String> keys = networkData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (isBlank(key)) {
                    continue;
                }
                try {
                    adRevenue.addCallbackParameter(key, networkData.get(key).toString());
                } catch (JSONException ignoredException) {
                }
            }
        }
        Adjust.trackAdRevenue(adRevenue);
    }

    /**
     * Extract revenue amount and currency from event parameters.
     *
     * @param eventName  event name
     * @param eventValue event parameters
     * @return revenue info
     */
    @Nullable
    public final RevenueInfo extractRevenue(@NonNull String eventName, @Nullable JSONObject eventValue) {
        if (eventValue == null) {
            return null;
        }

        // The two payment events derive revenue from their own fields. Every other event may carry
        // an explicit "__revenue__" object.
        switch (eventName) {
            case "gjsdk_iap_success_payment":
            case "gjsdk_crypto_payment": {
                double price;
                try {
                    // price, amount and currency are all required. The first missing or
                    // non-convertible one logs and returns null, so the event is then tracked
                    // without revenue.
                    price = eventValue.getDouble("price");
                } catch (JSONException e) {
                    logger.log(Level.INFO, String.format("Failed to get price from IAP data %s", e.getMessage()));
                    return null;
                }
                int amount;
                try {
                    // getInt truncates a fractional number, so an amount of 2.5 counts as 2.
                    amount = eventValue.getInt("amount");
                } catch (JSONException e) {
                    logger.log(Level.INFO, String.format("Failed to get amount from IAP data %s", e.getMessage()));
                    return null;
                }

                String currency;
                try {
                    currency = eventValue.getString("currency");
                } catch (JSONException e) {
                    logger.log(Level.INFO, String.format("Failed to get currency from IAP data %s", e.getMessage()));
                    return null;
                }
                if (isBlank(currency)) {
                    return null;
                }

                String productId = null;
                try {
                    productId = eventValue.getString("pack");
                } catch (JSONException ignored) {
                }

                // The total is the unit price times the count. A price of 0.99 with an amount of 3
                // gives 2.97 in the given currency. The price, amount and currency keys stay in
                // eventValue and later become callback parameters too.
                RevenueInfo revenueInfo = new RevenueInfo(price * amount, currency);
                revenueInfo.productId = productId;
                return revenueInfo;
            }
            default: {
                JSONObject revenueData = eventValue.optJSONObject("__revenue__");
                if (revenueData == null) {
                    return null;
                }
                // A "__revenue__" object without a "revenue" key means no revenue. A present but
                // non-numeric revenue becomes 0 through optDouble's fallback.
                if (!revenueData.has("revenue")) {
                    return null;
                }
                double revenue = revenueData.optDouble("revenue", 0d);
                String currency = revenueData.optString("currency");
                if (isBlank(currency)) {
                    return null;
                }

                // remove parameter from data
                eventValue.remove("__revenue__");
                // The removal above mutates the caller's object, so onSendEvent, which adds
                // callback parameters after this call, does not send "__revenue__" as one. When
                // currency is blank the method returns before the removal, and the object is then
                // sent as a parameter.
                return new RevenueInfo(revenue, currency);
            }
        }
    }

    /**
     * Whether a received deferred deep link should be launched.
     */
    public static boolean isLaunchDeferredDeeplink(AdjustModule module) {
        // Static accessor used by DeepLinkResponseListener to read the flag set in initialize.
        return module.launchDeferredDeeplink;
    }

    @Override
    public void initialize(@NonNull AlbevexSDKManager manager, @NonNull AlbevexSDKModuleInitializationParameters parameters) {
        super.initialize(manager, parameters);

        String token = parameters.getString("appToken");
        String env = parameters.getString("environment");
        // A missing or unrecognised environment falls back to "production". Only "sandbox", in any
        // case, selects sandbox.
        String environment = "production";
        if ("production".equalsIgnoreCase(env)) {
            environment = "production";
        } else if ("sandbox".equalsIgnoreCase(env)) {
            environment = "sandbox";
        }

        this.autoStart = parameters.getBoolean("autoStart", true);
        boolean setCustomerId = parameters.getBoolean("setCustomerId", true);
        this.eventTokens = parameters.getMap("eventTokenMap");
        this.sendAdRevenue = parameters.getBoolean("sendAdRevenue", false);
        // The send-event listener is registered only when there is something to send: a token map,
        // or ad revenue enabled.
        boolean trackEvent = this.eventTokens != null || this.sendAdRevenue;
        boolean setDeepLink = parameters.getBoolean("setDeepLink", true);
        boolean setPushToken = parameters.getBoolean("setPushToken", false);
        boolean sendAttribution = parameters.getBoolean("sendAttribution", true);
        boolean sendDeepLink = parameters.getBoolean("sendDeepLink", true);
        this.launchDeferredDeeplink = parameters.getBoolean("launchDeferredDeeplink", true);

        // Registered unconditionally, but each lifecycle callback checks autoStart itself.
        AlbevexSDKManager.addLifecycleListener(this);
        if (trackEvent) {
            AlbevexSDKManager.addSendEventListener(this);
        }

        if (autoStart) {
            LogLevel logLevel = LogLevel.INFO;
            // A present but blank logLevel leaves isLogLevelDefined true, so setLogLevel is still
            // called, with INFO.
            boolean isLogLevelDefined = parameters.hasKey("logLevel");
            if (isLogLevelDefined) {
                String logLevelName = parameters.getString("logLevel");
                if (!isBlank(logLevelName)) {
                    try {
                        logLevel = parseLogLevel(logLevelName);
                    } catch (Exception ignored) {
                        isLogLevelDefined = false;
                    }
                }
            }

            // The last constructor argument is true only when a log level was given and it parsed
            // to SUPRESS.
            AdjustConfig config = new AdjustConfig(manager.getApplication(), token, environment, isLogLevelDefined && logLevel == LogLevel.SUPRESS);
            if (isLogLevelDefined) {
                config.setLogLevel(logLevel);
            }

            // app secret
            JSONObject appSecret = parameters.getJSONObject("appSecret");
            if (appSecret != null) {
                // All five keys must be present, or no app secret is set. A present but
                // non-numeric value becomes 0 through optLong's fallback.
                if (appSecret.has("secretId") && appSecret.has("info1") && appSecret.has("info2") && appSecret.has("info3") && appSecret.has("info4")) {
                    config.setAppSecret(
                            appSecret.optLong("secretId", 0),
                            appSecret.optLong("info1", 0),
                            appSecret.optLong("info2", 0),
                            appSecret.optLong("info3", 0),
                            appSecret.optLong("info4", 0)
                    );
                }
            }
            // send in background
            if (parameters.hasKey("sendInBackground")) {
                // Each boolean option from here on is applied only when its key exists, so an
                // absent key keeps the Adjust default instead of forcing false.
                config.setSendInBackground(parameters.getBoolean("sendInBackground", false));
            }
            // event buffering
            if (parameters.hasKey("eventBuffering")) {
                config.setEventBufferingEnabled(parameters.getBoolean("eventBuffering", false));
            }
            // coppa compliant
            if (parameters.hasKey("coppaCompliant")) {
                config.setCoppaCompliantEnabled(parameters.getBoolean("coppaCompliant", false));
            }
            // Google Kids Apps
            if (parameters.hasKey("playStoreKidsApp")) {
                config.setPlayStoreKidsAppEnabled(parameters.getBoolean("playStoreKidsApp", false));
            }
            // delay start
            if (parameters.hasKey("delayStart")) {
                config.setDelayStart(parameters.getDouble("delayStart", 0));
            }
            // needs cost
            if (parameters.hasKey("needsCost")) {
                config.setNeedsCost(parameters.getBoolean("needsCost", false));
            }
            // URL strategy
            String urlStrategy = resolveUrlStrategy(parameters.getString("urlStrategy"));
            // resolveUrlStrategy returns null for unknown keys, so an unrecognised strategy leaves
            // the config untouched.
            if (!isBlank(urlStrategy)) {
                config.setUrlStrategy(urlStrategy);
            }
            // default tracker
            String defaultTracker = parameters.getString("defaultTracker");
            if (!isBlank(defaultTracker)) {
                config.setDefaultTracker(defaultTracker);
            }
            // process name
            String processName = parameters.getString("processName");
            if (!isBlank(processName)) {
                config.setProcessName(processName);
            }
            // preinstall tracking
            if (parameters.hasKey("preinstallTracking")) {
                config.setPreinstallTrackingEnabled(parameters.getBoolean("preinstallTracking", false));
            }
            // preinstall file path
            String preinstallPath = parameters.getString("preinstallFilePath");
            if (!isBlank(preinstallPath)) {
                config.setPreinstallFilePath(preinstallPath);
            }
            // final attribution
            if (parameters.hasKey("finalAttribution")) {
                config.setFinalAttributionEnabled(parameters.getBoolean("finalAttribution", false));
            }
            // read device info once
            if (parameters.hasKey("readDeviceInfoOnce")) {
                config.setReadDeviceInfoOnceEnabled(parameters.getBoolean("readDeviceInfoOnce", false));
            }

            // fb id
            String fbAppId = manager.getFacebookAppId();
            // The manager supplies this ID, not the module parameters, and it is set only when
            // non-blank.
            if (!isBlank(fbAppId)) {
                config.setFbAppId(fbAppId);
            }

            if (sendAttribution) {
                // Each listener keeps a reference to this module and calls back into
                // sendAttribution or sendDeepLink.
                config.setOnAttributionChangedListener(new AttributionListener(this));
            }
            if (sendDeepLink) {
                config.setOnDeeplinkResponseListener(new DeepLinkResponseListener(this));
            }

            if (setCustomerId) {
                // Added before Adjust.onCreate, so the session Adjust starts already carries the
                // userId parameter.
                Adjust.addSessionCallbackParameter("userId", getManager().getUserId());
            }
            Adjust.onCreate(config);
            // Starts tracking right away instead of waiting for the next onResume from the
            // manager.
            Adjust.onResume();
        } else if (setCustomerId) {
            // Without autoStart the userId parameter is still registered with Adjust, even though
            // this module never calls onCreate.
            Adjust.addSessionCallbackParameter("userId", getManager().getUserId());
        }

        if (setDeepLink) {
            // A deep link received before this module was set up reaches it once, through this
            // listener: the manager replays it to every listener after creating the modules.
            AlbevexSDKManager.addDeepLinkListener(this);
        }

        if (setPushToken) {
            // A push token obtained before initialization is likewise replayed once by the
            // manager; it and later tokens arrive through onSetPushToken.
            AlbevexSDKManager.addPushTokenListener(this);
        }
    }

    @Override
    public void onStart() {
        if (autoStart) {
            // The sessionId parameter is refreshed from the manager each time, so Adjust sessions
            // carry the manager's current session ID.
            Adjust.addSessionCallbackParameter("sessionId", getManager().getSessionId());
        }
    }

    @Override
    public void onStop() {
        // do nothing
    }

    @Override
    public void onResume() {
        if (autoStart) {
            // The parameter is set before Adjust.onResume, so the resumed session carries the
            // current ID.
            Adjust.addSessionCallbackParameter("sessionId", getManager().getSessionId());
            Adjust.onResume();
        }
    }

    @Override
    public void onPause() {
        if (autoStart) {
            Adjust.onPause();
        }
    }

    /**
     * Log a received deep link.
     *
     * @param deeplink deep link url
     */
    public void sendDeepLink(@Nullable Uri deeplink) {
        if (deeplink == null) {
            return;
        }

        // The event name and a JSON object holding the URL are passed to the manager. The trailing
        // 4 is passed unchanged.
        getManager().logWithJSON(deeplinkEventName, uriToJson(deeplink), 4);
    }

    /**
     * Log Adjust attribution.
     *
     * @param attribution Adjust attribution
     */
    public void sendAttribution(@Nullable AdjustAttribution attribution) {
        if (attribution == null) {
            return;
        }

        // Attribution fields with null or empty values are left out of the logged JSON by
        // attributionToJson.
        getManager().logWithJSON(attributionEventName, attributionToJson(attribution), 4);
    }

    @Override
    public void onSendEvent(@Nullable String eventName, @Nullable String eventValue) {
        if (eventName == null) {
            return;
        }
        switch (eventName) {
            case deeplinkEventName:
            // These are this module's own logged events, listed in the case labels, and are not
            // sent to Adjust even if a token is mapped for them.
            case attributionEventName: {
                // do not support
                break;
            }
            case "gjsdk_ad_revenue": {
                // The ad revenue event needs no token. It is tracked only when sendAdRevenue is
                // on, and is otherwise silently dropped.
                if (this.sendAdRevenue) {
                    trackAdRevenue(eventValue);
                }
                break;
            }
            default: {
                String token = getEventToken(eventName);
                // Events without a mapped token are dropped here, before any JSON parsing.
                if (isBlank(token)) {
                    return;
                }
                JSONObject eventValueJSON = null;
                if (!isBlank(eventValue)) {
                    try {
                        // Malformed JSON is logged, but the event is still tracked, with no
                        // revenue and no callback parameters, because eventValueJSON stays null.
                        eventValueJSON = new JSONObject(eventValue);
                    } catch (JSONException e) {
                        logger.log(Level.INFO, String.format("Failed to parse event value %s", e.getMessage()));
                    }
                }
                // Must run before the parameter loop below, because it removes "__revenue__" from
                // eventValueJSON.
                RevenueInfo revenueInfo = extractRevenue(eventName, eventValueJSON);
                AdjustEvent event = new AdjustEvent(token);

                if (revenueInfo != null) {
                    event.setRevenue(revenueInfo.revenue, revenueInfo.currency);
                    String productId = revenueInfo.productId;
                    if (!isBlank(productId)) {
                        event.setProductId(productId);
                    }
                }

                if (eventValueJSON != null) {
                    Iterator<String> keys = eventValueJSON.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (isBlank(key)) {
                            continue;
                        }
                        try {
                            // Each top-level key becomes a string callback parameter. Numbers,
                            // booleans and nested objects are sent as their text, for example
                            // {"level":5} adds level = "5".
                            event.addCallbackParameter(key, eventValueJSON.get(key).toString());
                        } catch (JSONException ignoredException) {
                        }
                    }
                }

                Adjust.trackEvent(event);
                break;
            }
        }
    }

    @Override
    public void onSetDeepLink(@NonNull String deeplink) {
        try {
            // Any exception from parsing or from Adjust is swallowed, so a bad deep link string
            // never reaches the manager's caller.
            Adjust.appWillOpenUrl(Uri.parse(deeplink), getManager().getApplication());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onSetPushToken(@NonNull String token) {
        // Forwarded on every call, including the token the manager replays after initialization.
        Adjust.setPushToken(token, getManager().getApplication());
    }

    /**
     * Holds revenue for an Adjust event. productId starts null and is set only by the payment path
     * of extractRevenue.
     */
    public static class RevenueInfo {
        public double revenue;

        @NonNull
        public String currency;

        @Nullable
        public String productId;

        public RevenueInfo(double revenue, @NonNull String currency) {
            this.revenue = revenue;
            this.currency = currency;
            this.productId = null;
        }
    }

    /**
     * Forwards Adjust attribution changes to the module. A null attribution is ignored by
     * sendAttribution.
     */
    public static class AttributionListener implements OnAttributionChangedListener {
        @NonNull
        public final AdjustModule module;

        public AttributionListener(@NonNull AdjustModule module) {
            this.module = module;
        }

        @Override
        public void onAttributionChanged(AdjustAttribution attribution) {
            module.sendAttribution(attribution);
        }
    }

    /**
     * Logs each deferred deep link to the manager and then returns the module's
     * launchDeferredDeeplink flag, which tells Adjust whether to open the link.
     */
    public static class DeepLinkResponseListener implements OnDeeplinkResponseListener {
        @NonNull
        public final AdjustModule module;

        public DeepLinkResponseListener(@NonNull AdjustModule module) {
            this.module = module;
        }

        @Override
        public boolean launchReceivedDeeplink(Uri deeplink) {
            // The link is logged whatever the flag says, so logging and launching are independent.
            module.sendDeepLink(deeplink);
            return AdjustModule.isLaunchDeferredDeeplink(module);
        }
    }
}

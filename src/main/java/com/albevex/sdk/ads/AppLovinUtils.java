/*
 * Turns AppLovin MAX ad revenue callbacks into revenue events for the SDK manager, with a JSON
 * description of each ad attached. create builds one shared instance. Its constructor reads the
 * country code from the AppLovin SDK configuration once. onAdRevenuePaid serializes the ad with
 * adToJson, which nests a waterfall object and per-network response objects built by the static
 * converters. It then adds the stored country code and forwards the revenue in USD. The put
 * helpers do nothing for a null target and log a JSONException instead of throwing, so one failing
 * field does not abort the rest of the object.
 */
package com.albevex.sdk.ads;

import android.os.Bundle;
import android.os.Parcelable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.albevex.sdk.AdPlacementType;
import com.albevex.sdk.AlbevexSDKManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLovinUtils implements MaxAdRevenueListener {
    public static final Logger logger = Logger.getLogger(AppLovinUtils.class.getName());
    /**
     * Stays null until create runs, so getInstance returns null if it is called before create.
     */
    public static AppLovinUtils instance = null;
    /**
     * Guards create so that only the first call builds an instance; later calls return early, even
     * when they pass a different manager.
     */
    public static boolean created = false;

    public static void create(AlbevexSDKManager sdkManager) {
        if (created) {
            return;
        }
        created = true;
        instance = new AppLovinUtils(sdkManager);
    }

    public static AppLovinUtils getInstance() {
        return instance;
    }

    public final AlbevexSDKManager sdkManager;
    /**
     * Starts as an empty string. It stays empty when the SDK or its configuration is null. Because
     * putStringProperty skips empty and null values, the "countryCode" key is then left out of the
     * revenue payload rather than written as "".
     */
    public String countryCode;

    public AppLovinUtils(AlbevexSDKManager sdkManager) {
        this.sdkManager = sdkManager;
        this.countryCode = "";

        // The country code is read only here, at construction; it is not refreshed later for this
        // instance.
        AppLovinSdk sdk = AppLovinSdk.getInstance(sdkManager.getContext());
        if (sdk != null) {
            AppLovinSdkConfiguration config = sdk.getConfiguration();
            if (config != null) {
                this.countryCode = config.getCountryCode();
            }
        }
    }

    /**
     * Null or empty values are dropped, so absent ad fields produce no key at all. For example, a
     * creative id of "" adds nothing to the object.
     */
    public static void putStringProperty(JSONObject json, String key, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }

        if (json != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                logger.log(Level.INFO, String.format("Failed to put String property for key = %s %s", key, e.getMessage()));
            }
        }
    }

    public static void putJsonObjectProperty(JSONObject json, String key, JSONObject value) {
        if (value == null) {
            return;
        }

        if (json != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                logger.log(Level.INFO, String.format("Failed to put JSONObject property for key = %s %s", key, e.getMessage()));
            }
        }
    }

    public static void putJsonArrayProperty(JSONObject json, String key, JSONArray value) {
        if (value == null) {
            return;
        }

        if (json != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                logger.log(Level.INFO, String.format("Failed to put JSONArray property for key = %s %s", key, e.getMessage()));
            }
        }
    }

    /**
     * Primitive values are always written when json is non-null; there is no "missing" case for
     * them.
     */
    public static void putIntProperty(JSONObject json, String key, int value) {
        if (json != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                logger.log(Level.INFO, String.format("Failed to put int property for key = %s %s", key, e.getMessage()));
            }
        }
    }

    public static void putLongProperty(JSONObject json, String key, long value) {
        if (json != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                logger.log(Level.INFO, String.format("Failed to put long property for key = %s %s", key, e.getMessage()));
            }
        }
    }

    /**
     * org.json rejects NaN and infinite doubles with a JSONException; that case is logged here and
     * the key is not added.
     */
    public static void putDoubleProperty(JSONObject json, String key, double value) {
        if (json != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                logger.log(Level.INFO, String.format("Failed to put double property for key = %s %s", key, e.getMessage()));
            }
        }
    }

    public static void putBooleanProperty(JSONObject json, String key, boolean value) {
        if (json != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                logger.log(Level.INFO, String.format("Failed to put boolean property for key = %s %s", key, e.getMessage()));
            }
        }
    }

    /**
     * Converts recursively. A nested Bundle becomes a nested object, and a Collection or
     * Parcelable array becomes an array. Keys whose value is null are skipped. If any put throws,
     * the loop stops, and the object is still returned with only the keys added before the
     * failure.
     */
    public static JSONObject bundleToJson(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        JSONObject object = new JSONObject();
        try {
            Set<String> keys = bundle.keySet();

            for (String key : keys) {
                Object value = bundle.get(key);
                if (value == null) {
                    continue;
                }

                if (value instanceof Bundle) {
                    object.put(key, bundleToJson((Bundle) value));
                } else if (value instanceof Collection || value instanceof Parcelable[]) {
                    Collection collection;
                    if (value instanceof Collection) {
                        collection = (Collection<?>) value;
                    } else {
                        // Arrays.asList wraps the array so both collection kinds can go through
                        // the same loop below.
                        collection = Arrays.asList((Parcelable[]) value);
                    }
                    JSONArray array = new JSONArray();
                    for (Object element : collection) {
                        // Only Bundle elements are converted; other elements, including non-Bundle
                        // Parcelables, are put into the array as they are.
                        if (element instanceof Bundle) {
                            array.put(bundleToJson((Bundle) element));
                        } else {
                            array.put(element);
                        }
                    }
                    object.put(key, array);
                } else {
                    // Any other value, such as a string, number or boolean, is passed directly to
                    // JSONObject.put.
                    object.put(key, value);
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, String.format("Failed to convert Bundle to JSONObject %s", e.getMessage()));
        }

        return object;
    }

    /**
     * networkResponse is dereferenced without a null check, so callers must pass a non-null value.
     * The load state is stored as its enum ordinal, so the number written depends on the
     * declaration order of that enum.
     */
    public static JSONObject networkResponseToJson(MaxNetworkResponseInfo networkResponse) {
        JSONObject responseObject = new JSONObject();
        putIntProperty(responseObject, "adLoadState", networkResponse.getAdLoadState().ordinal());

        MaxMediatedNetworkInfo mediatedNetwork = networkResponse.getMediatedNetwork();
        if (mediatedNetwork != null) {
            JSONObject mediatedNetworkObject = new JSONObject();
            putStringProperty(mediatedNetworkObject, "name", mediatedNetwork.getName());
            putStringProperty(mediatedNetworkObject, "adapterClassName", mediatedNetwork.getAdapterClassName());
            putStringProperty(mediatedNetworkObject, "adapterVersion", mediatedNetwork.getAdapterVersion());
            putStringProperty(mediatedNetworkObject, "sdkVersion", mediatedNetwork.getSdkVersion());
            // The mediated-network object is attached even if every getter returned null or empty,
            // which gives an empty nested object.
            putJsonObjectProperty(responseObject, "mediatedNetwork", mediatedNetworkObject);
        }

        Bundle credentials = networkResponse.getCredentials();
        if (credentials != null) {
            // Credentials go through bundleToJson, so nested bundles and arrays inside them are
            // kept as nested JSON.
            putJsonObjectProperty(responseObject, "credentials", bundleToJson(credentials));
        }

        putBooleanProperty(responseObject, "isBidding", networkResponse.isBidding());

        MaxError error = networkResponse.getError();
        if (error != null) {
            JSONObject errorObject = new JSONObject();
            putStringProperty(errorObject, "errorMessage", error.getMessage());
            putIntProperty(errorObject, "errorCode", error.getCode());
            putJsonObjectProperty(responseObject, "error", errorObject);
        }

        putLongProperty(responseObject, "latencyMillis", networkResponse.getLatencyMillis());
        return responseObject;
    }

    /**
     * Returns null for a null waterfall. adToJson passes that null to putJsonObjectProperty, which
     * skips it, so "waterfallInfo" is simply absent from the ad object.
     */
    public static JSONObject waterfallInfoToJson(MaxAdWaterfallInfo waterfall) {
        if (waterfall == null) {
            return null;
        }

        JSONObject waterfallObject = new JSONObject();
        putStringProperty(waterfallObject, "name", waterfall.getName());
        putStringProperty(waterfallObject, "testName", waterfall.getTestName());
        JSONArray networkResponsesArray = new JSONArray();
        // Responses are serialized in the order getNetworkResponses returns them. The array is
        // attached even when it is empty.
        for (MaxNetworkResponseInfo networkResponse : waterfall.getNetworkResponses()) {
            networkResponsesArray.put(networkResponseToJson(networkResponse));
        }
        putJsonArrayProperty(waterfallObject, "networkResponses", networkResponsesArray);
        putLongProperty(waterfallObject, "latencyMillis", waterfall.getLatencyMillis());

        return waterfallObject;
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        JSONObject adObject = adToJson(ad);
        // The country code is added after adToJson so that the same ad object also carries the
        // value captured at construction.
        putStringProperty(adObject, "countryCode", countryCode);

        // The revenue figure comes straight from the ad, with the currency fixed to USD and the
        // source fixed to "AppLovin"; the network name is passed both here and inside adObject.
        sdkManager.logAdRevenue("AppLovin", ad.getRevenue(), "USD", ad.getNetworkName(), adObject);
    }

    /**
     * Only banner, interstitial and rewarded formats have their own placement types, and rewarded
     * maps to REWARDED_VIDEO. Every other format, or a null format, falls through to OTHERS.
     */
    public final AdPlacementType toAdPlacementType(MaxAdFormat adFormat) {
        if (adFormat == MaxAdFormat.BANNER) {
            return AdPlacementType.BANNER;
        } else if (adFormat == MaxAdFormat.INTERSTITIAL) {
            return AdPlacementType.INTERSTITIAL;
        } else if (adFormat == MaxAdFormat.REWARDED) {
            return AdPlacementType.REWARDED_VIDEO;
        } else {
            return AdPlacementType.OTHERS;
        }
    }

    /**
     * ad and its format must be non-null, since both are dereferenced directly. String fields that
     * are null or empty are omitted. Revenue is always written, even when it is 0.
     */
    public final JSONObject adToJson(MaxAd ad) {
        JSONObject adObject = new JSONObject();
        putStringProperty(adObject, "adUnitId", ad.getAdUnitId());
        putStringProperty(adObject, "adFormat", ad.getFormat().getLabel());
        putStringProperty(adObject, "networkName", ad.getNetworkName());
        putStringProperty(adObject, "networkPlacement", ad.getNetworkPlacement());
        putStringProperty(adObject, "creativeId", ad.getCreativeId());
        putStringProperty(adObject, "adReviewCreativeId", ad.getAdReviewCreativeId());
        putStringProperty(adObject, "placement", ad.getPlacement());
        putDoubleProperty(adObject, "revenue", ad.getRevenue());
        putStringProperty(adObject, "revenuePrecision", ad.getRevenuePrecision());
        putJsonObjectProperty(adObject, "waterfallInfo", waterfallInfoToJson(ad.getWaterfall()));
        putStringProperty(adObject, "dspName", ad.getDspName());
        return adObject;
    }
}

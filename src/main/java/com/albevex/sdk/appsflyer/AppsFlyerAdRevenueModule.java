/*
 * Forwards ad revenue events from the SDK manager's event stream to AppsFlyer's ad revenue
 * logging. initialize registers this module as a send-event listener and may start
 * AppsFlyerAdRevenue; onSendEvent then keeps only ad revenue events, parses their JSON value,
 * checks the required fields, picks a MediationNetwork and calls logAdRevenue. An event with a
 * missing or invalid required field is dropped, usually with an INFO log.
 */
package com.albevex.sdk.appsflyer;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;
import com.albevex.sdk.SendEventListener;
import com.albevex.sdk.AlbevexSDKManager;
import com.albevex.sdk.AlbevexSDKModule;
import com.albevex.sdk.AlbevexSDKModuleInitializationParameters;

import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyerAdRevenueModule extends AlbevexSDKModule implements SendEventListener {
    public static final Logger LOGGER = Logger.getLogger(AppsFlyerAdRevenueModule.class.getName());
    /**
     * Entries must stay lowercase because resolveNetwork lowercases its input before an exact
     * match; entry i pairs with MEDIATION_NETWORKS[i].
     */
    public static final String[] NETWORK_NAMES = {
            "ironsource",
            "applovin",
            "admob",
            "fyber",
            "appodeal",
            "admost",
            "topon",
            "tradplus",
            "yandex",
            "chartboost",
            "unity",
    };

    // Same order as NETWORK_NAMES
    public static final MediationNetwork[] MEDIATION_NETWORKS = {
            MediationNetwork.ironsource,
            MediationNetwork.applovinmax,
            MediationNetwork.googleadmob,
            MediationNetwork.fyber,
            MediationNetwork.appodeal,
            MediationNetwork.Admost,
            MediationNetwork.Topon,
            MediationNetwork.Tradplus,
            MediationNetwork.Yandex,
            MediationNetwork.chartboost,
            MediationNetwork.Unity
    };

    /**
     * Linear search by position, for example "AppLovin" becomes "applovin" at index 1 and maps to
     * applovinmax, while an unlisted name maps to customMediation; a null name throws
     * NullPointerException at toLowerCase.
     */
    public static MediationNetwork resolveNetwork(String name) {
        name = name.toLowerCase(Locale.ROOT);
        int index = -1;
        for (int i = 0, l = NETWORK_NAMES.length; i < l; ++i) {
            if (NETWORK_NAMES[i].equals(name)) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return MediationNetwork.customMediation;
        }
        return MEDIATION_NETWORKS[index];
    }

    /**
     * True for null, "" and whitespace-only text such as "  ".
     */
    public static boolean isBlank(String s) {
        return TextUtils.isEmpty(s) || s.trim().isEmpty();
    }

    @Override
    public void initialize(@NonNull AlbevexSDKManager manager, @NonNull AlbevexSDKModuleInitializationParameters initializationParameters) {
        super.initialize(manager, initializationParameters);
        // The listener is registered whether or not autoStart is set.
        AlbevexSDKManager.addSendEventListener(this);
        // autoStart defaults to true when the parameter is absent; with false, events are still
        // handled but AppsFlyerAdRevenue is not initialized here.
        if (initializationParameters.getBoolean("autoStart", true)) {
            AppsFlyerAdRevenue.initialize(new AppsFlyerAdRevenue.Builder(manager.getApplication()).build());
        }
    }

    @Override
    public void onSendEvent(String eventType, String eventValue) {
        // Every other event type is ignored.
        if (!"gjsdk_ad_revenue".equals(eventType)) {
            return;
        }

        if (isBlank(eventValue)) {
            return;
        }

        JSONObject data;

        try {
            data = new JSONObject(eventValue);
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, String.format("Failed to parse event value %s", e.getMessage()));
            return;
        }

        String source;
        try {
            // source, revenue and currency are all required; a missing or wrongly typed value logs
            // at INFO and drops the event.
            source = data.getString("source");
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, String.format("Failed to get source from ad revenue data %s", e.getMessage()));
            return;
        }

        double revenue;
        try {
            revenue = data.getDouble("revenue");
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, String.format("Failed to get revenue from ad revenue data %s", e.getMessage()));
            return;
        }

        String currencyCode;
        try {
            currencyCode = data.getString("currency");
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, String.format("Failed to get currency from ad revenue data %s", e.getMessage()));
            return;
        }

        Currency currency;
        try {
            // getInstance accepts only ISO 4217 codes and is case-sensitive, so "usd" throws and
            // the event is dropped without a log.
            currency = Currency.getInstance(currencyCode);
        } catch (IllegalArgumentException e) {
            return;
        }

        if (currency == null) {
            return;
        }

        MediationNetwork mediationNetwork;
        // optString yields "" when "network" is missing, which counts as blank below.
        String name = data.optString("network");
        JSONObject networkData = data.optJSONObject("network_data");
        // With no network, the source is the ad network itself, for example source "admob" gives
        // name "admob" and directMonetizationNetwork; otherwise source is the mediation platform,
        // so source "ironsource" with network "unityads" logs name "unityads" under ironsource.
        if (isBlank(name)) {
            name = source;
            mediationNetwork = MediationNetwork.directMonetizationNetwork;
        } else {
            mediationNetwork = resolveNetwork(source);
        }

        // Stays null when network_data is absent or not an object; each value is stored as its
        // toString text, so 2 becomes "2" and nested objects become JSON text.
        Map<String, String> values = null;

        if (networkData != null) {
            values = new HashMap<>();

            for (Iterator<String> it = networkData.keys(); it.hasNext(); ) {
                String key = it.next();

                try {
                    values.put(key, networkData.get(key).toString());
                } catch (JSONException e) {
                    // ignore
                }
            }
        }

        AppsFlyerAdRevenue.logAdRevenue(name, mediationNetwork, currency, revenue, values);
    }
}

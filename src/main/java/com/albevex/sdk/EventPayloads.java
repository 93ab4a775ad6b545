/*
 * Turns SDK enums and raw values into JSONObject payloads for tracked events. The enum-to-string
 * helpers feed the builders. Each builder creates a new JSONObject, adds fixed snake_case keys and
 * returns it. Optional values are left out through putIfNotEmpty or isBlank checks rather than
 * written as empty strings. The builders let org.json's JSONException reach the caller, for
 * example when a double is NaN or infinite. There are no fields, so no state is shared between
 * calls.
 */
package com.albevex.sdk;

import android.net.Uri;
import android.net.UrlQuerySanitizer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.albevex.sdk.internal.SdkUtils;

public final class EventPayloads {

    /**
     * Only MALE and FEMALE map to text, and any other constant yields an empty string, which
     * putIfNotEmpty would drop. A null gender throws NullPointerException from the switch.
     */
    public static String genderToString(UserGender gender) {
        switch (gender) {
            case MALE:
                return "male";
            case FEMALE:
                return "female";
            default:
                return "";
        }
    }

    /**
     * Unlisted store constants fall to default and report "other", so this never returns an empty
     * string.
     */
    public static String storeTypeToString(StoreType storeType) {
        switch (storeType) {
            case APP_STORE:
                return "app_store";
            case GOOGLE_PLAY:
                return "google_play";
            case MICROSOFT_STORE:
                return "microsoft_store";
            case AMAZON_STORE:
                return "amazon_store";
            default:
                return "other";
        }
    }

    /**
     * OTHERS has its own string, so only a constant missing from this switch returns empty.
     */
    public static String placementTypeToString(AdPlacementType type) {
        switch (type) {
            case INTERSTITIAL:
                return "interstitial";
            case REWARDED_VIDEO:
                return "rewarded_video";
            case BANNER:
                return "banner";
            case OTHERS:
                return "others";
            default:
                return "";
        }
    }

    /**
     * UNKNOWN shares the default branch and yields an empty string. adPlacementJson replaces
     * UNKNOWN before calling this.
     */
    public static String placementToString(AdPlacement placement) {
        switch (placement) {
            case FULL_SCREEN:
                return "fullscreen";
            case TOP:
                return "top";
            case BOTTOM:
                return "bottom";
            case LEFT:
                return "left";
            case RIGHT:
                return "right";
            case UNKNOWN:
            default:
                return "";
        }
    }

    /**
     * Banners default to BOTTOM. Every other type, listed or not, defaults to FULL_SCREEN, so the
     * INTERSTITIAL and REWARDED_VIDEO cases give the same result as default.
     */
    public static AdPlacement defaultPlacement(AdPlacementType type) {
        switch (type) {
            case BANNER:
                return AdPlacement.BOTTOM;
            case INTERSTITIAL:
            case REWARDED_VIDEO:
                return AdPlacement.FULL_SCREEN;
            default:
                return AdPlacement.FULL_SCREEN;
        }
    }

    public static JSONObject newJsonObject() {
        return new JSONObject();
    }

    /**
     * When SdkUtils.isBlank reports the value blank, no key is written at all, so an absent device
     * field leaves no trace in the payload.
     */
    public static void putIfNotEmpty(@NonNull JSONObject dst, @NonNull String key, @Nullable String value) throws JSONException {
        if (SdkUtils.isBlank(value)) {
            return;
        }
        dst.put(key, value);
    }

    /**
     * Unlike putIfNotEmpty, these write unconditionally, so zero and false are stored as real
     * values.
     */
    public static void putInt(@NonNull JSONObject dst, @NonNull String key, int value) throws JSONException {
        dst.put(key, value);
    }

    public static void putLong(@NonNull JSONObject dst, @NonNull String key, long value) throws JSONException {
        dst.put(key, value);
    }

    public static void putBoolean(@NonNull JSONObject dst, @NonNull String key, boolean value) throws JSONException {
        dst.put(key, value);
    }

    @NonNull
    public static JSONObject deviceInfoJson(@NonNull DeviceInfoSource devInfo, @NonNull StoreType storeType) throws JSONException {
        // Each property is read by its $-prefixed source key and written under an unprefixed name,
        // for example $device becomes device_name and $os_version becomes os_version.
        JSONObject params = new JSONObject();
        putIfNotEmpty(params, "device_model", devInfo.getString("$device_model"));
        putIfNotEmpty(params, "device_type", devInfo.getString("$device_type"));
        putIfNotEmpty(params, "device_manufacturer", devInfo.getString("$device_manufacturer"));
        putIfNotEmpty(params, "device_name", devInfo.getString("$device"));
        putIfNotEmpty(params, "device_brand", devInfo.getString("$device_brand"));
        putIfNotEmpty(params, "device_product", devInfo.getString("$device_product"));
        putIfNotEmpty(params, "os_name", devInfo.getString("$os_name"));
        putIfNotEmpty(params, "os_version", devInfo.getString("$os_version"));
        putIfNotEmpty(params, "os_build", devInfo.getString("$os_build"));
        putIfNotEmpty(params, "api_level", devInfo.getString("$api_level"));
        putIfNotEmpty(params, "hardware_name", devInfo.getString("$hardware_name"));

        putIfNotEmpty(params, "abi", devInfo.getString("$abi"));

        putIfNotEmpty(params, "time_zone", devInfo.getString("$time_zone"));
        putIfNotEmpty(params, "locale", devInfo.getString("$locale"));
        putIfNotEmpty(params, "language", devInfo.getString("$language"));
        putIfNotEmpty(params, "country", devInfo.getString("$country"));
        // ui_mode is always written, using 0 when the source has none, unlike the size and time
        // fields below, which are left out at 0.
        putInt(params, "ui_mode", devInfo.getInt("$ui_mode", 0));

        putIfNotEmpty(params, "screen_size", devInfo.getString("$screen_size"));
        putIfNotEmpty(params, "screen_format", devInfo.getString("$screen_format"));
        putIfNotEmpty(params, "screen_density", devInfo.getString("$screen_density"));

        // Width, height, install time and update time treat 0 as missing: a value of 0 or below
        // leaves the key out, so a width of 1080 is written and 0 is not.
        int displayWidth = devInfo.getInt("$display_width", 0);
        if (displayWidth > 0) {
            putInt(params, "display_width", displayWidth);
        }

        int displayHeight = devInfo.getInt("$display_height", 0);
        if (displayHeight > 0) {
            putInt(params, "display_height", displayHeight);
        }

        // storeTypeToString never returns an empty string, so store_type is present in every
        // device payload.
        putIfNotEmpty(params, "store_type", EventPayloads.storeTypeToString(storeType));

        long appInstallTime = devInfo.getLong("$app_install_time", 0L);
        if (appInstallTime > 0L) {
            putLong(params, "app_install_time", appInstallTime);
        }

        long appUpdateTime = devInfo.getLong("$app_update_time", 0L);
        if (appUpdateTime > 0L) {
            putLong(params, "app_update_time", appUpdateTime);
        }

        // IMEI and MEID are read only when the source reports them enabled; otherwise both keys
        // are absent even if values exist.
        if (devInfo.isImeiEnabled()) {
            putIfNotEmpty(params, "imei",      devInfo.getString("$imei"));
            putIfNotEmpty(params, "meid",      devInfo.getString("$meid"));
        }
        putIfNotEmpty(params, "developer_device_id", devInfo.getString("$developer_device_id"));
        putIfNotEmpty(params, "facebook_aid", devInfo.getString("$facebook_aid"));
        putIfNotEmpty(params, "local_ip", devInfo.getString("$local_ip"));
        putIfNotEmpty(params, "network_type", devInfo.getString("$network_type"));
        putIfNotEmpty(params, "network_operator", devInfo.getString("$network_operator"));
        putIfNotEmpty(params, "sim_operator", devInfo.getString("$sim_operator"));
        putIfNotEmpty(params, "advertising_id", devInfo.getString("$advertising_id"));

        // limit_ad_tracking is always present and falls back to false when the source has no
        // value.
        putBoolean(params, "limit_ad_tracking", devInfo.getBoolean("$limit_ad_tracking", false));

        putIfNotEmpty(params, "app_set_id", devInfo.getString("$app_set_id"));

        // OAID is gated the same way as IMEI, through isOaidEnabled.
        if (devInfo.isOaidEnabled()) {
            putIfNotEmpty(params, "oaid", devInfo.getString("$oaid"));
        }
        return params;
    }

    @NonNull
    public static JSONObject adPlacementJson(@NonNull String adUnit, @NonNull AdPlacementType placementType, @NonNull AdPlacement placement) throws JSONException {
        // UNKNOWN is swapped for the type's default before conversion, so a BANNER with UNKNOWN is
        // sent as "bottom" and an INTERSTITIAL as "fullscreen".
        if (placement == AdPlacement.UNKNOWN) {
            placement = EventPayloads.defaultPlacement(placementType);
        }

        String placementTypeStr = EventPayloads.placementTypeToString(placementType);
        String placementStr = EventPayloads.placementToString(placement);

        JSONObject params = new JSONObject();
        // Both strings are written even when empty, unlike the device payload, which drops empty
        // values.
        params.put("placement_type", placementTypeStr);
        params.put("placement", placementStr);
        params.put("ad_unit", adUnit);
        return params;
    }

    @NonNull
    public static JSONObject levelJson(int level, @NonNull String action) throws JSONException {
        JSONObject params = new JSONObject();
        // The action string is stored under the key label, not action.
        params.put("level", level);
        params.put("label", action);
        return params;
    }

    @NonNull
    public static JSONObject bootTimeJson(long bootTime) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("boot_time", bootTime);
        return params;
    }

    @NonNull
    public static JSONObject statusStoreJson(@NonNull String status, @NonNull StoreType storeType) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("status", status);
        params.put("store_type", EventPayloads.storeTypeToString(storeType));
        return params;
    }

    @NonNull
    public static JSONObject storeTypeJson(@NonNull StoreType storeType) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("store_type", EventPayloads.storeTypeToString(storeType));
        return params;
    }

    @NonNull
    public static JSONObject purchaseJson(@NonNull String productId,
                                          double price,
                                          int quantity,
                                          @NonNull String currency,
                                          @NonNull StoreType storeType) throws JSONException {
        JSONObject params = new JSONObject();
        // productId is sent as "pack" and quantity as "amount". cryptoPaymentJson uses the
        // same keys.
        params.put("pack", productId);
        // price is stored as a double, so a NaN or infinite price makes put throw JSONException.
        params.put("price", price);
        params.put("amount", quantity);
        params.put("currency", currency);
        params.put("store_type", EventPayloads.storeTypeToString(storeType));
        return params;
    }

    @NonNull
    public static JSONObject facebookIdJson(@NonNull String facebookId) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("facebook_id", facebookId);
        return params;
    }

    @NonNull
    public static JSONObject versionJson(@NonNull String currentVersion, @NonNull String newVersion) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("current_version", currentVersion);
        params.put("new_version", newVersion);
        return params;
    }

    @NonNull
    public static JSONObject storeTypeOnlyJson(StoreType storeType) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("store_type", EventPayloads.storeTypeToString(storeType));
        return params;
    }

    @NonNull
    public static JSONObject soundModeJson(@NonNull String soundMode) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("sound_mode", soundMode);
        return params;
    }

    @NonNull
    public static JSONObject locationJson(double latitude, double longitude) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        return params;
    }

    @NonNull
    public static JSONObject identityJson(@NonNull String id, @NonNull String type, @NonNull String scopeId, @NonNull String scopeType) throws JSONException {
        JSONObject params = new JSONObject();
        if (!SdkUtils.isBlank(id)) {
            params.put("id", id);
        }
        params.put("type", type);
        if (!SdkUtils.isBlank(scopeId)) {
            params.put("scope_id", scopeId);
        }
        if (!SdkUtils.isBlank(scopeType)) {
            params.put("scope_type", scopeType);
        }
        return params;
    }

    @NonNull
    public static JSONObject eventJson(@NonNull String type, @Nullable Map<String, Object> value) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("type", type);
        if (value != null) {
            for (Map.Entry<String, Object> entry : value.entrySet()) {
                String key = entry.getKey();
                if (SdkUtils.isBlank(key)) {
                    continue;
                }

                Object entryValue = entry.getValue();
                if (entryValue == null || (entryValue instanceof String && ((String) entryValue).isEmpty())) {
                    continue;
                }
                params.put(key, entryValue);
            }
        }
        return params;
    }

    @NonNull
    public static JSONObject walletJson(@NonNull String wallet, @NonNull String type) throws JSONException {
        // Fall back to the default chain when no type is given
        if (SdkUtils.isBlank(type)) {
            type = "ethereum";
        }

        JSONObject params = new JSONObject();
        // wallet is written as given even if blank; only type gets a fallback.
        params.put("wallet", wallet);
        params.put("type", type);
        return params;
    }

    @NonNull
    public static JSONObject cryptoPaymentJson(@NonNull String productId,
                                               double price,
                                               int quantity,
                                               @NonNull String currency,
                                               @NonNull String chain) throws JSONException {
        // Fall back to the default chain when none is given
        if (SdkUtils.isBlank(chain)) {
            chain = "ethereum";
        }

        // This uses the same pack, price, amount and currency layout as purchaseJson, with chain
        // in place of store_type.
        JSONObject params = new JSONObject();
        params.put("pack", productId);
        params.put("price", price);
        params.put("amount", quantity);
        params.put("currency", currency);
        params.put("chain", chain);
        return params;
    }

    @NonNull
    public static JSONObject adRevenueJson(@NonNull String adSource,
                                           double revenue,
                                           @NonNull String currencyCode,
                                           @Nullable String network,
                                           @Nullable JSONObject networkData) throws JSONException {
        // source, revenue and currency are always set. network is dropped when blank, and
        // network_data is dropped when null.
        JSONObject params = new JSONObject();
        params.put("source", adSource);
        params.put("revenue", revenue);
        params.put("currency", currencyCode);
        if (!SdkUtils.isBlank(network)) {
            params.put("network", network);
        }
        if (networkData != null) {
            params.put("network_data", networkData);
        }
        return params;
    }

    @NonNull
    public static JSONObject attributionJson(@NonNull AttributionData attr, @NonNull String provider) throws JSONException {
        // type is always the provider string, and matching is exact and case-sensitive. Each
        // recognised provider adds its own url and time fields, and any other provider gets a
        // payload holding only type.
        JSONObject payload = new JSONObject();
        payload.put("type", provider);

        if (provider.equals("google")) {
            payload.put("url", attr.googleUrl);
            payload.put("click_time", attr.googleClickTime);
            payload.put("install_time", attr.googleInstallTime);
            payload.put("server_click_time", attr.googleServerClickTime);
            payload.put("server_install_time", attr.googleServerInstallTime);
            payload.put("version", attr.googleVersion);
            payload.put("google_play_instant", attr.googlePlayInstant);
        } else if (provider.equals("huawei_ads")) {
            payload.put("url", attr.huaweiAdsUrl);
            payload.put("click_time", attr.huaweiClickTime);
            payload.put("install_time", attr.huaweiInstallTime);
        } else if (provider.equals("huawei_app_gallery")) {
            payload.put("url", attr.huaweiGalleryUrl);
            payload.put("click_time", attr.huaweiClickTime);
            payload.put("install_time", attr.huaweiInstallTime);
        } else if (provider.equals("samsung")) {
            payload.put("url", attr.samsungUrl);
            payload.put("click_time", attr.samsungClickTime);
            payload.put("install_time", attr.samsungInstallTime);
        } else if (provider.equals("xiaomi")) {
            payload.put("url", attr.xiaomiUrl);
            payload.put("click_time", attr.xiaomiClickTime);
            payload.put("install_time", attr.xiaomiInstallTime);
            payload.put("server_click_time", attr.xiaomiServerClickTime);
            payload.put("server_install_time", attr.xiaomiServerInstallTime);
            payload.put("version", attr.xiaomiVersion);
        } else if (provider.equals("vivo")) {
            payload.put("url", attr.vivoUrl);
            payload.put("click_time", attr.vivoClickTime);
            payload.put("install_time", attr.vivoInstallTime);
            payload.put("version", attr.vivoVersion);
        } else if (provider.equals("meta")) {
            payload.put("url", attr.metaUrl);
            payload.put("click_time", attr.metaClickTime);
            payload.put("is_click", attr.metaIsClick);
        }
        return payload;
    }

    @NonNull
    public static JSONObject deepLinkJson(@NonNull Uri deepLink, long clickTime) throws Exception {
        JSONObject params = new JSONObject();
        // Every query parameter becomes a top-level key before url and click_time are written. A
        // query parameter named url or click_time is therefore overwritten.
        String url = deepLink.toString();
        // The link is parsed as given: the sanitizer unescapes each value once itself, reading %XX
        // escapes as UTF-8 bytes and '+' as a space; a '%' that starts no escape stays as it is.
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer() {
            @Override
            public String unescape(String string) {
                // For a raw value a+b%2Cc%zz, the plus becomes a space, the stray %zz is rewritten
                // to %25zz, and Uri.decode then gives "a b,c%zz".
                return Uri.decode(string.replace('+', ' ').replaceAll("%(?![0-9a-fA-F]{2})", "%25"));
            }
        };
        // Both settings have to be in place before parseUrl, which applies them while reading the
        // query. Unregistered parameters are accepted, and only NUL is treated as an illegal
        // character.
        sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseUrl(url);
        for (UrlQuerySanitizer.ParameterValuePair valuePair : sanitizer.getParameterList()) {
            // A parameter that appears more than once is listed once per occurrence, so its last
            // occurrence wins in the JSON.
            params.put(valuePair.mParameter, valuePair.mValue);
        }

        params.put("url", url);
        params.put("click_time", clickTime);
        return params;
    }

    @NonNull
    public static JSONObject tokenJson(@NonNull String token) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("token", token);
        return params;
    }

    @NonNull
    public static JSONObject enableJson(boolean value) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("enable", value);
        return params;
    }

    @NonNull
    public static JSONObject thirdPartySharingJson(@NonNull ThirdPartySharingSettings settings) throws JSONException {
        // Each non-empty map is wrapped in its own JSONObject, and a null or empty map leaves its
        // key out. Settings with neither map give an empty object.
        JSONObject params = new JSONObject();
        Map<?, ?> values = settings.values;
        if (values != null && values.size() > 0) {
            params.put("partner_values", new JSONObject(values));
        }
        Map<?, ?> flags = settings.flags;
        if (flags != null && flags.size() > 0) {
            params.put("partner_flags", new JSONObject(flags));
        }
        return params;
    }

}

/*
 * Keeps SDK configuration as string-keyed entries on top of EventMap, with typed getters and
 * setters that return this for chaining. Remote config is stored as a JSON string and reparsed on
 * each read, whereas sdkConfig is stored as the JSONObject itself. The boolean flags are either
 * set to true or removed, and an absent key reads as false. copy gives a read-only snapshot, and
 * Store persists instances through BaseStore, rebuilding them from loaded maps.
 */
package com.albevex.sdk;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import com.albevex.sdk.internal.SdkUtils;

public class SdkSettings extends EventMap {
    public static final String USER_ID = "userId";
    public static final String REMOTE_CONFIG = "remoteConfig";
    public static final String REMOTE_CONFIG_PATH = "remoteConfigPath";
    public static final String GDPR_FORGET_ME = "gdprForgetMe";
    public static final String DISABLE_THIRD_PARTY_SHARING = "disableThirdPartySharing";
    public static final String DISABLE_THIRD_PARTY_SHARING_COPPA = "disableThirdPartySharingCoppa";
    public static final String SDK_CONFIG = "sdkConfig";

    /**
     * Backs the settings with SdkUtils.NonNullConcurrentMap, the same map type Store.fromMap uses.
     * The constructors instead leave the backing map to EventMap.
     */
    public static SdkSettings create() {
        return new SdkSettings(new SdkUtils.NonNullConcurrentMap());
    }

    public SdkSettings() {
        super();
    }

    public SdkSettings(int initialCapacity) {
        super(initialCapacity);
    }

    public SdkSettings(Map<String, Object> map) {
        super(map);
    }

    /**
     * Copies the current entries in iteration order into a LinkedHashMap and wraps it
     * unmodifiable, so later changes to this instance do not show in the copy. The copy is
     * shallow, so a JSONObject stored under sdkConfig is shared with the original.
     */
    public SdkSettings copy() {
        LinkedHashMap<String, Object> newMap = new LinkedHashMap<>(this);
        return new SdkSettings(Collections.unmodifiableMap(newMap));
    }

    public SdkSettings setUserId(String userId) {
        return putValue(USER_ID, userId);
    }

    public String getUserId() {
        return getString(USER_ID);
    }

    public SdkSettings setRemoteConfig(JSONObject remoteConfig) {
        // Stores the string from SdkUtils.toJsonString rather than the object, so edits to the
        // caller's JSONObject after this call do not change the stored value.
        return putValue(REMOTE_CONFIG, SdkUtils.toJsonString(remoteConfig));
    }

    public JSONObject getRemoteConfig() {
        String remoteConfigStr = getString(REMOTE_CONFIG);
        // A missing, blank or unparseable string all return null, so callers cannot tell absent
        // config from malformed config.
        if (SdkUtils.isBlank(remoteConfigStr)) {
            return null;
        }
        try {
            return new JSONObject(remoteConfigStr);
        } catch (Exception ignore) {
            return null;
        }
    }

    public SdkSettings setRemoteConfigPath(String remoteConfigPath) {
        return putValue(REMOTE_CONFIG_PATH, remoteConfigPath);
    }

    public String getRemoteConfigPath() {
        return getString(REMOTE_CONFIG_PATH);
    }

    public boolean isGdprForgetMe() {
        return getBoolean(GDPR_FORGET_ME, false);
    }

    /**
     * This flag has no argument and no clearing method, so once set, isGdprForgetMe stays true for
     * this instance.
     */
    public SdkSettings setGdprForgetMe() {
        return putValue(GDPR_FORGET_ME, true);
    }

    public boolean isDisableThirdPartySharing() {
        return getBoolean(DISABLE_THIRD_PARTY_SHARING, false);
    }

    public SdkSettings setDisableThirdPartySharing() {
        return putValue(DISABLE_THIRD_PARTY_SHARING, true);
    }

    /**
     * If you want to re-enable third party sharing,
     * Please use this interface to cancel disabling.
     */
    public void clearDisableThirdPartySharing() {
        // Removing the key rather than storing false lets getBoolean's default of false apply.
        remove(DISABLE_THIRD_PARTY_SHARING);
    }

    public boolean isDisableThirdPartySharingCoppa() {
        return getBoolean(DISABLE_THIRD_PARTY_SHARING_COPPA, false);
    }

    public SdkSettings setDisableThirdPartySharingCoppa() {
        return putValue(DISABLE_THIRD_PARTY_SHARING_COPPA, true);
    }

    /**
     * If you want to re-enable third party sharing for coppa limit,
     * Please use this interface to cancel disabling.
     */
    public void clearDisableThirdPartySharingCoppa() {
        remove(DISABLE_THIRD_PARTY_SHARING_COPPA);
    }

    public SdkSettings setSdkConfig(JSONObject sdkConfig) {
        // Stores the live JSONObject, so changes the caller makes to it later show through
        // getSdkConfig.
        return putValue(SDK_CONFIG, sdkConfig);
    }

    public JSONObject getSdkConfig() {
        return getJsonObject(SDK_CONFIG);
    }

    /**
     * Narrows the return type to SdkSettings so the typed setters can chain.
     */
    @Override
    public SdkSettings putValue(String key, Object value) {
        super.putValue(key, value);
        return this;
    }

    public static class Store extends BaseStore<SdkSettings> {
        public Store(Context context, EventSerializer serializer, String filename) {
            super(context, serializer, filename, filename, SdkSettings.class);
        }

        @Override
        public SdkSettings fromMap(Map<String, Object> map) {
            // Wraps the loaded entries in a NonNullConcurrentMap, matching instances made by
            // create().
            return new SdkSettings(new SdkUtils.NonNullConcurrentMap(map));
        }
    }
}

// Stand-in for the Adjust SDK's com.adjust.sdk.AdjustConfig: keeps every setting it is handed.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public final Context context;
    public final String appToken;
    public final String environment;
    public final boolean allowSuppressLogLevel;
    public LogLevel logLevel;
    public long[] appSecret;
    public boolean sendInBackground;
    public Boolean eventBufferingEnabled;
    public boolean coppaCompliantEnabled;
    public boolean playStoreKidsAppEnabled;
    public double delayStart;
    public boolean needsCost;
    public String urlStrategy;
    public String defaultTracker;
    public String processName;
    public boolean preinstallTrackingEnabled;
    public String preinstallFilePath;
    public boolean finalAttributionEnabled;
    public boolean readDeviceInfoOnceEnabled;
    public String fbAppId;
    public OnAttributionChangedListener onAttributionChangedListener;
    public OnDeeplinkResponseListener onDeeplinkResponseListener;

    /**
     * Nothing is checked here, and Adjust.onCreate in this stub keeps any config. Adjust validates
     * the app token and environment, and its SDK does not start with an invalid config.
     */
    public AdjustConfig(Context context, String appToken, String environment, boolean allowSuppressLogLevel) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
        this.allowSuppressLogLevel = allowSuppressLogLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        this.appSecret = new long[]{secretId, info1, info2, info3, info4};
    }

    public void setSendInBackground(boolean enabled) {
        this.sendInBackground = enabled;
    }

    public void setEventBufferingEnabled(Boolean enabled) {
        this.eventBufferingEnabled = enabled;
    }

    public void setCoppaCompliantEnabled(boolean enabled) {
        this.coppaCompliantEnabled = enabled;
    }

    public void setPlayStoreKidsAppEnabled(boolean enabled) {
        this.playStoreKidsAppEnabled = enabled;
    }

    public void setDelayStart(double seconds) {
        this.delayStart = seconds;
    }

    public void setNeedsCost(boolean needsCost) {
        this.needsCost = needsCost;
    }

    public void setUrlStrategy(String urlStrategy) {
        this.urlStrategy = urlStrategy;
    }

    public void setDefaultTracker(String defaultTracker) {
        this.defaultTracker = defaultTracker;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public void setPreinstallTrackingEnabled(boolean enabled) {
        this.preinstallTrackingEnabled = enabled;
    }

    public void setPreinstallFilePath(String path) {
        this.preinstallFilePath = path;
    }

    public void setFinalAttributionEnabled(boolean enabled) {
        this.finalAttributionEnabled = enabled;
    }

    public void setReadDeviceInfoOnceEnabled(boolean enabled) {
        this.readDeviceInfoOnceEnabled = enabled;
    }

    public void setFbAppId(String fbAppId) {
        this.fbAppId = fbAppId;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.onAttributionChangedListener = listener;
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        this.onDeeplinkResponseListener = listener;
    }
}

/*
 * Holds the SDK settings. Three required values are checked in the constructor, and public fields
 * with defaults are changed directly or through setters. The flush setters ignore out-of-range
 * input and keep the old value, while the executor, connection, crypto and integration setters
 * throw on null. Initialization actions and modules go into lists created on first use. Actions
 * copy their JSON through a text round trip; addModule keeps the caller's JSONObject itself.
 */
package com.albevex.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import com.albevex.sdk.internal.SdkUtils;

public class AlbevexSDKConfiguration {
    /**
     * 最大事件队列大小。
     */
    public static final int MAX_FLUSH_QUEUE_SIZE = 250;

    /**
     * 默认事件队列大小。
     */
    public static final int DEFAULT_FLUSH_QUEUE_SIZE = 20;

    /**
     * 默认情况下刷新间隔（毫秒）。
     */
    public static final int DEFAULT_FLUSH_INTERVAL_MS = 30 * 1000;

    /**
     * Pairs a module name with optional JSON settings. The no-argument constructor leaves both
     * null so callers can fill the fields directly, as addModule does.
     */
    public static class ModuleConfig {

        public String moduleName;

        public JSONObject data;

        public ModuleConfig() {
            moduleName = null;
            data = null;
        }

        public ModuleConfig(@NonNull String moduleName, @Nullable JSONObject data) {
            this.moduleName = moduleName;
            if (data != null) {
                // Copies data by turning it into text with SdkUtils.toJsonString and parsing that
                // text into a new JSONObject, so the stored object is separate from the caller's.
                // If parsing fails, data becomes null instead of an exception reaching the caller.
                String jsonString = SdkUtils.toJsonString(data);

                try {
                    this.data = new JSONObject(jsonString);
                } catch (JSONException e) {
                    this.data = null;
                }
            } else {
                this.data = null;
            }
        }

        public ModuleConfig(@NonNull ModuleConfig other) {
            // Goes through the same text round trip, so the copy's data is a distinct object from
            // the source's.
            this(other.moduleName, other.data);
        }
    }

    /**
     * Pairs an InitializationActionType with an optional JSON payload, copied the same way as
     * ModuleConfig data.
     */
    public static class InitializationAction {

        public InitializationActionType type;
        public JSONObject data;

        public InitializationAction(@NonNull InitializationActionType type) {
            this.type = type;
            this.data = null;
        }

        public InitializationAction(@NonNull InitializationActionType type, @Nullable JSONObject data) {
            this.type = type;
            // Starting at null means a failed parse below, or a null argument, both leave the
            // action without data.
            this.data = null;

            if (data != null) {
                String jsonString = SdkUtils.toJsonString(data);

                try {
                    this.data = new JSONObject(jsonString);
                } catch (JSONException e) {
                    this.data = null;
                }
            }
        }

        public InitializationAction(@NonNull InitializationAction other) {
            this(other.type, other.data);
        }
    }

    // region Commonly used Settings
    public final String appId;							// Required
    /**
     * appId, appSecret and context are assigned only in the constructor, and only after their
     * checks pass; a failed check throws, so no instance holds a null context or an id or secret
     * that SdkUtils.isBlank rejected.
     */
    public final String appSecret;						// Required
    public final Context context;					// Required

    public String wrapper = null;
    public String wrapperVersion = null;
    public String host = null;
    public String configUrl = null;
    public String remoteConfigUrl = null;
    public Intent intent = null;

    public StoreType storeType = StoreType.GOOGLE_PLAY;

    public boolean autoStart = true;		// 自动启动
    public boolean offline = false;

    public boolean sendInBackground = true;

    public String customUserId = null;

    public String configId = null;

    // endregion

    // region IDs
    public boolean waitConfigId = false;
    public boolean enableImei = false;
    public boolean enableOaid = false;

    public boolean enableFireAdvertisingId = true;
    public boolean enablePlayStoreKidsApp = false;

    public boolean enableCoppa = false;

    public boolean enableReferrerHuawei = false;
    public boolean enableReferrerSamsung = false;
    public boolean enableReferrerXiaomi = false;
    public boolean enableReferrerVivo = false;
    public boolean enableReferrerMeta = true;

    // endregion

    // region Keys
    public String facebookAppId = null;
    public String instagramAppId = null;

    public String appleAppId = null;
    public String appleSignInClientId = null;
    public String appleDeveloperTeamId = null;

    public String googlePlayGameServicesProjectId = null;
    public String googlePlayDeveloperAccountId = null;

    public String linkedInAppId = null;
    public String qqAppId = null;
    public String weChatAppId = null;
    public String tikTokAppId = null;
    public String snapAppId = null;
    // endregion

    public String[] excludedModuleNames = null;

    // region TopicWithAPIAdsSDKs
    public String[] topicsAPIAdsSdkNames = null;
    // endregion

    // region AutoTracking

    public boolean captureInAppPurchases = false;

    public boolean disableOnlineSdkConfig = false;

    // endregion

    // region Internal
    public int flushQueueSize = DEFAULT_FLUSH_QUEUE_SIZE;
    /**
     * In milliseconds. setFlushInterval converts other units into this field; the default is 30
     * 000.
     */
    public long flushInterval = DEFAULT_FLUSH_INTERVAL_MS;

    public boolean captureDeepLinks = true;

    public String tag = null;
    public LogLevel logLevel = LogLevel.NONE;

    /**
     * These stay null unless assigned directly or through the setters below, which refuse null.
     */
    public ExecutorService networkExecutor = null;
    public ExecutorService executor = null;
    public ScheduledExecutorService scheduledExecutor = null;

    public HttpRequests connectionFactory = null;
    public StreamWrapper crypto = null;
    public Integration integration = null;

    /**
     * Both lists stay null until the first add call creates them, so code reading them must allow
     * for null as well as for an empty list.
     */
    public List<InitializationAction> initializationActions = null;
    public List<ModuleConfig> modules = null;


    public AlbevexSDKConfiguration(Context context, String appId, String appSecret) {
        if (context != null) {
            // Checks run in order: null context, then the INTERNET permission, then appId, then
            // appSecret. The first check that fails throws IllegalArgumentException, so later
            // checks never run.
            if (SdkUtils.hasPermission(context, Manifest.permission.INTERNET)) {
                this.context = context;
            } else {
                throw new IllegalArgumentException("INTERNET permission is required.");
            }
        } else {
            throw new IllegalArgumentException("Context must not be null.");
        }

        if (!SdkUtils.isBlank(appId)) {
            this.appId = appId;
        } else {
            throw new IllegalArgumentException("appId must not be null or empty.");
        }

        if (!SdkUtils.isBlank(appSecret)) {
            this.appSecret = appSecret;
        } else {
            throw new IllegalArgumentException("appSecret must not be null or empty.");
        }

        modules = null;
    }

    /**
     * 设置刷新事件队列大小。
     *
     * @param flushQueueSize 值。
     */
    public void setFlushQueueSize(int flushQueueSize) {
        // Accepted range is 1 to MAX_FLUSH_QUEUE_SIZE (250). Anything outside it is dropped
        // silently: setFlushQueueSize(0) or setFlushQueueSize(251) leaves the current value, 20 by
        // default.
        if (flushQueueSize <= 0) {
            return;
        }

        if (flushQueueSize > MAX_FLUSH_QUEUE_SIZE) {
            return;
        }

        this.flushQueueSize = flushQueueSize;
    }

    /**
     * 设置刷新间隔。
     *
     * @param flushInterval 值。
     * @param unit          值的记录单元。
     */
    public void setFlushInterval(long flushInterval, TimeUnit unit) {
        // A null unit or a non-positive amount is ignored. Example: (2, SECONDS) stores 2000.
        // TimeUnit.toMillis saturates at Long.MAX_VALUE instead of overflowing for huge amounts.
        if (unit == null) {
            return;
        }

        if (flushInterval <= 0) {
            return;
        }

        this.flushInterval = unit.toMillis(flushInterval);
    }

    public void addInitializationAction(@NonNull InitializationActionType type, @Nullable JSONObject data) {
        // The list keeps call order and does not check for duplicates, so adding the same type
        // twice stores two actions.
        if (this.initializationActions == null) {
            this.initializationActions = new ArrayList<>();
        }

        InitializationAction action = new InitializationAction(type, data);
        this.initializationActions.add(action);
    }

    public void addInitializationAction(@NonNull InitializationActionType type, @Nullable String json) {
        // A null string adds an action with null data. Text that fails to parse still adds the
        // action, also with null data, because the exception is swallowed.
        if (json == null) {
            this.addInitializationAction(type, (JSONObject)null);
        } else {
            JSONObject data = null;

            try {
                data = new JSONObject(json);
            } catch (JSONException e) {

            }

            this.addInitializationAction(type, data);
        }
    }

    public void addInitializationAction(@NonNull InitializationActionType type) {
        this.addInitializationAction(type, (JSONObject)null);
    }

    public void addModule(@NonNull String moduleName, @Nullable JSONObject data) {
        // Unlike InitializationAction, the module stores the caller's JSONObject itself, with no
        // copy, so later edits to that object show in the stored module. Repeated names are kept
        // as separate entries.
        if (this.modules == null) {
            this.modules = new ArrayList<>();
        }

        ModuleConfig module = new ModuleConfig();
        module.moduleName = moduleName;
        module.data = data;
        this.modules.add(module);
    }

    public void addModule(@NonNull String moduleName, @Nullable String json) {
        // Same handling as the string overload of addInitializationAction: null or unparsable text
        // yields a module with null data.
        if (json == null) {
            this.addModule(moduleName, (JSONObject)null);
        } else {
            JSONObject data = null;

            try {
                data = new JSONObject(json);
            } catch (JSONException e) {

            }

            this.addModule(moduleName, data);
        }
    }

    public void addModule(@NonNull String moduleName) {
        this.addModule(moduleName, (JSONObject)null);
    }

    /**
     * 设置网络执行服务。
     *
     * @param executor 执行网络发送数据服务。
     * @throws IllegalArgumentException 当 executor 为 null。
     */
    public void setNetworkExecutor(ExecutorService executor) {
        // This setter and the others below throw IllegalArgumentException on null, whereas the
        // flush setters quietly ignore bad input.
        if (executor != null) {
            this.networkExecutor = executor;
        } else {
            throw new IllegalArgumentException("Executor service must not be null.");
        }
    }

    /**
     * 设置执行此事件的服务。
     *
     * @param executor 执行此事件的服务。
     * @throws IllegalArgumentException 当 executor 为 null。
     */
    public void setExecutor(ExecutorService executor) {
        if (executor != null) {
            this.executor = executor;
        } else {
            throw new IllegalArgumentException("Executor service must not be null.");
        }
    }

    /**
     * 设置执行由调度程序管理的任务的服务。
     *
     * @param executor 执行由调度程序管理的任务的服务。
     * @throws IllegalArgumentException 当 executor 为 null。
     */
    public void setScheduledExecutor(ScheduledExecutorService executor) {
        if (executor != null) {
            this.scheduledExecutor = executor;
        } else {
            throw new IllegalArgumentException("Executor service must not be null.");
        }
    }

    /**
     * 设置网络方法接口。
     *
     * @param factory 网络方法接口。
     * @throws IllegalArgumentException 当 factory 为 null。
     */
    public void setConnectionFactory(HttpRequests factory) {
        if (factory != null) {
            this.connectionFactory = factory;
        } else {
            throw new IllegalArgumentException("ConnectionFactory must not be null.");
        }
    }

    /**
     * 设置转换网络输出的接口。
     *
     * @param crypto 转换网络输出的接口。
     * @throws IllegalArgumentException 当 crypto 为 null。
     */
    public void setCrypto(StreamWrapper crypto) {
        if (crypto != null) {
            this.crypto = crypto;
        } else {
            throw new IllegalArgumentException("Crypto must not be null.");
        }
    }
    /**
     * 设置集成模块。
     *
     * @param integration 集成模块。
     * @throws IllegalArgumentException 当 integration 为 null。
     */
    public void setIntegration(Integration integration) {
        if (integration != null) {
            this.integration = integration;
        } else {
            throw new IllegalArgumentException("Integration must not be null.");
        }
    }

}

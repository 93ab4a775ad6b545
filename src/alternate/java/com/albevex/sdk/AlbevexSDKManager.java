package com.albevex.sdk;

import android.adservices.topics.GetTopicsRequest;
import android.adservices.topics.GetTopicsResponse;
import android.adservices.topics.Topic;
import android.adservices.topics.TopicsManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.OutcomeReceiver;
import android.os.ext.SdkExtensions;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.albevex.sdk.internal.ReflectionUtils;
import com.albevex.sdk.internal.SdkExecutorService;
import com.albevex.sdk.internal.SdkUtils;

public class AlbevexSDKManager {
    @SuppressLint("StaticFieldLeak")
    public static AlbevexSDKManager instance = null;
    /**
     * Default timeout in milliseconds.
     */
    public static final int DEFAULT_TIMEOUT_MS = 5000;
    /**
     * Buffer size constant.
     */
    public static final int BUFFER_SIZE = 32000;
    public static final String DEFAULT_CONFIG_ID = "default";
    public static final String DEFAULT_EVENT_HOST = "https://log.albevex.org/v4/event";
    public static final String DEFAULT_CONFIG_URL = "https://wellknown-service.albevex.org/v1/public/config";
    public static final int MAX_RETRIES = 3;
    public static final long EVENT_DELIVERY_TIMEOUT_MS = 5000L;
    /**
     * Delay used by continueInitialization between checks for finished initialization actions, and
     * by requestConfigPermissions between retries while no activity is known.
     */
    public static final long CONFIG_RETRY_DELAY_MS = 1000L;
    public static final long REFERRER_POLL_INTERVAL_MS = 1000L;
    public static final String REMOTE_CONFIG_URL = "https://api.gamejam.co/rc/fetch";
    /**
     * Bounds the retry loop in ConfigFetchTask.fetchConfig. The counter is checked after each
     * failed attempt, so up to four requests are made: after failures 1, 2 and 3 the loop sleeps,
     * and after failure 4 the counter is 4, which is above 3, so it returns null.
     */
    public static final int MAX_UPLOAD_ATTEMPTS = 3;
    /**
     * Time slept between fetchConfig attempts. With the limit above, a fully failing fetch waits
     * three times, about 15 s in total, plus the time of the requests.
     */
    public static final long UPLOAD_RETRY_DELAY_MS = 5000L;
    /**
     * Added to the current time in logOpenEvent to form flushDeadline. isReady reports false until
     * that deadline passes, which gives the identifier fetches time to fill the open event.
     */
    public static final long EVENT_FLUSH_DELAY_MS = 5000L;
    public static final String EMPTY_VALUE = "";
    /**
     * Upper bound on events held in eventQueue. When the queue is full, a flag-4 event is not
     * dropped; it falls through and is submitted on its own without waiting for the open event.
     */
    public static final int MAX_QUEUED_EVENTS = 100;

    public static final String KEY_VERSION = "version";
    public static final String KEY_BUILD = "build";
    /**
     * reset removes the preference key built from this prefix, a hyphen and the tag. For tag "t"
     * the key is "properties-t".
     */
    public static final String KEY_PROPERTIES = "properties";

    /**
     * File name used by loadInstallReferrerState, saveInstallReferrerState and reset, which
     * deletes it.
     */
    public static final String INSTALL_REFERRER_STATE_FILE = "AlbevexInstallReferrerState";
    /**
     * Used by refreshSession. If more than 30000 ms have passed since sessionStartTime, a new
     * session id is made and an open event is logged. For example, a resume 40000 ms after going
     * to the background starts a new session, while one after 20000 ms keeps the old session.
     */
    public static final long SESSION_TIMEOUT_MS = 30000L;
    /**
     * Used by refreshSession. A gap above 1000 ms triggers a new fetch of the advertising
     * identifiers and a refresh of each referrer client, so quick pause/resume pairs skip that
     * work.
     */
    public static final long RESUME_REFRESH_MS = 1000L;
    /**
     * Added to the construction time to form latchDeadline. isReady stops waiting for initLatch
     * once this deadline passes, so an identifier fetch that never finishes delays readiness by at
     * most 15 s after construction.
     */
    public static final long LATCH_WAIT_MS = 15000L;
    public static final long EVENT_QUEUE_WAIT_MS = 5000L;

    /**
     * Maps short module type names to fully qualified class names. resolveModuleClassPath falls
     * back to the given name itself, so a full class name works even without an entry here.
     */
    public static final Map<String, String> moduleClassPaths;

    static {
        moduleClassPaths = new HashMap<>();
        moduleClassPaths.put("GooglePlayBilling", "com.albevex.sdk.googleplay.GooglePlayBillingModule");
        moduleClassPaths.put("AppsFlyer", "com.albevex.sdk.appsflyer.AppsFlyerModule");
        moduleClassPaths.put("AppsFlyerAdRevenue", "com.albevex.sdk.appsflyer.AppsFlyerAdRevenueModule");
        moduleClassPaths.put("Tenjin", "com.albevex.sdk.tenjin.TenjinModule");
        moduleClassPaths.put("Adjust", "com.albevex.sdk.adjust.AdjustModule");
        moduleClassPaths.put("Singular", "com.albevex.sdk.singular.SingularModule");
    }

    /**
     * Adds an entry or replaces an existing one. Only resolutions done after this call see the
     * change, for example in the constructor or in registerModule during config handling.
     */
    public static void AddModuleClassPathMap(@NonNull String moduleName, @NonNull String classPath){
        moduleClassPaths.put(moduleName, classPath);
    }

    /**
     * Static, so it applies to every caller. It is set just before a platform request and cleared
     * in the wrapping listener. While it is true, every requestPermissions overload returns false
     * without asking.
     */
    public static boolean permissionRequestPending = false;

    /**
     * Reads a single "permission" string first; if that is non-empty, the "permissions" array is
     * ignored. Empty array entries are skipped. For example, {"permissions":["a","","b"]} requests
     * a and b. It returns false when neither key yields a permission or a request is already
     * pending.
     */
    public static boolean requestPermissions(@NonNull Activity activity, @NonNull JSONObject data, @Nullable PermissionRequestListener listener){
        if(permissionRequestPending){
            return false;
        }
        String permission = data.optString("permission");
        if(!SdkUtils.isEmpty(permission)){
            return requestPermission(activity, permission, data, listener);
        }
        JSONArray jsonPermissions = data.optJSONArray("permissions");
        if(jsonPermissions != null){
            ArrayList<String> permissions = null;
            int len = jsonPermissions.length();
            for(int i = 0;i < len;i++){
                String perm = jsonPermissions.optString(i);
                if(!SdkUtils.isEmpty(perm)){
                    if(permissions == null){
                        permissions = new ArrayList<>();
                    }
                    permissions.add(perm);
                }
            }
            if(permissions != null){
                return requestPermissions(activity, permissions, data, listener);
            }
        }
        return false;
    }

    /**
     * Wraps the single permission in a one-element array and builds a PermissionRequest, attaching
     * data as request data, which may be null.
     */
    public static boolean requestPermission(@NonNull Activity activity, @NonNull String permission, @Nullable JSONObject data, @Nullable PermissionRequestListener listener){
        if(permissionRequestPending){
            return false;
        }
        String[] permissions = new String[1];
        permissions[0] = permission;
        return requestPermissions(new PermissionRequest.Builder(activity, permissions).setData(data).build(), listener);
    }

    public static boolean requestPermissions(@NonNull Activity activity, @NonNull ArrayList<String> permissions, @Nullable JSONObject data, @Nullable PermissionRequestListener listener){
        if(permissionRequestPending){
            return false;
        }
        return requestPermissions(new PermissionRequest.Builder(activity, permissions).setData(data).build(), listener);
    }

    public static boolean requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, @Nullable JSONObject data, @Nullable PermissionRequestListener listener){
        if(permissionRequestPending){
            return false;
        }
        return requestPermissions(new PermissionRequest.Builder(activity, permissions).setData(data).build(), listener);
    }

    /**
     * Core overload that the others reach. It returns true when the request was either satisfied
     * at once or handed to the PermissionRequest. It returns false for a pending request or a null
     * or empty permission list, and in that case the listener is never called.
     */
    public static boolean requestPermissions(@NonNull PermissionRequest request, @Nullable PermissionRequestListener listener){
        if(permissionRequestPending){
            return false;
        }
        String[] permissions = request.permissions;
        if(permissions == null){
            return false;
        }
        final int len = permissions.length;
        if(len == 0){
            return false;
        }
        Context context = request.getContext();
        // grantResults is only read to report back to the listener, so it is allocated only when a
        // listener is given. Each slot keeps the position of the matching entry in permissions.
        int[] grantResults = listener == null ? null : new int[len];
        ArrayList<String> neededPermissions = null;
        for(int i = 0;i < len;i++){
            String permission = permissions[i];
            boolean granted = SdkUtils.hasPermission(context, permission);
            if(listener != null){
                grantResults[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if(!granted){
                if(neededPermissions == null){
                    neededPermissions = new ArrayList<>();
                }
                neededPermissions.add(permission);
            }
        }
        // Everything is already granted: the listener is called synchronously with all GRANTED
        // results, no platform request is made, and permissionRequestPending is left false.
        if(neededPermissions == null){
            if(listener != null){
                listener.onRequestPermissionsResult(grantResults);
            }
            return true;
        }
        // Only the missing permissions are handed to the request. The results the wrapper receives
        // therefore follow neededPermissions order, not the full list.
        request.setPendingPermissions(neededPermissions);
        final int permissionCount = neededPermissions.size();
        // Maps the results for the missing permissions back into the full array. Example:
        // permissions [A,B,C] with only A granted gives grantResults [G,D,D] and needed [B,C];
        // results [G,D] skip slot 0, fill slot 1 with G and slot 2 with D, so the listener gets
        // [G,G,D]. If results is shorter than permissionCount, indexing past its end throws.
        final PermissionRequestListener requestListener = new PermissionRequestListener() {
            @Override
            public void onRequestPermissionsResult(int[] results) {
                // Cleared before the caller's listener runs, so that listener can start a new
                // request at once.
                permissionRequestPending = false;
                if(listener != null){
                    int index = 0;
                    for(int i = 0;i < permissionCount;i++){
                        // Fill the results into the slots of the permissions that were not granted yet
                        while (index < len && grantResults[index] != PackageManager.PERMISSION_DENIED){
                            index++;
                        }
                        if(index >= len){
                            break;
                        }
                        grantResults[index++] = results[i];
                    }
                    listener.onRequestPermissionsResult(grantResults);
                }
            }
        };
        // Set before handing off, so any request attempted while this one is in flight is refused.
        permissionRequestPending = true;
        request.requestPermissions(requestListener);
        return true;
    }

    /**
     * A deep link seen before any instance exists. The constructor passes it to handleDeepLink and
     * then clears it; shutdown also clears it.
     */
    public static Uri pendingDeepLinkUrl = null;

    /**
     * Before an instance exists this returns the parked link; afterwards it returns the instance's
     * deepLinkUrl. If the instance skipped the link, this can be null.
     */
    public static Uri getDeepLinkUrl(){
        if(instance == null){
            return pendingDeepLinkUrl;
        }
        return instance.getDeepLink();
    }

    /**
     * Parks the URI until an instance exists. Once one exists, the URI goes to handleDeepLink,
     * which dispatches it only after initialization.
     */
    public static void openURL(Uri uri){
        if(instance == null){
            pendingDeepLinkUrl = uri;
            return;
        }
        instance.handleDeepLink(uri);
    }

    /**
     * Push token given before any instance exists; applied and cleared by the constructor.
     */
    public static String pendingPushToken = null;

    public static String getPushToken(){
        if(instance == null){
            return pendingPushToken == null ? EMPTY_VALUE : pendingPushToken;
        }
        return instance.getPushTokenValue();
    }

    /**
     * Stores the token for a later instance, or hands it to setPushTokenValue, which ignores a
     * value equal to the current one.
     */
    public static void setPushToken(String pushToken){
        if(instance == null){
            pendingPushToken = pushToken;
            return;
        }
        instance.setPushTokenValue(pushToken);
    }

    /**
     * Events logged through logCache before initialization ends. finishInitialization replays them
     * through log in insertion order and then sets this to null.
     */
    public static ArrayList<AlbevexSDKEvent> pendingEvents = null;

    /**
     * Unlike log, which drops events while not initialized, this keeps them for replay. Duplicates
     * are judged by equals and nulls are ignored through addToList.
     */
    public static void logCache(@NonNull AlbevexSDKEvent event){
        if(instance != null && instance.isInitialized()){
            instance.log(event);
            return;
        }
        pendingEvents = addToList(event, pendingEvents);
    }

    /**
     * Adds source's elements into target and returns target, skipping nulls and elements already present. A
     * null source returns target unchanged, and an empty source with a null target returns null. Example:
     * source=[a,b,a], target=null → [a,b].
     */
    public static <T> ArrayList<T> mergeLists(ArrayList<T> source, ArrayList<T> target){
        if(source == null){
            return target;
        }
        int len = source.size();
        for(int i = 0;i < len;i++){
            target = addToList(source.get(i), target);
        }
        return target;
    }

    /**
     * Lazily creates the list and returns the reference to use, so callers must store the result
     * back. Null values are ignored, and a value already present by equals is not added again.
     */
    public static <T> ArrayList<T> addToList(T value, ArrayList<T> list){
        if(value == null){
            return list;
        }
        if(list == null){
            list = new ArrayList<>();
            list.add(value);
        }
        else{
            if(!list.contains(value)){
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Returns null when the last element is removed. This keeps the rule that an empty listener
     * collection is stored as null, which attach, detach and mergeLists all rely on.
     */
    public static <T> ArrayList<T> removeFromList(T value, ArrayList<T> list){
        if(value == null){
            return list;
        }
        if(list != null && list.contains(value)){
            list.remove(value);
            if(list.isEmpty()){
                list = null;
            }
        }
        return list;
    }

    /**
     * Lifecycle listeners registered before an instance exists; the constructor copies them into
     * lifecycleListeners and clears this.
     */
    public static ArrayList<LifecycleListener> pendingLifecycleListeners = null;

    /**
     * Before an instance exists the listener is parked; afterwards it is attached directly. The
     * same pattern is used by each add and remove pair below.
     */
    public static void addLifecycleListener(LifecycleListener listener){
        if(instance == null){
            pendingLifecycleListeners = addToList(listener, pendingLifecycleListeners);
            return;
        }
        instance.attachLifecycleListener(listener);
    }

    /**
     * Before an instance exists the listener is removed from the parked list, so registering and
     * removing early leaves no trace.
     */
    public static void removeLifecycleListener(LifecycleListener listener){
        if(instance == null){
            pendingLifecycleListeners = removeFromList(listener, pendingLifecycleListeners);
            return;
        }
        instance.detachLifecycleListener(listener);
    }

    /**
     * Send-event listeners registered before an instance exists; consumed by the constructor.
     */
    public static ArrayList<SendEventListener> pendingSendEventListeners = null;

    public static void addSendEventListener(SendEventListener listener){
        if(instance == null){
            pendingSendEventListeners = addToList(listener, pendingSendEventListeners);
            return;
        }
        instance.attachSendEventListener(listener);
    }

    public static void removeSendEventListener(SendEventListener listener){
        if(instance == null){
            pendingSendEventListeners = removeFromList(listener, pendingSendEventListeners);
            return;
        }
        instance.detachSendEventListener(listener);
    }

    /**
     * Deep-link listeners registered before an instance exists; consumed by the constructor.
     */
    public static ArrayList<DeepLinkListener> pendingDeepLinkListeners = null;

    public static void addDeepLinkListener(DeepLinkListener listener){
        if(instance == null){
            pendingDeepLinkListeners = addToList(listener, pendingDeepLinkListeners);
            return;
        }
        instance.attachDeepLinkListener(listener);
    }

    public static void removeDeepLinkListener(DeepLinkListener listener){
        if(instance == null){
            pendingDeepLinkListeners = removeFromList(listener, pendingDeepLinkListeners);
            return;
        }
        instance.detachDeepLinkListener(listener);
    }

    /**
     * Push-token listeners registered before an instance exists; consumed by the constructor.
     */
    public static ArrayList<PushTokenListener> pendingPushTokenListeners = null;

    public static void addPushTokenListener(PushTokenListener listener){
        if(instance == null){
            pendingPushTokenListeners = addToList(listener, pendingPushTokenListeners);
            return;
        }
        instance.attachPushTokenListener(listener);
    }

    public static void removePushTokenListener(PushTokenListener listener){
        if(instance == null){
            pendingPushTokenListeners = removeFromList(listener, pendingPushTokenListeners);
            return;
        }
        instance.detachPushTokenListener(listener);
    }

    /**
     * Base64-encodes the UTF-8 bytes of key, a colon and secret, without line breaks. For example,
     * key "a" and secret "b" give "a:b", which encodes to "YTpi". The same form is used for
     * appSecretHash and is recomputed in isConfigValid.
     */
    public static String hashCredentials(String key, String secret){
        return Base64.encodeToString((key+":"+secret).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String getJSONObjectString(@NonNull JSONObject jsonObject){
        return SdkUtils.toJSONString(jsonObject);
    }

    public static String getJSONArrayString(@NonNull JSONArray jsonArray){
        return SdkUtils.toJSONString(jsonArray);
    }

    public final Context context;
    public final Application application;
    /**
     * Runs topics callbacks. It is shut down by shutdown only when it is an SdkExecutorService,
     * the type created when the configuration supplies none.
     */
    public final ExecutorService callbackExecutor;

    /**
     * Set by beginInitialization and cleared by finishInitialization. It blocks a second start of
     * the initialization sequence while one is under way.
     */
    public boolean initializing;
    /**
     * Set only at the end of finishInitialization. Nearly every public logging method returns
     * early while it is false.
     */
    public boolean initialized;
    public final String appId;
    public StoreType storeType = StoreType.GOOGLE_PLAY;
    public boolean autoStart = true;
    public boolean offline = false;
    public boolean sendInBackground = true;
    public boolean appInForeground = true;
    /**
     * Cached result of updateSendingEnabled, starting true. The dispatcher is only paused or
     * resumed when a new computation differs from this value.
     */
    public boolean sendingEnabled = true;
    public boolean started = false;
    /**
     * True only when no stored user id existed at construction. logOpenEvent uses it to choose the
     * event name and then clears it, so only the first open of the first launch is named as a
     * first open.
     */
    public boolean firstOpen = false;
    public String userId = EMPTY_VALUE;
    /**
     * Copied from the stored disabled flag. When true, onForeground and onBackground return after
     * updating sending, so no session refresh or listener calls happen.
     */
    public boolean skipLifecycle = false;
    /**
     * Also starts from the stored disabled flag, and enqueueEvent sets it when an event carries
     * flag bit 2. While true, start does nothing, enqueueEvent drops events and logOpenEvent
     * returns at once.
     */
    public boolean shutdownOrOffline = false;
    public boolean eventsAllowed = false;
    public boolean thirdPartySharingEnabled = false;
    public boolean sharingCombined = false;
    /**
     * Set by logBootStart and read by logBootEnd. If logBootStart was never called it stays 0, so
     * the reported duration equals the current epoch milliseconds.
     */
    public long bootStartTime = 0;
    /**
     * Used in more than one way: refreshSession sets it when a session starts, onBackground
     * overwrites it with the time of going to the background, and stop sets it to 0.
     * refreshSession therefore measures the time since the last background move or session start.
     */
    public long sessionStartTime = 0;
    public String customUserId = EMPTY_VALUE;
    public String configId = EMPTY_VALUE;
    /**
     * Empty until the first refreshSession, which treats an empty value as the first session and
     * creates a random UUID.
     */
    public String sessionId = EMPTY_VALUE;
    public final String tag;
    public final String appSecretHash;
    public final SdkLogger logger;

    public final SdkState.Store storage;
    public final DeviceInfo deviceInfo;
    public final String host;
    public final String configUrl;
    /**
     * Valid remote SDK config, loaded from stored state at construction and replaced only by a
     * config that passes isConfigValid.
     */
    public JSONObject sdkConfig = null;
    /**
     * Sent as sdk_config_hash by fetchSdkConfig when non-empty. It comes from the "hash" key that
     * storeSdkConfig writes into the stored config.
     */
    public String sdkConfigHash = null;
    public final SdkEnvironment environment;
    public final HttpClient networkClient;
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
    /**
     * Read from stored state at construction only. setPushTokenConfig writes new values to storage
     * without updating this field.
     */
    public JSONObject cachedSessionInfo = null;
    public String cachedSessionState = null;
    public final EventFormatter eventFormatter;
    public final ScheduledExecutorService scheduler;
    public final ExecutorService eventExecutor;
    public final EventDispatcher eventDispatcher;
    public final int maxEventsPerSecond;
    public final long eventTimeoutMs;
    public ArrayList<LifecycleListener> lifecycleListeners;
    public ArrayList<SendEventListener> sendEventListeners;
    public ArrayList<DeepLinkListener> deepLinkListeners;
    public ArrayList<PushTokenListener> pushTokenListeners;
    /**
     * Set by beginInitialization and unregistered by shutdown. It is non-null only between those
     * two calls.
     */
    public Application.ActivityLifecycleCallbacks activityCallbacks;

    /**
     * Set from the configuration context when that is an Activity, and later by the lifecycle
     * hooks. requestConfigPermissions needs it to show a permission request.
     */
    public Activity currentActivity = null;
    public Intent intent = null;

    public GooglePlayReferrerClient installReferrerGoogleClient = null;
    public HuaweiReferrerClient huaweiReferrerClient = null;
    public SamsungReferrerClient samsungReferrerClient = null;
    public XiaomiReferrerClient xiaomiReferrerClient = null;
    public VivoReferrerClient vivoReferrerClient = null;
    public MetaReferrerClient metaReferrerClient = null;
    public boolean fireAdvertisingIdEnabled = true;
    /**
     * Never null after construction: loadInstallReferrerState falls back to a new empty state when
     * reading fails.
     */
    public final InstallReferrerState installReferrerState;
    /**
     * Source name of the most recently accepted install referrer; included in the install referrer
     * event.
     */
    public String installReferrerSource = EMPTY_VALUE;
    public Uri deepLinkUrl = null;
    public long deepLinkTime = 0;
    public String pushToken = null;
    /**
     * When false, handleIntentData ignores intent data, so deep links arrive only through openURL
     * or handleDeepLink.
     */
    public boolean captureDeepLinks = false;

    /**
     * Volatile because submitTask reads it from whichever thread calls it. Once true, tasks are
     * dropped and enqueueEvent throws.
     */
    public volatile boolean shutdown;
    /**
     * Passed to the identifier fetches started in beginInitialization, which receive it as a
     * parameter. isReady sets it to null once its count reaches zero, and until then it keeps
     * isReady false before latchDeadline.
     */
    public CountDownLatch initLatch = null;
    public long latchDeadline = 0;
    /**
     * Open event built by logOpenEvent and held until flushEventQueue wraps the queued events into
     * it and submits it.
     */
    public AlbevexSDKEvent pendingOpenEvent;
    /**
     * Also serves as the lock for pendingOpenEvent and the flushing fields in logOpenEvent,
     * flushEventQueue and enqueueEvent.
     */
    public final ArrayList<AlbevexSDKEvent> eventQueue;
    /**
     * True from logOpenEvent until isReady or stop flushes the queue. While true, flag-4 events
     * are held, and other events are dropped once the dispatcher queue holds 5000 or more.
     */
    public boolean flushing = false;
    public long flushDeadline = 0;
    /**
     * Built by finishInitialization from pendingConfigState. It stays null when no module configs
     * exist, and getModule returns null in that case.
     */
    public List<AlbevexSDKModule> modules = null;

    /**
     * Used only to post runnables to the main thread. A Message sent to it with a what code raises
     * AssertionError.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            throw new AssertionError("Unknown handler message received: " + msg.what);
        }
    };

    /**
     * Sets the static instance first, then builds storage, device info and executors, merges
     * parked listeners and starts any initialization actions. Parked deep links and push tokens
     * are applied here while initialized is still false, so they are only stored;
     * finishInitialization later dispatches them.
     */
    public AlbevexSDKManager(@NonNull AlbevexSDKConfiguration configuration){
        instance = this;
        initializing = false;
        initialized = false;
        Context configContext = configuration.context;
        context = configContext;
        // The cast requires the application context to be an Application; any other type throws
        // ClassCastException here.
        Application app = (Application)configContext.getApplicationContext();
        application = app;
        if(configContext instanceof Activity){
            currentActivity = (Activity)configContext;
        }
        else{
            currentActivity = null;
        }
        appId = configuration.appId;
        // Base64 form of appId and secret from hashCredentials. It is passed to HttpClient and
        // compared in isConfigValid.
        appSecretHash = hashCredentials(appId, configuration.appSecret);
        if(!SdkUtils.isEmpty(configuration.tag)){
            tag = configuration.tag;
        }
        else{
            tag = appId;
        }
        logger = SdkLogger.create(configuration.logLevel);
        if(configuration.callbackExecutor != null){
            callbackExecutor = configuration.callbackExecutor;
        }
        else{
            callbackExecutor = new SdkExecutorService();
        }
        if(configuration.eventExecutor != null){
            eventExecutor = configuration.eventExecutor;
        }
        else{
            eventExecutor = Executors.newSingleThreadExecutor();
        }
        if(configuration.scheduler != null){
            scheduler = configuration.scheduler;
        }
        else{
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        if(configuration.eventFormatter != null){
            eventFormatter = configuration.eventFormatter;
        }
        else{
            eventFormatter = EventFormatter.createDefault();
        }
        if(!SdkUtils.isEmpty(configuration.host)){
            host = configuration.host;
        }
        else{
            host = DEFAULT_EVENT_HOST;
        }
        if(!SdkUtils.isEmpty(configuration.configUrl)){
            configUrl = configuration.configUrl;
        }
        else{
            configUrl = DEFAULT_CONFIG_URL;
        }
        environment = SdkEnvironment.DEFAULT;
        ConnectionFactory connectionFactory = configuration.connectionFactory;
        if(connectionFactory == null){
            connectionFactory = new ConnectionFactory();
        }
        networkClient = new HttpClient(host, appSecretHash, connectionFactory);
        storage = new SdkState.Store(app, environment, tag);
        // Writes a default state when nothing usable is stored. Later reads of storage.get() in
        // this constructor can then rely on a non-null state.
        if(!storage.hasValue() || storage.get() == null){
            storage.set(SdkState.createDefault());
        }
        deviceInfo = DeviceInfo.create(app);
        deviceInfo.setWrapper(configuration.wrapper, configuration.wrapperVersion);
        // With enableCoppa set, IMEI, OAID, advertising id and app set id are all disabled. The
        // kids-app flag disables only advertising id and app set id.
        deviceInfo.setImeiEnabled(configuration.enableImei && !configuration.enableCoppa);
        deviceInfo.setOaidEnabled(configuration.enableOaid && !configuration.enableCoppa);
        deviceInfo.setAdvertisingIdEnabled(!configuration.enablePlayStoreKidsApp && !configuration.enableCoppa);
        deviceInfo.setAppSetIdEnabled(!configuration.enablePlayStoreKidsApp && !configuration.enableCoppa);
        deviceInfo.setFireAdvertisingIdEnabled(fireAdvertisingIdEnabled);
        // Device info is initialized against the stored state, so storage must be ready before
        // this call.
        deviceInfo.initialize(app, logger, storage.get());
        intent = null;
        storeType = configuration.storeType;
        autoStart = configuration.autoStart;
        offline = configuration.offline;
        sendInBackground = configuration.sendInBackground;
        facebookAppId = configuration.facebookAppId;
        instagramAppId = configuration.instagramAppId;
        appleAppId = configuration.appleAppId;
        appleSignInClientId = configuration.appleSignInClientId;
        appleDeveloperTeamId = configuration.appleDeveloperTeamId;
        googlePlayGameServicesProjectId = configuration.googlePlayGameServicesProjectId;
        googlePlayDeveloperAccountId = configuration.googlePlayDeveloperAccountId;
        linkedInAppId = configuration.linkedInAppId;
        qqAppId = configuration.qqAppId;
        weChatAppId = configuration.weChatAppId;
        tikTokAppId = configuration.tikTokAppId;
        snapAppId = configuration.snapAppId;
        maxEventsPerSecond = configuration.maxEventsPerSecond;
        eventTimeoutMs = configuration.eventTimeoutMs;
        if(configuration.eventDispatcher != null){
            eventDispatcher = configuration.eventDispatcher;
        }
        else{
            eventDispatcher = EventDispatcherProvider.Default.create(this);
        }
        // mergeLists with a null target copies the parked entries into a new list, or returns null
        // when none were parked. The static pending lists are then cleared so a later instance
        // does not inherit them.
        lifecycleListeners = mergeLists(pendingLifecycleListeners, null);
        sendEventListeners = mergeLists(pendingSendEventListeners, null);
        deepLinkListeners = mergeLists(pendingDeepLinkListeners, null);
        pushTokenListeners = mergeLists(pendingPushTokenListeners, null);
        pendingLifecycleListeners = null;
        pendingSendEventListeners = null;
        pendingDeepLinkListeners = null;
        pendingPushTokenListeners = null;
        captureDeepLinks = configuration.captureDeepLinks;
        pendingOpenEvent = null;
        eventQueue = new ArrayList<>();
        flushing = false;
        flushDeadline = 0;
        long time = System.currentTimeMillis();
        // Both deadlines start from the same time. isReady can wait for initLatch until 15 s after
        // this point.
        latchDeadline = time + LATCH_WAIT_MS;
        sessionStartTime = time;
        fireAdvertisingIdEnabled = configuration.enableFireAdvertisingId;
        SdkState state = storage.get();
        String storedUserId = state.getUserId();
        // With no stored user id this is treated as a first launch: a random UUID is generated and
        // saved at once, so the next launch finds it and firstOpen becomes false.
        if(SdkUtils.isEmpty(storedUserId)){
            userId = UUID.randomUUID().toString();
            firstOpen = true;
            state.setUserId(userId);
            storage.set(state);
        }
        else{
            userId = storedUserId;
            firstOpen = false;
        }
        cachedSessionInfo = state.getStoredUserInfo();
        // Session state is only read when user info exists; otherwise both cached values stay
        // null.
        if(cachedSessionInfo != null){
            cachedSessionState = state.getStoredSessionState();
        }
        else{
            cachedSessionState = null;
        }
        boolean disabled = state.isDisabled();
        skipLifecycle = disabled;
        shutdownOrOffline = disabled;
        eventsAllowed = state.isEventsAllowed();
        thirdPartySharingEnabled = state.isThirdPartySharingEnabled();
        // Starts as the OR of the two stored flags. updateSharingCombined compares new values
        // against it to decide whether to log a sharing event.
        sharingCombined = eventsAllowed || thirdPartySharingEnabled;
        sdkConfig = state.getSdkConfig();
        if(sdkConfig != null){
            sdkConfigHash = sdkConfig.optString("hash");
        }
        else{
            sdkConfigHash = EMPTY_VALUE;
        }
        started = false;
        appInForeground = true;
        sendingEnabled = true;
        logger.debug("Created Albevex SDK manager for project with tag:%s.", tag);
        installReferrerSource = EMPTY_VALUE;
        installReferrerState = loadInstallReferrerState(INSTALL_REFERRER_STATE_FILE);
        deepLinkUrl = null;
        deepLinkTime = 0;
        pushToken = null;
        customUserId = configuration.customUserId;
        if(customUserId == null){
            customUserId = EMPTY_VALUE;
        }
        // waitConfigId leaves configId empty on purpose. isReady stays false until setConfigId
        // supplies one, while events still record the empty id.
        if(configuration.waitConfigId){
            configId = EMPTY_VALUE;
        }
        else if(!SdkUtils.isEmpty(configuration.configId)){
            configId = configuration.configId;
        }
        else{
            configId = DEFAULT_CONFIG_ID;
        }
        // Actions are copied so changes to the configuration's list do not affect the index walk.
        // They start running right here, on the constructing thread, before beginInitialization.
        pendingConfigActions = configuration.initializationActions;
        if(pendingConfigActions != null){
            pendingConfigActions = new ArrayList<>(pendingConfigActions);
        }
        configActionIndex = 0;
        if(pendingConfigActions != null){
            runConfigAction();
        }
        if(pendingDeepLinkUrl != null){
            handleDeepLink(pendingDeepLinkUrl);
            pendingDeepLinkUrl = null;
        }
        if(pendingPushToken != null){
            setPushTokenValue(pendingPushToken);
            pendingPushToken = null;
        }
        // setIntent runs handleIntentData, which may record a deep link from the intent; it is
        // dispatched later by finishInitialization.
        setIntent(configuration.intent);
        // Holds startup settings until finishInitialization sets it to null. registerModule,
        // excludeModule, addModuleConfig and mergeModuleConfig all dereference it, so they can
        // only run before that point.
        pendingConfigState = new SdkConfigState();
        pendingConfigState.enableCoppa = configuration.enableCoppa;
        pendingConfigState.enableReferrerHuawei = configuration.enableReferrerHuawei;
        pendingConfigState.enableReferrerSamsung = configuration.enableReferrerSamsung;
        pendingConfigState.enableReferrerXiaomi = configuration.enableReferrerXiaomi;
        pendingConfigState.enableReferrerVivo = configuration.enableReferrerVivo;
        pendingConfigState.enableReferrerMeta = configuration.enableReferrerMeta;
        pendingConfigState.disableOnlineSdkConfig = configuration.disableOnlineSdkConfig;
        String[] topicsAPIAdsSdkNames = configuration.topicsAPIAdsSdkNames;
        if(topicsAPIAdsSdkNames != null){
            int length = topicsAPIAdsSdkNames.length;
            pendingConfigState.topicsAdsSdkNames = new String[length];
            // Copies the array element by element, so later changes to the configuration's array
            // are not seen.
            for(int i = 0;i < length;i++){
                pendingConfigState.topicsAdsSdkNames[i] = topicsAPIAdsSdkNames[i];
            }
        }
        else{
            pendingConfigState.topicsAdsSdkNames = null;
        }
        pendingConfigState.excludedModuleNames = null;
        String[] excludedModuleNames = configuration.excludedModuleNames;
        if(excludedModuleNames != null){
            for(String moduleName : excludedModuleNames){
                // Names pass through resolveModuleClassPath so a short name and its full class
                // name match the class paths used by module configs.
                excludeModule(resolveModuleClassPath(moduleName));
            }
        }
        pendingConfigState.moduleConfigs = null;
        List<AlbevexSDKConfiguration.ModuleConfig> moduleConfigs = configuration.moduleConfigs;
        if(moduleConfigs != null){
            final int count = moduleConfigs.size();
            for(int i = 0;i < count;i++){
                AlbevexSDKConfiguration.ModuleConfig moduleInfo = moduleConfigs.get(i);
                if(moduleInfo != null){
                    // Module class paths are resolved as well, so entries may use either a short
                    // name from moduleClassPaths or a full class name.
                    addModuleConfig(resolveModuleClassPath(moduleInfo.classPath), moduleInfo.parameters);
                }
            }
        }
        // Adds the billing module config with no parameters. If an earlier entry has the same
        // class path, finishInitialization keeps that earlier one.
        if(configuration.captureInAppPurchases){
            addModuleConfig(resolveModuleClassPath("GooglePlayBilling"), null);
        }
    }

    public static void initialize(@NonNull AlbevexSDKConfiguration configuration){
        initialize(configuration, null);
    }

    /**
     * A second call made while an instance exists but is not yet initialized reaches
     * beginInitialization, which returns because initializing is set. The listener from that
     * second call is then never notified.
     */
    public static void initialize(@NonNull AlbevexSDKConfiguration configuration, @Nullable InitializationListener listener){
        if(instance == null){
            instance = new AlbevexSDKManager(configuration);
        }
        else if(instance.isInitialized()){
            return;
        }
        instance.beginInitialization(listener);
    }

    public JSONObject getSdkConfig() {
        return sdkConfig;
    }

    public String getSdkConfigString() {
        return sdkConfig == null ? EMPTY_VALUE : SdkUtils.toJSONString(sdkConfig);
    }
    /**
     * Compares by identity, so passing the same Intent object again does nothing. A resumed
     * activity whose intent is unchanged therefore does not handle its deep link twice.
     */
    public void setIntent(Intent intent){
        if(this.intent == intent){
            return;
        }
        logger.debug("Set new intent", tag);
        this.intent = intent;
        handleIntentData();
    }
    public Intent getIntent() {
        return intent;
    }

    public String getHost() {
        return host == null ? EMPTY_VALUE : host;
    }

    public String getConfigUrl() {
        return configUrl == null ? EMPTY_VALUE : configUrl;
    }

    public String getAppId(){
        return appId == null ? EMPTY_VALUE : appId;
    }

    public StoreType getStoreType(){
        return storeType;
    }

    /**
     * Reads the "$imei" device key. It returns EMPTY_VALUE when the key is absent, for example
     * when IMEI collection is disabled.
     */
    public String getIMEI() {
        String imei = deviceInfo.getString("$imei");
        return imei == null ? EMPTY_VALUE : imei;
    }

    public String getFacebookAppId(){
        return facebookAppId == null ? EMPTY_VALUE : facebookAppId;
    }

    public String getInstagramAppId(){
        return instagramAppId == null ? EMPTY_VALUE : instagramAppId;
    }

    public String getAppleAppId(){
        return appleAppId == null ? EMPTY_VALUE : appleAppId;
    }

    public String getAppleSignInClientId(){
        return appleSignInClientId == null ? EMPTY_VALUE : appleSignInClientId;
    }

    public String getAppleDeveloperTeamId(){
        return appleDeveloperTeamId == null ? EMPTY_VALUE : appleDeveloperTeamId;
    }

    public String getGooglePlayGameServicesProjectId(){
        return googlePlayGameServicesProjectId == null ? EMPTY_VALUE : googlePlayGameServicesProjectId;
    }

    public String getGooglePlayDeveloperAccountId(){
        return googlePlayDeveloperAccountId == null ? EMPTY_VALUE : googlePlayDeveloperAccountId;
    }

    public String getLinkedInAppId(){
        return linkedInAppId == null ? EMPTY_VALUE : linkedInAppId;
    }

    public String getQQAppId(){
        return qqAppId == null ? EMPTY_VALUE : qqAppId;
    }

    public String getWeChatAppId(){
        return weChatAppId == null ? EMPTY_VALUE : weChatAppId;
    }

    public String getTikTokAppId(){
        return tikTokAppId == null ? EMPTY_VALUE : tikTokAppId;
    }

    public String getSnapAppId(){
        return snapAppId == null ? EMPTY_VALUE : snapAppId;
    }
    public boolean isInitialized(){
        return initialized;
    }
    public JSONObject getStoredUserInfo(){
        return cachedSessionInfo;
    }
    public String getStoredSessionState(){
        return cachedSessionState;
    }

    /**
     * Posts the storage write to the main thread, so it happens later. It writes user info and
     * session state, using EMPTY_VALUE when configId is null. cachedSessionInfo and
     * cachedSessionState are not updated, so their getters keep the values read at construction.
     */
    public void setPushTokenConfig(JSONObject config, String configId){
        if(config == null){
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SdkState state = storage.get();
                state.setStoredUserInfo(config);
                if(configId != null){
                    state.setStoredSessionState(configId);
                }
                else{
                    state.setStoredSessionState(EMPTY_VALUE);
                }
                storage.set(state);
            }
        });
    }

    /**
     * Returns the first module that is an instance of the given type, in creation order. It
     * returns null before initialization or when no module matches.
     */
    public <T extends AlbevexSDKModule> T getModule(Class<T> moduleType){
        if(!initialized){
            return null;
        }
        List<AlbevexSDKModule> modules = this.modules;
        if(modules == null){
            return null;
        }
        final int len = modules.size();
        for(int i = 0;i < len;i++){
            AlbevexSDKModule module = modules.get(i);
            if(moduleType.isInstance(module)){
                return moduleType.cast(module);
            }
        }
        return null;
    }

    /**
     * Stops on garbage collection. stop does nothing unless initialized.
     */
    @Override
    public void finalize() {
        this.stop();
    }

    /**
     * Requires initialization, no shutdown or offline flag, and no earlier start. The dispatcher
     * is started before refreshSession so the first open event has somewhere to go.
     */
    public void start(){
        if(!initialized){
            return;
        }
        if (shutdownOrOffline){
            return;
        }
        if(started){
            return;
        }
        started = true;
        eventDispatcher.start();
        refreshSession();
        ArrayList<LifecycleListener> listeners = lifecycleListeners;
        if(listeners != null){
            final int size = listeners.size();
            for(int i = 0;i < size;i++){
                lifecycleListeners.get(i).onStart();
            }
        }
    }

    /**
     * The queue is flushed even when not started, so held events and a pending open event are
     * submitted. flushing is cleared first so isReady no longer waits. autoStart is cleared so
     * that a later finishInitialization does not start again.
     */
    public void stop(){
        if(!initialized){
            return;
        }
        flushing = false;
        flushEventQueue();
        if(!started){
            return;
        }
        started = false;
        autoStart = false;
        sessionStartTime = 0;
        ArrayList<LifecycleListener> listeners = lifecycleListeners;
        if(listeners != null){
            final int size = listeners.size();
            for(int i = 0;i < size;i++){
                lifecycleListeners.get(i).onStop();
            }
        }
    }

    /**
     * Sending is recomputed asynchronously, so the dispatcher pause or resume runs on
     * eventExecutor.
     */
    public void setOffline(boolean isOffline){
        if(!initialized){
            return;
        }
        offline = isOffline;
        updateSendingEnabled(false);
    }

    /**
     * Only logs a warning; no data is changed.
     */
    public void gdprForgetMe(){
        if(!initialized){
            return;
        }
        logger.warn("Unsupported feature: gdprForgetMe");
    }

    /**
     * Only logs a warning; thirdPartySharingEnabled is not changed here.
     */
    public void disableThirdPartySharing(){
        if(!initialized){
            return;
        }
        logger.warn("Unsupported feature: disableThirdPartySharing");
    }

    public void enableThirdPartySharing(){
        if(!initialized){
            return;
        }
        logger.warn("Unsupported feature: enableThirdPartySharing");
    }

    public void logThirdPartySharing(ThirdPartySharingSettings settings){
        if(!initialized){
            return;
        }
        logger.warn("Unsupported feature: logThirdPartySharing");
    }

    /**
     * Stops only when a flag-2 event or the stored disabled flag has set shutdownOrOffline while
     * the manager is still started.
     */
    public void stopIfShutdown(){
        if(!initialized){
            return;
        }
        if(shutdownOrOffline && started){
            stop();
        }
    }

    /**
     * Returns without calling the listener when the manager is not initialized or the listener is
     * null.
     */
    public void fetchRemoteConfig(RemoteConfigListener listener){
        if(!initialized){
            return;
        }
        if(listener == null){
            return;
        }
        eventDispatcher.fetchRemoteConfig(listener);
    }

    public void setConfigId(@NonNull String id){
        configId = id;
    }

    public void setCustomUserId(@NonNull String id){
        customUserId = id;
    }

    public String getUserId(){
        return SdkUtils.isEmpty(userId) ? EMPTY_VALUE : userId;
    }

    public String getSessionId(){
        return SdkUtils.isEmpty(sessionId) ? EMPTY_VALUE : sessionId;
    }

    /**
     * Walks through the startup waits. Example: an open event logged at t sets flushDeadline to
     * t+5000, so isReady is false until then. After that it stays false while initLatch still
     * counts and the time is before latchDeadline. Once both waits are over, it flushes the queue
     * and returns true.
     */
    public boolean isReady(){
        if(!initialized){
            return false;
        }
        if(!started){
            return false;
        }
        if(SdkUtils.isEmpty(configId)){
            return false;
        }
        // A latch that reached zero is dropped, so the deadline check below no longer applies.
        if(initLatch != null && initLatch.getCount() == 0){
            initLatch = null;
        }
        if(flushing){
            long time = System.currentTimeMillis();
            if(time < flushDeadline){
                return false;
            }
            if(initLatch != null && time < latchDeadline){
                return false;
            }
            flushing = false;
            flushEventQueue();
        }
        return true;
    }

    /**
     * Adopts the first activity seen when none is tracked, and reads its intent for deep links.
     */
    public void onActivityCreated(@NonNull Activity activity){
        if(currentActivity == null){
            currentActivity = activity;
        }
        setIntent(activity.getIntent());
    }

    public void onActivityStarted(@NonNull Activity activity){}

    /**
     * Only the tracked activity moves the manager to the foreground, so a second activity resuming
     * over it does not count as a foreground change.
     */
    public void onActivityResumed(@NonNull Activity activity){
        if(currentActivity == null){
            currentActivity = activity;
        }
        if(currentActivity == activity && initialized){
            onForeground();
        }
        setIntent(activity.getIntent());
    }

    /**
     * Only the tracked activity moves the manager to the background. The intent is read again
     * because an activity's intent may have been replaced while it was running.
     */
    public void onActivityPaused(@NonNull Activity activity){
        if(currentActivity == activity && initialized){
            onBackground();
        }
        setIntent(activity.getIntent());
    }

    public void onActivityStopped(@NonNull Activity activity){}

    /**
     * Clears tracking for the tracked activity, so the next created or resumed activity becomes
     * current.
     */
    public void onActivityDestroyed(@NonNull Activity activity){
        if(currentActivity == activity){
            currentActivity = null;
        }
    }

    /**
     * Sending is updated before the skip checks, so the foreground state applies even when
     * lifecycle work is skipped. refreshSession may start a new session based on the time since
     * onBackground.
     */
    public void onForeground(){
        appInForeground = true;
        updateSendingEnabled(false);
        if(skipLifecycle){
            return;
        }
        if(!started){
            return;
        }
        refreshSession();
        ArrayList<LifecycleListener> listeners = lifecycleListeners;
        if(listeners != null){
            final int size = listeners.size();
            for(int i = 0;i < size;i++){
                lifecycleListeners.get(i).onResume();
            }
        }
    }

    /**
     * Records the time of going to the background in sessionStartTime, which refreshSession later
     * compares against its timeouts.
     */
    public void onBackground(){
        appInForeground = false;
        updateSendingEnabled(false);
        if(skipLifecycle){
            return;
        }
        if(!started){
            return;
        }
        sessionStartTime = System.currentTimeMillis();
        ArrayList<LifecycleListener> listeners = lifecycleListeners;
        if(listeners != null){
            final int size = listeners.size();
            for(int i = 0;i < size;i++){
                lifecycleListeners.get(i).onPause();
            }
        }
    }

    public void logBootStart(){
        if(!initialized){
            return;
        }
        // Logged with no data and flags 0, so before start it is dropped by enqueueEvent.
        bootStartTime = System.currentTimeMillis();
        log("gjsdk_boot_start");
    }

    public void logBootEnd(){
        if(!initialized){
            return;
        }
        long time = System.currentTimeMillis();
        // Duration from logBootStart to now, in milliseconds. For example, a start at 1000 and an
        // end at 4500 report 3500.
        long totalbootTime = time - bootStartTime;
        JSONObject data;
        try {
            data = LogDataFactory.bootEnd(totalbootTime);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent("gjsdk_boot_end", data, 0);
    }

    public void logLevelStart(int levelId, String levelName){
        if(!initialized){
            return;
        }
        JSONObject data;
        try {
            data = LogDataFactory.level(levelId, levelName);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent("gjsdk_level_attempt", data, 0);
    }

    public void logLevelEnd(int levelId, String levelName, boolean isSuccess){
        if(!initialized){
            return;
        }
        JSONObject data;
        try {
            data = LogDataFactory.level(levelId, levelName);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        // The same level data is reused; only the event name records success or failure.
        logEvent(isSuccess ? "gjsdk_level_complete" : "gjsdk_level_fail", data, 0);
    }

    public void logAdLoad(String adNetwork, AdPlacementType placementType){
        if(!initialized){
            return;
        }
        // The overloads without a placement pass AdPlacement.UNKNOWN.
        logAdLoad(adNetwork, placementType, AdPlacement.UNKNOWN);
    }

    public void logAdLoad(String adNetwork, AdPlacementType placementType, AdPlacement placement){
        if(!initialized){
            return;
        }
        logAdEvent("gjsdk_ad_load", adNetwork, placementType, placement);
    }

    public void logAdClose(String adNetwork, AdPlacementType placementType){
        if(!initialized){
            return;
        }
        logAdClose(adNetwork, placementType, AdPlacement.UNKNOWN);
    }

    public void logAdClose(String adNetwork, AdPlacementType placementType, AdPlacement placement){
        if(!initialized){
            return;
        }
        logAdEvent("gjsdk_ad_close", adNetwork, placementType, placement);
    }

    public void logAdClick(String adNetwork, AdPlacementType placementType){
        if(!initialized){
            return;
        }
        logAdClick(adNetwork, placementType, AdPlacement.UNKNOWN);
    }

    public void logAdClick(String adNetwork, AdPlacementType placementType, AdPlacement placement){
        if(!initialized){
            return;
        }
        logAdEvent("gjsdk_ad_click", adNetwork, placementType, placement);
    }

    public void logAdImpression(String adNetwork, AdPlacementType placementType){
        if(!initialized){
            return;
        }
        logAdImpression(adNetwork, placementType, AdPlacement.UNKNOWN);
    }

    public void logAdImpression(String adNetwork, AdPlacementType placementType, AdPlacement placement){
        if(!initialized){
            return;
        }
        logAdEvent("gjsdk_ad_impression", adNetwork, placementType, placement);
    }

    /**
     * Reports the outcome as the string "success" or "failed", together with storeType.
     */
    public void logIAPInitialization(boolean isSuccess){
        if(!initialized){
            return;
        }
        JSONObject data;
        try {
            data = LogDataFactory.iapInitialization(isSuccess ? "success" : "failed", storeType);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent("gjsdk_iap_initialization", data, 0);
    }

    public void logIAPRestorePurchase(){
        if(!initialized){
            return;
        }
        JSONObject data;
        try {
            data = LogDataFactory.iapRestorePurchase(storeType);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent("gjsdk_iap_restore_purchase", data, 0);
    }

    public void logIAPResult(String sku,
                             double price,
                             int quantity,
                             String transactionId,
                             boolean isSuccess){
        if(!initialized){
            return;
        }
        // The event name records success or failure, and LogDataFactory.iapResult adds storeType
        // to the data.
        logIapEvent(
                isSuccess ? "gjsdk_iap_success_payment" : "gjsdk_iap_fail_payment",
                sku,
                price,
                quantity,
                transactionId);
    }

    public void logIAPReceipt_Apple(String receipt){
        if(!initialized){
            return;
        }
        // Each receipt method builds its own fields and then logIapReceipt adds a "type" naming
        // the store format before logging one receipt event.
        JSONObject data = new JSONObject();
        try {
            LogDataFactory.put(data, "receipt", receipt);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logIapReceipt("apple", data);
    }

    public void logIAPReceipt_Google(String data, String signature){
        if(!initialized){
            return;
        }
        JSONObject receipt;
        try {
            receipt = new JSONObject();
            LogDataFactory.put(receipt, "data", data);
            LogDataFactory.put(receipt, "signature", signature);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logIapReceipt("google", receipt);
    }

    public void logIAPReceipt_Amazon(String userId, String receiptId){
        if(!initialized){
            return;
        }
        JSONObject receipt;
        try {
            receipt = new JSONObject();
            LogDataFactory.put(receipt, "userId", userId);
            LogDataFactory.put(receipt, "receiptId", receiptId);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logIapReceipt("amazon", receipt);
    }

    public void logIAPReceipt_Roku(String transactionId){
        if(!initialized){
            return;
        }
        JSONObject data = new JSONObject();
        try {
            LogDataFactory.put(data, "transactionId", transactionId);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logIapReceipt("roku", data);
    }

    public void logIAPReceipt_Windows(String receipt){
        if(!initialized){
            return;
        }
        JSONObject data = new JSONObject();
        try {
            LogDataFactory.put(data, "receipt", receipt);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logIapReceipt("windows", data);
    }

    public void logIAPReceipt_Facebook(String receipt){
        if(!initialized){
            return;
        }
        JSONObject data = new JSONObject();
        try {
            LogDataFactory.put(data, "receipt", receipt);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logIapReceipt("facebook", data);
    }

    public void logIAPReceipt_Unity(String receipt){
        if(!initialized){
            return;
        }
        JSONObject data = new JSONObject();
        try {
            LogDataFactory.put(data, "receipt", receipt);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logIapReceipt("unity", data);
    }

    public void logIAPReceipt_AppStoreServer(String transactionId){
        if(!initialized){
            return;
        }
        JSONObject data = new JSONObject();
        try {
            LogDataFactory.put(data, "transactionId", transactionId);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logIapReceipt("appStoreServer", data);
    }

    public void logIAPReceipt_GooglePlayProduct(String productId, String token){
        if(!initialized){
            return;
        }
        JSONObject receipt;
        try {
            receipt = new JSONObject();
            // Uses the "$bundle_id" device key as the package name. The product, subscription and
            // v2 variants differ only in their id keys.
            LogDataFactory.put(receipt, "packageName", deviceInfo.getString("$bundle_id"));
            LogDataFactory.put(receipt, "productId", productId);
            LogDataFactory.put(receipt, "token", token);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logIapReceipt("googlePlayProduct", receipt);
    }

    public void logIAPReceipt_GooglePlaySubscription(String subscriptionId, String token){
        if(!initialized){
            return;
        }
        JSONObject receipt;
        try {
            receipt = new JSONObject();
            LogDataFactory.put(receipt, "packageName", deviceInfo.getString("$bundle_id"));
            LogDataFactory.put(receipt, "subscriptionId", subscriptionId);
            LogDataFactory.put(receipt, "token", token);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logIapReceipt("googlePlaySubscription", receipt);
    }

    public void logIAPReceipt_GooglePlaySubscriptionv2(String token){
        if(!initialized){
            return;
        }
        JSONObject receipt;
        try {
            receipt = new JSONObject();
            LogDataFactory.put(receipt, "packageName", deviceInfo.getString("$bundle_id"));
            LogDataFactory.put(receipt, "token", token);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logIapReceipt("googlePlaySubscriptionv2", receipt);
    }

    public void logUpdateApp(String currentVersion){
        if(!initialized){
            return;
        }
        JSONObject data;
        try {
            // Pairs the "$build_version" device key with the version string supplied by the
            // caller.
            data = LogDataFactory.updateApp(deviceInfo.getString("$build_version"), currentVersion);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent("gjsdk_update_click", data, 0);
    }

    public void logRateApp(){
        if(!initialized){
            return;
        }
        JSONObject data;
        try {
            data = LogDataFactory.storeRating(storeType);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent("gjsdk_store_rating_click", data, 0);
    }

    public void logLocation(double latitude, double longitude){
        if(!initialized){
            return;
        }
        JSONObject data;
        try {
            data = LogDataFactory.location(latitude, longitude);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent("gjsdk_location", data, 0);
    }

    public void logFacebookLink(String accountId){
        if(!initialized){
            return;
        }
        // Falls back to "N/A" when no application id is configured. The provider-specific link
        // methods below follow the same pattern.
        logAccountLink(accountId, "facebook", SdkUtils.isEmpty(facebookAppId) ? "N/A" : facebookAppId);
    }

    public void logFacebookUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("facebook");
    }

    public void logInstagramLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "instagram", SdkUtils.isEmpty(instagramAppId) ? "N/A" : instagramAppId);
    }

    public void logInstagramUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("instagram");
    }

    public void logAppleLink(String accountId){
        if(!initialized){
            return;
        }
        // Prefers appleSignInClientId over the bundle id when it is set, and uses "N/A" if both
        // are empty.
        String appId = deviceInfo.getString("$bundle_id");
        if(!SdkUtils.isEmpty(appleSignInClientId)){
            appId = appleSignInClientId;
        }
        logAccountLink(accountId, "apple", SdkUtils.isEmpty(appId) ? "N/A" : appId);
    }

    public void logAppleUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("apple");
    }

    public void logAppleGameCenterLink(String accountId){
        if(!initialized){
            return;
        }
        String bundleId = deviceInfo.getString("$bundle_id");
        // Uses the bundle id with party "game". The team variant below uses the team id with party
        // "developer".
        logAccountLink(accountId, "game_center", SdkUtils.isEmpty(bundleId) ? "N/A" : bundleId, "game");
    }

    public void logAppleGameCenterTeamLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "game_center", SdkUtils.isEmpty(appleDeveloperTeamId) ? "N/A" : appleDeveloperTeamId, "developer");
    }

    public void logAppleGameCenterUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("game_center");
    }

    public void logGoogleLink(String accountId){
        if(!initialized){
            return;
        }
        // No application id is available for this provider, so the two-argument form passes null
        // for both application id and party.
        logAccountLink(accountId, "google");
    }

    public void logGoogleUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("google");
    }

    public void logGooglePlayGameServicesLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "play_game_services", SdkUtils.isEmpty(googlePlayGameServicesProjectId) ? "N/A" : googlePlayGameServicesProjectId, "game");
    }

    public void logGooglePlayGameServicesDeveloperLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "play_game_services", SdkUtils.isEmpty(googlePlayDeveloperAccountId) ? "N/A" : googlePlayDeveloperAccountId, "developer");
    }

    public void logGooglePlayGameServicesUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("play_game_services");
    }

    public void logLinkedInLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "linkedin", SdkUtils.isEmpty(linkedInAppId) ? "N/A" : linkedInAppId);
    }

    public void logLinkedInUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("linkedin");
    }

    public void logMeetupLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "meetup");
    }

    public void logMeetupUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("meetup");
    }

    public void logGitHubLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "github");
    }

    public void logGitHubUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("github");
    }

    public void logDiscordLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "discord");
    }

    public void logDiscordUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("discord");
    }

    public void logTwitterLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "twitter");
    }

    public void logTwitterUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("twitter");
    }

    public void logSpotifyLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "spotify");
    }

    public void logSpotifyUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("spotify");
    }

    public void logMicrosoftLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "microsoft");
    }

    public void logMicrosoftUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("microsoft");
    }

    public void logLINELink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "line");
    }

    public void logLINEUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("line");
    }

    public void logVKLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "vk");
    }

    public void logVKUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("vk");
    }

    public void logQQLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "qq", SdkUtils.isEmpty(qqAppId) ? "N/A" : qqAppId);
    }

    /**
     * The union variant omits the application id, unlike logQQLink.
     */
    public void logQQUnionLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "qq");
    }

    public void logQQUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("qq");
    }

    public void logWeChatLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "wechat", SdkUtils.isEmpty(weChatAppId) ? "N/A" : weChatAppId);
    }

    public void logWeChatUnionLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "wechat");
    }

    public void logWeChatUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("wechat");
    }

    public void logTikTokLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "tiktok", SdkUtils.isEmpty(tikTokAppId) ? "N/A" : tikTokAppId);
    }

    public void logTikTokUnionLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "tiktok");
    }

    public void logTikTokUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("tiktok");
    }

    public void logWeiboLink(String accountId){
        if(!initialized){
            return;
        }
        logAccountLink(accountId, "weibo");
    }

    public void logWeiboUnlink(){
        if(!initialized){
            return;
        }
        logAccountUnlink("weibo");
    }

    /**
     * All overloads reach logAccountEvent; missing application id and party are passed as null.
     */
    public void logAccountLink(String accountId, String provider){
        if(!initialized){
            return;
        }
        logAccountEvent("gjsdk_account_link", accountId, provider, null, null);
    }

    public void logAccountLink(String accountId, String provider, String applicationId){
        if(!initialized){
            return;
        }
        logAccountEvent("gjsdk_account_link", accountId, provider, applicationId, null);
    }

    public void logAccountLink(String accountId, String provider, String applicationId, String party){
        if(!initialized){
            return;
        }
        logAccountEvent("gjsdk_account_link", accountId, provider, applicationId, party);
    }

    /**
     * Unlink events carry only the provider; the account id and application id are null.
     */
    public void logAccountUnlink(String provider){
        if(!initialized){
            return;
        }
        logAccountEvent("gjsdk_account_unlink", null, provider, null, null);
    }

    /**
     * A countryCode of zero or below, or an empty number, is ignored without logging anything.
     * Otherwise both values go into one "phone" user-info event.
     */
    public void addUserPhoneNumber(int countryCode, String phoneNumber){
        if(!initialized){
            return;
        }
        if(countryCode <= 0){
            return;
        }
        if(SdkUtils.isEmpty(phoneNumber)){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("country_code", countryCode);
        data.put("number", phoneNumber);
        logUserInfoEvent("gjsdk_user_info_add", "phone", data);
    }

    public void removeUserPhoneNumber(int countryCode, String phoneNumber){
        if(!initialized){
            return;
        }
        if(countryCode <= 0){
            return;
        }
        if(SdkUtils.isEmpty(phoneNumber)){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("country_code", countryCode);
        data.put("number", phoneNumber);
        logUserInfoEvent("gjsdk_user_info_remove", "phone", data);
    }

    public void addUserEmail(String email){
        if(!initialized){
            return;
        }
        if(SdkUtils.isEmpty(email)){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("email", email);
        logUserInfoEvent("gjsdk_user_info_add", "email", data);
    }

    public void removeUserEmail(String email){
        if(!initialized){
            return;
        }
        if(SdkUtils.isEmpty(email)){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("email", email);
        logUserInfoEvent("gjsdk_user_info_remove", "email", data);
    }

    public void setUserName(String firstName, String lastName){
        if(!initialized){
            return;
        }
        // At least one name is required, and only the non-empty parts become keys. For example,
        // ("", "Lee") gives {last_name:"Lee"}.
        if(SdkUtils.isEmpty(firstName) && SdkUtils.isEmpty(lastName)){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        if(!SdkUtils.isEmpty(firstName)){
            data.put("first_name", firstName);
        }
        if(!SdkUtils.isEmpty(lastName)){
            data.put("last_name", lastName);
        }
        logUserInfoEvent("gjsdk_user_info_set", "name", data);
    }

    public void setUserCity(String city){
        if(!initialized){
            return;
        }
        if(SdkUtils.isEmpty(city)){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("city", city);
        logUserInfoEvent("gjsdk_user_info_set", "city", data);
    }

    public void setUserState(String state){
        if(!initialized){
            return;
        }
        if(SdkUtils.isEmpty(state)){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("state", state);
        logUserInfoEvent("gjsdk_user_info_set", "state", data);
    }

    public void setUserCountry(String country){
        if(!initialized){
            return;
        }
        if(SdkUtils.isEmpty(country)){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("country", country);
        logUserInfoEvent("gjsdk_user_info_set", "country", data);
    }

    public void setUserZipCode(String zipCode){
        if(!initialized){
            return;
        }
        if(SdkUtils.isEmpty(zipCode)){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("zip", zipCode);
        logUserInfoEvent("gjsdk_user_info_set", "zip", data);
    }

    /**
     * The three date-of-birth methods all log property "dob" with different key sets: day, month
     * and year; day and month; or year alone. Each value must be positive.
     */
    public void setUserDateOfBirth(int day, int month, int year){
        if(!initialized){
            return;
        }
        if(day <= 0 || month <= 0 || year <= 0){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("day", day);
        data.put("month", month);
        data.put("year", year);
        logUserInfoEvent("gjsdk_user_info_set", "dob", data);
    }

    public void setUserDateOfBirth(int day, int month){
        if(!initialized){
            return;
        }
        if(day <= 0 || month <= 0){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("day", day);
        data.put("month", month);
        logUserInfoEvent("gjsdk_user_info_set", "dob", data);
    }

    public void setUserYearOfBirth(int year){
        if(!initialized){
            return;
        }
        if(year <= 0){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("year", year);
        logUserInfoEvent("gjsdk_user_info_set", "dob", data);
    }

    public void setUserGender(UserGender value){
        if(!initialized){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        // The enum is turned into its logged form by LogDataFactory.gender; no null check is made
        // here.
        data.put("gender", LogDataFactory.gender(value));
        logUserInfoEvent("gjsdk_user_info_set", "gender", data);
    }

    public void logWalletLink(String accountId){
        if(!initialized){
            return;
        }
        // The one-argument wallet methods default the network to "ethereum".
        logWalletLink(accountId, "ethereum");
    }

    public void logWalletLink(String accountId, String network){
        if(!initialized){
            return;
        }
        logPairEvent("gjsdk_account_link_wallet", accountId, network);
    }

    public void logWalletUnlink(String accountId){
        if(!initialized){
            return;
        }
        logWalletUnlink(accountId, "ethereum");
    }

    public void logWalletUnlink(String accountId, String network){
        if(!initialized){
            return;
        }
        logPairEvent("gjsdk_account_unlink_wallet", accountId, network);
    }

    public void logCryptoPayment(String receiver, double amount, int decimal){
        if(!initialized){
            return;
        }
        // Defaults to currency "ETH" on network "ethereum"; the four-argument form defaults only
        // the network.
        logCryptoPayment(receiver, amount, decimal, "ETH", "ethereum");
    }

    public void logCryptoPayment(String receiver, double amount, int decimal, String currency){
        if(!initialized){
            return;
        }
        logCryptoPayment(receiver, amount, decimal, currency, "ethereum");
    }

    public void logCryptoPayment(String receiver, double amount, int decimal, String currency, String network){
        if(!initialized){
            return;
        }
        JSONObject data;
        try {
            data = LogDataFactory.cryptoPayment(receiver, amount, decimal, currency, network);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent("gjsdk_crypto_payment", data, 0);
    }

    public void logAdRevenue(String provider, double value, String currency){
        if(!initialized){
            return;
        }
        // Shorter overloads pass null for eventId and payload.
        logAdRevenue(provider, value, currency, null, null);
    }

    public void logAdRevenue(String provider, double value, String currency, @Nullable String eventId){
        if(!initialized){
            return;
        }
        logAdRevenue(provider, value, currency, eventId, null);
    }

    public void logAdRevenue(String provider, double value, String currency, @Nullable String eventId, @Nullable JSONObject payload){
        if(!initialized){
            return;
        }
        JSONObject data;
        try {
            data = LogDataFactory.adRevenue(provider, value, currency, eventId, payload);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent("gjsdk_ad_revenue", data, 0);
    }

    /**
     * Writes versionName and versionCode into the tag's shared preferences. apply writes
     * asynchronously. Unlike most methods, this does not check initialization.
     */
    public void saveVersionInfo(){
        PackageInfo info = getPackageInfo(application);
        String version = info.versionName;
        int build = info.versionCode;
        SharedPreferences.Editor editor = SdkUtils.getSharedPreferences(application, tag).edit();
        editor.putString(KEY_VERSION, version);
        editor.putInt(KEY_BUILD, build);
        editor.apply();
    }

    public void postToMain(Runnable runnable){
        mainHandler.post(runnable);
    }

    /**
     * Silently drops the task after shutdown. The task runs later on eventExecutor through
     * runTask.
     */
    public void submitTask(DispatchMessage task){
        if(shutdown){
            return;
        }
        eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                runTask(task);
            }
        });
    }

    public void log(@NonNull String eventName){
        if(!initialized){
            return;
        }
        // The shorter log overloads default flags to 0, so their events are dropped before start
        // unless a flag allows otherwise.
        log(eventName, 0);
    }

    public void log(@NonNull String eventName, int flags){
        if(!initialized){
            return;
        }
        logEvent(eventName, null, flags);
    }

    public void logWithInt(@NonNull String eventName, int value){
        if(!initialized){
            return;
        }
        logWithInt(eventName, value, 0);
    }

    public void logWithInt(@NonNull String eventName, int value, int flags){
        if(!initialized){
            return;
        }
        // SdkUtils.toJSON wraps the raw value into the event's JSON value; the String, Map and
        // JSON variants follow the same path.
        logEvent(eventName, SdkUtils.toJSON(value), flags);
    }

    public void logWithString(@NonNull String eventName, @Nullable String value){
        if(!initialized){
            return;
        }
        logWithString(eventName, value, 0);
    }

    public void logWithString(@NonNull String eventName, @Nullable String value, int flags){
        if(!initialized){
            return;
        }
        logEvent(eventName, SdkUtils.toJSON(value), flags);
    }

    public void logWithMap(@NonNull String eventName, @Nullable Map<String, String> value){
        if(!initialized){
            return;
        }
        logWithMap(eventName, value, 0);
    }

    public void logWithMap(@NonNull String eventName, @Nullable Map<String, String> value, int flags){
        if(!initialized){
            return;
        }
        logEvent(eventName, SdkUtils.toJSON(value), flags);
    }

    public void logWithJSON(@NonNull String eventName, @Nullable JSONObject value){
        if(!initialized){
            return;
        }
        logWithJSON(eventName, value, 0);
    }

    public void logWithJSON(@NonNull String eventName, @Nullable JSONObject value, int flags){
        if(!initialized){
            return;
        }
        logEvent(eventName, value, flags);
    }

    /**
     * Goes through enqueueEvent, which throws after shutdown or for an empty name, unlike the
     * silent early returns elsewhere.
     */
    public void log(@NonNull AlbevexSDKEvent event){
        if(!initialized){
            return;
        }
        enqueueEvent(event);
    }

    /**
     * Only notifies send-event listeners and sends nothing. Without listeners it returns before
     * parsing, and malformed JSON becomes null, which notifySendEventListeners ignores.
     */
    public void logJson(String eventJson){
        if(!initialized){
            return;
        }
        ArrayList<SendEventListener> listeners = sendEventListeners;
        if(listeners == null || listeners.isEmpty()){
            return;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(eventJson);
        }
        catch (Exception e){}
        notifySendEventListeners(json);
    }

    public void flush(){
        if(!initialized){
            return;
        }
        if(!started){
            return;
        }
        // Throws after shutdown, while submitTask alone would drop the task silently.
        if(shutdown){
            throw new IllegalStateException("Cannot enqueue messages after client is shutdown.");
        }
        submitTask(DispatchMessage.FLUSH);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public Application getApplication() {
        return application;
    }

    public Context getContext() {
        return context;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(@NonNull Activity activity) {
        currentActivity = activity;
    }

    public SdkLogger getLogger(){
        return logger;
    }

    public SdkLogger getLogger(String tag){
        return logger.withTag(tag);
    }

    /**
     * Requires a started manager. It clears the tag's properties key, replaces stored state with
     * defaults, deletes the referrer file and then asks the dispatcher to reset. In-memory fields
     * such as userId and sessionId keep their values.
     */
    public void reset(){
        if(!initialized){
            return;
        }
        if(!started){
            return;
        }
        SharedPreferences.Editor prefs = SdkUtils.getSharedPreferences(application, tag).edit();
        prefs.remove(KEY_PROPERTIES + "-" + tag);
        prefs.apply();
        storage.delete();
        storage.set(SdkState.createDefault());
        application.deleteFile(INSTALL_REFERRER_STATE_FILE);
        submitTask(DispatchMessage.RESET);
    }

    /**
     * The static references and parked data are cleared even on repeat calls; only the executor
     * and callback teardown is guarded by the shutdown flag.
     */
    public void shutdown(){
        instance = null;
        pendingDeepLinkUrl = null;
        pendingPushToken = null;
        pendingLifecycleListeners = null;
        pendingSendEventListeners = null;
        pendingDeepLinkListeners = null;
        pendingPushTokenListeners = null;
        if(shutdown){
            return;
        }
        if(activityCallbacks != null){
            application.unregisterActivityLifecycleCallbacks(activityCallbacks);
            activityCallbacks = null;
        }
        eventExecutor.shutdown();
        // A caller-supplied executor of another type is left running.
        if(callbackExecutor instanceof SdkExecutorService) {
            callbackExecutor.shutdown();
        }
        shutdown = true;
    }

    public static boolean hasInstance(){
        return instance != null;
    }

    public static AlbevexSDKManager getInstance() {
        return instance;
    }

    public static String getVersion() {
        return "0.0.15-android";
    }

    /**
     * Reads the intent's data URI only when capturing is enabled. Any non-null URI goes through
     * the same skip check as an explicit deep link.
     */
    public final void handleIntentData(){
        if(intent == null){
            return;
        }
        if(captureDeepLinks){
            Uri deepLink = intent.getData();
            if(deepLink != null) {
                handleDeepLink(deepLink);
            }
        }
    }

    public final Uri getDeepLink(){
        return deepLinkUrl;
    }

    public final String getPushTokenValue(){
        return pushToken == null ? EMPTY_VALUE : pushToken;
    }

    /**
     * Executes on the calling thread and logs the elapsed nanoseconds for debugging.
     */
    public void runTask(DispatchMessage task){
        long start = System.nanoTime();
        task.execute(eventDispatcher);
        long elapsed = System.nanoTime() - start;
        logger.debug("Ran %s in %d ns.", task, elapsed);
    }

    /**
     * Runs on eventExecutor after submitEvent. The record then moves to the main thread through
     * runEvent, so dispatcher work for events happens on the main looper.
     */
    public final void onEventCreated(EventRecord record){
        logger.verbose("Created event %s.", record);
        runEvent(record);
    }

    public final void runEvent(EventRecord record){
        logger.verbose("Running event %s.", record);
        mainHandler.post(()->
                runTask(DispatchMessage.forEvent(record)));
    }

    /**
     * A module entry without a "platforms" array is treated as not allowed, so every registration
     * must list its platforms explicitly.
     */
    public final boolean isPlatformAllowed(@NonNull JSONObject data, @NonNull String osString){
        JSONArray platforms = data.optJSONArray("platforms");
        if(platforms == null){
            return false;
        }
        final int len = platforms.length();
        for(int i = 0;i < len;i++){
            String os = platforms.optString(i);
            if(osString.equals(os)){
                return true;
            }
        }
        return false;
    }

    /**
     * A matching excluded platform always excludes. Wrapper exclusions are checked only when the
     * device reports a non-empty wrapper.
     */
    public final boolean isModuleExcluded(@NonNull JSONObject data, @NonNull String osString, @Nullable String wrapperString){
        JSONArray excludedPlatforms = data.optJSONArray("excludedPlatforms");
        if(excludedPlatforms != null) {
            int len = excludedPlatforms.length();
            for (int i = 0; i < len; i++) {
                String os = excludedPlatforms.optString(i);
                if (osString.equals(os)) {
                    return true;
                }
            }
        }
        if(SdkUtils.isEmpty(wrapperString)){
            return false;
        }
        JSONArray excludedWrappers = data.optJSONArray("excludedWrappers");
        if(excludedWrappers != null){
            final int len = excludedWrappers.length();
            for(int i = 0; i < len; i++){
                String wrapper = excludedWrappers.optString(i);
                if(wrapperString.equals(wrapper)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: {type:"Custom", platforms:[os], key:"v"} resolves to class path "Custom" and yields
     * the parameter object {key:"v"}. If an earlier config for "Custom" exists, the two parameter
     * objects are merged; otherwise a new config is added.
     */
    public final void registerModule(@NonNull JSONObject data, @NonNull String osString, @Nullable String wrapperString){
        String type = data.optString("type");
        if(SdkUtils.isEmpty(type)){
            return;
        }
        String classPath = resolveModuleClassPath(type);
        if(SdkUtils.isEmpty(classPath)){
            return;
        }
        // Exclusion is checked before platform support, so an exclusion is recorded even for
        // entries that list other platforms. It also removes configs for that class that were
        // given locally.
        if(isModuleExcluded(data, osString, wrapperString)){
            excludeModule(classPath);
            return;
        }
        if(!isPlatformAllowed(data, osString)){
            return;
        }
        int existingIndex = -1;
        List<AlbevexSDKConfiguration.ModuleConfig> moduleInfos = pendingConfigState.moduleConfigs;
        if(moduleInfos != null){
            final int count = moduleInfos.size();
            for(int i = 0;i < count;i++){
                if(classPath.equals(pendingConfigState.moduleConfigs.get(i).classPath)){
                    existingIndex = i;
                    break;
                }
            }
        }
        // Copies every key except the routing keys, so the module receives only its own settings.
        JSONObject parameter = new JSONObject();
        Iterator<String> iter = data.keys();
        while (iter.hasNext()){
            String key = iter.next();
            if(key.equals("type") || key.equals("platforms") || key.equals("excludedPlatforms") || key.equals("excludedWrappers")){
                continue;
            }
            Object value = data.opt(key);
            if(value == null){
                continue;
            }
            try {
                parameter.put(key, value);
            } catch (JSONException e) {}
        }
        if(existingIndex == -1){
            addModuleConfig(classPath, parameter);
        }
        else{
            mergeModuleConfig(existingIndex, parameter);
        }
    }

    public final void excludeModule(@Nullable String classPath){
        if(SdkUtils.isEmpty(classPath)){
            return;
        }
        if(pendingConfigState.excludedModuleNames == null){
            pendingConfigState.excludedModuleNames = new HashSet<>();
        }
        pendingConfigState.excludedModuleNames.add(classPath);
    }

    /**
     * Appends without a duplicate check; finishInitialization later keeps only the first config
     * for each class path.
     */
    public final void addModuleConfig(@Nullable String classPath, @Nullable JSONObject parameter){
        if(SdkUtils.isEmpty(classPath)){
            return;
        }
        if(pendingConfigState.moduleConfigs == null){
            pendingConfigState.moduleConfigs = new ArrayList<>();
        }
        AlbevexSDKConfiguration.ModuleConfig moduleInfo = new AlbevexSDKConfiguration.ModuleConfig(classPath, parameter);
        pendingConfigState.moduleConfigs.add(moduleInfo);
    }

    /**
     * Ignores a null parameter and an out-of-range index. A config without parameters gets an
     * empty object before the merge.
     */
    public final void mergeModuleConfig(int index, @Nullable JSONObject parameter){
        if(parameter == null){
            return;
        }
        List<AlbevexSDKConfiguration.ModuleConfig> moduleInfos = pendingConfigState.moduleConfigs;
        if(moduleInfos == null){
            return;
        }
        if(index >= 0 && index < moduleInfos.size()){
            AlbevexSDKConfiguration.ModuleConfig moduleInfo = pendingConfigState.moduleConfigs.get(index);
            if(moduleInfo.parameters == null){
                moduleInfo.parameters = new JSONObject();
            }
            SdkUtils.merge(moduleInfo.parameters, parameter);
        }
    }

    /**
     * Returns the mapped class path for a known short name and the name itself otherwise; an empty
     * input gives null.
     */
    public final String resolveModuleClassPath(@NonNull String type){
        if(SdkUtils.isEmpty(type)){
            return null;
        }
        String classPath;
        if(moduleClassPaths.containsKey(type)){
            classPath = moduleClassPaths.get(type);
        }
        else{
            classPath = type;
        }
        return classPath;
    }

    /**
     * Created through a no-argument constructor by reflection. A missing class, or a type that is
     * not a AlbevexSDKModule, yields null.
     */
    public final AlbevexSDKModule instantiateModule(@NonNull String classPath){
        Object module = ReflectionUtils.newInstance(classPath, null, new Object[0]);
        if(module == null){
            return null;
        }
        if(!(module instanceof AlbevexSDKModule)){
            return null;
        }
        return (AlbevexSDKModule)module;
    }

    /**
     * Passes the config's parameters to the module's initialize. createModule below passes a
     * parameter object built without arguments.
     */
    public final AlbevexSDKModule createModuleWithConfig(@NonNull String classPath, @NonNull JSONObject parameters){
        AlbevexSDKModule module = instantiateModule(classPath);
        if(module == null){
            return module;
        }
        module.initialize(this, new AlbevexSDKModuleInitializationParameters(parameters));
        return module;
    }

    public final AlbevexSDKModule createModule(@NonNull String classPath){
        AlbevexSDKModule module = instantiateModule(classPath);
        if(module == null){
            return module;
        }
        module.initialize(this, new AlbevexSDKModuleInitializationParameters());
        return module;
    }

    /**
     * Logs the deep link with flag 4, so a link arriving around an open event rides along with it.
     * Listeners then receive the URL as a string. deepLinkUrl must be non-null here.
     */
    public final void dispatchDeepLink(){
        JSONObject data;
        try {
            data = LogDataFactory.deepLink(deepLinkUrl, deepLinkTime);
        } catch(Exception e){
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent("gjsdk_deep_link", data, 4);
        ArrayList<DeepLinkListener> listeners = deepLinkListeners;
        if(listeners != null){
            final int size = listeners.size();
            for(int i = 0;i < size;i++){
                deepLinkListeners.get(i).onSetDeepLink(deepLinkUrl.toString());
            }
        }
    }

    /**
     * A referrer counts only when its installReferrer string is non-null and non-empty.
     */
    public final boolean hasInstallReferrer(ReferrerDetails referrerDetails){
        if(referrerDetails == null){
            return false;
        }
        String referrer = referrerDetails.installReferrer;
        if(referrer == null){
            return false;
        }
        return !referrer.isEmpty();
    }

    /**
     * Deduplicates by details and source, so repeated callbacks from a client log only once. The
     * state is saved before the event is logged, so a restart does not log the same referrer
     * again.
     */
    public final void handleInstallReferrer(ReferrerDetails referrerDetails, String source){
        if(!hasInstallReferrer(referrerDetails)){
            return;
        }
        if(installReferrerState == null){
            logger.warn("Null install referrer state");
            return;
        }
        boolean exists = installReferrerState.contains(referrerDetails, source);
        if(exists){
            return;
        }
        installReferrerState.add(referrerDetails, source);
        installReferrerSource = source;
        saveInstallReferrerState(installReferrerState, INSTALL_REFERRER_STATE_FILE);
        logInstallReferrer();
    }

    public final void logInstallReferrer(){
        JSONObject data;
        try {
            data = LogDataFactory.installReferrer(installReferrerState, installReferrerSource);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent("gjsdk_install_referrer", data, 4);
    }

    /**
     * Any read failure is logged and replaced by a fresh empty state. The caller therefore never
     * receives null.
     */
    public final InstallReferrerState loadInstallReferrerState(String filename){
        InstallReferrerState value;
        try {
            value = SdkUtils.readObject(application, filename, InstallReferrerState.class);
            if(value != null){
                logger.debug("Read install referrer state: %s", value.toString());
            }
        }
        catch (Exception e) {
            logger.error(e, "Failed to read %s file", filename);
            value = null;
        }
        if(value == null){
            value = new InstallReferrerState();
        }
        return value;
    }

    /**
     * Locks on the class so writes from different referrer callbacks to the same file do not
     * interleave.
     */
    public final void saveInstallReferrerState(final InstallReferrerState state, String filename){
        synchronized (InstallReferrerState.class) {
            if(state != null) {
                SdkUtils.writeObject(state, application, filename);
            }
        }
    }

    /**
     * Example: with sessionStartTime at 0 after stop, any later call exceeds both thresholds, so
     * identifiers are refetched, a new session id is made and an open event is logged. On the
     * first call, sessionId is empty, so a session starts even when elapsed is small.
     */
    public final void refreshSession(){
        boolean isFirstSession = SdkUtils.isEmpty(sessionId);
        long time = System.currentTimeMillis();
        long elapsed = time - sessionStartTime;
        if(elapsed > RESUME_REFRESH_MS){
            deviceInfo.fetchAdvertisingId(application, logger, null);
            if(deviceInfo.isOaidEnabled()) {
                deviceInfo.fetchOaid(application, logger, null);
            }
        }
        if(isFirstSession || elapsed > SESSION_TIMEOUT_MS){
            sessionStartTime = time;
            sessionId = UUID.randomUUID().toString();
            deviceInfo.refresh(application);
            logOpenEvent();
        }
        if(isFirstSession || elapsed > RESUME_REFRESH_MS) {
            if (installReferrerGoogleClient != null) {
                installReferrerGoogleClient.refresh();
            }
            if (huaweiReferrerClient != null) {
                huaweiReferrerClient.refresh();
            }
            if (samsungReferrerClient != null) {
                samsungReferrerClient.refresh();
            }
            if (xiaomiReferrerClient != null) {
                xiaomiReferrerClient.refresh();
            }
            if (vivoReferrerClient != null) {
                vivoReferrerClient.refresh();
            }
            if (metaReferrerClient != null) {
                metaReferrerClient.refresh();
            }
        }
    }

    /**
     * Stores the link and its time even before initialization; the event and listeners follow only
     * when initialized, or later from finishInitialization.
     */
    public final void handleDeepLink(Uri url){
        if(SdkUtils.shouldSkipDeepLink(url)){
            logger.warn("Deep link %s processing skipped", url.toString());
            return;
        }
        deepLinkUrl = url;
        deepLinkTime = System.currentTimeMillis();
        if(initialized){
            dispatchDeepLink();
        }
    }

    /**
     * An equal value is ignored, and an empty value is stored but not logged. Before
     * initialization the token waits for finishInitialization.
     */
    public final void setPushTokenValue(String value){
        if(SdkUtils.areEqual(pushToken, value)){
            return;
        }
        pushToken = value;
        if(SdkUtils.isEmpty(pushToken)){
            return;
        }
        if(initialized) {
            logPushToken();
        }
    }

    /**
     * Logs with flag 4, then notifies push-token listeners with the raw token.
     */
    public final void logPushToken(){
        JSONObject data;
        try {
            data = LogDataFactory.pushToken(pushToken);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent("gjsdk_push_token", data, 4);
        ArrayList<PushTokenListener> listeners = pushTokenListeners;
        if(listeners != null){
            final int size = listeners.size();
            for(int i = 0;i < size;i++){
                pushTokenListeners.get(i).onSetPushToken(pushToken);
            }
        }
    }

    /**
     * The result must be stored back into the field because addToList and removeFromList may
     * create or clear the list.
     */
    public final void attachLifecycleListener(LifecycleListener listener){
        lifecycleListeners = addToList(listener, lifecycleListeners);
    }

    public final void detachLifecycleListener(LifecycleListener listener){
        lifecycleListeners = removeFromList(listener, lifecycleListeners);
    }

    public final void attachSendEventListener(SendEventListener listener){
        sendEventListeners = addToList(listener, sendEventListeners);
    }

    public final void detachSendEventListener(SendEventListener listener){
        sendEventListeners = removeFromList(listener, sendEventListeners);
    }

    public final void attachDeepLinkListener(DeepLinkListener listener){
        deepLinkListeners = addToList(listener, deepLinkListeners);
    }

    public final void detachDeepLinkListener(DeepLinkListener listener){
        deepLinkListeners = removeFromList(listener, deepLinkListeners);
    }

    public final void attachPushTokenListener(PushTokenListener listener){
        pushTokenListeners = addToList(listener, pushTokenListeners);
    }

    public final void detachPushTokenListener(PushTokenListener listener){
        pushTokenListeners = removeFromList(listener, pushTokenListeners);
    }

    /**
     * The app's own package must exist, so a lookup failure is turned into an AssertionError.
     */
    public static PackageInfo getPackageInfo(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError("Package not found: " + context.getPackageName());
        }
    }

    /**
     * Flags of 0 leave the event's flags untouched; data, when given, becomes the event's JSON
     * value.
     */
    public final void logEvent(@NonNull String name, @Nullable JSONObject data, int flags) {
        AlbevexSDKEvent event = new AlbevexSDKEvent(name);
        if(data != null){
            event.setJSONValue(data);
        }
        if(flags != 0){
            event.setFlag(flags);
        }
        enqueueEvent(event);
    }

    /**
     * With an open event pending, the held events become its sub-events, identifier fields are
     * added, and a single record is submitted. Otherwise each held event is submitted on its own.
     * Records are built here, so they carry the current session and config ids.
     */
    public final void flushEventQueue(){
        synchronized (eventQueue) {
            AlbevexSDKEvent openEvent = pendingOpenEvent;
            if (openEvent != null) {
                EventRecord record = buildEventRecord(openEvent);
                record.putString("advertising_id", deviceInfo.getString("$advertising_id"));
                // The limit-ad-tracking fields are added only when device info has them, so an
                // unknown value is omitted rather than sent as false.
                if(deviceInfo.containsKey("$limit_ad_tracking")){
                    record.putBoolean("limit_ad_tracking", deviceInfo.getBoolean("$limit_ad_tracking", false));
                }
                if(fireAdvertisingIdEnabled){
                    record.putString("fire_advertising_id", deviceInfo.getString("$fire_advertising_id"));
                    if(deviceInfo.containsKey("$fire_limit_ad_tracking")){
                        record.putBoolean("fire_limit_ad_tracking", deviceInfo.getBoolean("$fire_limit_ad_tracking", false));
                    }
                }
                record.putString("app_set_id", deviceInfo.getString("$app_set_id"));
                record.putString("oaid", deviceInfo.getString("$oaid"));
                final int len = eventQueue.size();
                for (int i = 0; i < len; i++) {
                    record.addSubEvent(buildEventRecord(eventQueue.get(i)));
                }
                eventQueue.clear();
                submitEvent(record);
                pendingOpenEvent = null;
            } else {
                final int len = eventQueue.size();
                for (int i = 0; i < len; i++) {
                    submitEvent(buildEventRecord(eventQueue.get(i)));
                }
                eventQueue.clear();
            }
        }
    }

    /**
     * Sending is on only when not offline and either background sending is allowed or the app is
     * in the foreground. For example, online, background sending off and the app in the background
     * means it is off, so a PAUSE is applied. sync applies the change directly instead of through
     * eventExecutor.
     */
    public final void updateSendingEnabled(boolean sync){
        boolean enabled = !offline && (sendInBackground || appInForeground);
        if(enabled == sendingEnabled){
            return;
        }
        sendingEnabled = enabled;
        if(!sendingEnabled){
            if(sync){
                eventDispatcher.pause();
            }
            else {
                submitTask(DispatchMessage.PAUSE);
            }
        }
        else{
            if(sync) {
                eventDispatcher.resume();
            }
            else {
                submitTask(DispatchMessage.RESUME);
            }
        }
    }

    /**
     * Does not send the open event. It stores it as pendingOpenEvent and sets flushing, so flag-4
     * events wait until isReady or stop calls flushEventQueue. If the data cannot be built, the
     * event is still created without data.
     */
    public final void logOpenEvent(){
        if(shutdownOrOffline){
            return;
        }
        synchronized (eventQueue) {
            flushing = true;
            flushDeadline = System.currentTimeMillis() + EVENT_FLUSH_DELAY_MS;
            JSONObject data = null;
            try {
                data = LogDataFactory.open(deviceInfo, storeType);
            } catch (JSONException e) {
                logger.error(e, "Error while creating log data");
            }
            AlbevexSDKEvent openEvent = new AlbevexSDKEvent(firstOpen ? "gjsdk_first_open" : "gjsdk_open");
            pendingOpenEvent = openEvent;
            if (data != null) {
                openEvent.setJSONValue(data);
            }
        }
        if(firstOpen && !SdkUtils.isEmpty(EMPTY_VALUE)){
            String url = EMPTY_VALUE;
            url += "?user_id=" + userId;
            url += "?event=gjsdk_first_open";
            try {
                SdkUtils.registerAttributionTrigger(application, url);
            } catch (Exception e) {
                logger.error(e, "Error while sending attribution reporting trigger");
                return;
            }
        }
        firstOpen = false;
    }

    /**
     * Shared path for the ad methods: it builds ad data and logs it with flags 0.
     */
    public final void logAdEvent(String eventName, String adNetwork, AdPlacementType placementType, AdPlacement placement){
        JSONObject data;
        try {
            data = LogDataFactory.ad(adNetwork, placementType, placement);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent(eventName, data, 0);
    }

    public final void logIapEvent(String eventName, String sku, double price, int quantity, String transactionId){
        JSONObject data;
        try {
            data = LogDataFactory.iapResult(sku, price, quantity, transactionId, storeType);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent(eventName, data, 0);
    }

    /**
     * Adds the "type" field to the receipt object given by the caller and logs that same object.
     */
    public final void logIapReceipt(@NonNull String type, @NonNull JSONObject receiptObj){
        try {
            LogDataFactory.put(receiptObj, "type", type);
        } catch (JSONException e) {
            logger.error(e, "Error while updating log data");
            return;
        }
        logEvent("gjsdk_iap_receipt", receiptObj, 0);
    }

    /**
     * Shared by link and unlink events; a null id, application id or audience is passed on to
     * LogDataFactory as it is.
     */
    public final void logAccountEvent(String eventName, String id, String source, String applicationId, String audience){
        JSONObject data;
        try {
            data = LogDataFactory.accountLink(id, source, applicationId, audience);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent(eventName, data, 0);
    }

    public final void logUserInfoEvent(String eventName, String property, Map<String, Object> value){
        JSONObject data;
        try {
            data = LogDataFactory.userInfo(property, value);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent(eventName, data, 0);
    }

    /**
     * Requires API level R or later and an ad-services extension version of at least 4, and
     * ignores empty topic lists. It logs with flag 8, which lets the event pass before start.
     */
    public final void logTopicsEvent(String sdkName, @NonNull List<Topic> topics){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
            return;
        }
        if(SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES) < 4){
            return;
        }
        int topicCount = topics.size();
        if(topicCount == 0){
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("adsSdkName", sdkName);
            JSONArray topicsArr = new JSONArray();
            for (int i = 0; i < topicCount; i++) {
                Topic topic = topics.get(i);
                JSONObject topicData = new JSONObject();
                topicData.put("topic_id", topic.getTopicId());
                topicData.put("model_version", topic.getModelVersion());
                topicData.put("taxonomy_version", topic.getTaxonomyVersion());
                topicsArr.put(topicData);
            }
            data.put("topics", topicsArr);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent("gjsdk_ad_services_topic", data, 8);
    }

    /**
     * On extension version 5 or later, the request asks not to record an observation. Results
     * arrive on callbackExecutor. Only onResult is overridden, so errors use the receiver's
     * default handling, while exceptions thrown by the call itself are logged.
     */
    public final void fetchTopics(String sdkName){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
            return;
        }
        if(SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES) < 4){
            return;
        }
        TopicsManager manager = context.getSystemService(TopicsManager.class);

        GetTopicsRequest.Builder builder = new GetTopicsRequest.Builder().setAdsSdkName(sdkName);
        if(SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES) >= 5){
            builder = builder.setShouldRecordObservation(false);
        }
        GetTopicsRequest request = builder.build();

        OutcomeReceiver<GetTopicsResponse, Exception> callback = new OutcomeReceiver<GetTopicsResponse, Exception>() {
            @Override
            public void onResult(GetTopicsResponse getTopicsResponse) {
                if(getTopicsResponse != null) {
                    List<Topic> topics = getTopicsResponse.getTopics();
                    logTopicsEvent(sdkName, topics);
                }
            }
        };
        try {
            manager.getTopics(request, callbackExecutor, callback);
        }
        catch (Exception e) {
            logger.error(e, "Error getting topics");
        }
    }

    public final void logPairEvent(String eventName, String value, String type){
        JSONObject data;
        try {
            data = LogDataFactory.wallet(value, type);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent(eventName, data, 0);
    }

    /**
     * Throws IllegalStateException once shutdown is set; otherwise it does nothing.
     */
    public final void checkNotShutdown(){
        if(!shutdown){
            return;
        }
        throw new IllegalStateException("Cannot enqueue messages after client is shutdown.");
    }

    /**
     * Checks run in this order: shutdown throws, an empty name throws, and shutdownOrOffline
     * drops. A flag-4 event is held while flushing or not started, up to 100 events. A flag-2
     * event sets shutdownOrOffline but is still sent. Before start, only events with flag bit 8
     * continue.
     */
    public final void enqueueEvent(AlbevexSDKEvent event){
        checkNotShutdown();
        if(SdkUtils.isEmpty(event.name)){
            throw new IllegalArgumentException("event must not be null or empty.");
        }
        if(shutdownOrOffline){
            return;
        }
        int flags = event.flags;
        if ((flags & 4) != 0) {
            boolean queued = false;
            synchronized (eventQueue) {
                // Hold the event until the open event is sent
                if ((flushing || !started) && eventQueue.size() < MAX_QUEUED_EVENTS) {
                    queued = true;
                    eventQueue.add(event);
                }
            }
            if(queued){
                return;
            }
        }
        else if((flags & 2) != 0){
            shutdownOrOffline = true;
        }
        else if(!started && (flags & 8) == 0){
            return;
        }
        // Applies back-pressure only while an open event is pending: once the dispatcher holds
        // 5000 or more entries, new events are dropped.
        if(flushing && eventDispatcher.getQueueSize() >= 5000){
            return;
        }
        EventRecord record = buildEventRecord(event);
        submitEvent(record);
    }

    /**
     * Session id, config id and custom user id are read when the record is built, not when the
     * event was logged. Held events therefore get the values current at flush time.
     */
    public final EventRecord buildEventRecord(@NonNull AlbevexSDKEvent event){
        EventRecord.Builder builder = new EventRecord.Builder().name(event.name).value(event.value)
                .sessionId(sessionId).configId(configId).customUserId(customUserId);
        if(event.hasRevenue()){
            builder = builder.revenue(event.getRevenue(), event.getCurrency());
        }
        return builder.build();
    }

    /**
     * Hands the record to eventExecutor; onEventCreated then posts it to the main thread.
     */
    public final void submitEvent(EventRecord record){
        eventExecutor.submit(()->
                onEventCreated(record));
    }

    /**
     * Calls each listener with the event name and the "value" object as a JSON string, or
     * EMPTY_VALUE without one. It then recurses into "subEvents", so a flushed open event reports
     * each queued event too. Events without a name are skipped.
     */
    public final void notifySendEventListeners(JSONObject eventObj){
        if(eventObj == null){
            return;
        }
        String eventName = eventObj.optString("eventName");
        if(SdkUtils.isEmpty(eventName)){
            return;
        }
        JSONObject valueObj = eventObj.optJSONObject("value");
        String value = valueObj != null ? SdkUtils.toJSONString(valueObj) : EMPTY_VALUE;
        final int size = sendEventListeners.size();
        for(int i = 0;i < size;i++){
            sendEventListeners.get(i).onSendEvent(eventName, value);
        }
        JSONArray subevents = eventObj.optJSONArray("subEvents");
        if(subevents != null){
            final int len = subevents.length();
            for(int i = 0;i < len;i++) {
                Object subevent = subevents.opt(i);
                if(subevent == null){
                    continue;
                }
                if(subevent instanceof JSONObject) {
                    notifySendEventListeners((JSONObject)subevent);
                }
            }
        }
    }

    /**
     * Startup-only module and referrer settings; set to null at the end of finishInitialization.
     */
    public SdkConfigState pendingConfigState = null;
    public List<AlbevexSDKConfiguration.InitializationAction> pendingConfigActions = null;
    /**
     * Position in pendingConfigActions. runConfigAction reads it, advanceConfigAction moves it,
     * and continueInitialization waits until it reaches the list size.
     */
    public int configActionIndex = 0;

    /**
     * Referrer clients for the flags that default to false must be enabled explicitly, while
     * enableReferrerMeta defaults to true.
     */
    public static class SdkConfigState{
        public boolean enableCoppa = false;
        public boolean enableReferrerHuawei = false;
        public boolean enableReferrerSamsung = false;
        public boolean enableReferrerXiaomi = false;
        public boolean enableReferrerVivo = false;
        public boolean enableReferrerMeta = true;
        public boolean disableOnlineSdkConfig = false;
        public HashSet<String> excludedModuleNames = null;
        public String[] topicsAdsSdkNames = null;
        public List<AlbevexSDKConfiguration.ModuleConfig> moduleConfigs = null;
    }

    /**
     * Only REQUEST_PERMISSIONS actions do work; null actions and other types advance at once. When
     * the permission request is accepted, the index is left alone until its listener advances it.
     */
    public final void runConfigAction() {
        if (configActionIndex >= pendingConfigActions.size()) {
            return;
        }
        AlbevexSDKConfiguration.InitializationAction action = pendingConfigActions.get(configActionIndex);
        if (action == null) {
            advanceConfigAction();
            return;
        }
        InitializationActionType type = action.type;
        switch (type) {
            case REQUEST_PERMISSIONS:
                JSONObject parameters = action.parameters;
                if (requestConfigPermissions(parameters)) {
                    return;
                }
                advanceConfigAction();
                break;
            default:
                advanceConfigAction();
                break;
        }
    }

    /**
     * The next action is posted to the main thread instead of running inside the current callback.
     * Past the end, nothing is posted and continueInitialization sees the finished index.
     */
    public final void advanceConfigAction() {
        configActionIndex++;
        if (configActionIndex >= pendingConfigActions.size()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                runConfigAction();
            }
        });
    }

    /**
     * Polls every 1000 ms on the scheduler until every action is done. finishInitialization may
     * therefore run on the scheduler thread rather than the main thread.
     */
    public final void continueInitialization(@Nullable InitializationListener listener) {
        List<AlbevexSDKConfiguration.InitializationAction> actions = pendingConfigActions;
        if (actions == null) {
            finishInitialization(listener);
            return;
        }
        if (configActionIndex >= actions.size()) {
            finishInitialization(listener);
            return;
        }
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                continueInitialization(listener);
            }
        }, CONFIG_RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns false for a null config or a refused request, which tells runConfigAction to
     * advance.
     */
    public final boolean requestConfigPermissions(@Nullable JSONObject config) {
        if (config == null) {
            return false;
        }
        // Without an activity no request can be shown. It retries every 1000 ms on the scheduler
        // until one is set, returning true so the action index does not move. A refused retry
        // advances it.
        if (currentActivity == null) {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (!requestConfigPermissions(config)) {
                        advanceConfigAction();
                    }
                }
            }, CONFIG_RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
            return true;
        }
        // Advances whatever the results are, so a denied permission does not stop startup.
        PermissionRequestListener listener = new PermissionRequestListener() {
            @Override
            public void onRequestPermissionsResult(int[] results) {
                advanceConfigAction();
            }
        };
        return requestPermissions(currentActivity, config, listener);
    }

    /**
     * The config is stored and applied before any waiting for actions, so module registrations are
     * known when finishInitialization runs.
     */
    public final void applyRemoteConfig(@Nullable JSONObject config, @Nullable InitializationListener listener) {
        storeSdkConfig(config);
        if (pendingConfigActions != null) {
            continueInitialization(listener);
        } else {
            finishInitialization(listener);
        }
    }

    /**
     * Requires non-empty appId and appSecret, an appId equal to this app's, and a secret that
     * gives the same hashCredentials output as the configured one. For example, for app "a" with
     * secret "b", a config with app "a" and secret "c" gives a different encoding and is rejected.
     */
    public final boolean isConfigValid(JSONObject config) {
        if(config == null){
            return false;
        }
        String configAppId = config.optString("appId");
        String configAppSecret = config.optString("appSecret");
        if(SdkUtils.isEmpty(configAppId) || SdkUtils.isEmpty(configAppSecret)){
            return false;
        }
        if(!configAppId.equals(appId)){
            return false;
        }
        String configHash = hashCredentials(appId, configAppSecret);
        if(!configHash.equals(appSecretHash)){
            return false;
        }
        return true;
    }

    /**
     * An absent or invalid sdk_config leaves the earlier config in place, and that config is still
     * applied. A valid one is saved with its hash so the next fetch can send it. An empty hash
     * also clears sdkConfigHash.
     */
    public final void storeSdkConfig(@Nullable JSONObject sdkConfigData){
        if(sdkConfigData == null){
            return;
        }
        JSONObject sdkConfigObj = sdkConfigData.optJSONObject("sdk_config");
        if(isConfigValid(sdkConfigObj)){
            String configHash = sdkConfigData.optString("sdk_config_hash");
            if(!SdkUtils.isEmpty(configHash)){
                try {
                    sdkConfigObj.put("hash", configHash);
                } catch (JSONException e){}
            }
            sdkConfig = sdkConfigObj;
            sdkConfigHash = configHash;
            SdkState state = storage.get();
            state.setSdkConfig(sdkConfigObj);
            storage.set(state);
        }
        if(sdkConfig != null){
            applyConfigSettings(sdkConfig);
        }
    }

    /**
     * Needs a non-empty "$platform" device value, since module entries are matched against it;
     * without one, nothing in the config is applied.
     */
    public final void applyConfigSettings(@NonNull JSONObject config){
        String osString = deviceInfo.getString("$platform");
        if(SdkUtils.isEmpty(osString)){
            return;
        }
        String wrapperString = deviceInfo.getString("$wrapper");
        JSONObject thirdPartySettings = config.optJSONObject("thirdPartySettings");
        if(thirdPartySettings != null){
            applyThirdPartySettings(thirdPartySettings);
        }
        JSONObject androidSettings = config.optJSONObject("androidSettings");
        if(androidSettings != null){
            applyAndroidSettings(androidSettings);
        }
        JSONArray moduleRegistrations = config.optJSONArray("modules");
        if(moduleRegistrations != null){
            final int len = moduleRegistrations.length();
            for(int i = 0;i < len;i++){
                JSONObject data = moduleRegistrations.optJSONObject(i);
                if(data != null) {
                    registerModule(data, osString, wrapperString);
                }
            }
        }
    }

    /**
     * Only non-empty values replace the configured ids, so the remote config cannot clear an id.
     * This runs after beginInitialization has already created the referrer clients.
     */
    public final void applyThirdPartySettings(@NonNull JSONObject thirdPartyObj){
        String facebook = thirdPartyObj.optString("facebookAppId");
        if(!SdkUtils.isEmpty(facebook)){
            facebookAppId = facebook;
        }
        String instagram = thirdPartyObj.optString("instagramAppId");
        if(!SdkUtils.isEmpty(instagram)){
            instagramAppId = instagram;
        }
        String apple = thirdPartyObj.optString("appleAppId");
        if(!SdkUtils.isEmpty(apple)){
            appleAppId = apple;
        }
        String appleSignIn = thirdPartyObj.optString("appleSignInClientId");
        if(!SdkUtils.isEmpty(appleSignIn)){
            appleSignInClientId = appleSignIn;
        }
        String googlePlayGameServices = thirdPartyObj.optString("googlePlayGameServicesProjectId");
        if(!SdkUtils.isEmpty(googlePlayGameServices)){
            googlePlayGameServicesProjectId = googlePlayGameServices;
        }
        String googlePlayDeveloper = thirdPartyObj.optString("googlePlayDeveloperAccountId");
        if(!SdkUtils.isEmpty(googlePlayDeveloper)){
            googlePlayDeveloperAccountId = googlePlayDeveloper;
        }
        String linkedIn = thirdPartyObj.optString("linkedInAppId");
        if(!SdkUtils.isEmpty(linkedIn)){
            linkedInAppId = linkedIn;
        }
        String qq = thirdPartyObj.optString("qqAppId");
        if(!SdkUtils.isEmpty(qq)){
            qqAppId = qq;
        }
        String wechat = thirdPartyObj.optString("weChatAppId");
        if(!SdkUtils.isEmpty(wechat)){
            weChatAppId = wechat;
        }
        String tiktok = thirdPartyObj.optString("tikTokAppId");
        if(!SdkUtils.isEmpty(tiktok)){
            tikTokAppId = tiktok;
        }
        String snap = thirdPartyObj.optString("snapAppId");
        if(!SdkUtils.isEmpty(snap)){
            snapAppId = snap;
        }
    }

    public final void applyAndroidSettings(@NonNull JSONObject androidObj){
    }

    /**
     * Fetches on a background thread through doInBackground and delivers the result to the
     * callback in onPostExecute, on the main thread for an AsyncTask.
     */
    public class ConfigFetchTask extends AsyncTask<String, Void, JSONObject>{
        @NonNull
        public final ConfigFetchCallback callback;

        public ConfigFetchTask(@NonNull ConfigFetchCallback callbackArg){
            callback = callbackArg;
        }

        /**
         * An IOException from starting the request ends the fetch with no retry. HTTP status
         * errors and read errors are retried up to the limit, except client errors other than 429,
         * which stop at once. Invalid JSON also stops the fetch.
         */
        public JSONObject fetchConfig(String url){
            JSONObject content = null;
            HttpClient.ConnectionStream stream;
            int attempts = 0;
            do {
                try {
                    stream = networkClient.postRequest(url, false, null, true);
                } catch (IOException e) {
                    return null;
                }
                if(stream == null){
                    return null;
                }
                try {
                    stream.close();
                    String jsonData = stream.getBody();
                    try {
                        final JSONObject jsonObject = new JSONObject(jsonData);
                        content = jsonObject;
                    }
                    catch (JSONException e){
                        return null;
                    }
                }
                catch (HttpClient.HttpStatusException statusError){
                    if(statusError.isClientError() && statusError.statusCode != 429){
                        logger.error(statusError, "Events were rejected by server. Marked for removal.");
                        return null;
                    }
                    logger.error(statusError, "Error while uploading events");
                }
                catch (IOException e){
                    logger.error(e, "Error while uploading events");
                }
                finally {
                    SdkUtils.closeQuietly(stream);
                }
                if(content != null){
                    return content;
                }
                attempts++;
                if(attempts > MAX_UPLOAD_ATTEMPTS){
                    return null;
                }
                try {
                    Thread.sleep(UPLOAD_RETRY_DELAY_MS);
                }
                catch (Exception e){}
            }while (true);
        }

        @Override
        public JSONObject doInBackground(String... strings) {
            return fetchConfig(strings[0]);
        }

        @Override
        public void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            callback.onResult(jsonObject);
        }
    }

    public interface ConfigFetchCallback {
        void onResult(JSONObject result);
    }

    /**
     * Adds app id, build version and platform as query parameters, and the stored config hash when
     * one is known.
     */
    public final void fetchSdkConfig(@NonNull ConfigFetchCallback callback){
        Uri.Builder builder = Uri.parse(configUrl).buildUpon();
        builder.appendQueryParameter("app_id", appId);
        builder.appendQueryParameter("version", deviceInfo.getString("$build_version"));
        builder.appendQueryParameter("platform", deviceInfo.getString("$platform"));
        if(!SdkUtils.isEmpty(sdkConfigHash)){
            builder.appendQueryParameter("sdk_config_hash", sdkConfigHash);
        }
        Uri configUri = builder.build();
        new ConfigFetchTask(callback).execute(configUri.toString());
    }

    /**
     * The latch count matches the number of fetches given the latch: advertising id and app set
     * id, plus OAID when enabled. Referrer clients are created next; the Google Play one always,
     * the others only when enabled and, where checked, supported.
     */
    public final void beginInitialization(@Nullable InitializationListener listener){
        if(initialized || initializing){
            return;
        }
        initializing = true;
        int latchCount = 2;
        if(deviceInfo.isOaidEnabled()) {
            latchCount = 3;
        }
        initLatch = new CountDownLatch(latchCount);
        deviceInfo.fetchAdvertisingId(application, logger, initLatch);
        deviceInfo.fetchAppSetId(application, logger, initLatch);
        if(deviceInfo.isOaidEnabled()) {
            deviceInfo.fetchOaid(application, logger, initLatch);
        }
        installReferrerGoogleClient = new GooglePlayReferrerClient(application, new ReferrerCallback(){
            @Override
            public void onReferrerReceived(ReferrerDetails referrerDetails, String source) {
                handleInstallReferrer(referrerDetails, source);
            }
        }, logger);
        if(pendingConfigState.enableReferrerHuawei){
            huaweiReferrerClient = new HuaweiReferrerClient(application, new ReferrerCallback(){
                @Override
                public void onReferrerReceived(ReferrerDetails referrerDetails, String source) {
                    handleInstallReferrer(referrerDetails, source);
                }
            }, logger);
        }
        else{
            huaweiReferrerClient = null;
        }
        if(pendingConfigState.enableReferrerSamsung && SamsungReferrerClient.isSupported()){
            samsungReferrerClient = new SamsungReferrerClient(application, new ReferrerCallback(){
                @Override
                public void onReferrerReceived(ReferrerDetails referrerDetails, String source) {
                    handleInstallReferrer(referrerDetails, source);
                }
            }, logger);
        }
        else{
            samsungReferrerClient = null;
        }
        if(pendingConfigState.enableReferrerXiaomi && XiaomiReferrerClient.isSupported()){
            xiaomiReferrerClient = new XiaomiReferrerClient(application, new ReferrerCallback() {
                @Override
                public void onReferrerReceived(ReferrerDetails details, String source) {
                    handleInstallReferrer(details, source);
                }
            }, logger);
        }
        else{
            xiaomiReferrerClient = null;
        }
        if(pendingConfigState.enableReferrerVivo && VivoReferrerClient.isSupported()){
            vivoReferrerClient = new VivoReferrerClient(application, new ReferrerCallback() {
                @Override
                public void onReferrerReceived(ReferrerDetails details, String source) {
                    handleInstallReferrer(details, source);
                }
            }, logger);
        }
        else{
            vivoReferrerClient = null;
        }
        // metaReferrerClient also needs a non-empty facebookAppId. Because this runs before remote
        // settings are applied, only the value from the configuration counts here.
        if(pendingConfigState.enableReferrerMeta && !SdkUtils.isEmpty(facebookAppId)){
            metaReferrerClient = new MetaReferrerClient(application, facebookAppId, new ReferrerCallback() {
                @Override
                public void onReferrerReceived(ReferrerDetails details, String source) {
                    handleInstallReferrer(details, source);
                }
            }, logger);
        }
        else{
            metaReferrerClient = null;
        }
        // Activity callbacks are registered from this point; the lifecycle hooks above act on
        // foreground changes only once initialized is true.
        ActivityLifecycleHandler lifecycleHandler = new ActivityLifecycleHandler(this);
        activityCallbacks = lifecycleHandler;
        application.registerActivityLifecycleCallbacks(lifecycleHandler);
        // Both branches end in applyRemoteConfig. With online config disabled it runs
        // synchronously, using any config stored earlier.
        if(!pendingConfigState.disableOnlineSdkConfig){
            fetchSdkConfig(new ConfigFetchCallback() {
                @Override
                public void onResult(JSONObject result) {
                    applyRemoteConfig(result, listener);
                }
            });
        }
        else{
            applyRemoteConfig(null, listener);
        }
    }

    /**
     * Modules are created in list order. Empty class paths, excluded paths and repeats of a class
     * path are skipped, so the first config for a class wins. A class that cannot be created, or
     * is not a AlbevexSDKModule, is logged and left out. modules stays null when no module
     * config exists.
     */
    public final void finishInitialization(@Nullable InitializationListener listener){
        if(pendingConfigState.moduleConfigs != null) {
            HashSet<String> excludedModules = pendingConfigState.excludedModuleNames;
            modules = new ArrayList<>();
            HashSet<String> modulesSet = new HashSet<>();
            final int count = pendingConfigState.moduleConfigs.size();
            for(int i = 0;i < count;i++){
                AlbevexSDKConfiguration.ModuleConfig moduleInfo = pendingConfigState.moduleConfigs.get(i);
                String classPath = moduleInfo.classPath;
                if(SdkUtils.isEmpty(classPath)){
                    continue;
                }
                if(excludedModules != null && excludedModules.contains(classPath)){
                    continue;
                }
                if(modulesSet.contains(classPath)){
                    continue;
                }
                modulesSet.add(classPath);
                AlbevexSDKModule moduleInst;
                if(moduleInfo.parameters != null){
                    moduleInst = createModuleWithConfig(classPath, moduleInfo.parameters);
                }
                else{
                    moduleInst = createModule(classPath);
                }
                if(moduleInst == null){
                    logger.debug("Add Module Failed: %s", moduleInfo.classPath);
                }
                else{
                    logger.debug("Add Module: %s", moduleInfo.classPath);
                    modules.add(moduleInst);
                }
            }
        }
        else{
            modules = null;
        }

        // Topics are fetched for each non-empty ads SDK name; results arrive later and log events
        // with flag 8.
        if(pendingConfigState.topicsAdsSdkNames != null){
            for(String sdkName : pendingConfigState.topicsAdsSdkNames){
                if(!SdkUtils.isEmpty(sdkName)){
                    fetchTopics(sdkName);
                }
            }
        }
        // Applied synchronously, so the dispatcher is paused or resumed before any replayed event
        // is submitted.
        updateSendingEnabled(true);
        // Uses the COPPA flag as the third-party-sharing value; a change is persisted and may log
        // a sharing event.
        setThirdPartySharing(pendingConfigState.enableCoppa);
        // Cleared before initialized is set. Later registerModule or addModuleConfig calls would
        // find no pending state.
        pendingConfigState = null;

        initializing = false;
        initialized = true;

        if(listener != null){
            listener.onSdkInitialized();
        }

        // Replayed through log, which now passes the initialized check; whether each event is sent
        // still depends on started and its flags.
        if(pendingEvents != null){
            final int len = pendingEvents.size();
            for(int i = 0;i < len;i++){
                log(pendingEvents.get(i));
            }
            pendingEvents = null;
        }
        if(deepLinkUrl != null){
            dispatchDeepLink();
        }
        if(!SdkUtils.isEmpty(pushToken)){
            logPushToken();
        }
        // autoStart is false after a stop, so an explicit stop before this point prevents the
        // automatic start.
        if(autoStart) {
            start();
        }
    }

    /**
     * Ignores unchanged values. The storage write is posted to the main thread and reads the field
     * when it runs, so the latest value is persisted even after quick changes.
     */
    public final void setEventsAllowed(boolean value){
        if(value == eventsAllowed){
            return;
        }
        eventsAllowed = value;
        postToMain(
                new Runnable() {
                    @Override
                    public void run() {
                        SdkState state = storage.get();
                        if(eventsAllowed){
                            state.enableEventsAllowed();
                        }
                        else{
                            state.disableEventsAllowed();
                        }
                        storage.set(state);
                    }
                }
        );
        updateSharingCombined();
    }

    /**
     * Same pattern as setEventsAllowed, for thirdPartySharingEnabled.
     */
    public final void setThirdPartySharing(boolean value){
        if(value == thirdPartySharingEnabled){
            return;
        }
        thirdPartySharingEnabled = value;
        postToMain(
                new Runnable() {
                    @Override
                    public void run() {
                        SdkState state = storage.get();
                        if(thirdPartySharingEnabled){
                            state.enableThirdPartySharing();
                        }
                        else{
                            state.disableThirdPartySharing();
                        }
                        storage.set(state);
                    }
                }
        );
        updateSharingCombined();
    }

    /**
     * Logs only when the OR of the two flags changes. For example, with both false, enabling
     * either one logs a sharing event with isOff false, and enabling the other does nothing more.
     */
    public final void updateSharingCombined(){
        boolean oldValue = sharingCombined;
        sharingCombined = eventsAllowed || thirdPartySharingEnabled;
        if(sharingCombined != oldValue) {
            logSharingEvent(!sharingCombined);
        }
    }

    /**
     * Logs with flag 8 so the change is sent even before start.
     */
    public final void logSharingEvent(boolean isOff){
        JSONObject data;
        try {
            data = LogDataFactory.thirdPartySharing(isOff);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logEvent("gjsdk_third_party_sharing", data, 8);
    }
}

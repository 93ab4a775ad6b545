/*
 * Runs a single, process-wide analytics manager that collects app events and sends them through an
 * integration object. Static entry points keep deep links, push tokens, events and listeners in
 * static pending fields until an instance exists, and the constructor or finishInit replays them.
 * Start-up runs in stages. The constructor reads the configuration and persisted settings;
 * startInit fetches device IDs behind a latch, sets up referrer fetchers and loads the online
 * config; onConfigLoaded waits for the init actions; finishInit builds the modules, sets
 * initialized and starts. Each event goes dispatchEvent, enqueueEvent, submitEvent on
 * eventExecutor, then runEvent on the main thread and runTask against the integration. While an
 * open event is pending, events flagged 4 are held in queuedEvents until isReadyToFlush lets
 * flushQueue send them as sub-events of that open event.
 */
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
import androidx.annotation.RequiresApi;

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

import com.albevex.sdk.internal.DefaultExecutor;
import com.albevex.sdk.internal.ReflectiveInvoker;
import com.albevex.sdk.internal.SdkUtils;

/**
 * Almost every public instance method first checks the initialized flag, and most event paths also
 * check started, so calls made before finishInit are dropped unless they go through the static
 * buffering entry points. State is shared across the main thread, the event executor, the
 * scheduler thread and the referrer callbacks. Only handleReferrer and the queuedEvents lock
 * coordinate them.
 */
public class AlbevexSDKManager {
    /**
     * Module names are looked up here by resolveModuleClass, and a name that is not a key passes
     * through unchanged. A configuration can therefore name either a short key such as "Adjust" or
     * a fully qualified class name.
     */
    public static final Map<String, String> MODULE_CLASS_PATHS = new HashMap<String, String>();

    static {
        MODULE_CLASS_PATHS.put("GooglePlayBilling", "com.albevex.sdk.googleplay.GooglePlayBillingModule");
        MODULE_CLASS_PATHS.put("AppsFlyer", "com.albevex.sdk.appsflyer.AppsFlyerModule");
        MODULE_CLASS_PATHS.put("AppsFlyerAdRevenue", "com.albevex.sdk.appsflyer.AppsFlyerAdRevenueModule");
        MODULE_CLASS_PATHS.put("Tenjin", "com.albevex.sdk.tenjin.TenjinModule");
        MODULE_CLASS_PATHS.put("Adjust", "com.albevex.sdk.adjust.AdjustModule");
        MODULE_CLASS_PATHS.put("Singular", "com.albevex.sdk.singular.SingularModule");
    }

    /**
     * Adds or replaces a mapping. It only affects names resolved afterwards. The constructor
     * resolves the configured module and excluded names, so a mapping meant for those must be
     * added before initialize; module types from the online config are resolved later, in
     * applyConfigSections.
     */
    public static void AddModuleClassPathMap(@NonNull String moduleName, @NonNull String classPath) {
        MODULE_CLASS_PATHS.put(moduleName, classPath);
    }

    public static final int DEFAULT_TIMEOUT_MS = 5000;

    public static final int MAX_BUFFER_BYTES = 32000;
    /**
     * Used as configId when the configuration gives no config ID and waitConfigId is false.
     */
    public static final String DEFAULT_CONFIG_ID = "default";
    /**
     * Fallback event host when configuration.host is blank. The chosen host is also what
     * HttpClient is built with.
     */
    public static final String DEFAULT_HOST = "https://log.sdk-vendor.example/v4/event";
    /**
     * Base URL for fetchConfig, which appends the app ID, build version, platform and, when known,
     * the cached config hash as query parameters.
     */
    public static final String DEFAULT_CONFIG_URL = "https://wellknown-service.sdk-vendor.example/v1/public/config";
    public static final int MAX_UPLOAD_RETRIES = 3;
    public static final long DEFAULT_FLUSH_DELAY_MS = 5000;
    /**
     * Polling interval for scheduleInit and for the activity wait in requestModulePermissions. For
     * example, a permission prompt answered 2.5 s after config load lets finishInit run on the
     * third poll, about 3 s in.
     */
    public static final long SHORT_DELAY_MS = 1000;
    public static final long RETRY_DELAY_MS = 1000;
    /**
     * Fallback for remoteConfigUrl when the configuration leaves it blank.
     */
    public static final String REMOTE_CONFIG_URL = "https://api.game-vendor.example/rc/fetch";
    /**
     * Counts retries after the first request, not total requests. fetch gives up once attempt
     * exceeds it, so up to four requests are sent, separated by three pauses of
     * UPLOAD_RETRY_DELAY_MS (15 s of waiting in all).
     */
    public static final int MAX_ATTEMPTS = 3;
    /**
     * Pause between config fetch attempts in ConfigFetchTask.fetch.
     */
    public static final long UPLOAD_RETRY_DELAY_MS = 5000;
    public static final long DEFAULT_SESSION_TIMEOUT_MS = 5000;
    public static final String EMPTY = "";
    /**
     * Cap on events held in queuedEvents. An event flagged 4 that would be the 101st is not queued
     * and falls through to the normal send path in enqueueEvent.
     */
    public static final int MAX_QUEUED_EVENTS = 100;
    /**
     * Used both as the config query parameter name and as the shared-preferences key for the
     * stored versionName.
     */
    public static final String KEY_VERSION = "version";
    public static final String KEY_BUILD = "build";
    /**
     * reset removes the key made of this value, a dash and the tag, for example
     * "properties-myTag".
     */
    public static final String KEY_PROPERTIES = "properties";
    /**
     * File name for the serialized AttributionData read in the constructor, written by
     * handleReferrer and deleted by reset.
     */
    public static final String INSTALL_REFERRER_STATE_FILE = "AlbevexInstallReferrerState";
    /**
     * refreshSession starts a new session only when more than this much time has passed since
     * lastPauseMs. A return after 20 s keeps the session; one after 40 s gets a new sessionId and
     * a new open event.
     */
    public static final long SESSION_GAP_MS = 30000;
    /**
     * Gaps longer than this make refreshSession refetch advertising IDs and referrers. Shorter
     * gaps, such as a quick pause and resume, skip that work.
     */
    public static final long MIN_GAP_MS = 1000;

    /**
     * Added to the construction time to form referrerDeadlineMs. isReadyToFlush holds the open
     * event until this deadline while device ID fetches are still outstanding.
     */
    public static final long REFERRER_WAIT_MS = 15000;
    /**
     * Minimum hold for a new open event. createOpenEvent sets openEventDeadlineMs to now plus
     * this, and isReadyToFlush will not flush before it.
     */
    public static final long EVENT_DELAY_MS = 5000;



    /**
     * Assigned at the start of the constructor and again by initialize, and cleared by shutdown.
     * Every static entry point checks it to decide between buffering and forwarding.
     */
    @SuppressLint("StaticFieldLeak")
    public static AlbevexSDKManager instance = null;


    /**
     * Global guard shared by all requestPermissions overloads, so at most one permission request
     * is outstanding. It is set just before a request is issued and cleared in the result
     * listener. While it is true, every new request returns false.
     */
    public static boolean permissionRequestInProgress = false;


    /**
     * Holds the last URI passed to openURL before an instance exists. A later call overwrites it.
     * The constructor processes it and clears it.
     */
    public static Uri pendingDeepLink = null;



    /**
     * Holds the last token given to setPushToken before an instance exists. The constructor
     * applies it through updatePushToken and clears it.
     */
    public static String pendingPushToken = null;



    /**
     * Events from logCache made while there is no initialized instance. addIfAbsent skips events
     * that equal one already buffered. finishInit replays them through log() and then nulls the
     * list.
     */
    public static ArrayList<AlbevexSDKEvent> pendingEvents = null;



    /**
     * Pending listener lists are null when empty. The constructor copies each into its instance
     * list, dropping duplicates, and nulls the static list; shutdown nulls them too.
     */
    public static ArrayList<LifecycleListener> pendingLifecycleListeners = null;


    public static ArrayList<SendEventListener> pendingSendEventListeners = null;


    public static ArrayList<DeepLinkListener> pendingDeepLinkListeners = null;


    public static ArrayList<PushTokenListener> pendingPushTokenListeners = null;


    /**
     * Used only through post(Runnable). Posted runnables run as message callbacks and never reach
     * handleMessage, so handleMessage fires only for a plain Message sent to this handler, which
     * it treats as an error.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            throw new AssertionError("Unknown handler message received: " + message.what);
        }
    };

    /**
     * ConfigFetchTask calls this from onPostExecute, on the main thread, with the parsed config
     * response. It passes null when every fetch attempt failed or the body was not JSON.
     */
    public interface InitializationCallback {
        void onInitialized(JSONObject sdkConfigJson);
    }




    /**
     * The context given in the configuration. If it is an Activity, the constructor also takes it
     * as currentActivity. fetchTopics gets the TopicsManager service from it.
     */
    @NonNull
    public final Context context;
    @NonNull
    public final Application application;
    /**
     * The first activity seen by the lifecycle callbacks, kept until that same activity is
     * destroyed. onActivityResumed and onActivityPaused change the foreground state only for this
     * activity, and requestModulePermissions needs it to show a prompt.
     */
    @Nullable
    public Activity currentActivity = null;
    /**
     * The last intent passed to setIntent, compared by reference. handleIntent treats its data URI
     * as a deep link when captureDeepLinks is on.
     */
    @Nullable
    public Intent intent = null;
    /**
     * Registered in startInit and unregistered in shutdown. Activity events that happen before
     * startInit are not seen.
     */
    @Nullable
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Sent to the config endpoint as sdk_config_hash when not blank. It starts as the cached
     * config's "hash" value and is replaced by the response's hash when a matching config arrives.
     */
    @Nullable
    public String sdkConfigHash = null;
    /**
     * The last sdk_config whose app ID and secret matched this app. It is persisted in settings
     * and applied again at every load, even when the online fetch fails.
     */
    @Nullable
    public JSONObject sdkConfig = null;


    /**
     * The configuration tag, or appId when the tag is blank. It names the settings store and the
     * shared-preferences file.
     */
    @NonNull
    public final String tag;
    @NonNull
    public final SdkLogger logger;
    @NonNull
    public final DeviceInfoSource deviceInfoSource;
    /**
     * Receives TopicsManager callbacks. shutdown stops it only when it is the DefaultExecutor
     * created here; an executor supplied by the caller is left running.
     */
    @NonNull
    public final ExecutorService networkExecutor;
    @NonNull
    public final String host;
    @NonNull
    public final String configUrl;
    @NonNull
    public final String remoteConfigUrl;
    @NonNull
    public final String appId;
    /**
     * Base64 of "appId:appSecret", built by encodeCredentials. isConfigMatching rebuilds it from
     * the online config's secret to check that the secrets match.
     */
    @NonNull
    public final String appCredentials;
    @NonNull
    public StoreType storeType = StoreType.GOOGLE_PLAY;
    /**
     * These optional third-party IDs start from the configuration. A non-blank value in the online
     * config's thirdPartySettings overwrites them, but a blank value never clears them. Their
     * getters return "" for null, and the account link methods fall back to "N/A" when they are
     * blank.
     */
    @Nullable
    public String facebookAppId = null;
    @Nullable
    public String instagramAppId = null;
    @Nullable
    public String appleAppId = null;
    @Nullable
    public String appleSignInClientId = null;
    @Nullable
    public String appleDeveloperTeamId = null;
    @Nullable
    public String googlePlayGameServicesProjectId = null;
    @Nullable
    public String googlePlayDeveloperAccountId = null;
    @Nullable
    public String linkedInAppId = null;
    @Nullable
    public String qqAppId = null;
    @Nullable
    public String weChatAppId = null;
    @Nullable
    public String tikTokAppId = null;
    @Nullable
    public String snapAppId = null;
    /**
     * Persistent settings for this tag. The constructor ensures a readable settings object exists,
     * and later code calls load() without a null check.
     */
    public final SdkSettings.Store settingsStore;
    /**
     * Read once, in finishInit, to decide whether start runs there. When false, the app must call
     * start itself, and events not flagged 8 are dropped until then.
     */
    public boolean autoStart = true;
    /**
     * Together with sendInBackground and foreground, this decides uploadsEnabled in
     * updateUploadState: uploads run only when not offline and either in the foreground or allowed
     * in the background.
     */
    public boolean offline = false;
    public boolean sendInBackground = true;
    public boolean foreground = true;
    /**
     * The upload state the integration was last told about. It starts true, so updateUploadState
     * pauses the integration only if the computed value turns false.
     */
    public boolean uploadsEnabled = true;
    public boolean initializing = false;
    /**
     * Most public methods return early until finishInit sets this. initializing stops startInit
     * from running twice at the same time.
     */
    public boolean initialized = false;
    /**
     * Holds inputs needed only during start-up: referrer switches, module configs and exclusions,
     * topics SDK names and the COPPA flag. finishInit sets it to null, so the module config
     * helpers that read it belong before that point.
     */
    public InitState initState = null;
    /**
     * A copy of the configuration's init actions. initActionIndex is the next action to run, and
     * scheduleInit waits until it reaches the list size.
     */
    public List<AlbevexSDKConfiguration.InitializationAction> initActions = null;
    public int initActionIndex = 0;
    public final StreamWrapper streamWrapper;
    /**
     * Set by start and cleared by stop. While false, events not flagged 4 or 8 are dropped, and
     * events flagged 4 are held in queuedEvents.
     */
    public boolean started = false;
    /**
     * True only when no user ID was stored yet. createOpenEvent names the first open event
     * "gjsdk_first_open" and then clears this, so later sessions send "gjsdk_open".
     */
    public boolean firstOpen = false;
    public boolean captureDeepLinks = false;
    @Nullable
    public JSONObject remoteConfig = null;
    /**
     * Read from settings together with remoteConfig at construction. The path is kept only when a
     * stored remote config exists.
     */
    @Nullable
    public String remoteConfigPath = null;
    /**
     * gdprForgetMeStored holds the persisted value read at construction. While it is true,
     * onForeground and onBackground skip all session work. gdprForgetMe also starts from that
     * value and becomes true when an event flagged 2 passes through enqueueEvent; after that,
     * enqueueEvent drops every event and start returns early.
     */
    public boolean gdprForgetMeStored = false;
    public boolean gdprForgetMe = false;
    public boolean thirdPartySharingDisabled = false;
    public boolean thirdPartySharingDisabledCoppa = false;
    /**
     * The OR of the two sharing flags. updateSharingState logs a sharing event only when this
     * combined value flips.
     */
    public boolean thirdPartySharingDisabledAny = false;
    /**
     * Set by logBootStart. logBootEnd reports the current time minus this value.
     */
    public long bootStartMs = 0
            ;
    /**
     * Set to the construction time, to the time of every new session and of every onBackground,
     * and to 0 by stop. refreshSession measures the gap from it; after stop, the gap is the whole
     * clock value, so the next start always begins a new session.
     */
    public long lastPauseMs = 0;
    /**
     * A random UUID created and persisted on first launch, and read from settings afterwards.
     */
    @NonNull
    public String userId = "";
    /**
     * An empty value, which the constructor sets when waitConfigId is on, keeps isReadyToFlush
     * false, and so holds the open event and its queue, until setConfigId supplies a value.
     */
    @NonNull
    public String configId = "";
    /**
     * Empty until the first refreshSession, then a new UUID for each session. toTrackedEvent sends
     * it as the event ID of every event.
     */
    @NonNull
    public String sessionId = "";
    @NonNull
    public String customUserId = "";
    /**
     * These lists are null when empty, because addIfAbsent and removeItem create them lazily and
     * null them when emptied. Every notify loop checks for null.
     */
    public ArrayList<LifecycleListener> lifecycleListeners;
    public ArrayList<SendEventListener> sendEventListeners;
    public ArrayList<DeepLinkListener> deepLinkListeners;
    public ArrayList<PushTokenListener> pushTokenListeners;
    /**
     * Created in startInit. The primary referrer fetcher always exists from then on. The others
     * exist only when their switch is on and their source reports itself available; otherwise they
     * stay null and refreshSession skips them.
     */
    @Nullable
    public PlayReferrerFetcher playReferrerFetcher = null;
    @Nullable
    public HuaweiReferrerFetcher huaweiReferrerFetcher = null;
    @Nullable
    public SamsungReferrerFetcher samsungReferrerFetcher = null;
    @Nullable
    public XiaomiReferrerFetcher xiaomiReferrerFetcher = null;
    @Nullable
    public VivoReferrerFetcher vivoReferrerFetcher = null;
    @Nullable
    public MetaReferrerFetcher metaReferrerFetcher = null;
    /**
     * Copied from the configuration. flushQueue adds the fire advertising ID fields to the open
     * event only when this is true.
     */
    public boolean fireAdvertisingIdEnabled = true;
    @NonNull
    public final AttributionData installReferrerState;
    @NonNull
    public String installReferrerSource = "";
    /**
     * The latest deep link and the time it was set. A newer link replaces an older one. The link
     * is logged right away only when the manager is initialized; otherwise finishInit logs it
     * once.
     */
    @Nullable
    public Uri deepLink = null;
    public long deepLinkTimeMs = 0;
    @Nullable
    public String pushToken = null;
    public final int flushQueueSize;
    public final long flushIntervalMs;
    /**
     * Counts the device ID fetches started in startInit. isReadyToFlush sets it to null once its
     * count reaches zero; while it is non-null, the open event waits for referrerDeadlineMs.
     */
    public CountDownLatch deviceIdLatch = null;
    public long referrerDeadlineMs = 0;
    /**
     * The open event of the current session. It is built by createOpenEvent and sent, then nulled,
     * by flushQueue, all under the queuedEvents lock.
     */
    public AlbevexSDKEvent openEvent;
    /**
     * Holds events flagged 4 while the open event is pending or the manager has not started. It
     * also serves as the lock for openEvent and openEventPending changes in createOpenEvent,
     * flushQueue and enqueueEvent.
     */
    public final ArrayList<AlbevexSDKEvent> queuedEvents;
    /**
     * True from createOpenEvent until isReadyToFlush or stop flushes the queue. While true, events
     * flagged 4 are queued and other events are dropped once the integration's queue is full.
     */
    public boolean openEventPending = false;
    public long openEventDeadlineMs = 0;
    /**
     * Receives every PendingEvent through runTask on the main thread. updateUploadState pauses or
     * resumes it.
     */
    public final Integration integration;
    /**
     * A single-threaded executor by default. submitEvent and submitTask run their work here in
     * submission order before it is passed to the main thread.
     */
    public final ExecutorService eventExecutor;
    /**
     * Runs the delayed polls of scheduleInit and requestModulePermissions, so those callbacks and
     * sometimes finishInit run on this thread.
     */
    public final ScheduledExecutorService scheduler;
    public final EventSerializer serializer;
    /**
     * Built by finishInit from the module configs, keeping the first config per class. It stays
     * null when no module was configured. getModule searches it in order.
     */
    public List<AlbevexSDKModule> modules = null;
    /**
     * Volatile so executor threads see shutdown. After it is set, enqueueEvent and flush throw,
     * while submitTask drops tasks silently.
     */
    public volatile boolean shutDown;
    public final HttpClient httpClient;

    /**
     * Check whether an instance of this manager has been created.
     *
     * @return true if an instance exists.
     */
    public static boolean hasInstance() {
        // This is true as soon as the constructor runs, before initialization completes;
        // isInitialized is the check for a fully started manager.
        return instance != null;
    }

    /**
     * Return the (singleton) instance of this wrapper.
     *
     * @return null, if the SDK has not been initialized.
     */
    public static AlbevexSDKManager getInstance() {
        return instance;
    }

    /**
     * Reads a single "permission" string first; only when that is blank does it read the
     * "permissions" array, skipping blank entries. It returns false when a request is already
     * running or when neither key yields a permission name.
     */
    public static boolean requestPermissions(@NonNull Activity activity, @NonNull JSONObject data, @Nullable PermissionRequestListener listener) {
        if (permissionRequestInProgress) {
            return false;
        }

        String permission = data.optString("permission");
        if (!SdkUtils.isBlank(permission)) {
            return requestPermission(activity, permission, data, listener);
        }

        ArrayList<String> permissions = null;
        JSONArray permissionArray = data.optJSONArray("permissions");

        if (permissionArray != null) {
            int length = permissionArray.length();
            for (int i = 0; i < length; i++) {
                permission = permissionArray.optString(i);
                if (!SdkUtils.isBlank(permission)) {
                    if (permissions == null) {
                        permissions = new ArrayList<>();
                    }
                    permissions.add(permission);
                }
            }

            if (permissions != null) {
                return requestPermissions(activity, permissions, data, listener);
            }
        }

        return false;
    }

    /**
     * Wraps the single permission in a one-element PermissionRequest. The in-progress guard is
     * checked again by the overload it calls.
     */
    public static boolean requestPermission(@NonNull Activity activity, @NonNull String permission, @Nullable JSONObject data, @Nullable PermissionRequestListener listener) {
        if (permissionRequestInProgress) {
            return false;
        }

        return requestPermissions(new PermissionRequest.Builder(activity, new String[]{permission}).setData(data).build(), listener);
    }

    /**
     * Builds a PermissionRequest from the list and the optional data object, then uses the shared
     * request logic.
     */
    public static boolean requestPermissions(@NonNull Activity activity, @NonNull ArrayList<String> permissions, @Nullable JSONObject data, @Nullable PermissionRequestListener listener) {
        if (permissionRequestInProgress) {
            return false;
        }

        return requestPermissions(new PermissionRequest.Builder(activity, permissions).setData(data).build(), listener);
    }

    /**
     * Array variant of the same wrapper. An empty array reaches the shared logic and returns false
     * there.
     */
    public static boolean requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, @Nullable JSONObject data, @Nullable PermissionRequestListener listener) {
        if (permissionRequestInProgress) {
            return false;
        }

        return requestPermissions(new PermissionRequest.Builder(activity, permissions).setData(data).build(), listener);
    }

    /**
     * Requests the permissions of the given request that are not granted yet. The listener receives
     * the results for all permissions of the request.
     */
    public static boolean requestPermissions(@NonNull PermissionRequest request, @Nullable final PermissionRequestListener listener) {
        // A second request while one is outstanding is refused outright. The listener of the
        // refused call is never invoked.
        if (permissionRequestInProgress) {
            return false;
        }

        final String[] permissions = request.permissions;
        // Null or empty permission arrays return false without calling the listener. Callers such
        // as requestModulePermissions treat false as "nothing to wait for".
        if (permissions == null) {
            return false;
        }

        final int[] results;
        final int permissionCount = permissions.length;
        if (permissionCount == 0) {
            return false;
        }

        // The result array is allocated only when someone will read it. Without a listener, the
        // permission checks still decide which permissions to request.
        final Context context = request.getContext();
        if (listener != null) {
            results = new int[permissionCount];
        } else {
            results = null;
        }

        ArrayList<String> permissionList = null;
        for (int i = 0; i < permissionCount; i++) {
            String permission = permissions[i];

            // Each permission is checked now. Granted ones are recorded as GRANTED and never
            // requested again, and denied ones are collected in order for the prompt.
            boolean granted = SdkUtils.hasPermission(context, permission);
            if (listener != null) {
                results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (!granted) {
                if (permissionList == null) {
                    permissionList = new ArrayList<>();
                }
                permissionList.add(permission);
            }
        }

        // When everything is already granted, no prompt is shown and the guard is never set. The
        // listener is called synchronously with an all-GRANTED array and the method returns true.
        if (permissionList == null) {
            if (listener != null) {
                listener.onRequestPermissionsResult(results);
            }
            return true;
        }

        // Narrows the request to the missing permissions, so the prompt asks only for them.
        request.setPermissionList(permissionList);

        final int requestedCount = permissionList.size();
        // The caller's results array still holds the pre-check state, and its DENIED slots appear
        // in the same order as permissionList. Each answer in requestedResults therefore fills the next
        // DENIED slot. Example: permissions [A, B, C] with only B granted gives results [DENIED,
        // GRANTED, DENIED] and permissionList [A, C]. An answer of [GRANTED, DENIED] turns results
        // into [GRANTED, GRANTED, DENIED].
        final PermissionRequestListener resultListener = new PermissionRequestListener() {
            @Override
            public void onRequestPermissionsResult(int[] requestedResults) {
                // The guard is cleared before the caller's listener runs, so that listener may
                // start another request straight away.
                setPermissionRequesting(false);
                if (listener != null) {
                    // Fill the denied slots with the results of the requested permissions.
                    int resultIndex = 0;
                    // A cancelled request answers with no results: slots it leaves unfilled stay DENIED.
                    for (int i = 0; i < requestedCount && i < requestedResults.length; i++) {
                        // Skips slots that were already granted before the prompt, so each answer
                        // lands on the next slot that was asked about.
                        while (resultIndex < permissionCount && results[resultIndex] != PackageManager.PERMISSION_DENIED) {
                            resultIndex++;
                        }
                        if (resultIndex >= permissionCount) {
                            break;
                        }
                        results[resultIndex++] = requestedResults[i];
                    }
                    listener.onRequestPermissionsResult(results);
                }
            }
        };

        // The guard is raised before the request goes out, so any call made while the prompt is
        // showing is refused.
        setPermissionRequesting(true);
        request.requestPermissions(resultListener);

        return true;
    }

    /**
     * Before an instance exists, this returns the buffered URI from openURL. Afterwards it returns
     * the instance's current deep link, which may be null.
     */
    public static Uri getDeepLinkUrl() {
        AlbevexSDKManager instance = AlbevexSDKManager.instance;

        if (instance == null) {
            return pendingDeepLink;
        }

        return instance.currentDeepLink();
    }


    /**
     * Buffers the URI until the constructor runs. With an instance, processDeepLink stores it and
     * logs it immediately only when the manager is initialized.
     */
    public static void openURL(Uri uri) {
        AlbevexSDKManager instance = AlbevexSDKManager.instance;

        if (instance == null) {
            pendingDeepLink = uri;
        } else {
            instance.processDeepLink(uri);
        }
    }

    /**
     * Returns "" rather than null both before and after the instance exists.
     */
    @NonNull
    public static String getPushToken() {
        AlbevexSDKManager instance = AlbevexSDKManager.instance;

        if (instance == null) {
            String pushToken = pendingPushToken;
            if (pushToken == null) {
                pushToken = "";
            }
            return pushToken;
        }

        return instance.currentPushToken();
    }

    /**
     * Buffers the token before an instance exists. Afterwards, an unchanged token is ignored and a
     * new non-blank one is logged once the manager is initialized.
     */
    public static void setPushToken(String pushToken) {
        AlbevexSDKManager instance = AlbevexSDKManager.instance;

        if (instance == null) {
            pendingPushToken = pushToken;
        } else {
            instance.updatePushToken(pushToken);
        }
    }

    /**
     * Unlike log(), this keeps events sent before initialization finishes. They are buffered
     * without duplicates and replayed by finishInit in the order they arrived.
     */
    public static void logCache(@NonNull AlbevexSDKEvent event) {
        AlbevexSDKManager instance = AlbevexSDKManager.instance;

        if (instance == null || !instance.isInitialized()) {
            pendingEvents = addIfAbsent(event, pendingEvents);
        } else {
            instance.log(event);
        }
    }

    /**
     * Copies the elements into outArrayList, skipping nulls and duplicates, and returns the
     * possibly newly created list. For example, appendAll([a, b, a], null) returns a new list [a,
     * b], and appendAll(null, x) returns x unchanged.
     */
    public static <T> ArrayList<T> appendAll(ArrayList<T> arrayList, ArrayList<T> outArrayList) {
        if (arrayList == null) {
            return outArrayList;
        }

        int count = arrayList.size();
        for (int i = 0; i < count; i++) {
            outArrayList = addIfAbsent(arrayList.get(i), outArrayList);
        }

        return outArrayList;
    }

    /**
     * Returns the list to store back into the field. A null list becomes a new one-element list,
     * an element already present by equals is not added again, and a null element leaves the list
     * as it was.
     */
    public static <T> ArrayList<T> addIfAbsent(T element, ArrayList<T> arrayList) {
        if (element == null) {
            return arrayList;
        }
        if (arrayList == null) {
            arrayList = new ArrayList<T>();
            arrayList.add(element);
        } else if (!arrayList.contains(element)) {
            arrayList.add(element);
        }
        return arrayList;
    }

    /**
     * Returns null once the last element is removed, which keeps the rule that an empty listener
     * list is stored as null. The caller must store back the returned value.
     */
    public static <T> ArrayList<T> removeItem(T element, ArrayList<T> arrayList) {
        if (element == null) {
            return arrayList;
        }
        if (arrayList != null && arrayList.contains(element)) {
            arrayList.remove(element);
            if (arrayList.isEmpty()) {
                arrayList = null;
            }
        }
        return arrayList;
    }

    /**
     * Lifecycle listeners receive onStart and onStop from start and stop, and onResume and onPause
     * from the foreground and background callbacks. Before an instance exists, the listener waits
     * in the pending list.
     */
    public static void addLifecycleListener(LifecycleListener lifecycleListener) {
        AlbevexSDKManager instance = AlbevexSDKManager.instance;

        if (instance == null) {
            pendingLifecycleListeners = addIfAbsent(lifecycleListener, pendingLifecycleListeners);
        } else {
            instance.attachLifecycleListener(lifecycleListener);
        }
    }


    /**
     * Before an instance exists, this removes the listener from the pending list; afterwards, from
     * the instance list.
     */
    public static void removeLifecycleListener(LifecycleListener lifecycleListener) {
        AlbevexSDKManager instance = AlbevexSDKManager.instance;

        if (instance == null) {
            pendingLifecycleListeners = removeItem(lifecycleListener, pendingLifecycleListeners);
        } else {
            instance.detachLifecycleListener(lifecycleListener);
        }
    }


    /**
     * Send event listeners are called only through sendEventJson, once for each named event and
     * each named sub-event in the JSON.
     */
    public static void addSendEventListener(SendEventListener sendEventListener) {
        AlbevexSDKManager instance = AlbevexSDKManager.instance;

        if (instance == null) {
            pendingSendEventListeners = addIfAbsent(sendEventListener, pendingSendEventListeners);
        } else {
            instance.attachSendEventListener(sendEventListener);
        }
    }


    /**
     * Removing the last listener leaves the list null, which makes sendEventJson return without
     * parsing.
     */
    public static void removeSendEventListener(SendEventListener sendEventListener) {
        AlbevexSDKManager instance = AlbevexSDKManager.instance;

        if (instance == null) {
            pendingSendEventListeners = removeItem(sendEventListener, pendingSendEventListeners);
        } else {
            instance.detachSendEventListener(sendEventListener);
        }
    }


    /**
     * Deep link listeners receive the link as a string each time logDeepLink runs, after the deep
     * link event has been dispatched.
     */
    public static void addDeepLinkListener(DeepLinkListener deepLinkListener) {
        AlbevexSDKManager instance = AlbevexSDKManager.instance;

        if (instance == null) {
            pendingDeepLinkListeners = addIfAbsent(deepLinkListener, pendingDeepLinkListeners);
        } else {
            instance.attachDeepLinkListener(deepLinkListener);
        }
    }

    /**
     * Follows the same pending-or-instance routing as addDeepLinkListener.
     */
    public static void removeDeepLinkListener(DeepLinkListener deepLinkListener) {
        AlbevexSDKManager instance = AlbevexSDKManager.instance;

        if (instance == null) {
            pendingDeepLinkListeners = removeItem(deepLinkListener, pendingDeepLinkListeners);
        } else {
            instance.detachDeepLinkListener(deepLinkListener);
        }
    }


    /**
     * Push token listeners receive the token after each gjsdk_push_token event is dispatched.
     */
    public static void addPushTokenListener(PushTokenListener pushTokenListener) {
        AlbevexSDKManager instance = AlbevexSDKManager.instance;

        if (instance == null) {
            pendingPushTokenListeners = addIfAbsent(pushTokenListener, pendingPushTokenListeners);
        } else {
            instance.attachPushTokenListener(pushTokenListener);
        }
    }

    /**
     * Follows the same pending-or-instance routing as addPushTokenListener.
     */
    public static void removePushTokenListener(PushTokenListener pushTokenListener) {
        AlbevexSDKManager instance = AlbevexSDKManager.instance;

        if (instance == null) {
            pendingPushTokenListeners = removeItem(pushTokenListener, pendingPushTokenListeners);
        } else {
            instance.detachPushTokenListener(pushTokenListener);
        }
    }

    /**
     * Joins the two values with a colon, encodes them as UTF-8 and Base64 without line breaks. For
     * example, "a" and "b" give "YTpi". isConfigMatching relies on the same encoding to compare
     * secrets.
     */
    public static String encodeCredentials(String applicationId, String secretKey) {
        String credentials = applicationId + ":" + secretKey;
        return Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String getJSONObjectString(@NonNull JSONObject jsonObject) {
        return SdkUtils.toJsonString(jsonObject);
    }

    public static String getJSONArrayString(@NonNull JSONArray jsonArray) {
        return SdkUtils.toJsonString(jsonArray);
    }


    /**
     * Builds the config URL from the app ID, build version, platform and cached hash, then fetches
     * it on an AsyncTask. The callback always runs on the main thread, with a parsed object or
     * with null.
     */
    public final void fetchConfig(@NonNull AlbevexSDKManager.InitializationCallback callback) {
        Uri.Builder builder = Uri.parse(configUrl).buildUpon();
        builder.appendQueryParameter("app_id", appId);
        builder.appendQueryParameter(KEY_VERSION,
                deviceInfoSource.getString("$build_version"));
        builder.appendQueryParameter("platform",
                deviceInfoSource.getString("$platform"));
        if (!SdkUtils.isBlank(sdkConfigHash)) {
            builder.appendQueryParameter("sdk_config_hash", sdkConfigHash);
        }
        new ConfigFetchTask(callback).execute(builder.build().toString());
    }


    /**
     * An inner class, so it can use the manager's httpClient and logger. One instance is created
     * per fetchConfig call.
     */
    public class ConfigFetchTask extends AsyncTask<String, Void, JSONObject> {


        @NonNull
        public final AlbevexSDKManager.InitializationCallback callback;


        public ConfigFetchTask(@NonNull AlbevexSDKManager.InitializationCallback callback) {
            this.callback = callback;
        }

        /**
         * Fetches the config, retrying on I/O errors and retryable server errors.
         */
        public JSONObject fetch(String url) {
            JSONObject jsonObject = null;
            int attempt = 0;
            while (true) {
                HttpClient.ConnectionStream response;
                try {
                    // An IOException while sending the request, or a null response, ends the fetch
                    // with null at once, without any retry.
                    response = httpClient.postRequest(url, false, null, true);
                } catch (IOException ignore) {
                    return null;
                }

                if (response == null) {
                    return null;
                }

                try {
                    // Closing first completes the exchange. An HttpStatusException from close or
                    // getBody goes to the retry logic below, while a body that is not JSON returns
                    // null without a retry.
                    response.close();
                    String responseBody = response.getBody();
                    try {
                        jsonObject = new JSONObject(responseBody);
                    } catch (JSONException e) {
                        return null;
                    }
                } catch (HttpClient.HttpStatusException e) {
                    // 429 and other statuses are retried; any other client error gives up.
                    if (e.isClientError() && e.statusCode != 429) {
                        logger.error(e, "Events were rejected by server. Marked for removal.");
                        return null;
                    }
                    // Server errors and 429 fall through to the retry counter below, as do other
                    // I/O failures.
                    logger.error(e, "Error while uploading events");
                } catch (IOException ioe) {
                    logger.error(ioe, "Error while uploading events");
                } finally {
                    // Runs on every path, including the early returns, so each attempt's
                    // connection is released.
                    SdkUtils.closeQuietly(response);
                }

                if (jsonObject != null) {
                    return jsonObject;
                }
                // The counter counts failed attempts. The fourth failure makes it 4, which exceeds
                // MAX_ATTEMPTS, and the fetch gives up.
                attempt += 1;
                if (attempt > MAX_ATTEMPTS) {
                    return null;
                } else {
                    // Wait a little bit before attempting next upload.
                    try {
                        // An interrupt during the pause is ignored, and the next attempt starts at
                        // once.
                        Thread.sleep(UPLOAD_RETRY_DELAY_MS);
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public JSONObject doInBackground(String... url) {
            // Runs on a background thread. Only the first URL argument is used.
            return fetch(url[0]);
        }

        @Override
        public void onPostExecute(JSONObject sdkConfigJson) {
            // Runs on the main thread after doInBackground. A null result means no usable config,
            // and the callback still receives it.
            super.onPostExecute(sdkConfigJson);
            callback.onInitialized(sdkConfigJson);
        }
    }


    public final void handleIntent() {
        Intent intent = this.intent;
        // With no intent, or with deep link capture off, the intent is ignored.
        if (intent == null) {
            return;
        }

        if (captureDeepLinks) {
            Uri data = intent.getData();
            if (data != null) {
                processDeepLink(data);
            }
        }
    }


    public final Uri currentDeepLink() {
        return deepLink;
    }


    @NonNull
    public final String currentPushToken() {
        // Returns "" in place of a missing token, so callers never see null.
        String token = this.pushToken;
        if (token == null) {
            token = "";
        }
        return token;
    }

    /**
     * Sets initial values of all fields from the configuration and prepares the executors.
     * @param configuration configuration of the SDK.
     */
    public AlbevexSDKManager(@NonNull final AlbevexSDKConfiguration configuration) {
        // From here on, static entry points reach this object. Because initialized is still false,
        // logCache keeps buffering events until finishInit.
        instance = this;
        initializing = false;
        initialized = false;

        // Immutable values from config
        this.context = configuration.context;
        // The application context is kept for settings, files and receivers, so a short-lived
        // Activity context is not the one held for those.
        this.application = (Application) context.getApplicationContext();
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }

        this.appId = configuration.appId;
        this.appCredentials = encodeCredentials(appId, configuration.appSecret);
        // Falls back to appId, so two managers with different app IDs and no tag get separate
        // settings stores.
        if (!SdkUtils.isBlank(configuration.tag)) {
            this.tag = configuration.tag;
        } else {
            this.tag = appId;
        }

        this.logger = SdkLogger.forLevel(configuration.logLevel);

        // If network executor is specified, use that as the network executor, otherwise, use the
        // default executor.
        if (configuration.networkExecutor != null) {
            this.networkExecutor = configuration.networkExecutor;
        } else {
            this.networkExecutor = new DefaultExecutor();
        }

        // If executor service is specified, use that as the main executor, otherwise, create a
        // single thread executor.
        if (configuration.executor != null) {
            this.eventExecutor = configuration.executor;
        } else {
            this.eventExecutor = Executors.newSingleThreadExecutor();
        }

        // If scheduler service is specified, use that as the main scheduler service, otherwise,
        // create a single thread scheduler service.
        if (configuration.scheduledExecutor != null) {
            this.scheduler = configuration.scheduledExecutor;
        } else {
            this.scheduler = Executors.newSingleThreadScheduledExecutor();
        }


        // Without a configured wrapper, an identity wrapper is used.
        if (configuration.crypto != null) {
            this.streamWrapper = configuration.crypto;
        } else {
            this.streamWrapper = StreamWrapper.identity();
        }

        // Apply the host and config URL specified in the config, or fall back to the default values.
        if (!SdkUtils.isBlank(configuration.host)) {
            this.host = configuration.host;
        } else {
            this.host = DEFAULT_HOST;
        }
        if (!SdkUtils.isBlank(configuration.configUrl)) {
            this.configUrl = configuration.configUrl;
        } else {
            this.configUrl = DEFAULT_CONFIG_URL;
        }
        if (!SdkUtils.isBlank(configuration.remoteConfigUrl)) {
            this.remoteConfigUrl = configuration.remoteConfigUrl;
        } else {
            this.remoteConfigUrl = REMOTE_CONFIG_URL;
        }
        this.serializer = EventSerializer.DEFAULT;


        // A supplied connection factory replaces the default HttpRequests transport. Both use the
        // chosen host and the encoded credentials.
        if (configuration.connectionFactory != null) {
            this.httpClient = new HttpClient(host, appCredentials, configuration.connectionFactory);
        } else {
            this.httpClient = new HttpClient(host, appCredentials, new HttpRequests());
        }

        this.settingsStore = new SdkSettings.Store(this.application, this.serializer, this.tag);
        // A missing or unreadable settings entry is replaced with fresh defaults, so every later
        // load() in this class can assume a non-null object.
        if (!settingsStore.hasSettings() || settingsStore.load() == null) {
            settingsStore.save(SdkSettings.create());
        }

        this.deviceInfoSource = DeviceInfoSource.get(this.application);
        deviceInfoSource.setWrapper(configuration.wrapper, configuration.wrapperVersion);
        // IMEI and OAID need their own switch and no COPPA. The install referrer and the
        // advertising ID are off when either kids mode or COPPA is on; for example, kids mode
        // alone keeps OAID, if it was enabled, but drops the referrer.
        deviceInfoSource.setImeiEnabled(configuration.enableImei && !configuration.enableCoppa);
        deviceInfoSource.setOaidEnabled(configuration.enableOaid && !configuration.enableCoppa);
        deviceInfoSource.setInstallReferrerEnabled(!configuration.enablePlayStoreKidsApp && !configuration.enableCoppa);
        deviceInfoSource.setAdvertisingEnabled(!configuration.enablePlayStoreKidsApp && !configuration.enableCoppa);
        // The configured switch, not the field, which is only assigned further down. The Fire OS
        // ID is an advertising ID, so the advertising switch above also holds it back.
        deviceInfoSource.setFireAdvertisingIdEnabled(configuration.enableFireAdvertisingId);
        // Device info is initialized with the persisted settings, after every switch above is set.
        deviceInfoSource.initialize(this.application, logger, settingsStore.load());

        // Cleared so that setIntent, near the end of the constructor, sees the configured intent
        // as new and processes its deep link.
        intent = null;

        {
            this.storeType = configuration.storeType;
            this.autoStart = configuration.autoStart;
            this.offline = configuration.offline;
            this.sendInBackground = configuration.sendInBackground;
            this.facebookAppId = configuration.facebookAppId;
            this.instagramAppId = configuration.instagramAppId;
            this.appleAppId = configuration.appleAppId;
            this.appleSignInClientId = configuration.appleSignInClientId;
            this.appleDeveloperTeamId = configuration.appleDeveloperTeamId;
            this.googlePlayGameServicesProjectId = configuration.googlePlayGameServicesProjectId;
            this.googlePlayDeveloperAccountId = configuration.googlePlayDeveloperAccountId;
            this.linkedInAppId = configuration.linkedInAppId;
            this.qqAppId = configuration.qqAppId;
            this.weChatAppId = configuration.weChatAppId;
            this.tikTokAppId = configuration.tikTokAppId;
            this.snapAppId = configuration.snapAppId;
        }

        {
            this.flushQueueSize = configuration.flushQueueSize;
            this.flushIntervalMs = configuration.flushInterval;
        }


        // Enable integration
        if (configuration.integration != null) {
            this.integration = configuration.integration;
        } else {
            // Without a configured integration, the dispatcher factory builds one bound to this
            // manager.
            this.integration = EventDispatcher.SDK_FACTORY.create(this);
        }

        // Prepare listeners
        {
            // Listeners registered before construction are moved here without duplicates, and the
            // static lists are cleared so a later instance does not pick them up again.
            this.lifecycleListeners = appendAll(pendingLifecycleListeners, null);
            this.sendEventListeners = appendAll(pendingSendEventListeners, null);
            this.deepLinkListeners = appendAll(pendingDeepLinkListeners, null);
            this.pushTokenListeners = appendAll(pendingPushTokenListeners, null);
            pendingLifecycleListeners = null;
            pendingSendEventListeners = null;
            pendingDeepLinkListeners = null;
            pendingPushTokenListeners = null;
        }

        // Properties from config
        {
            this.captureDeepLinks = configuration.captureDeepLinks;
        }


        this.openEvent = null;
        this.queuedEvents = new ArrayList<AlbevexSDKEvent>();
        this.openEventPending = false;
        this.openEventDeadlineMs = 0;
        long nowMs = System.currentTimeMillis();
        // The referrer deadline is measured from construction, not from start, so a late start
        // gives the open event less time to wait for device IDs.
        this.referrerDeadlineMs = nowMs + REFERRER_WAIT_MS;
        // Starts the pause clock at construction. The first refreshSession still opens a session
        // because sessionId is blank then.
        this.lastPauseMs = nowMs;
        this.fireAdvertisingIdEnabled = configuration.enableFireAdvertisingId;
        {
            SdkSettings settings = settingsStore.load();
            boolean firstOpen;
            String userId = settings.getUserId();
            // A blank stored user ID marks the first launch. A new UUID is saved at once, so only
            // this launch reports first open.
            if (SdkUtils.isBlank(userId)) {
                userId = UUID.randomUUID().toString();
                firstOpen = true;
                settings.setUserId(userId);
                settingsStore.save(settings);
            } else {
                firstOpen = false;
            }
            String remoteConfigPath;
            JSONObject remoteConfig = settings.getRemoteConfig();
            // The remote config path is trusted only when a stored remote config exists; otherwise
            // both stay null.
            if (remoteConfig != null) {
                remoteConfigPath = settings.getRemoteConfigPath();
            } else {
                remoteConfigPath = null;
            }
            this.userId = userId;
            this.firstOpen = firstOpen;
            this.remoteConfig = remoteConfig;
            this.remoteConfigPath = remoteConfigPath;
            boolean gdprForgetMe = settings.isGdprForgetMe();
            this.gdprForgetMeStored = gdprForgetMe;
            this.gdprForgetMe = gdprForgetMe;
            boolean thirdPartySharingDisabled = settings.isDisableThirdPartySharing();
            this.thirdPartySharingDisabled = thirdPartySharingDisabled;
            boolean thirdPartySharingDisabledCoppa = settings.isDisableThirdPartySharingCoppa();
            this.thirdPartySharingDisabledCoppa = thirdPartySharingDisabledCoppa;
            // The combined flag is set directly here, without calling updateSharingState, so
            // loading the persisted values logs no sharing event.
            this.thirdPartySharingDisabledAny = thirdPartySharingDisabled || thirdPartySharingDisabledCoppa;
            // cached config
            {
                JSONObject sdkConfig = settings.getSdkConfig();
                this.sdkConfig = sdkConfig;
                if (sdkConfig != null) {
                    // The cached config carries the hash that applySdkConfig stored into it. It is
                    // sent with the next fetch so the server can compare it.
                    this.sdkConfigHash = sdkConfig.optString("hash");
                } else {
                    this.sdkConfigHash = "";
                }
            }
        }

        this.started = false;
        this.foreground = true;
        this.uploadsEnabled = true;

        logger.info("Created Albevex SDK manager for project with tag:%s.", tag);



        this.installReferrerSource = "";
        // Loaded before any fetcher runs, so referrers already logged on an earlier launch are
        // recognized and not logged again.
        installReferrerState = readInstallReferrerState(INSTALL_REFERRER_STATE_FILE);

        this.deepLink = null;
        this.deepLinkTimeMs = 0;
        this.pushToken = null;

        // Prepare the custom user ID and the config ID.
        {
            String customUserId = configuration.customUserId;
            // A null custom user ID is stored as "", so toTrackedEvent never receives null.
            if (customUserId == null) {
                customUserId = "";
            }
            this.customUserId = customUserId;
            String configId;
            // With waitConfigId, the config ID stays empty and flushing is blocked until
            // setConfigId. Otherwise a blank configured ID becomes DEFAULT_CONFIG_ID.
            if (configuration.waitConfigId) {
                configId = "";
            } else if (!SdkUtils.isBlank(configuration.configId)) {
                configId = configuration.configId;
            } else {
                configId = DEFAULT_CONFIG_ID;
            }
            this.configId = configId;
        }

        initActions = configuration.initializationActions;
        if (initActions != null) {
            // Copies the list, so later changes to the configuration's list do not affect the
            // actions run here.
            initActions = new ArrayList<AlbevexSDKConfiguration.InitializationAction>(initActions);
        }
        this.initActionIndex = 0;
        if (initActions != null) {
            // The first init action runs during construction, on the constructing thread. Any
            // later ones are posted to the main thread by advanceInitAction.
            runNextInitAction();
        }

        Uri pendingDeepLink = AlbevexSDKManager.pendingDeepLink;
        if (pendingDeepLink != null) {
            // The manager is not initialized yet, so this only stores the link; finishInit logs
            // it.
            processDeepLink(pendingDeepLink);
            AlbevexSDKManager.pendingDeepLink = null;
        }

        String pendingPushToken = AlbevexSDKManager.pendingPushToken;
        if (pendingPushToken != null) {
            // Like the deep link, the token is only stored now and logged by finishInit.
            updatePushToken(pendingPushToken);
            AlbevexSDKManager.pendingPushToken = null;
        }

        // May record a deep link from the intent's data when captureDeepLinks is on.
        setIntent(configuration.intent);

        // Initialization variables
        {
            final InitState initState = new InitState();
            this.initState = initState;
            initState.coppa = configuration.enableCoppa;
            initState.referrerHuawei = configuration.enableReferrerHuawei;
            initState.referrerSamsung = configuration.enableReferrerSamsung;
            initState.referrerXiaomi = configuration.enableReferrerXiaomi;
            initState.referrerVivo = configuration.enableReferrerVivo;
            initState.referrerMeta = configuration.enableReferrerMeta;
            initState.disableOnlineConfig = configuration.disableOnlineSdkConfig;
            // Copies the names into a new array, so later changes to the configuration's array are
            // not seen. finishInit fetches topics for each non-blank name.
            if (configuration.topicsAPIAdsSdkNames != null) {
                int topicsSdkNamesLength = configuration.topicsAPIAdsSdkNames.length;
                initState.topicsSdkNames = new String[topicsSdkNamesLength];
                for (int i = 0; i < topicsSdkNamesLength; i++) {
                    initState.topicsSdkNames[i] = configuration.topicsAPIAdsSdkNames[i];
                }
            } else {
                initState.topicsSdkNames = null;
            }
            initState.excludedModules = null;
            if (configuration.excludedModuleNames != null) {
                int count = configuration.excludedModuleNames.length;
                for (int i = 0; i < count; i++) {
                    String moduleName = configuration.excludedModuleNames[i];
                    // Names are resolved to class names, so exclusions compare equal to the
                    // resolved class names stored in the module configs.
                    moduleName = resolveModuleClass(moduleName);
                    addExcludedModule(moduleName);
                }
            }
            initState.moduleConfigs = null;
            if (configuration.modules != null) {
                int count = configuration.modules.size();
                for (int i = 0; i < count; i++) {
                    AlbevexSDKConfiguration.ModuleConfig moduleConfig = configuration.modules.get(i);
                    // Null entries are skipped. Each config is added even if its class repeats;
                    // finishInit keeps only the first config per class.
                    if (moduleConfig != null) {
                        String moduleClass = resolveModuleClass(moduleConfig.moduleName);
                        addModuleConfig(moduleClass, moduleConfig.data);
                    }
                }
            }
            // The in-app purchase module is added without data.
            if (configuration.captureInAppPurchases) {
                addModuleConfig(resolveModuleClass("GooglePlayBilling"), null);
            }
        }
    }


    public static void initialize(@NonNull AlbevexSDKConfiguration config) {
        // Same as initialize with a null listener.
        initialize(config, null);
    }
    /**
     * Only the first configuration creates the manager; later calls reuse it and ignore their
     * configuration. If the manager exists but is not initialized, startInit is called again and
     * returns at once while initialization is in progress.
     */
    public static void initialize(@NonNull AlbevexSDKConfiguration config, @Nullable InitializationListener listener) {
        AlbevexSDKManager instance = AlbevexSDKManager.instance;
        if (instance == null) {
            instance = new AlbevexSDKManager(config);
            AlbevexSDKManager.instance = instance;
        } else if (instance.isInitialized()) {
            return;
        }

        instance.startInit(listener);
    }


    /**
     * Runs once. The guards make repeated calls return while initialization is in progress or
     * after it is done.
     */
    public final void startInit(@Nullable InitializationListener listener) {
        if (initialized) {
            return;
        }
        if (initializing) {
            return;
        }
        initializing = true;

        // One latch count for each ID fetch started below: primary IDs, app set IDs and, when
        // enabled, OAID. That makes 2 counts, or 3 with OAID.
        int pendingFetchCount = deviceInfoSource.isOaidEnabled() ? 3 : 2;
        deviceIdLatch = new CountDownLatch(pendingFetchCount);
        CountDownLatch latch = deviceIdLatch;
        deviceInfoSource.fetchPrimaryIds(application, logger, latch);
        deviceInfoSource.fetchAppSetIds(application, logger, latch);
        if (deviceInfoSource.isOaidEnabled()) {
            deviceInfoSource.fetchOaid(application, logger, latch);
        }

        // The primary referrer fetcher is always created, but refreshSession calls fetchers only
        // while the install referrer is enabled in device info.
        playReferrerFetcher = new PlayReferrerFetcher(application, new ReferrerListener() {
            @Override
            public void onReferrerDetails(ReferrerDetails details, String source) {
                handleReferrer(details, source);
            }
        }, logger);

        if (initState.referrerHuawei) {
            huaweiReferrerFetcher = new HuaweiReferrerFetcher(application, new ReferrerListener() {
                @Override
                public void onReferrerDetails(ReferrerDetails details, String source) {
                    handleReferrer(details, source);
                }
            }, logger);
        } else {
            huaweiReferrerFetcher = null;
        }

        // The optional fetchers need both their configuration switch and a positive availability
        // check; otherwise the field is set to null.
        if (initState.referrerSamsung && SamsungReferrerFetcher.isSamsungReferrerAvailable()) {
            samsungReferrerFetcher = new SamsungReferrerFetcher(application, new ReferrerListener() {
                @Override
                public void onReferrerDetails(ReferrerDetails details, String source) {
                    handleReferrer(details, source);
                }
            }, logger);
        } else {
            samsungReferrerFetcher = null;
        }

        if (initState.referrerXiaomi && XiaomiReferrerFetcher.isSupported()) {
            xiaomiReferrerFetcher = new XiaomiReferrerFetcher(application, new ReferrerListener() {
                @Override
                public void onReferrerDetails(ReferrerDetails details, String source) {
                    handleReferrer(details, source);
                }
            }, logger);
        } else {
            xiaomiReferrerFetcher = null;
        }

        if (initState.referrerVivo && VivoReferrerFetcher.isAvailable()) {
            vivoReferrerFetcher = new VivoReferrerFetcher(application, new ReferrerListener() {
                @Override
                public void onReferrerDetails(ReferrerDetails details, String source) {
                    handleReferrer(details, source);
                }
            }, logger);
        } else {
            vivoReferrerFetcher = null;
        }

        // This fetcher also needs a non-blank app ID, which here can only come from the
        // configuration, because the online config has not been applied yet.
        if (initState.referrerMeta && !SdkUtils.isBlank(facebookAppId)) {
            metaReferrerFetcher = new MetaReferrerFetcher(application, facebookAppId, new ReferrerListener() {
                @Override
                public void onReferrerDetails(ReferrerDetails details, String source) {
                    handleReferrer(details, source);
                }
            }, logger);
        } else {
            metaReferrerFetcher = null;
        }

        // Registering here, and not in the constructor, means activity callbacks before startInit
        // are not observed. The first activity must then come from the configuration context or
        // later callbacks.
        lifecycleCallbacks = new ActivityLifecycleDispatcher(this);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // With online config disabled, the cached config is applied synchronously, inside
        // startInit.
        if (!initState.disableOnlineConfig) {
            fetchConfig(new InitCallbackAdapter(this, listener));
        } else {
            onConfigLoaded(null, listener);
        }
    }


    /**
     * Holds start-up inputs only. The defaults are overwritten by the constructor from the
     * configuration, so referrerMeta's true default does not decide anything.
     */
    public static class InitState {
        public boolean coppa = false;
        public boolean referrerHuawei = false;
        public boolean referrerSamsung = false;
        public boolean referrerXiaomi = false;
        public boolean referrerVivo = false;
        public boolean referrerMeta = true;
        public boolean disableOnlineConfig = false;
        public HashSet<String> excludedModules = null;
        public String[] topicsSdkNames = null;
        public List<AlbevexSDKConfiguration.ModuleConfig> moduleConfigs = null;
    }

    public final void runNextInitAction() {
        // Requires initActions to be non-null. Past the end it does nothing, and scheduleInit sees
        // that all actions are done.
        if (initActionIndex >= initActions.size()) {
            return;
        }

        final AlbevexSDKConfiguration.InitializationAction initAction = initActions.get(initActionIndex);
        // A null entry counts as done and moves on to the next action.
        if (initAction == null) {
            advanceInitAction();
            return;
        }

        switch (initAction.type) {
            case requestPermissions: {
                // When the request is pending, advancement is left to the permission listener or
                // to the retry. When it is refused, control falls through the switch and the
                // action is skipped.
                if (requestModulePermissions(initAction.data)) {
                    return;
                }
            }
        }

        advanceInitAction();
    }

    public final void advanceInitAction() {
        // Advancing past the last action leaves initActionIndex equal to the list size, which is
        // the condition scheduleInit waits for.
        initActionIndex++;
        if (initActionIndex >= initActions.size()) {
            return;
        }

        // The next action runs on the main thread after the current callback returns, not nested
        // inside it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                runNextInitAction();
            }
        });
    }


    public final void scheduleInit(@Nullable final InitializationListener listener) {
        // When no actions remain, finishInit runs on the calling thread. Otherwise this polls
        // every second on the scheduler thread, and finishInit runs there when the last action
        // completes.
        if (initActions == null || initActionIndex >= initActions.size()) {
            finishInit(listener);
            return;
        }

        // Wait until all initialization actions are done.
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                scheduleInit(listener);
            }
        }, SHORT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true when advancing will happen later, through the permission listener or the
     * activity retry. It returns false when nothing was requested, so the caller advances.
     */
    public final boolean requestModulePermissions(@Nullable final JSONObject data) {
        if (data == null) {
            return false;
        }

        final Activity activity = currentActivity;
        // Without an activity there is nothing to request from. The call is retried every second
        // until onActivityStarted or onActivityResumed supplies one. A refused retry advances the
        // list, as runNextInitAction does for a refused first call.
        if (activity == null) {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (!requestModulePermissions(data)) {
                        advanceInitAction();
                    }
                }
            }, SHORT_DELAY_MS, TimeUnit.MILLISECONDS);
            return true;
        }

        PermissionRequestListener listener = new PermissionRequestListener() {
            @Override
            public void onRequestPermissionsResult(int[] grantResults) {
                advanceInitAction();
            }
        };
        // If every permission is already granted, the listener advances synchronously and this
        // still returns true, so runNextInitAction does not advance a second time.
        return requestPermissions(activity, data, listener);
    }

    public final void onConfigLoaded(@Nullable JSONObject response, @Nullable final InitializationListener listener) {
        // Config must be applied first, because it can add or merge module configs that finishInit
        // reads.
        applySdkConfig(response);
        if (initActions != null) {
            scheduleInit(listener);
        } else {
            finishInit(listener);
        }
    }


    /**
     * The online config is accepted only if its appId equals this app's appId and its secret
     * encodes to the same credentials. A missing or blank ID or secret fails the check.
     */
    public final boolean isConfigMatching(JSONObject androidSdkConfig) {
        if (androidSdkConfig == null) {
            return false;
        }
        String appId = androidSdkConfig.optString("appId");
        String appSecret = androidSdkConfig.optString("appSecret");
        if (SdkUtils.isBlank(appId) || SdkUtils.isBlank(appSecret)) {
            return false;
        }

        if (!appId.equals(this.appId)) {
            return false;
        }
        String appCredentials = encodeCredentials(this.appId, appSecret);
        if (!appCredentials.equals(this.appCredentials)) {
            return false;
        }

        return true;
    }


    /**
     * A matching sdk_config replaces the cached one and is persisted. A non-matching one is
     * ignored, and the previously cached config is applied instead. So is a null response, which
     * is also what happens with online config disabled.
     */
    public final void applySdkConfig(@Nullable JSONObject response) {
        JSONObject androidSdkConfig = response == null ? null : response.optJSONObject("sdk_config");
        if (isConfigMatching(androidSdkConfig)) {
            // The response's top-level hash is stored into the config as "hash", which the
            // constructor reads back on the next launch. A missing hash gives "" and nothing is
            // stored.
            String hash = response.optString("sdk_config_hash");
            if (!SdkUtils.isBlank(hash)) {
                try {
                    androidSdkConfig.put("hash", hash);
                } catch (JSONException ignore) {
                }
            }

            sdkConfig = androidSdkConfig;
            sdkConfigHash = hash;
            // The accepted config is saved, so it is reused when a later fetch fails or online
            // config is disabled.
            SdkSettings settings = settingsStore.load();
            settings.setSdkConfig(androidSdkConfig);
            settingsStore.save(settings);
        }

        JSONObject sdkConfig = this.sdkConfig;
        // Applies the new config or, when none matched, the cached one. With neither, nothing is
        // applied.
        if (sdkConfig != null) {
            applyConfigSections(sdkConfig);
        }
    }


    public final void applyConfigSections(@NonNull JSONObject androidSdkConfig) {
        // A blank platform stops all sections from being applied, because module entries are
        // matched against it.
        String platform = deviceInfoSource.getString("$platform");
        if (SdkUtils.isBlank(platform)) {
            return;
        }

        // Modules can be excluded by this wrapper value; isExcluded ignores it when blank.
        String wrapper = deviceInfoSource.getString("$wrapper");

        {
            JSONObject thirdPartySettings = androidSdkConfig.optJSONObject("thirdPartySettings");
            if (thirdPartySettings != null) {
                applyThirdPartySettings(thirdPartySettings);
            }
        }

        {
            JSONObject androidSettings = androidSdkConfig.optJSONObject("androidSettings");
            if (androidSettings != null) {
                applyAndroidSettings(androidSettings);
            }
        }

        {
            // Entries are processed in array order. Non-object entries are skipped.
            JSONArray modules = androidSdkConfig.optJSONArray("modules");
            if (modules != null) {
                int length = modules.length();
                for (int i = 0; i < length; i++) {
                    JSONObject moduleEntry = modules.optJSONObject(i);
                    if (moduleEntry != null) {
                        addModule(moduleEntry, platform, wrapper);
                    }
                }
            }
        }
    }


    /**
     * Only non-blank values overwrite, so an empty config string leaves the configured ID in
     * place.
     */
    public final void applyThirdPartySettings(@NonNull JSONObject thirdPartySettings) {
        {
            String value = thirdPartySettings.optString("facebookAppId");
            if (!SdkUtils.isBlank(value)) {
                this.facebookAppId = value;
            }
        }
        {
            String value = thirdPartySettings.optString("instagramAppId");
            if (!SdkUtils.isBlank(value)) {
                this.instagramAppId = value;
            }
        }
        {
            String value = thirdPartySettings.optString("appleAppId");
            if (!SdkUtils.isBlank(value)) {
                this.appleAppId = value;
            }
        }
        {
            String value = thirdPartySettings.optString("appleSignInClientId");
            if (!SdkUtils.isBlank(value)) {
                this.appleSignInClientId = value;
            }
        }
        {
            String value = thirdPartySettings.optString("googlePlayGameServicesProjectId");
            if (!SdkUtils.isBlank(value)) {
                this.googlePlayGameServicesProjectId = value;
            }
        }
        {
            String value = thirdPartySettings.optString("googlePlayDeveloperAccountId");
            if (!SdkUtils.isBlank(value)) {
                this.googlePlayDeveloperAccountId = value;
            }
        }
        {
            String value = thirdPartySettings.optString("linkedInAppId");
            if (!SdkUtils.isBlank(value)) {
                this.linkedInAppId = value;
            }
        }
        {
            String value = thirdPartySettings.optString("qqAppId");
            if (!SdkUtils.isBlank(value)) {
                this.qqAppId = value;
            }
        }
        {
            String value = thirdPartySettings.optString("weChatAppId");
            if (!SdkUtils.isBlank(value)) {
                this.weChatAppId = value;
            }
        }
        {
            String value = thirdPartySettings.optString("tikTokAppId");
            if (!SdkUtils.isBlank(value)) {
                this.tikTokAppId = value;
            }
        }
        {
            String value = thirdPartySettings.optString("snapAppId");
            if (!SdkUtils.isBlank(value)) {
                this.snapAppId = value;
            }
        }
    }


    public final void applyAndroidSettings(@NonNull JSONObject androidSettings) {

    }


    /**
     * A module entry with no "platforms" array matches nothing. The platform must appear exactly,
     * with the same case.
     */
    public final boolean hasPlatform(@NonNull JSONObject moduleEntry, @NonNull String platform) {
        JSONArray platforms = moduleEntry.optJSONArray("platforms");
        if (platforms == null) {
            return false;
        }

        int length = platforms.length();
        for (int i = 0; i < length; i++) {
            String listedPlatform = platforms.optString(i);
            if (platform.equals(listedPlatform)) {
                return true;
            }
        }
        return false;
    }


    /**
     * An entry is excluded when the platform is in "excludedPlatforms", or when the wrapper is
     * non-blank and is in "excludedWrappers".
     */
    public final boolean isExcluded(@NonNull JSONObject moduleEntry, @NonNull String platform, @Nullable String wrapper) {
        {
            JSONArray excluded = moduleEntry.optJSONArray("excludedPlatforms");
            if (excluded != null) {
                int length = excluded.length();
                for (int i = 0; i < length; i++) {
                    String listed = excluded.optString(i);
                    if (platform.equals(listed)) {
                        return true;
                    }
                }
            }
        }
        if (!SdkUtils.isBlank(wrapper)) {
            JSONArray excluded = moduleEntry.optJSONArray("excludedWrappers");
            if (excluded != null) {
                int length = excluded.length();
                for (int i = 0; i < length; i++) {
                    String listed = excluded.optString(i);
                    if (wrapper.equals(listed)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final void addModule(@NonNull JSONObject moduleEntry, @NonNull String platform, @Nullable String wrapper) {
        // The "type" may be a short key from MODULE_CLASS_PATHS or a class name.
        String moduleId = moduleEntry.optString("type");
        if (SdkUtils.isBlank(moduleId)) {
            return;
        }
        String moduleClass = resolveModuleClass(moduleId);

        if (SdkUtils.isBlank(moduleClass)) {
            return;
        }

        // An excluded entry also records its class in excludedModules. finishInit then skips every
        // config of that class, including ones given directly in the configuration.
        if (isExcluded(moduleEntry, platform, wrapper)) {
            addExcludedModule(moduleClass);
            return;
        }

        // Entries that are not excluded but do not list this platform are ignored, without
        // excluding the class.
        if (!hasPlatform(moduleEntry, platform)) {
            return;
        }

        // Only the first existing config with the same class is found, and the new data is merged
        // into it. Example: a configured module for class X with {"a":1} and an online entry for X
        // with {"b":2} give a single X config that holds both keys.
        int moduleConfigIndex = -1;
        if (initState.moduleConfigs != null) {
            int count = initState.moduleConfigs.size();
            for (int i = 0; i < count; i++) {
                if (moduleClass.equals(initState.moduleConfigs.get(i).moduleName)) {
                    moduleConfigIndex = i;
                    break;
                }
            }
        }

        JSONObject data = new JSONObject();
        Iterator<String> iterator = moduleEntry.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // The routing keys are removed, so the module receives only its own settings.
            if (key.equals("type") ||
                    key.equals("platforms") ||
                    key.equals("excludedPlatforms") ||
                    key.equals("excludedWrappers")) {
                continue;
            }
            // Keys are copied as found. Only a key whose opt() result is null is skipped.
            Object value = moduleEntry.opt(key);
            if (value != null) {
                try {
                    data.put(key, value);
                } catch (JSONException ignore) {
                }
            }
        }

        if (moduleConfigIndex == -1) {
            addModuleConfig(moduleClass, data);
        } else {
            mergeModuleConfig(moduleConfigIndex, data);
        }
    }
    /**
     * Blank names are ignored. The set is created on first use, and adding the same class twice
     * has no further effect.
     */
    public final void addExcludedModule(@Nullable String moduleClass) {
        if (SdkUtils.isBlank(moduleClass)) {
            return;
        }
        if (initState.excludedModules == null) {
            initState.excludedModules = new HashSet<String>();
        }
        initState.excludedModules.add(moduleClass);
    }


    /**
     * A blank class is ignored. Duplicates are allowed here and removed in finishInit, where the
     * first config of each class wins.
     */
    public final void addModuleConfig(@Nullable String moduleClass, @Nullable JSONObject data) {
        if (SdkUtils.isBlank(moduleClass)) {
            return;
        }
        if (initState.moduleConfigs == null) {
            initState.moduleConfigs = new ArrayList<AlbevexSDKConfiguration.ModuleConfig>();
        }
        AlbevexSDKConfiguration.ModuleConfig moduleConfig = new AlbevexSDKConfiguration.ModuleConfig(moduleClass, data);
        initState.moduleConfigs.add(moduleConfig);
    }

    /**
     * Merges the specified module data into a previously set module.
     *
     * @param index module config index
     * @param data  module data
     */
    public final void mergeModuleConfig(int index, @Nullable JSONObject data) {
        if (data == null) {
            return;
        }
        if (initState.moduleConfigs == null) {
            return;
        }

        if (index < 0 || index >= initState.moduleConfigs.size()) {
            return;
        }

        AlbevexSDKConfiguration.ModuleConfig moduleConfig = initState.moduleConfigs.get(index);
        // A module added without data, such as the in-app purchase module, gets an empty object
        // here, so online settings can be merged into it.
        if (moduleConfig.data == null) {
            moduleConfig.data = new JSONObject();
        }
        // Merges the online entry into the existing data object.
        SdkUtils.mergeJsonObjects(moduleConfig.data, data);
    }


    public final void finishInit(@Nullable final InitializationListener listener) {
        final InitState initState = this.initState;

        // Builds each module once, in config order. Blank, excluded and repeated classes are
        // skipped.
        if (initState.moduleConfigs != null) {
            final HashSet<String> excludedModules = initState.excludedModules;

            modules = new ArrayList<AlbevexSDKModule>();
            HashSet<String> seenModules = new HashSet<String>();

            int moduleCount = initState.moduleConfigs.size();
            for (int i = 0; i < moduleCount; i++) {
                final AlbevexSDKConfiguration.ModuleConfig moduleConfig = initState.moduleConfigs.get(i);
                String moduleClass = moduleConfig.moduleName;
                if (SdkUtils.isBlank(moduleClass)) {
                    continue;
                }
                if (excludedModules != null && excludedModules.contains(moduleClass)) {
                    continue;
                }
                if (seenModules.contains(moduleClass)) {
                    continue;
                }
                seenModules.add(moduleClass);


                final AlbevexSDKModule module;
                // Modules with data are initialized with parameters built from that data; the
                // others get empty parameters.
                if (moduleConfig.data != null) {
                    module = createModule(moduleClass, moduleConfig.data);
                } else {
                    module = createModule(moduleClass);
                }

                // A class that cannot be created, or that is not a module, is only logged and left
                // out of the list.
                if (module == null) {
                    logger.info("Add Module Failed: %s", moduleConfig.moduleName);
                } else {
                    logger.info("Add Module: %s", moduleConfig.moduleName);
                    modules.add(module);
                }
            }
        } else {
            modules = null;
        }

        if (initState.topicsSdkNames != null) {
            // Each non-blank name starts its own asynchronous topics request.
            for (String topicsSdkName : initState.topicsSdkNames) {
                if (SdkUtils.isBlank(topicsSdkName)) {
                    continue;
                }
                fetchTopics(topicsSdkName);
            }
        }

        // Called synchronously, so the integration is paused here, before start, when the app is
        // offline or backgrounded without background sending.
        updateUploadState(true);

        // Applies the COPPA setting from the configuration. A change is persisted, and a sharing
        // event is dispatched only if the combined sharing flag flips.
        setThirdPartySharingDisabledCoppa(initState.coppa);


        // Start-up state is released. From here on, the init-only helpers find no initState.
        this.initState = null;
        initializing = false;
        initialized = true;
        // Started before the listener and the replay, so that their events are not dropped as
        // events of a manager that has not started.
        if (autoStart) {
            // With autoStart off, events not flagged 4 or 8 are dropped until the app calls start.
            start();
        }

        if (listener != null) {
            listener.onSdkInitialized();
        }

        // Replays events buffered by logCache through log(), which now passes the initialized
        // check, then clears the buffer.
        if (pendingEvents != null) {
            int pendingCount = pendingEvents.size();
            for (int i = 0; i < pendingCount; i++) {
                AlbevexSDKEvent event = pendingEvents.get(i);
                log(event);
            }
            pendingEvents = null;
        }

        // A deep link or push token set before initialization is logged exactly once here.
        if (deepLink != null) {
            logDeepLink();
        }

        if (!SdkUtils.isBlank(pushToken)) {
            logPushToken();
        }
    }

    /**
     * Returns null for a blank ID, the mapped class for a known key, or the ID itself. For
     * example, "Tenjin" maps to its class path and "com.example.MyModule" is returned unchanged.
     */
    public final String resolveModuleClass(@NonNull String moduleId) {
        String moduleClass;
        if (SdkUtils.isBlank(moduleId)) {
            return null;
        }
        if (MODULE_CLASS_PATHS.containsKey(moduleId)) {
            moduleClass = MODULE_CLASS_PATHS.get(moduleId);
        } else {
            moduleClass = moduleId;
        }
        return moduleClass;
    }


    /**
     * Anything that is not a AlbevexSDKModule is rejected with null.
     */
    public final AlbevexSDKModule instantiateModule(@NonNull String moduleClass) {
        // Creates the object reflectively with an empty argument list. A null result, for example
        // a class that cannot be found, yields null.
        final Object instance = ReflectiveInvoker.newInstance(moduleClass, null, new Object[0]);
        if (instance == null) {
            return null;
        }

        if (!(instance instanceof AlbevexSDKModule)) {
            return null;
        }

        return (AlbevexSDKModule) instance;
    }


    /**
     * initialize is called while initialized is still false, so log calls a module makes from
     * inside it are dropped, and only logCache buffers them.
     */
    public final AlbevexSDKModule createModule(@NonNull String moduleClass, @NonNull JSONObject data) {
        final AlbevexSDKModule module = instantiateModule(moduleClass);
        if (module == null) {
            return null;
        }

        final AlbevexSDKModuleInitializationParameters parameters = new AlbevexSDKModuleInitializationParameters(data);
        module.initialize(this, parameters);
        return module;
    }


    /**
     * Same as the data variant but with empty initialization parameters.
     */
    public final AlbevexSDKModule createModule(@NonNull String moduleClass) {
        final AlbevexSDKModule module = instantiateModule(moduleClass);
        if (module == null) {
            return null;
        }

        final AlbevexSDKModuleInitializationParameters parameters = new AlbevexSDKModuleInitializationParameters();
        module.initialize(this, parameters);
        return module;
    }



    /**
     * Does nothing when the value is unchanged. The field changes immediately, while saving is
     * posted to the main thread. The posted task reads the field when it runs, so quick toggles
     * end with the latest value saved.
     */
    public final void setThirdPartySharingDisabled(boolean disabled) {
        if (disabled == thirdPartySharingDisabled) {
            return;
        }
        thirdPartySharingDisabled = disabled;
        // Persist the setting on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SdkSettings settings = settingsStore.load();
                if (thirdPartySharingDisabled) {
                    settings.setDisableThirdPartySharing();
                } else {
                    settings.clearDisableThirdPartySharing();
                }
                settingsStore.save(settings);
            }
        });
        // The combined flag is recomputed after the field change, so a flip is logged at once,
        // without waiting for the save.
        updateSharingState();
    }

    /**
     * Called when the COPPA third party sharing restriction is set.
     *
     * @param disabled if true, third party sharing is disabled.
     */
    public final void setThirdPartySharingDisabledCoppa(boolean disabled) {
        if (disabled == thirdPartySharingDisabledCoppa) {
            return;
        }
        // Same pattern as setThirdPartySharingDisabled: the field is set now, and a main-thread
        // task saves the value the field holds when that task runs.
        thirdPartySharingDisabledCoppa = disabled;
        // Persist the setting on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SdkSettings settings = settingsStore.load();
                if (thirdPartySharingDisabledCoppa) {
                    settings.setDisableThirdPartySharingCoppa();
                } else {
                    settings.clearDisableThirdPartySharingCoppa();
                }
                settingsStore.save(settings);
            }
        });
        updateSharingState();
    }


    /**
     * Logs only when the combined value flips. Example: with sharing already disabled, also
     * turning on the COPPA restriction keeps the combined value true, so no event is sent.
     */
    public final void updateSharingState() {
        boolean wasDisabled = thirdPartySharingDisabledAny;

        thirdPartySharingDisabledAny = thirdPartySharingDisabled || thirdPartySharingDisabledCoppa;
        if (thirdPartySharingDisabledAny != wasDisabled) {
            logThirdPartySharing(!thirdPartySharingDisabledAny);
        }
    }

    /**
     * The event reports enabled as the opposite of the combined flag. Flag 8 lets it through even
     * before start.
     */
    public final void logThirdPartySharing(boolean enabled) {
        JSONObject data;
        try {
            data = EventPayloads.enableJson(enabled);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        dispatchEvent("gjsdk_third_party_sharing", data, 8);
    }


    public final void attachLifecycleListener(LifecycleListener lifecycleListener) {
        lifecycleListeners = addIfAbsent(lifecycleListener, lifecycleListeners);
    }


    public final void detachLifecycleListener(LifecycleListener lifecycleListener) {
        lifecycleListeners = removeItem(lifecycleListener, lifecycleListeners);
    }


    public final void attachSendEventListener(SendEventListener sendEventListener) {
        sendEventListeners = addIfAbsent(sendEventListener, sendEventListeners);
    }


    public final void detachSendEventListener(SendEventListener sendEventListener) {
        sendEventListeners = removeItem(sendEventListener, sendEventListeners);
    }


    public final void attachDeepLinkListener(DeepLinkListener deepLinkListener) {
        deepLinkListeners = addIfAbsent(deepLinkListener, deepLinkListeners);
    }


    public final void detachDeepLinkListener(DeepLinkListener deepLinkListener) {
        deepLinkListeners = removeItem(deepLinkListener, deepLinkListeners);
    }


    public final void attachPushTokenListener(PushTokenListener pushTokenListener) {
        pushTokenListeners = addIfAbsent(pushTokenListener, pushTokenListeners);
    }


    public final void detachPushTokenListener(PushTokenListener pushTokenListener) {
        pushTokenListeners = removeItem(pushTokenListener, pushTokenListeners);
    }

    /**
     * Flag 4 holds the event behind a pending open event. Listeners are told right after it is
     * dispatched, even if the event itself is still queued.
     */
    public final void logDeepLink() {
        final JSONObject data;
        try {
            data = EventPayloads.deepLinkJson(deepLink, deepLinkTimeMs);
        } catch (Exception e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        dispatchEvent("gjsdk_deep_link", data, 4);

        if (deepLinkListeners != null) {
            int count = deepLinkListeners.size();
            for (int i = 0; i < count; i++) {
                deepLinkListeners.get(i).onSetDeepLink(deepLink.toString());
            }
        }
    }


    /**
     * Only a non-null referrer with a non-empty install referrer string counts.
     */
    public final boolean isValidReferrer(ReferrerDetails referrerDetails) {
        if (referrerDetails == null) {
            return false;
        }

        String installReferrer = referrerDetails.installReferrer;
        if (installReferrer == null) {
            return false;
        }

        return !installReferrer.isEmpty();
    }


    /**
     * Empty referrers are ignored. A referrer equal to the persisted state for the same source is
     * also ignored, so each referrer is logged once even across launches. The fetchers answer on
     * their own threads; one answer is handled at a time, so its event carries its own source.
     */
    public final synchronized void handleReferrer(final ReferrerDetails referrerDetails, final String source) {
        if (!isValidReferrer(referrerDetails)) {
            return;
        }

        final AttributionData installReferrerState = this.installReferrerState;
        // Guards against a missing state object, although the constructor always provides one.
        if (installReferrerState == null) {
            logger.warn("Null install referrer state");
            return;
        }
        // A referrer equal to the stored one for the same source is a repeat and is not logged
        // again.
        if (installReferrerState.matches(referrerDetails, source)) {
            return;
        }

        installReferrerState.update(referrerDetails, source);
        installReferrerSource = source;

        // The state is written before the event is dispatched, so the next launch recognizes this
        // referrer even if the event is never delivered.
        writeInstallReferrerState(installReferrerState, INSTALL_REFERRER_STATE_FILE);
        logInstallReferrer();
    }

    /**
     * Sends the stored referrer state with the source of the last accepted referrer. Flag 4 holds
     * the event behind a pending open event.
     */
    public final void logInstallReferrer() {
        final JSONObject data;
        try {
            data = EventPayloads.attributionJson(installReferrerState, installReferrerSource);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        dispatchEvent("gjsdk_install_referrer", data, 4);
    }


    /**
     * Any read failure is logged and replaced with an empty state, so the result is never null.
     */
    public final AttributionData readInstallReferrerState(String fileName) {
        AttributionData installReferrerState;
        try {
            installReferrerState = SdkUtils.readSerializedFile(application, fileName, AttributionData.class);
            if (installReferrerState != null) {
                logger.info("Read install referrer state: %s", installReferrerState.toString());
            }
        } catch (Exception e) {
            logger.error(e, "Failed to read %s file", fileName);
            installReferrerState = null;
        }

        if (installReferrerState == null) {
            installReferrerState = new AttributionData();
        }

        return installReferrerState;
    }

    public final void writeInstallReferrerState(AttributionData installReferrerState, String fileName) {
        // Locks on the class object, so writes from any manager do not interleave. A null state is
        // skipped.
        synchronized (AttributionData.class) {
            if (installReferrerState != null) {
                SdkUtils.writeSerializedFile(installReferrerState, application, fileName);
            }
        }
    }


    /**
     * Called by start and onForeground. The gap since lastPauseMs decides the work. Example:
     * paused 20 s gives an ID and referrer refetch in the same session, while 40 s also gives a
     * new session and open event.
     */
    public final void refreshSession() {
        boolean initialSession = SdkUtils.isBlank(sessionId);

        // Fetch Android Ad Id
        final long nowMs = System.currentTimeMillis();
        final long deltaMs = nowMs - lastPauseMs;
        if (deltaMs > MIN_GAP_MS) {
            // Refreshes IDs without the latch, so these fetches do not affect isReadyToFlush.
            deviceInfoSource.fetchPrimaryIds(application, logger, null);
            if (deviceInfoSource.isOaidEnabled()) {
                deviceInfoSource.fetchOaid(application, logger, null);
            }
        }
        // A new session resets the pause clock, renews device info and creates an open event,
        // which then holds events flagged 4 for at least EVENT_DELAY_MS.
        if (initialSession || deltaMs > SESSION_GAP_MS) {
            lastPauseMs = nowMs;
            sessionId = UUID.randomUUID().toString();
            deviceInfoSource.refresh(application);
            createOpenEvent();
        }
        // Referrer fetchers only exist for the sources enabled and available at startInit. Null
        // fetchers are skipped. COPPA and Play Store kids mode turn them all off.
        if ((initialSession || deltaMs > MIN_GAP_MS) && deviceInfoSource.isInstallReferrerEnabled()) {
            if (playReferrerFetcher != null) {
                playReferrerFetcher.fetchReferrer();
            }
            if (huaweiReferrerFetcher != null) {
                huaweiReferrerFetcher.fetchReferrer();
            }
            if (samsungReferrerFetcher != null) {
                samsungReferrerFetcher.fetchReferrer();
            }
            if (xiaomiReferrerFetcher != null) {
                xiaomiReferrerFetcher.fetchReferrer();
            }
            if (vivoReferrerFetcher != null) {
                vivoReferrerFetcher.fetchReferrer();
            }
            if (metaReferrerFetcher != null) {
                metaReferrerFetcher.fetchReferrer();
            }
        }
    }


    public final void processDeepLink(final Uri uri) {
        // URIs the helper classifies as a login redirect are ignored and do not replace the
        // current deep link.
        if (SdkUtils.isFacebookAuthRedirect(uri)) {
            logger.warn("Deep link %s processing skipped", uri);
            return;
        }

        deepLink = uri;
        deepLinkTimeMs = System.currentTimeMillis();
        // Before initialization the link is only stored; finishInit logs it later.
        if (initialized) {
            logDeepLink();
        }
    }

    public final void updatePushToken(String pushToken) {
        // An unchanged token is ignored. A blank new token is stored, which clears the old one,
        // but is not logged.
        if (SdkUtils.equalsString(this.pushToken, pushToken)) {
            return;
        }
        this.pushToken = pushToken;
        if (SdkUtils.isBlank(pushToken)) {
            return;
        }
        if (initialized) {
            logPushToken();
        }
    }

    /**
     * Sends the token event with flag 4, then tells push token listeners.
     */
    public final void logPushToken() {
        final JSONObject data;
        try {
            data = EventPayloads.tokenJson(pushToken);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        dispatchEvent("gjsdk_push_token", data, 4);

        if (pushTokenListeners != null) {
            int count = pushTokenListeners.size();
            for (int i = 0; i < count; i++) {
                pushTokenListeners.get(i).onSetPushToken(pushToken);
            }
        }
    }


    /**
     * Retrieve the current version of the SDK.
     *
     * @return current version of the SDK
     */
    public static String getVersion() {
        return "0.0.16-android";
    }

    /**
     * Flushes event queues.
     */
    public final void flushQueue() {
        // The lock keeps createOpenEvent and enqueueEvent from changing the open event or the
        // queue during the flush.
        synchronized (queuedEvents) {
            if (openEvent != null) {
                // toTrackedEvent reads sessionId, configId and customUserId now, so queued events
                // carry the values current at flush time, not at queue time.
                final TrackedEvent trackedEvent = toTrackedEvent(openEvent);

                // Device IDs are read at flush time, after the waits in isReadyToFlush, so IDs
                // from fetches that finished during the wait are included.
                trackedEvent.putString("advertising_id", deviceInfoSource.getString("$advertising_id"));

                if (deviceInfoSource.containsKey("$limit_ad_tracking")) {
                    trackedEvent.putBoolean("limit_ad_tracking", deviceInfoSource.getBoolean("$limit_ad_tracking", false));
                }
                if (fireAdvertisingIdEnabled) {
                    trackedEvent.putString("fire_advertising_id", deviceInfoSource.getString("$fire_advertising_id"));
                    if (deviceInfoSource.containsKey("$fire_limit_ad_tracking")) {
                        trackedEvent.putBoolean("fire_limit_ad_tracking", deviceInfoSource.getBoolean("$fire_limit_ad_tracking", false));
                    }
                }

                trackedEvent.putString("app_set_id", deviceInfoSource.getString("$app_set_id"));
                trackedEvent.putString("oaid", deviceInfoSource.getString("$oaid"));

                // Queued events are attached as sub-events, and the open event and its queue are
                // submitted as a single tracked event.
                int count = queuedEvents.size();
                for (int i = 0; i < count; i++) {
                    trackedEvent.addSubEvent(toTrackedEvent(queuedEvents.get(i)));
                }
                queuedEvents.clear();

                submitEvent(trackedEvent);
                openEvent = null;
            } else {
                // Without an open event, each queued event is submitted on its own, in the order
                // it was queued.
                int count = queuedEvents.size();
                for (int i = 0; i < count; i++) {
                    submitEvent(toTrackedEvent(queuedEvents.get(i)));
                }
                queuedEvents.clear();
            }
        }
    }


    public final void updateUploadState(boolean synchronous) {
        // Uploads run only when not offline and either allowed in the background or in the
        // foreground. Example: online, backgrounded and sendInBackground false gives false, which
        // pauses the integration.
        boolean uploadsEnabled = !offline && (sendInBackground || foreground);
        if (uploadsEnabled == this.uploadsEnabled) {
            return;
        }

        this.uploadsEnabled = uploadsEnabled;
        // Synchronous callers talk to the integration directly. The others queue PAUSE or RESUME
        // on the event executor, behind events already submitted.
        if (!uploadsEnabled) {
            if (synchronous) {
                integration.pause();
            } else {
                submitTask(PendingEvent.PAUSE);
            }
        } else {
            if (synchronous) {
                integration.resume();
            } else {
                submitTask(PendingEvent.RESUME);
            }
        }
    }


    public final void createOpenEvent() {
        // After a forget-me request, no open event is made, so nothing is held back.
        if (gdprForgetMe) {
            return;
        }

        synchronized (queuedEvents) {
            openEventPending = true;
            // The deadline is set together with the pending flag under the lock, so enqueueEvent
            // never sees the flag without its deadline.
            openEventDeadlineMs = System.currentTimeMillis() + EVENT_DELAY_MS;

           JSONObject data = null;
            try {
                // If the device payload fails, the open event is still created, just without a
                // value.
                data = EventPayloads.deviceInfoJson(deviceInfoSource, storeType);
            } catch (JSONException e) {
                logger.error(e, "Error while creating log data");
            }

            openEvent = new AlbevexSDKEvent(firstOpen ? "gjsdk_first_open" : "gjsdk_open");
            if (data != null) {
                openEvent.setJSONValue(data);
            }
        }

        if (firstOpen && !SdkUtils.isBlank(EMPTY)) {
            String triggerUrl = EMPTY + "?user_id=" + userId;
            triggerUrl += "?event=gjsdk_first_open";
            try {
                SdkUtils.registerMeasurementTrigger(application, triggerUrl);
            } catch (Exception e) {
                logger.error(e, "Error while sending attribution reporting trigger");
                return;
            }
        }

        // Cleared after the first open event, so every later session in this process sends
        // "gjsdk_open".
        firstOpen = false;
    }



    /**
     * Flag 0: this event is dropped when the manager has not started.
     */
    public final void logAdPlacement(String eventName, String adNetwork, AdPlacementType type, AdPlacement placement) {
        JSONObject data;
        try {
            data = EventPayloads.adPlacementJson(adNetwork, type, placement);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        dispatchEvent(eventName, data, 0);
    }


    /**
     * The payload also records the current store type. Flag 0: the event is dropped before start.
     */
    public final void logPurchase(String eventName, String inventoryName, double unitPrice, int quantity, String category) {
        JSONObject data;
        try {
            data = EventPayloads.purchaseJson(inventoryName, unitPrice, quantity, category, storeType);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        dispatchEvent(eventName, data, 0);
    }

    /**
     * Adds the store name as "type" to the caller's object itself, then dispatches that object as
     * the receipt event.
     */
    public final void logReceipt(@NonNull String storeName, @NonNull JSONObject valueObj) {
        try {
            EventPayloads.putIfNotEmpty(valueObj, "type", storeName);
        } catch (JSONException e) {
            logger.error(e, "Error while updating log data");
            return;
        }

        dispatchEvent("gjsdk_iap_receipt", valueObj, 0);
    }


    /**
     * Null fields are passed to the payload builder as given; for example, unlink events have no
     * user ID.
     */
    public final void logAccountEvent(String accountEventName, String userId, String platformId, String platformDescription, String accountId) {
        JSONObject data;
        try {
            data = EventPayloads.identityJson(userId, platformId, platformDescription, accountId);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        dispatchEvent(accountEventName, data, 0);
    }


    /**
     * The map and its type go into one user-info payload. Flag 0: the event is dropped before
     * start.
     */
    public final void logUserInfo(String infoEventName, String userInfoType, Map<String, Object> userInfoValue) {
        JSONObject data;
        try {
            data = EventPayloads.eventJson(userInfoType, userInfoValue);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        dispatchEvent(infoEventName, data, 0);
    }

    public final void logAdServicesTopics(String adsSdkName, @NonNull List<Topic> topics) {
        // Topics data needs API level R, which SdkExtensions also requires, and an AdServices
        // extension of at least 4.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        if (SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES) < 4) {
            return;
        }

        // An empty topics list sends no event.
        final int topicCount = topics.size();
        if (topicCount == 0) {
            return;
        }

        final JSONObject data = new JSONObject();
        try {
            data.put("adsSdkName", adsSdkName);
            final JSONArray topicsArray = new JSONArray();
            for (int i = 0; i < topicCount; i++) {
                final Topic topic = topics.get(i);
                final JSONObject topicJson = new JSONObject();
                topicJson.put("topic_id", topic.getTopicId());
                topicJson.put("model_version", topic.getModelVersion());
                topicJson.put("taxonomy_version", topic.getTaxonomyVersion());
                topicsArray.put(topicJson);
            }
            data.put("topics", topicsArray);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        // Flag 8 lets the topics event through even when the manager has not started.
        dispatchEvent("gjsdk_ad_services_topic", data, 8);
    }


    public final void fetchTopics(final String adsSdkName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        if (SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES) < 4) {
            return;
        }

        // Uses the same version checks as logAdServicesTopics before reaching TopicsManager.
        final TopicsManager topicsManager = context.getSystemService(TopicsManager.class);

        GetTopicsRequest.Builder builder = new GetTopicsRequest.Builder();
        builder = builder.setAdsSdkName(adsSdkName);
        // From extension 5 on, the request is marked not to record this call as an observation, so
        // fetching does not itself feed the topic selection.
        if (SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES) >= 5) {
            builder = builder.setShouldRecordObservation(false);
        }
        final GetTopicsRequest getTopicsRequest = builder.build();

        final OutcomeReceiver<GetTopicsResponse, Exception> receiver =
                new OutcomeReceiver<GetTopicsResponse, Exception>() {
                    @Override
                    public void onResult(GetTopicsResponse result) {
                        if (result != null) {
                            List<Topic> topics = result.getTopics();
                            logAdServicesTopics(adsSdkName, topics);
                        }
                    }
                };

        try {
            // The result is delivered on networkExecutor. Exceptions thrown synchronously by the
            // call are only logged.
            topicsManager.getTopics(getTopicsRequest, networkExecutor, receiver);
        } catch (Exception e) {
            logger.error(e, "Error getting topics");
        }
    }


    /**
     * Flag 0: the wallet event is dropped when the manager has not started.
     */
    public final void logWallet(String accountEventName, String walletUuid, String chain) {
        JSONObject data;
        try {
            data = EventPayloads.walletJson(walletUuid, chain);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        dispatchEvent(accountEventName, data, 0);
    }



    /**
     * Returns {@link PackageInfo} for the current application package.
     *
     * @param context application context
     * @return package info
     */
    public static PackageInfo getPackageInfo(Context context) {
        // A missing entry for the app's own package is treated as impossible and raised as an
        // AssertionError.
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError("Package not found: " + context.getPackageName());
        }
    }

    /**
     * Flags 0 leave the event's own default flags in place. Any other value is passed to setFlag
     * before queuing.
     */
    public final void dispatchEvent(@NonNull String eventName, @Nullable JSONObject value, int flags) {
        final AlbevexSDKEvent event = new AlbevexSDKEvent(eventName);
        if (value != null) {
            event.setJSONValue(value);
        }
        if (flags != 0) {
            event.setFlag(flags);
        }
        enqueueEvent(event);
    }


    public final void enqueueEvent(final AlbevexSDKEvent event) {
        // Shutdown is checked first, then the event name, so both throw before any filtering.
        checkNotShutDown();

        if (SdkUtils.isBlank(event.name)) {
            throw new IllegalArgumentException("event must not be null or empty.");
        }

        // After a forget-me request, every event is dropped silently.
        if (gdprForgetMe) {
            return;
        }

        boolean queued = false;
        int flags = event.flags;
        // Bit 4 is checked first. Example: flags 4 and 2 together queue the event while the open
        // event is pending and never set forget-me. Bit 2 alone sets forget-me and still sends
        // this event. Bit 8 alone skips the started check. With none of these bits, the event is
        // dropped before start.
        if ((flags & 4) != 0) {
            synchronized (queuedEvents) {
                if (openEventPending || !started) {
                    // The queue is capped at MAX_QUEUED_EVENTS. An overflowing event flagged 4 is
                    // sent through the normal path below instead.
                    if (queuedEvents.size() < MAX_QUEUED_EVENTS) {
                        queuedEvents.add(event);
                        queued = true;
                    }
                }
            }
            if (queued) {
                return;
            }
        } else if ((flags & 2) != 0) {
            gdprForgetMe = true;
        } else if (!started && (flags & 8) == 0) {
            return;
        }
        // While the open event is pending, events are dropped once the integration's queue is
        // full.
        if (openEventPending) {
            if (integration.queueSize() >= EventDispatcher.MAX_QUEUE_SIZE) {
                return;
            }
        }



        // The session, config and custom user IDs are filled in now, when the event is sent
        // directly.
        submitEvent(toTrackedEvent(event));
    }


    /**
     * Reads the current session, config and custom user IDs at conversion time, not when the event
     * was logged.
     */
    public final TrackedEvent toTrackedEvent(@NonNull AlbevexSDKEvent event) {
        TrackedEvent.Builder builder = new TrackedEvent.Builder()
                .setEventName(event.name)
                .setValue(event.value)
                .setEventId(sessionId)
                .setCfgId(configId)
                .setCustomUid(customUserId);

        if (event.hasRevenue()) {
            builder = builder.setRevenue(event.getRevenue(), event.getCurrency());
        }

        return builder.build();
    }

    /**
     * Events go through the single event executor in order, then are posted to the main thread by
     * runEvent, so the integration always runs them on the main thread.
     */
    public final void submitEvent(final TrackedEvent trackedEvent) {
        eventExecutor.submit(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void run() {
                logCreatedEvent(trackedEvent);
            }
        });
    }


    /**
     * Recurses into JSON sub-events. A blank name returns before the recursion, so sub-events of
     * an unnamed event are skipped. The caller must make sure the listener list is non-empty.
     */
    public final void notifySendEventListeners(JSONObject eventJson) {
        if (eventJson == null) {
            return;
        }

        final String eventName = eventJson.optString("eventName");
        if (SdkUtils.isBlank(eventName)) {
            return;
        }

        final String eventValue;
        JSONObject valueJson = eventJson.optJSONObject("value");
        if (valueJson != null) {
            // A missing or non-object value gives listeners an empty string.
            eventValue = SdkUtils.toJsonString(valueJson);
        } else {
            eventValue = "";
        }

        int count = sendEventListeners.size();
        for (int i = 0; i < count; i++) {
            sendEventListeners.get(i).onSendEvent(eventName, eventValue);
        }

        // Notify the same information of sub events
        final JSONArray subEvents = eventJson.optJSONArray("subEvents");
        if (subEvents != null) {
            final int subEventsCount = subEvents.length();
            for (int i = 0; i < subEventsCount; i++) {
                Object subEvent = subEvents.opt(i);
                if (subEvent instanceof JSONObject) {
                    notifySendEventListeners((JSONObject) subEvent);
                }
            }
        }
    }

    public final void logCreatedEvent(TrackedEvent event) {
        logger.debug("Created event %s.", event);

        runEvent(event);
    }

    public final void runEvent(final TrackedEvent event) {
        logger.debug("Running event %s.", event);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread and wraps the event in a PendingEvent before running it.
                runTask(PendingEvent.forEvent(event));
            }
        });
    }


    public final void checkNotShutDown() {
        // Only enqueueEvent calls this; submitTask checks the same flag without throwing.
        if (shutDown) {
            throw new IllegalStateException("Cannot enqueue messages after client is shutdown.");
        }
    }


    /**
     * Used by the permission flow to raise the guard before a request and clear it when the result
     * arrives.
     */
    private static boolean setPermissionRequesting(boolean value) {
        permissionRequestInProgress = value;
        return value;
    }


    public void runTask(final PendingEvent event) {
        final long startTime = System.nanoTime();
        // Executes the task against the integration and logs how many nanoseconds it took.
        event.execute(integration);
        final long endTime = System.nanoTime();
        logger.info("Ran %s in %d ns.", event, (endTime - startTime));
    }

    @Nullable
    public JSONObject getSdkConfig() {
        return this.sdkConfig;
    }


    /**
     * Returns "" when no config is cached, and the JSON text otherwise.
     */
    public String getSdkConfigString() {
        JSONObject sdkConfig = this.sdkConfig;
        if (sdkConfig == null) {
            return "";
        }
        return SdkUtils.toJsonString(sdkConfig);
    }


    public void setIntent(Intent intent) {
        // Compared by reference, so passing the same intent object again does not reprocess its
        // deep link.
        if (this.intent == intent) {
            return;
        }
        logger.info("Set new intent", tag);
        this.intent = intent;
        handleIntent();
    }

    public Intent getIntent() {
        return this.intent;
    }



    @NonNull
    public String getHost() {
        String host = this.host;
        if (host == null) {
            host = "";
        }
        return host;
    }

    @NonNull
    public String getConfigUrl() {
        String configUrl = this.configUrl;
        if (configUrl == null) {
            configUrl = "";
        }
        return configUrl;
    }

    @NonNull
    public String getAppId() {
        String appId = this.appId;
        if (appId == null) {
            appId = "";
        }
        return appId;
    }

    @NonNull
    public StoreType getStoreType() {
        return storeType;
    }

    /**
     * Returns "" when device info has no IMEI, for example when IMEI was turned off by
     * configuration or COPPA.
     */
    @NonNull
    public String getIMEI() {
        String imei = this.deviceInfoSource.getString("$imei");
        if (imei == null) {
            imei = "";
        }
        return imei;
    }

    /**
     * Each third-party ID getter returns "" in place of null.
     */
    @NonNull
    public String getFacebookAppId() {
        String appId = this.facebookAppId;
        if (appId == null) {
            appId = "";
        }
        return appId;
    }


    @NonNull
    public String getInstagramAppId() {
        String appId = this.instagramAppId;
        if (appId == null) {
            appId = "";
        }
        return appId;
    }

    @NonNull
    public String getAppleAppId() {
        String appId = this.appleAppId;
        if (appId == null) {
            appId = "";
        }
        return appId;
    }

    @NonNull
    public String getAppleSignInClientId() {
        String clientId = this.appleSignInClientId;
        if (clientId == null) {
            clientId = "";
        }
        return clientId;
    }

    @NonNull
    public String getAppleDeveloperTeamId() {
        String teamId = this.appleDeveloperTeamId;
        if (teamId == null) {
            teamId = "";
        }
        return teamId;
    }

    @NonNull
    public String getGooglePlayGameServicesProjectId() {
        String value = this.googlePlayGameServicesProjectId;
        if (value == null) {
            value = "";
        }
        return value;
    }

    @NonNull
    public String getGooglePlayDeveloperAccountId() {
        String value = this.googlePlayDeveloperAccountId;
        if (value == null) {
            value = "";
        }
        return value;
    }

    @NonNull
    public String getLinkedInAppId() {
        String appId = this.linkedInAppId;
        if (appId == null) {
            appId = "";
        }
        return appId;
    }


    @NonNull
    public String getQQAppId() {
        String appId = this.qqAppId;
        if (appId == null) {
            appId = "";
        }
        return appId;
    }


    @NonNull
    public String getWeChatAppId() {
        String appId = this.weChatAppId;
        if (appId == null) {
            appId = "";
        }
        return appId;
    }



    @NonNull
    public String getTikTokAppId() {
        String appId = this.tikTokAppId;
        if (appId == null) {
            appId = "";
        }
        return appId;
    }


    @NonNull
    public String getSnapAppId() {
        String appId = this.snapAppId;
        if (appId == null) {
            appId = "";
        }
        return appId;
    }


    public boolean isInitialized() {
        return initialized;
    }


    @Nullable
    public JSONObject getRemoteConfig() {
        return remoteConfig;
    }
    @Nullable
    public String getRemoteConfigPath() {
        return remoteConfigPath;
    }


    public void setRemoteConfig(@Nullable final JSONObject remoteConfig, @Nullable final String remoteConfigPath) {
        // A null config is ignored. Otherwise the config and path are saved on the main thread,
        // and a null path is stored as "".
        if (remoteConfig == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final SdkSettings settings = settingsStore.load();
                settings.setRemoteConfig(remoteConfig);
                if (remoteConfigPath != null) {
                    settings.setRemoteConfigPath(remoteConfigPath);
                } else {
                    settings.setRemoteConfigPath("");
                }
                settingsStore.save(settings);
            }
        });
    }


    /**
     * Returns the first module that is an instance of the type, so a subclass module matches a
     * request for its parent type. The result is null before initialization or when there are no
     * modules.
     */
    public <T extends AlbevexSDKModule> T getModule(Class<T> type) {
        if (!initialized) {
            return null;
        }

        if (modules == null) {
            return null;
        }
        int count = modules.size();
        for (int i = 0; i < count; i++) {
            AlbevexSDKModule module = modules.get(i);
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        return null;
    }

    /**
     * Stops tracking when this manager is garbage collected.
     */
    @Override
    public void finalize() {
        stop();
    }


    // region Public SDK

    public void start() {
        // The checks run in this order: initialized, then forget-me, then started. Only the first
        // successful call does any work.
        if (!initialized) {
            return;
        }

        // Return immediately if user opted out from tracking
        if (gdprForgetMe) {
            return;
        }
        // Return immediately if activity tracking has already started
        if (started) {
            return;
        }
        started = true;

		// The integration starts before the session refresh, so the new open event and the events
		// queued behind it find it running.
		integration.start();

        // On the first start this opens the initial session and creates the open event.
        refreshSession();

        if (lifecycleListeners != null) {
            int count = lifecycleListeners.size();
            for (int i = 0; i < count; i++) {
                lifecycleListeners.get(i).onStart();
            }
        }
    }


    public void stop() {
        if (!initialized) {
            return;
        }

        // The queue is flushed even if tracking never started, so held events are submitted rather
        // than lost.
        openEventPending = false;
        flushQueue();

        // Return immediately if activity tracking has not started
        if (!started) {
            return;
        }
        started = false;


        // Clearing the pause time makes the next start measure a huge gap, so it always begins a
        // new session and refetches IDs and referrers.
        autoStart = false;
        lastPauseMs = 0;

        // Notify all lifecycle the stop lifecycle method call
        if (lifecycleListeners != null) {
            int count = lifecycleListeners.size();
            for (int i = 0; i < count; i++) {
                lifecycleListeners.get(i).onStop();
            }
        }
    }

    /**
     * Sets the offline mode; while offline, uploads are paused.
     *
     * @param offline set to <code>true</code> for offline mode
     */
    public void setOffline(boolean offline) {
        if (!initialized) {
            return;
        }

        this.offline = offline;
        // Queues PAUSE or RESUME on the event executor, behind events already submitted.
        updateUploadState(false);
    }

    public void gdprForgetMe() {
        if (!initialized) {
            return;
        }

        logger.warn("Unsupported feature: gdprForgetMe");
    }


    public void disableThirdPartySharing() {
        if (!initialized) {
            return;
        }

        logger.warn("Unsupported feature: disableThirdPartySharing");
    }


    public void enableThirdPartySharing() {
        if (!initialized) {
            return;
        }

        logger.warn("Unsupported feature: enableThirdPartySharing");
    }

    public void logThirdPartySharing(ThirdPartySharingSettings settings) {
        if (!initialized) {
            return;
        }

        logger.warn("Unsupported feature: logThirdPartySharing");
    }


    /**
     * Stops tracking once a forget-me event has been seen, if tracking is running.
     */
    public void stopIfForgotten() {
        if (!initialized) {
            return;
        }

        if (gdprForgetMe && started) {
            stop();
        }
    }


    public void fetchRemoteConfig(RemoteConfigListener listener) {
        if (!initialized) {
            return;
        }

        if (listener == null) {
            return;
        }

        // Forwarded to the integration only when initialized and a listener is given.
        integration.fetchRemoteConfig(listener);
    }


    public void setConfigId(@NonNull String configId) {
        // A non-blank value lets isReadyToFlush pass its config ID check, which matters when
        // waitConfigId left it empty.
        this.configId = configId;
    }


    public void setCustomUserId(@NonNull String customUserId) {
        // Applies to events converted after this call, including ones still waiting in
        // queuedEvents.
        this.customUserId = customUserId;
    }


    @NonNull
    public String getUserId() {
        String userId = this.userId;
        // Blank values are returned as "".
        if (SdkUtils.isBlank(userId)) {
            userId = "";
        }
        return userId;
    }


    @NonNull
    public String getSessionId() {
        String sessionId = this.sessionId;
        if (SdkUtils.isBlank(sessionId)) {
            sessionId = "";
        }
        return sessionId;
    }

    /**
     * Returns false until the manager is initialized, started and has a config ID. While an open
     * event is pending, it also waits for the open event deadline and, if the device ID latch is
     * still counting, for the referrer deadline; then it flushes. Example: construction at 0 and
     * start at 1 s set deadlines at 6 s and 15 s. IDs ready by 4 s allow a flush at 6 s; IDs still
     * pending hold it until 15 s.
     */
    public boolean isReadyToFlush() {
        if (!initialized) {
            return false;
        }

        if (!started) {
            return false;
        }

        if (SdkUtils.isBlank(configId)) {
            return false;
        }

        CountDownLatch deviceIdLatch = this.deviceIdLatch;
        if (deviceIdLatch != null) {
            long pendingFetchCount = deviceIdLatch.getCount();
            // A finished latch is dropped, so later checks no longer wait for the referrer
            // deadline.
            if (pendingFetchCount == 0) {
                this.deviceIdLatch = null;
            }
        }

        if (openEventPending) {
            long nowMs = System.currentTimeMillis();
            if (nowMs < openEventDeadlineMs) {
                return false;
            }
            // Wait for the device identifiers until the referrer deadline.
            if (this.deviceIdLatch != null) {
                if (nowMs < referrerDeadlineMs) {
                    return false;
                }
            }
            // The pending flag is cleared before the flush, so new events flagged 4 go straight
            // out instead of joining the queue being sent.
            openEventPending = false;
            flushQueue();
        }

        return true;
    }
    // endregion


    public void onActivityCreated(@NonNull Activity activity) {
        // The first activity created becomes the current one. Every activity's intent is offered
        // to setIntent.
        if (currentActivity == null) {
            currentActivity = activity;
        }
        setIntent(activity.getIntent());
    }

    /**
     * Sets the host activity if none is set yet and takes over its intent.
     */
    public void onActivityStarted(@NonNull Activity activity) {
        if (currentActivity == null) {
            currentActivity = activity;
        }
        setIntent(activity.getIntent());
    }


    public void onActivitySaveInstanceState(@NonNull Activity activity) {

    }

    public void onActivityResumed(@NonNull Activity activity) {
        // Only the tracked activity's resume counts as the app coming to the foreground, and only
        // after initialization.
        if (currentActivity == null) {
            currentActivity = activity;
        }
        if (currentActivity == activity) {
            if (initialized) {
                onForeground();
            }
        }
        setIntent(activity.getIntent());
    }


    public void onActivityPaused(@NonNull Activity activity) {
        // Only pausing the tracked activity sends the app to the background.
        if (currentActivity == activity) {
            if (initialized) {
                onBackground();
            }
        }
        setIntent(activity.getIntent());
    }


    public void onActivityStopped(@NonNull Activity activity) {

    }


    public void onActivityDestroyed(@NonNull Activity activity) {
        // Clearing the activity lets the next started or resumed activity take its place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }


    public void onForeground() {
        foreground = true;
        // The upload state is updated before the forget-me and started checks, so uploads resume
        // even when session handling is skipped.
        updateUploadState(false);

        if (gdprForgetMeStored) {
            return;
        }

        if (!started) {
            return;
        }


        refreshSession();

        if (lifecycleListeners != null) {
            int count = lifecycleListeners.size();
            for (int i = 0; i < count; i++) {
                lifecycleListeners.get(i).onResume();
            }
        }
    }


    public void onBackground() {
        foreground = false;
        // Upload pausing applies even when session tracking is skipped below.
        updateUploadState(false);

        if (gdprForgetMeStored) {
            return;
        }

        if (!started) {
            return;
        }

        // This pause time is what refreshSession measures the next gap from.
        lastPauseMs = System.currentTimeMillis();

        if (lifecycleListeners != null) {
            int count = lifecycleListeners.size();
            for (int i = 0; i < count; i++) {
                lifecycleListeners.get(i).onPause();
            }
        }
    }


    public void logBootStart() {
        if (!initialized) {
            return;
        }

        // Records the start time for logBootEnd, then logs a plain event with flag 0.
        bootStartMs = System.currentTimeMillis();
        log("gjsdk_boot_start");
    }


    public void logBootEnd() {
        if (!initialized) {
            return;
        }

        long endTimeMs = System.currentTimeMillis();
        // Example: logBootStart at 1000 ms and logBootEnd at 3500 ms report 2500 ms.
        long timeMs = endTimeMs - bootStartMs;

        JSONObject data;
        try {
            data = EventPayloads.bootTimeJson(timeMs);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        dispatchEvent("gjsdk_boot_end", data, 0);
    }

    /**
     * Logs a level attempt event.
     *
     * @param levelName game level name
     */
    public void logLevelStart(int level, String levelName) {
        if (!initialized) {
            return;
        }

        JSONObject data;
        try {
            // The level number and name go into the payload.
            data = EventPayloads.levelJson(level, levelName);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        dispatchEvent("gjsdk_level_attempt", data, 0);
    }

    /**
     * Logs a level end event with the completion status of the level.
     *
     * @param levelName game level name
     * @param success   <code>true</code> if the user successfully completed the level, and <code>
     *                  false</code> if the user failed.
     */
    public void logLevelEnd(int level, String levelName, boolean success) {
        if (!initialized) {
            return;
        }

        JSONObject data;
        try {
            data = EventPayloads.levelJson(level, levelName);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        // A single payload is reported under a success or a failure event name.
        String eventName = success ? "gjsdk_level_complete" : "gjsdk_level_fail";
        dispatchEvent(eventName, data, 0);
    }


    /**
     * The two-argument ad methods fill in AdPlacement.UNKNOWN and call the full variant.
     */
    public void logAdLoad(String adNetwork, AdPlacementType adPlacementType) {
        if (!initialized) {
            return;
        }

        logAdLoad(adNetwork, adPlacementType, AdPlacement.UNKNOWN);
    }


    public void logAdLoad(String adNetwork, AdPlacementType adPlacementType, AdPlacement adPlacement) {
        if (!initialized) {
            return;
        }

        logAdPlacement("gjsdk_ad_load", adNetwork, adPlacementType, adPlacement);
    }

    public void logAdClose(String adNetwork, AdPlacementType adPlacementType) {
        if (!initialized) {
            return;
        }

        logAdClose(adNetwork, adPlacementType, AdPlacement.UNKNOWN);
    }


    public void logAdClose(String adNetwork, AdPlacementType adPlacementType, AdPlacement adPlacement) {
        if (!initialized) {
            return;
        }

        logAdPlacement("gjsdk_ad_close", adNetwork, adPlacementType, adPlacement);
    }


    public void logAdClick(String adNetwork, AdPlacementType adPlacementType) {
        if (!initialized) {
            return;
        }

        logAdClick(adNetwork, adPlacementType, AdPlacement.UNKNOWN);
    }


    public void logAdClick(String adNetwork, AdPlacementType adPlacementType, AdPlacement adPlacement) {
        if (!initialized) {
            return;
        }

        logAdPlacement("gjsdk_ad_click", adNetwork, adPlacementType, adPlacement);
    }


    public void logAdImpression(String adNetwork, AdPlacementType adPlacementType) {
        if (!initialized) {
            return;
        }

        logAdImpression(adNetwork, adPlacementType, AdPlacement.UNKNOWN);
    }



    public void logAdImpression(String adNetwork, AdPlacementType adPlacementType, AdPlacement adPlacement) {
        if (!initialized) {
            return;
        }

        logAdPlacement("gjsdk_ad_impression", adNetwork, adPlacementType, adPlacement);
    }


    /**
     * The status text is "success" or "failed" and is sent with the current store type.
     */
    public void logIAPInitialization(boolean success) {
        if (!initialized) {
            return;
        }

        JSONObject data;
        try {
            data = EventPayloads.statusStoreJson(success ? "success" : "failed", storeType);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        dispatchEvent("gjsdk_iap_initialization", data, 0);
    }


    public void logIAPRestorePurchase() {
        if (!initialized) {
            return;
        }

        JSONObject data;
        try {
            data = EventPayloads.storeTypeJson(storeType);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        dispatchEvent("gjsdk_iap_restore_purchase", data, 0);
    }



    /**
     * Picks the success or failure event name and passes the remaining values to logPurchase
     * unchanged.
     */
    public void logIAPResult(String inventoryId, double unitPrice, int quantity, String currency, boolean success) {
        if (!initialized) {
            return;
        }

        String eventName = success ? "gjsdk_iap_success_payment" : "gjsdk_iap_fail_payment";
        logPurchase(eventName, inventoryId, unitPrice, quantity, currency);
    }

    /**
     * Each receipt method builds a small object and hands it to logReceipt, which adds this store
     * name as "type".
     */
    public void logIAPReceipt_Apple(String receipt) {
        if (!initialized) {
            return;
        }

        String name = "apple";

        JSONObject valueObj = new JSONObject();
        try {
            EventPayloads.putIfNotEmpty(valueObj, "receipt", receipt);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logReceipt(name, valueObj);
    }


    public void logIAPReceipt_Google(String signedData, String signature) {
        if (!initialized) {
            return;
        }

        String name = "google";

        JSONObject valueObj;
        try {
            valueObj = new JSONObject();
            EventPayloads.putIfNotEmpty(valueObj, "data", signedData);
            EventPayloads.putIfNotEmpty(valueObj, "signature", signature);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        logReceipt(name, valueObj);
    }


    public void logIAPReceipt_Amazon(String userId, String receiptId) {
        if (!initialized) {
            return;
        }

        String name = "amazon";

        JSONObject valueObj;
        try {
            valueObj = new JSONObject();
            EventPayloads.putIfNotEmpty(valueObj, "userId", userId);
            EventPayloads.putIfNotEmpty(valueObj, "receiptId", receiptId);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logReceipt(name, valueObj);
    }


    public void logIAPReceipt_Roku(String transactionId) {
        if (!initialized) {
            return;
        }

        String name = "roku";

        JSONObject valueObj;
        try {
            valueObj = new JSONObject();
            EventPayloads.putIfNotEmpty(valueObj, "transactionId", transactionId);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        logReceipt(name, valueObj);
    }

    public void logIAPReceipt_Windows(String signedData) {
        if (!initialized) {
            return;
        }

        String name = "windows";

        JSONObject valueObj;
        try {
            valueObj = new JSONObject();
            EventPayloads.putIfNotEmpty(valueObj, "receipt", signedData);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        logReceipt(name, valueObj);
    }

    public void logIAPReceipt_Facebook(String signedData) {
        if (!initialized) {
            return;
        }

        String name = "facebook";

        JSONObject valueObj;
        try {
            valueObj = new JSONObject();
            EventPayloads.putIfNotEmpty(valueObj, "receipt", signedData);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        logReceipt(name, valueObj);
    }

    public void logIAPReceipt_Unity(String signedData) {
        if (!initialized) {
            return;
        }

        String name = "unity";

        JSONObject valueObj;
        try {
            valueObj = new JSONObject();
            EventPayloads.putIfNotEmpty(valueObj, "receipt", signedData);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        logReceipt(name, valueObj);
    }

    public void logIAPReceipt_AppStoreServer(String transactionId) {
        if (!initialized) {
            return;
        }

        String name = "appStoreServer";

        JSONObject valueObj;
        try {
            valueObj = new JSONObject();
            EventPayloads.putIfNotEmpty(valueObj, "transactionId", transactionId);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        logReceipt(name, valueObj);
    }


    public void logIAPReceipt_GooglePlayProduct(String productId, String token) {
        if (!initialized) {
            return;
        }

        String name = "googlePlayProduct";

        JSONObject valueObj;
        try {
            valueObj = new JSONObject();
            // The app's bundle ID is sent as packageName along with the product ID and purchase
            // token.
            EventPayloads.putIfNotEmpty(valueObj, "packageName", deviceInfoSource.getString("$bundle_id"));
            EventPayloads.putIfNotEmpty(valueObj, "productId", productId);
            EventPayloads.putIfNotEmpty(valueObj, "token", token);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        logReceipt(name, valueObj);
    }

    public void logIAPReceipt_GooglePlaySubscription(String productId, String token) {
        if (!initialized) {
            return;
        }

        String name = "googlePlaySubscription";

        JSONObject valueObj;
        try {
            valueObj = new JSONObject();
            EventPayloads.putIfNotEmpty(valueObj, "packageName", deviceInfoSource.getString("$bundle_id"));
            EventPayloads.putIfNotEmpty(valueObj, "subscriptionId", productId);
            EventPayloads.putIfNotEmpty(valueObj, "token", token);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        logReceipt(name, valueObj);
    }


    public void logIAPReceipt_GooglePlaySubscriptionv2(String token) {
        if (!initialized) {
            return;
        }

        String name = "googlePlaySubscriptionv2";

        JSONObject valueObj;
        try {
            valueObj = new JSONObject();
            EventPayloads.putIfNotEmpty(valueObj, "packageName", deviceInfoSource.getString("$bundle_id"));
            EventPayloads.putIfNotEmpty(valueObj, "token", token);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        logReceipt(name, valueObj);
    }


    public void logUpdateApp(String buildVersion) {
        if (!initialized) {
            return;
        }

        JSONObject data;
        try {
            // Sends the installed build version together with the version passed in.
            data = EventPayloads.versionJson(deviceInfoSource.getString("$build_version"), buildVersion);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        dispatchEvent("gjsdk_update_click", data, 0);
    }


    public void logRateApp() {
        if (!initialized) {
            return;
        }

        JSONObject data;
        try {
            data = EventPayloads.storeTypeOnlyJson(storeType);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        dispatchEvent("gjsdk_store_rating_click", data, 0);
    }


    public void logLocation(double latitude, double longitude) {
        if (!initialized) {
            return;
        }

        JSONObject data;
        try {
            data = EventPayloads.locationJson(latitude, longitude);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }
        dispatchEvent("gjsdk_location", data, 0);
    }


    public void logFacebookLink(String userId) {
        if (!initialized) {
            return;
        }

        // When no app ID is known, the platform description is "N/A".
        logAccountLink(userId, "facebook", SdkUtils.isBlank(facebookAppId) ? "N/A" : facebookAppId);
    }


    public void logFacebookUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("facebook");
    }


    public void logInstagramLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "instagram", SdkUtils.isBlank(instagramAppId) ? "N/A" : instagramAppId);
    }


    public void logInstagramUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("instagram");
    }


    public void logAppleLink(String userId) {
        if (!initialized) {
            return;
        }

        // The description prefers the configured sign-in client ID, then the bundle ID, and then
        // "N/A".
        String signInClientId = deviceInfoSource.getString("$bundle_id");
        if (!SdkUtils.isBlank(appleSignInClientId)) {
            signInClientId = appleSignInClientId;
        }
        logAccountLink(userId, "apple", SdkUtils.isBlank(signInClientId) ? "N/A" : signInClientId);
    }


    public void logAppleUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("apple");
    }


    public void logAppleGameCenterLink(String playerId) {
        if (!initialized) {
            return;
        }

        String bundleId = deviceInfoSource.getString("$bundle_id");
        // The fourth argument, "game", is passed to the payload as the account ID; the team link
        // sends "developer" in the same place.
        logAccountLink(playerId, "game_center", SdkUtils.isBlank(bundleId) ? "N/A" : bundleId,
                "game");
    }


    public void logAppleGameCenterTeamLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "game_center", SdkUtils.isBlank(appleDeveloperTeamId) ? "N/A" : appleDeveloperTeamId,
                "developer");
    }


    public void logAppleGameCenterUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("game_center");
    }


    public void logGoogleLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "google");
    }


    public void logGoogleUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("google");
    }


    public void logGooglePlayGameServicesLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "play_game_services", SdkUtils.isBlank(googlePlayGameServicesProjectId) ? "N/A" : googlePlayGameServicesProjectId,
                "game");
    }


    public void logGooglePlayGameServicesDeveloperLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "play_game_services", SdkUtils.isBlank(googlePlayDeveloperAccountId) ? "N/A" : googlePlayDeveloperAccountId,
                "developer");
    }


    public void logGooglePlayGameServicesUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("play_game_services");
    }


    public void logLinkedInLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "linkedin", SdkUtils.isBlank(linkedInAppId) ? "N/A" : linkedInAppId);
    }


    public void logLinkedInUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("linkedin");
    }


    public void logMeetupLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "meetup");
    }


    public void logMeetupUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("meetup");
    }


    public void logGitHubLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "github");
    }


    public void logGitHubUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("github");
    }


    public void logDiscordLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "discord");
    }


    public void logDiscordUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("discord");
    }


    public void logTwitterLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "twitter");
    }


    public void logTwitterUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("twitter");
    }


    public void logSpotifyLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "spotify");
    }


    public void logSpotifyUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("spotify");
    }


    public void logMicrosoftLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "microsoft");
    }


    public void logMicrosoftUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("microsoft");
    }


    public void logLINELink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "line");
    }


    public void logLINEUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("line");
    }


    public void logVKLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "vk");
    }


    public void logVKUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("vk");
    }


    public void logQQLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "qq", SdkUtils.isBlank(qqAppId) ? "N/A" : qqAppId);
    }


    public void logQQUnionLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "qq");
    }


    public void logQQUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("qq");
    }


    public void logWeChatLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "wechat", SdkUtils.isBlank(weChatAppId) ? "N/A" : weChatAppId);
    }


    public void logWeChatUnionLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "wechat");
    }


    public void logWeChatUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("wechat");
    }


    public void logTikTokLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "tiktok", SdkUtils.isBlank(tikTokAppId) ? "N/A" : tikTokAppId);
    }


    public void logTikTokUnionLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "tiktok");
    }


    public void logTikTokUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("tiktok");
    }


    public void logWeiboLink(String userId) {
        if (!initialized) {
            return;
        }

        logAccountLink(userId, "weibo");
    }


    public void logWeiboUnlink() {
        if (!initialized) {
            return;
        }

        logAccountUnlink("weibo");
    }


    /**
     * The overloads differ only in which optional fields stay null. Unlink events send only the
     * platform ID.
     */
    public void logAccountLink(String userId, String platformId) {
        if (!initialized) {
            return;
        }

        logAccountEvent("gjsdk_account_link", userId, platformId, null, null);
    }


    public void logAccountLink(String userId, String platformId, String platformDescription) {
        if (!initialized) {
            return;
        }

        logAccountEvent("gjsdk_account_link", userId, platformId, platformDescription, null);
    }


    public void logAccountLink(String userId, String platformId, String platformDescription, String accountId) {
        if (!initialized) {
            return;
        }

        logAccountEvent("gjsdk_account_link", userId, platformId, platformDescription, accountId);
    }


    public void logAccountUnlink(String platformId) {
        if (!initialized) {
            return;
        }

        logAccountEvent("gjsdk_account_unlink", null, platformId, null, null);
    }


    public void addUserPhoneNumber(int countryCode, String phoneNumber) {
        if (!initialized) {
            return;
        }

        // A phone number is logged only with a positive country code and a non-blank number.
        if (countryCode <= 0) {
            return;
        }

        if (SdkUtils.isBlank(phoneNumber)) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("country_code", countryCode);
        map.put("number", phoneNumber);
        logUserInfo("gjsdk_user_info_add", "phone", map);
    }


    public void removeUserPhoneNumber(int countryCode, String phoneNumber) {
        if (!initialized) {
            return;
        }

        if (countryCode <= 0) {
            return;
        }

        if (SdkUtils.isBlank(phoneNumber)) {
            return;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("country_code", countryCode);
        map.put("number", phoneNumber);
        logUserInfo("gjsdk_user_info_remove", "phone", map);
    }


    public void addUserEmail(String email) {
        if (!initialized) {
            return;
        }

        if (SdkUtils.isBlank(email)) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("email", email);
        logUserInfo("gjsdk_user_info_add", "email", map);
    }


    public void removeUserEmail(String email) {
        if (!initialized) {
            return;
        }

        if (SdkUtils.isBlank(email)) {
            return;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("email", email);
        logUserInfo("gjsdk_user_info_remove", "email", map);
    }


    public void setUserName(String firstName, String lastName) {
        if (!initialized) {
            return;
        }

        // At least one name part must be non-blank, and only non-blank parts are added.
        if (SdkUtils.isBlank(firstName) && SdkUtils.isBlank(lastName)) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        if (!SdkUtils.isBlank(firstName)) {
            map.put("first_name", firstName);
        }
        if (!SdkUtils.isBlank(lastName)) {
            map.put("last_name", lastName);
        }
        logUserInfo("gjsdk_user_info_set", "name", map);
    }


    public void setUserCity(String city) {
        if (!initialized) {
            return;
        }

        if (SdkUtils.isBlank(city)) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("city", city);
        logUserInfo("gjsdk_user_info_set", "city", map);
    }

    public void setUserState(String state) {
        if (!initialized) {
            return;
        }

        if (SdkUtils.isBlank(state)) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("state", state);
        logUserInfo("gjsdk_user_info_set", "state", map);
    }


    public void setUserCountry(String country) {
        if (!initialized) {
            return;
        }

        if (SdkUtils.isBlank(country)) {
            return;
        }


        Map<String, Object> map = new HashMap<String, Object>();
        map.put("country", country);
        logUserInfo("gjsdk_user_info_set", "country", map);
    }


    public void setUserZipCode(String zip) {
        if (!initialized) {
            return;
        }

        if (SdkUtils.isBlank(zip)) {
            return;
        }


        Map<String, Object> map = new HashMap<String, Object>();
        map.put("zip", zip);
        logUserInfo("gjsdk_user_info_set", "zip", map);
    }


    public void setUserDateOfBirth(int day, int month, int year) {
        if (!initialized) {
            return;
        }

        // Each part only has to be greater than zero. Example: day 15, month 6, year 1990 is
        // logged as a "dob" entry with those three values.
        if (day <= 0 || month <= 0 || year <= 0) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("day", day);
        map.put("month", month);
        map.put("year", year);
        logUserInfo("gjsdk_user_info_set", "dob", map);
    }

    /**
     * Set user's date of birth.
     *
     * @param day   day of month
     * @param month month of user
     */
    public void setUserDateOfBirth(int day, int month) {
        if (!initialized) {
            return;
        }

        if (day <= 0 || month <= 0) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("day", day);
        map.put("month", month);
        logUserInfo("gjsdk_user_info_set", "dob", map);
    }


    public void setUserYearOfBirth(int year) {
        if (!initialized) {
            return;
        }

        if (year <= 0) {
            return;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("year", year);
        logUserInfo("gjsdk_user_info_set", "dob", map);
    }


    public void setUserGender(UserGender gender) {
        if (!initialized) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        // The enum is converted to the text that genderToString returns before logging.
        map.put("gender", EventPayloads.genderToString(gender));
        logUserInfo("gjsdk_user_info_set", "gender", map);
    }


    public void logWalletLink(String walletUuid) {
        if (!initialized) {
            return;
        }

        // Without a chain, "ethereum" is used.
        logWalletLink(walletUuid, "ethereum");
    }


    public void logWalletLink(String walletUuid, String chain) {
        if (!initialized) {
            return;
        }

        logWallet("gjsdk_account_link_wallet", walletUuid, chain);
    }


    public void logWalletUnlink(String walletUuid) {
        if (!initialized) {
            return;
        }

        logWalletUnlink(walletUuid, "ethereum");
    }


    public void logWalletUnlink(String walletUuid, String chain) {
        if (!initialized) {
            return;
        }

        logWallet("gjsdk_account_unlink_wallet", walletUuid, chain);
    }

    public void logCryptoPayment(String productName, double unitPrice, int quantity) {
        if (!initialized) {
            return;
        }

        // Defaults to "ETH" as the currency and "ethereum" as the chain.
        logCryptoPayment(productName, unitPrice, quantity, "ETH", "ethereum");
    }

    public void logCryptoPayment(String productName, double unitPrice, int quantity, String currency) {
        if (!initialized) {
            return;
        }

        logCryptoPayment(productName, unitPrice, quantity, currency, "ethereum");
    }


    public void logCryptoPayment(String productName, double unitPrice, int quantity, String currency, String chain) {
        if (!initialized) {
            return;
        }

        JSONObject data;
        try {
            data = EventPayloads.cryptoPaymentJson(productName, unitPrice, quantity, currency, chain);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        dispatchEvent("gjsdk_crypto_payment", data, 0);
    }

    public void logAdRevenue(String adNetwork, double unitPrice, String currencyCode) {
        if (!initialized) {
            return;
        }

        // Missing optional values are passed down as null.
        logAdRevenue(adNetwork, unitPrice, currencyCode, null, null);
    }


    public void logAdRevenue(String adNetwork, double unitPrice, String currencyCode, @Nullable String adUnit) {
        if (!initialized) {
            return;
        }

        logAdRevenue(adNetwork, unitPrice, currencyCode, adUnit, null);
    }


    public void logAdRevenue(String adNetwork, double unitPrice, String currencyCode, @Nullable String adUnit, @Nullable JSONObject extra) {
        if (!initialized) {
            return;
        }

        JSONObject data;
        try {
            data = EventPayloads.adRevenueJson(adNetwork, unitPrice, currencyCode, adUnit, extra);
        } catch (JSONException e) {
            logger.error(e, "Error while creating log data");
            return;
        }

        dispatchEvent("gjsdk_ad_revenue", data, 0);
    }


    public void storeVersion() {
        // Stores the app's versionName and versionCode in the SDK preferences for this tag.
        PackageInfo info = getPackageInfo(application);
        String version = info.versionName;
        int code = info.versionCode;

        SharedPreferences preferences = SdkUtils.getSdkPreferences(application, tag);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_VERSION, version);
        editor.putInt(KEY_BUILD, code);
        editor.apply();
    }



    public void post(Runnable action) {
        mainHandler.post(action);
    }


    public void submitTask(final PendingEvent event) {
        // After shutdown, tasks are dropped without an error.
        if (shutDown) {
            return;
        }
        eventExecutor.submit(new DeferredCallPoster(this, event));
    }


    public void log(@NonNull String eventName) {
        if (!initialized) {
            return;
        }

        // Every log variant ends in dispatchEvent. Values are wrapped in JSON, and flag 0 means
        // the event is dropped before start.
        log(eventName, 0);
    }


    public void log(@NonNull String eventName, int flags) {
        if (!initialized) {
            return;
        }

        dispatchEvent(eventName, null, flags);
    }


    public void logWithInt(@NonNull String eventName, int value) {
        if (!initialized) {
            return;
        }

        logWithInt(eventName, value, 0);
    }


    public void logWithInt(@NonNull String eventName, int value, int flags) {
        if (!initialized) {
            return;
        }

        // The plain value is wrapped in a JSON object by the helper.
        dispatchEvent(eventName, SdkUtils.wrapJsonValue(value), flags);
    }


    public void logWithString(@NonNull String eventName, @Nullable String value) {
        if (!initialized) {
            return;
        }

        logWithString(eventName, value, 0);
    }


    public void logWithString(@NonNull String eventName, @Nullable String value, int flags) {
        if (!initialized) {
            return;
        }

        dispatchEvent(eventName, SdkUtils.wrapJsonValue(value), flags);
    }


    public void logWithMap(@NonNull String eventName, @Nullable Map<String, String> map) {
        if (!initialized) {
            return;
        }

        logWithMap(eventName, map, 0);
    }


    public void logWithMap(@NonNull String eventName, @Nullable Map<String, String> map, int flags) {
        if (!initialized) {
            return;
        }

        // A string map becomes a JSON object through the helper.
        dispatchEvent(eventName, SdkUtils.wrapStringMap(map), flags);
    }


    public void logWithJSON(@NonNull String eventName, @Nullable JSONObject value) {
        if (!initialized) {
            return;
        }

        logWithJSON(eventName, value, 0);
    }


    public void logWithJSON(@NonNull String eventName, @Nullable JSONObject value, int flags) {
        if (!initialized) {
            return;
        }

        dispatchEvent(eventName, value, flags);
    }


    public void log(@NonNull AlbevexSDKEvent event) {
        if (!initialized) {
            return;
        }

        // Unlike logCache, this drops events sent before initialization.
        enqueueEvent(event);
    }


    public void sendEventJson(String eventJson) {
        if (!initialized) {
            return;
        }

        // Parsing is skipped when there is no listener to notify.
        if (sendEventListeners == null || sendEventListeners.isEmpty()) {
            return;
        }

        JSONObject eventObj = null;
        try {
            // Text that is not valid JSON becomes null, which notifySendEventListeners ignores.
            eventObj = new JSONObject(eventJson);
        } catch (Exception ignore) {
        }
        notifySendEventListeners(eventObj);
    }


    public void flush() {
        if (!initialized) {
            return;
        }

        if (!started) {
            return;
        }

        if (shutDown) {
            throw new IllegalStateException("Cannot enqueue messages after client is shutdown.");
        }
        // Queues a FLUSH task behind pending events. The flush is asynchronous and is refused once
        // the manager is shut down.
        submitTask(PendingEvent.FLUSH);
    }


    @NonNull
    public DeviceInfoSource getDeviceInfoSource() {
        return deviceInfoSource;
    }


    @NonNull
    public Application getApplication() {
        return application;
    }


    @NonNull
    public Context getContext() {
        return context;
    }


    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity;
    }


    public void setCurrentActivity(@NonNull Activity activity) {
        this.currentActivity = activity;
    }


    public SdkLogger getLogger() {
        return logger;
    }


    @NonNull
    public SdkLogger getLogger(@NonNull String name) {
        // Returns a logger with the given name as its tag.
        return logger.withTag(name);
    }

    public void reset() {
        if (!initialized) {
            return;
        }

        if (!started) {
            return;
        }

        SharedPreferences preferences = SdkUtils.getSdkPreferences(application, tag);
        SharedPreferences.Editor editor = preferences.edit();
        // Removes only the stored properties for this tag; other preference keys stay.
        editor.remove(KEY_PROPERTIES + "-" + tag);
        editor.apply();

        // Settings are replaced with fresh defaults, so later loads find a readable object.
        settingsStore.clear();
        settingsStore.save(SdkSettings.create());

        // Deleting the file affects the next launch. The in-memory referrer state is unchanged, so
        // a matching referrer in this process is still treated as a repeat.
        application.deleteFile(INSTALL_REFERRER_STATE_FILE);

        // The integration is told to reset through the event executor, after events already
        // submitted.
        submitTask(PendingEvent.RESET);
    }


    public void shutdown() {
        // Static references are cleared on every call, even a repeated one, so a later initialize
        // creates a new manager.
        instance = null;
        pendingDeepLink = null;
        pendingPushToken = null;
        pendingLifecycleListeners = null;
        pendingSendEventListeners = null;
        pendingDeepLinkListeners = null;
        pendingPushTokenListeners = null;

        if (shutDown) {
            return;
        }

        if (lifecycleCallbacks != null) {
            // Lifecycle callbacks are unregistered once; the field is then nulled.
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }

        eventExecutor.shutdown();
        // Only the executor this class created is shut down. A caller-supplied network executor
        // stays open.
        if (networkExecutor instanceof DefaultExecutor) {
            networkExecutor.shutdown();
        }

        // Set last. From then on, enqueueEvent and flush throw, and submitTask drops tasks.
        shutDown = true;
    }

}

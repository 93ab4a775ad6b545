/*
 * Bridges calls from Unity to the native NotificationManager singleton. Entry points take strings,
 * ints or listener objects, parse JSON arguments through UnityParams, turn them into notification,
 * channel or channel-group data, and forward them to the manager. Initialize must succeed first:
 * it builds a NotificationConfiguration from the Unity activity and the parsed options and passes
 * it to NotificationManager.initialize. Apart from Initialize and the two listener methods, each
 * entry point first calls AssertNotificationManager and, if the manager is absent or
 * uninitialized, returns a neutral value without calling through: an empty string, -1, false or
 * UNAVAILABLE. Results go back to Unity as JSON strings or primitives.
 */
package com.albevex.sdk.notification.unity;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.albevex.sdk.AlbevexSDKManager;
import com.albevex.sdk.notification.NotificationBuilderInitializer;
import com.albevex.sdk.notification.NotificationChannelData;
import com.albevex.sdk.notification.NotificationChannelGroupData;
import com.albevex.sdk.notification.NotificationConfiguration;
import com.albevex.sdk.notification.NotificationData;
import com.albevex.sdk.notification.NotificationIntentData;
import com.albevex.sdk.notification.NotificationListener;
import com.albevex.sdk.notification.NotificationManager;
import com.albevex.sdk.notification.NotificationPermissionRequestListener;
import com.albevex.sdk.notification.NotificationStatus;
import com.albevex.sdk.unity.AlbevexSDKUnityPlugin;
import com.albevex.sdk.unity.UnityCallable;
import com.albevex.sdk.unity.UnityParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and no instance state; all shared state lives in the
 * NotificationManager singleton reached through getInstance.
 */
public final class AlbevexNotificationUnityPlugin {
    /**
     * Log tag used by every message this class writes.
     */
    public static final String TAG = "AlbevexNotif-Unity";
    public static final String UNITY_OBJECT = "AlbevexNotificationUnityPlugin";

    @UnityCallable
    public static void Initialize(@NonNull String initArgsStr) {
        NotificationManager manager = NotificationManager.getInstance();
        // A second call only logs an error and returns, so the new arguments are ignored and
        // options cannot be changed by calling Initialize again.
        if (manager != null && manager.isInitalized()) {
            Log.e(TAG, "Albevex Notification Manager already exists");
            return;
        }

        Log.v(TAG, "Create(" + initArgsStr + ")");

        // The second argument describes the failure. A null result means the string could not be
        // parsed, and initialization stops here, leaving the manager uninitialized.
        UnityParams params = UnityParams.parse(initArgsStr, "couldn't parse init params: " + initArgsStr);
        if (params == null) {
            return;
        }

        // The configuration is bound to the current Unity activity, so Initialize needs that
        // activity to be available when it runs.
        Activity activity = AlbevexSDKUnityPlugin.getUnityActivity();
        NotificationConfiguration config = new NotificationConfiguration(activity);

        // Each option is copied only when its key is present, so keys missing from the JSON keep
        // whatever value the new NotificationConfiguration already holds.
        if (params.has("openActivityName")) {
            config.openActivityName = params.getString("openActivityName");
        }
        if (params.has("rescheduleOnRestart")) {
            config.rescheduleOnRestart = params.getBoolean("rescheduleOnRestart");
        }
        if (params.has("supportExactScheduling")) {
            config.supportExactScheduling = params.getBoolean("supportExactScheduling");
        }
        if (params.has("sendNotificationLaunched")) {
            config.sendNotificationLaunched = params.getBoolean("sendNotificationLaunched");
        }
        if (params.has("sendNotificationPresented")) {
            config.sendNotificationPresented = params.getBoolean("sendNotificationPresented");
        }
        if (params.has("sendNotificationReceived")) {
            config.sendNotificationReceived = params.getBoolean("sendNotificationReceived");
        }

        // Runs only when the key exists. Entries that are not JSON objects, or that deserialize to
        // null, are skipped.
        if (params.has("channelGroups")) {
            ArrayList<NotificationChannelGroupData> channelGroups = null;
            JSONArray channelGroupsArr = params.getJSONArray("channelGroups");
            if (channelGroupsArr != null) {
                int count = channelGroupsArr.length();
                for (int i = 0; i < count; i++) {
                    JSONObject channelGroupJSON = channelGroupsArr.optJSONObject(i);
                    if (channelGroupJSON != null) {
                        NotificationChannelGroupData channelGroup = NotificationChannelGroupData.deserialize(channelGroupJSON);
                        if (channelGroup != null) {
                            // The list is created on the first valid entry. If the array is
                            // missing or holds no valid entry, config.channelGroups is set to
                            // null, not to an empty list. For example, a valid object, the number
                            // 5 and an object that fails to deserialize give a one-element list.
                            if (channelGroups == null) {
                                channelGroups = new ArrayList<NotificationChannelGroupData>();
                            }
                            channelGroups.add(channelGroup);
                        }
                    }
                }
            }
            config.channelGroups = channelGroups;
        }

        // Same handling as channel groups: invalid entries are skipped, and config.channels
        // becomes null when no entry is valid.
        if (params.has("channels")) {
            ArrayList<NotificationChannelData> channels = null;
            JSONArray channelsArr = params.getJSONArray("channels");
            if (channelsArr != null) {
                int count = channelsArr.length();
                for (int i = 0; i < count; i++) {
                    JSONObject channelJSON = channelsArr.optJSONObject(i);
                    if (channelJSON != null) {
                        NotificationChannelData channel = NotificationChannelData.deserialize(channelJSON);
                        if (channel != null) {
                            if (channels == null) {
                                channels = new ArrayList<NotificationChannelData>();
                            }
                            channels.add(channel);
                        }
                    }
                }
            }
            config.channels = channels;
        }

        // Reached only after the arguments have parsed; the manager is set up from the assembled
        // configuration.
        NotificationManager.initialize(config);
    }

    /**
     * Shared guard for the entry points. It returns false, with an error logged, when no manager
     * exists or when it exists but isInitalized reports false; callers then return their neutral
     * value.
     */
    public static boolean AssertNotificationManager() {
        NotificationManager manager = NotificationManager.getInstance();
        if (manager == null) {
            Log.e(TAG, "Albevex Notification Manager doesn't exist");
            return false;
        } else if (!manager.isInitalized()) {
            Log.e(TAG, "Albevex Notification Manager isn't initialized");
            return false;
        }
        return true;
    }

    @UnityCallable
    public static void Shutdown() {
        // The guard is checked before getInstance is dereferenced, so shutting down without a
        // manager only logs.
        if (!AssertNotificationManager()) {
            return;
        }

        NotificationManager.getInstance().shutdown();
    }

    /**
     * No initialization check here; the listener goes straight to the static NotificationManager
     * method in any state.
     */
    @UnityCallable
    public static void AddNotificationListener(NotificationListener listener) {
        NotificationManager.addNotificationListener(listener);
    }

    @UnityCallable
    public static void RemovedNotificationListener(NotificationListener listener) {
        NotificationManager.removeNotificationListener(listener);
    }

    @UnityCallable
    public static void RequestPermission(@NonNull String argsString, NotificationPermissionRequestListener listener) {
        if (!AssertNotificationManager()) {
            return;
        }

        // Unlike the other parsing entry points, a parse failure does not abort. The request still
        // goes out, with null options.
        UnityParams params = UnityParams.parse(argsString, "couldn't parse request permission params: " + argsString);
        NotificationManager.getInstance().requestPermission((params != null) ? params.getJson() : null, listener);
    }

    @UnityCallable
    public static String GetLaunchNotificationIntent() {
        // An empty string covers both a missing manager and the absence of a launch intent.
        // Otherwise the intent data is returned as a JSON object string.
        if (!AssertNotificationManager()) {
            return "";
        }

        NotificationIntentData intentData = NotificationManager.getLaunchNotificationIntent();
        if (intentData == null) {
            return "";
        }
        return AlbevexSDKManager.getJSONObjectString(intentData.serialize());
    }

    @UnityCallable
    public static void RegisterNotificationChannelGroup(@NonNull String channelGroupArgs) {
        if (!AssertNotificationManager()) {
            return;
        }

        UnityParams params = UnityParams.parse(channelGroupArgs, "couldn't parse channel group params: " + channelGroupArgs);
        if (params == null) {
            return;
        }

        // A JSON object that does not deserialize is dropped without any result reaching the
        // caller.
        NotificationChannelGroupData channelGroupData = NotificationChannelGroupData.deserialize(params.getJson());
        if (channelGroupData == null) {
            return;
        }

        NotificationManager.getInstance().registerNotificationChannelGroup(channelGroupData);
    }

    @UnityCallable
    public static void DeleteNotificationChannelGroup(String groupId) {
        if (!AssertNotificationManager()) {
            return;
        }

        // The id is forwarded as given, with no null or empty check here.
        NotificationManager.getInstance().deleteNotificationChannelGroup(groupId);
    }

    @UnityCallable
    public static void RegisterNotificationChannel(@NonNull String channelArgs) {
        if (!AssertNotificationManager()) {
            return;
        }

        UnityParams params = UnityParams.parse(channelArgs, "couldn't parse channel params: " + channelArgs);
        if (params == null) {
            return;
        }

        // As with groups, data that fails to deserialize is dropped silently.
        NotificationChannelData channelData = NotificationChannelData.deserialize(params.getJson());
        if (channelData == null) {
            return;
        }

        NotificationManager.getInstance().registerNotificationChannel(channelData);
    }

    @UnityCallable
    public static void DeleteNotificationChannel(String channelId) {
        if (!AssertNotificationManager()) {
            return;
        }

        NotificationManager.getInstance().deleteNotificationChannel(channelId);
    }

    @UnityCallable
    public static String GetNotificationChannel(String channelId) {
        if (!AssertNotificationManager()) {
            return "";
        }

        // Returns "" when the manager has no channel for this id; otherwise the channel as a JSON
        // object string.
        NotificationChannelData channelData = NotificationManager.getInstance().getNotificationChannel(channelId);
        if (channelData == null) {
            return "";
        }
        return AlbevexSDKManager.getJSONObjectString(channelData.serialize());
    }

    @UnityCallable
    public static String GetNotificationChannels() {
        if (!AssertNotificationManager()) {
            return "";
        }

        NotificationChannelData[] channels = NotificationManager.getInstance().getNotificationChannels();
        // Both a null array and an empty one return "", the same value as when the manager is not
        // ready.
        if (channels == null) {
            return "";
        }
        int count = channels.length;
        if (count == 0) {
            return "";
        }

        // Each channel is serialized in order. For example, two channels give a JSON array string
        // holding two objects.
        JSONArray arr = new JSONArray();
        for (int i = 0; i < count; i++) {
            arr.put(channels[i].serialize());
        }
        return AlbevexSDKManager.getJSONArrayString(arr);
    }

    @UnityCallable
    public static int SendCustomizedNotification(@NonNull String argsStr, @NonNull NotificationBuilderInitializer builderInitializer, String channelId) {
        // Returns -1 when any local step fails: no initialized manager, unparsable arguments, or
        // data that does not deserialize. Otherwise the manager's int result is returned
        // unchanged.
        if (!AssertNotificationManager()) {
            return -1;
        }

        UnityParams params = UnityParams.parse(argsStr, "couldn't parse notification params: " + argsStr);
        if (params == null) {
            return -1;
        }

        NotificationData notifData = NotificationData.deserialize(params.getJson());
        if (notifData == null) {
            return -1;
        }

        return NotificationManager.getInstance().sendCustomizedNotification(notifData, builderInitializer, channelId);
    }

    @UnityCallable
    public static int SendCustomizedNotification(@NonNull String argsStr, @NonNull NotificationBuilderInitializer builderInitializer, String channelId, int id) {
        if (!AssertNotificationManager()) {
            return -1;
        }

        UnityParams params = UnityParams.parse(argsStr, "couldn't parse notification params: " + argsStr);
        if (params == null) {
            return -1;
        }

        NotificationData notifData = NotificationData.deserialize(params.getJson());
        if (notifData == null) {
            return -1;
        }

        return NotificationManager.getInstance().sendCustomizedNotification(notifData, builderInitializer, channelId, id);
    }

    @UnityCallable
    public static int SendNotification(@NonNull String argsStr, String channelId) {
        if (!AssertNotificationManager()) {
            return -1;
        }

        UnityParams params = UnityParams.parse(argsStr, "couldn't parse notification params: " + argsStr);
        if (params == null) {
            return -1;
        }

        NotificationData notifData = NotificationData.deserialize(params.getJson());
        if (notifData == null) {
            return -1;
        }

        return NotificationManager.getInstance().sendNotification(notifData, channelId);
    }

    @UnityCallable
    public static int SendNotification(@NonNull String argsStr, String channelId, int id) {
        if (!AssertNotificationManager()) {
            return -1;
        }

        UnityParams params = UnityParams.parse(argsStr, "couldn't parse notification params: " + argsStr);
        if (params == null) {
            return -1;
        }

        NotificationData notifData = NotificationData.deserialize(params.getJson());
        if (notifData == null) {
            return -1;
        }

        return NotificationManager.getInstance().sendNotification(notifData, channelId, id);
    }

    /**
     * All failures return without telling the caller. Only data that parses and deserializes
     * reaches the manager together with the id.
     */
    public static void UpdateScheduledNotification(int id, @NonNull String argsStr, String channelId) {
        if (!AssertNotificationManager()) {
            return;
        }

        UnityParams params = UnityParams.parse(argsStr, "couldn't parse notification params: " + argsStr);
        if (params == null) {
            return;
        }

        NotificationData notifData = NotificationData.deserialize(params.getJson());
        if (notifData == null) {
            return;
        }

        NotificationManager.getInstance().updateScheduledNotification(id, notifData, channelId);
    }

    /**
     * The cancel methods forward an id, or nothing, to the matching manager call, and do nothing
     * when the guard fails.
     */
    public static void CancelNotification(int id) {
        if (!AssertNotificationManager()) {
            return;
        }

        NotificationManager.getInstance().cancelNotification(id);
    }

    public static void CancelScheduledNotification(int id) {
        if (!AssertNotificationManager()) {
            return;
        }

        NotificationManager.getInstance().cancelScheduledNotification(id);
    }

    public static void CancelDisplayedNotification(int id) {
        if (!AssertNotificationManager()) {
            return;
        }

        NotificationManager.getInstance().cancelDisplayedNotification(id);
    }

    /**
     * Forwards to the manager's cancel-all call. The two methods below split it into scheduled and
     * displayed notifications.
     */
    public static void CancelAllNotifications() {
        if (!AssertNotificationManager()) {
            return;
        }

        NotificationManager.getInstance().cancelAllNotifications();
    }

    public static void CancelAllScheduledNotifications() {
        if (!AssertNotificationManager()) {
            return;
        }

        NotificationManager.getInstance().cancelAllScheduledNotifications();
    }

    public static void CancelAllDisplayedNotifications() {
        if (!AssertNotificationManager()) {
            return;
        }

        NotificationManager.getInstance().cancelAllDisplayedNotifications();
    }

    /**
     * False here means either that the id is not registered or that the manager is not ready.
     */
    public static boolean CheckIfPendingNotificationIsRegistered(int id) {
        if (!AssertNotificationManager()) {
            return false;
        }

        return NotificationManager.getInstance().checkIfPendingNotificationIsRegistered(id);
    }

    /**
     * The status enum goes to Unity as its int value, with UNAVAILABLE as the fallback when there
     * is no initialized manager.
     */
    public static int GetScheduledNotificationStatus(int id) {
        if (!AssertNotificationManager()) {
            return NotificationStatus.UNAVAILABLE.getValue();
        }

        return NotificationManager.getInstance().getScheduledNotificationStatus(id).getValue();
    }

    /**
     * False is returned when the manager is not ready, as well as when it reports that exact
     * scheduling is not in use.
     */
    public static boolean IsUsingExactSchedule() {
        if (!AssertNotificationManager()) {
            return false;
        }

        return NotificationManager.getInstance().isUsingExactSchedule();
    }

    /**
     * Forwards the request to the manager; no result is returned to Unity.
     */
    public static void RequestExactSchedule() {
        if (!AssertNotificationManager()) {
            return;
        }

        NotificationManager.getInstance().requestExactSchedule();
    }

    /**
     * Same fallback as above: false when the guard fails.
     */
    public static boolean IsIgnoringBatteryOptimizations() {
        if (!AssertNotificationManager()) {
            return false;
        }

        return NotificationManager.getInstance().isIgnoringBatteryOptimizations();
    }

    public static void RequestIgnoreBatteryOptimizations() {
        if (!AssertNotificationManager()) {
            return;
        }

        NotificationManager.getInstance().requestIgnoreBatteryOptimizations();
    }

    /**
     * Opens the manager's settings view. The overload below passes a channel id instead.
     */
    public static void ShowNotificationSettings() {
        if (!AssertNotificationManager()) {
            return;
        }

        NotificationManager.getInstance().showNotificationSettings();
    }

    public static void ShowNotificationSettings(String channelId) {
        if (!AssertNotificationManager()) {
            return;
        }

        NotificationManager.getInstance().showNotificationSettings(channelId);
    }
}

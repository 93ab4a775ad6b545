/*
 * Turns wallet-mobile SDK objects (actions, accounts, requests, action results and throwables)
 * into org.json objects and logs them as handshake and request events through the held
 * AlbevexSDKManager. The static put helpers leave a key out when its value is null, and also when
 * a string is empty. They catch JSONException and log it at INFO, so a failed put only drops that
 * key. The converters build on each other: requestToJson uses actionsToJson and accountToJson.
 * Each log method builds a context object and sends it with an event name from WalletMobileEvents.
 * A single instance comes from create; getInstance returns null until create has run.
 */
package com.albevex.sdk.coinbase.walletmobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.coinbase.android.nativesdk.message.request.Account;
import com.coinbase.android.nativesdk.message.request.Action;
import com.coinbase.android.nativesdk.message.request.RequestContent;
import com.coinbase.android.nativesdk.message.response.ActionResult;
import com.albevex.sdk.AlbevexSDKManager;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletMobileUtils {

  public static final Logger LOGGER = Logger.getLogger(WalletMobileUtils.class.getName());

  /**
   * Stays null until create runs; the instance log methods are reached through getInstance.
   */
  public static WalletMobileUtils instance;

  /**
   * Once set, later create calls return early, so the first manager passed in is kept.
   */
  public static boolean created = false;

  public final AlbevexSDKManager sdkManager;

  /**
   * Only the first call builds the instance; a later call with a different manager has no effect.
   */
  public static void create(AlbevexSDKManager sdkManager) {
    if (created) {
      return;
    }
    created = true;

    instance = new WalletMobileUtils(sdkManager);
  }

  public static WalletMobileUtils getInstance() {
    return instance;
  }

  public WalletMobileUtils(AlbevexSDKManager sdkManager) {
    this.sdkManager = sdkManager;
  }

  /**
   * A null or empty value adds no key, so an error with a null message gives no "message" entry at
   * all.
   */
  public static void putString(@NonNull JSONObject json, @NonNull String key, String value) {
    if (value == null || value.isEmpty()) {
      return;
    }
    try {
      json.put(key, value);
    } catch (JSONException e) {
      LOGGER.log(
          Level.INFO,
          String.format("Failed to put String property for key = %s %s", key, e.getMessage()));
    }
  }

  /**
   * A primitive is written every time; only a JSONException stops it, and that is logged and
   * ignored.
   */
  public static void putLong(@NonNull JSONObject json, @NonNull String key, long value) {
    try {
      json.put(key, value);
    } catch (JSONException e) {
      LOGGER.log(
          Level.INFO,
          String.format("Failed to put long property for key = %s %s", key, e.getMessage()));
    }
  }

  public static void putBoolean(@NonNull JSONObject json, @NonNull String key, boolean value) {
    try {
      json.put(key, value);
    } catch (JSONException e) {
      LOGGER.log(
          Level.INFO,
          String.format("Failed to put boolean property for key = %s %s", key, e.getMessage()));
    }
  }

  /**
   * A null value is skipped, so an absent nested object means the key is missing, not JSON null.
   */
  public static void putJSONObject(
      @NonNull JSONObject json, @NonNull String key, JSONObject value) {
    if (value == null) {
      return;
    }
    try {
      json.put(key, value);
    } catch (JSONException e) {
      LOGGER.log(
          Level.INFO,
          String.format("Failed to put JSONObject property for key = %s %s", key, e.getMessage()));
    }
  }

  public static void putJSONArray(
      @NonNull JSONObject json, @NonNull String key, JSONArray value) {
    if (value == null) {
      return;
    }
    try {
      json.put(key, value);
    } catch (JSONException e) {
      LOGGER.log(
          Level.INFO,
          String.format("Failed to put JSONArray property for key = %s %s", key, e.getMessage()));
    }
  }

  /**
   * Recurses down the cause chain and nests each cause under "cause". For example, an error "a"
   * caused by "b" gives {"message":"a","cause":{"message":"b"}}. A level with no message becomes
   * an empty object.
   */
  public static JSONObject errorToJson(@NonNull Throwable error) {
    JSONObject json = new JSONObject();
    putString(json, "message", error.getMessage());

    Throwable cause = error.getCause();
    if (cause != null) {
      putJSONObject(json, "cause", errorToJson(cause));
    }
    return json;
  }

  /**
   * Records only the action's method name.
   */
  public static JSONObject actionToJson(@NonNull Action action) {
    JSONObject json = new JSONObject();
    putString(json, "method", action.getMethod());
    return json;
  }

  public static JSONArray actionsToJson(@NonNull List<Action> actions) {
    JSONArray array = new JSONArray();
    for (int i = 0, size = actions.size(); i < size; i++) {
      array.put(actionToJson(actions.get(i)));
    }
    return array;
  }

  /**
   * The networkId key is always written, including 0. Address and chain appear only when they are
   * non-empty.
   */
  public static JSONObject accountToJson(@NonNull Account account) {
    JSONObject json = new JSONObject();
    putString(json, "address", account.getAddress());
    putString(json, "chain", account.getChain());
    putLong(json, "networkId", account.getNetworkId());
    return json;
  }

  /**
   * "actions" is always present, as an empty array when the request has no actions. "account" is
   * added only for a non-null account.
   */
  public static JSONObject requestToJson(@NonNull RequestContent.Request request) {
    JSONObject json = new JSONObject();
    putJSONArray(json, "actions", WalletMobileUtils.actionsToJson(request.getActions()));
    Account account = request.getAccount();
    if (account != null) {
      putJSONObject(json, "account", WalletMobileUtils.accountToJson(account));
    }
    return json;
  }

  /**
   * Returns null for any ActionResult that is neither Result nor Error, so callers must check for
   * null.
   */
  public static JSONObject actionResultToJson(@NonNull ActionResult result) {
    if (result instanceof ActionResult.Result) {
      ActionResult.Result success = (ActionResult.Result) result;
      JSONObject json = new JSONObject();
      putBoolean(json, "success", true);
      putString(json, "value", success.getValue());
      return json;
    }
    if (result instanceof ActionResult.Error) {
      ActionResult.Error error = (ActionResult.Error) result;
      JSONObject json = new JSONObject();
      putBoolean(json, "success", false);
      putLong(json, "code", error.getCode());
      putString(json, "message", error.getMessage());
      return json;
    }
    return null;
  }

  /**
   * Skips null conversions, so the array can be shorter than the input list.
   */
  public static JSONArray actionResultsToJson(@NonNull List<ActionResult> results) {
    JSONArray array = new JSONArray();
    for (int i = 0, size = results.size(); i < size; i++) {
      JSONObject actionResult = actionResultToJson(results.get(i));
      if (actionResult != null) {
        array.put(actionResult);
      }
    }
    return array;
  }

  /**
   * With null actions, the context passed to logWithJSON is null rather than an empty object.
   */
  public void logHandshakeStart(@Nullable List<Action> actions) {
    JSONObject context = null;
    if (actions != null) {
      context = new JSONObject();
      putJSONArray(context, "actions", WalletMobileUtils.actionsToJson(actions));
    }
    sdkManager.logWithJSON(WalletMobileEvents.HANDSHAKE_START, context);
  }

  /**
   * "results" is always set, even for an empty list; "account" is added only when one is given.
   */
  public void logHandshakeSuccess(@NonNull List<ActionResult> results, @Nullable Account account) {
    JSONObject context = new JSONObject();
    putJSONArray(context, "results", WalletMobileUtils.actionResultsToJson(results));
    if (account != null) {
      putJSONObject(context, "account", WalletMobileUtils.accountToJson(account));
    }
    sdkManager.logWithJSON(WalletMobileEvents.HANDSHAKE_SUCCESS, context);
  }

  /**
   * The logged context is the whole error chain built by errorToJson.
   */
  public void logHandshakeFailure(@NonNull Throwable error) {
    sdkManager.logWithJSON(WalletMobileEvents.HANDSHAKE_FAILURE, WalletMobileUtils.errorToJson(error));
  }

  public void logRequestStart(@NonNull RequestContent.Request request) {
    sdkManager.logWithJSON(WalletMobileEvents.REQUEST_START, WalletMobileUtils.requestToJson(request));
  }

  public void logRequestSuccess(@NonNull List<ActionResult> results) {
    JSONObject context = new JSONObject();
    putJSONArray(context, "results", WalletMobileUtils.actionResultsToJson(results));
    sdkManager.logWithJSON(WalletMobileEvents.REQUEST_SUCCESS, context);
  }

  public void logRequestFailure(@NonNull Throwable error) {
    sdkManager.logWithJSON(WalletMobileEvents.REQUEST_FAILURE, WalletMobileUtils.errorToJson(error));
  }
}

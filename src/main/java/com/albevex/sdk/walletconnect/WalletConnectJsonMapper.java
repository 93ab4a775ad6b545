/*
 * Converts WalletConnect Web3Modal model objects into org.json JSONObjects that go with logged
 * events. The typed put helpers do all the writing: they skip null or empty strings, null lists
 * and null child objects, and they catch JSONException and log it at INFO through
 * Web3ModalUtils.LOGGER instead of throwing, so one failed field leaves the rest of the object
 * intact. The per-model converters build nested objects by calling each other; for example,
 * approvedSessionToJson uses metaDataToJson and namespacesToJson, and namespacesToJson calls
 * namespaceSessionToJson, which calls putStringList.
 */
package com.albevex.sdk.walletconnect;

import androidx.annotation.NonNull;

import com.walletconnect.android.Core;
import com.walletconnect.web3.modal.client.Modal;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collect the json for any reported events
 */
public final class WalletConnectJsonMapper {

    /**
     * A null or empty value leaves the key out entirely, so readers of the JSON see a missing key
     * rather than an empty string.
     */
    public static void putString(@NonNull JSONObject object, @NonNull String key, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Web3ModalUtils.LOGGER.log(Level.INFO, String.format("Failed to put String property for key = %s %s", key, e.getMessage()));
        }
    }

    /**
     * Takes a primitive long, so there is no null case and the value is written unless
     * JSONObject.put throws.
     */
    public static void putLong(@NonNull JSONObject object, @NonNull String key, long value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Web3ModalUtils.LOGGER.log(Level.INFO, String.format("Failed to put long property for key = %s %s", key, e.getMessage()));
        }
    }

    public static void putBoolean(@NonNull JSONObject object, @NonNull String key, boolean value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Web3ModalUtils.LOGGER.log(Level.INFO, String.format("Failed to put boolean property for key = %s %s", key, e.getMessage()));
        }
    }

    /**
     * Each string is wrapped in its own object under "value" rather than stored bare, so ["a","b"]
     * becomes [{"value":"a"},{"value":"b"}]. A null or empty entry still adds an empty object {}
     * because putString skips it, which keeps the array the same length as the list.
     */
    public static void putStringList(@NonNull JSONObject object, @NonNull String key, List<String> values) {
        if (values == null) {
            return;
        }
        int count = values.size();
        // An empty list leaves the key out instead of writing [].
        if (count == 0) {
            return;
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < count; i++) {
            JSONObject obj = new JSONObject();
            putString(obj, "value", values.get(i));
            array.put(obj);
        }
        try {
            object.put(key, array);
        } catch (JSONException e) {
            Web3ModalUtils.LOGGER.log(Level.INFO, String.format("Failed to put String array for key = %s %s", key, e.getMessage()));
        }
    }

    public static void putJsonObject(@NonNull JSONObject object, @NonNull String key, JSONObject child) {
        if (child == null) {
            return;
        }
        try {
            object.put(key, child);
        } catch (JSONException e) {
            Web3ModalUtils.LOGGER.log(Level.INFO, String.format("Failed to put JSONObject property for key = %s %s", key, e.getMessage()));
        }
    }

    /**
     * Recurses down the cause chain and nests each cause under "cause". For example, an exception
     * with message "x" whose cause has message "y" gives {"message":"x","cause":{"message":"y"}},
     * and a throwable with a null message and no cause gives {}.
     */
    public static JSONObject throwableToJson(@NonNull Throwable throwable) {
        JSONObject result = new JSONObject();
        putString(result, "message", throwable.getMessage());
        Throwable cause = throwable.getCause();
        if (cause != null) {
            JSONObject causeJson = throwableToJson(cause);
            putJsonObject(result, "cause", causeJson);
        }
        return result;
    }

    /**
     * Any of the four lists that is null or empty is left out, so a session with only accounts
     * gives an object holding just "accounts".
     */
    public static JSONObject namespaceSessionToJson(@NonNull Modal.Model.Namespace.Session session) {
        JSONObject result = new JSONObject();
        putStringList(result, "accounts", session.getAccounts());
        putStringList(result, "chains", session.getChains());
        putStringList(result, "events", session.getEvents());
        putStringList(result, "methods", session.getMethods());
        return result;
    }

    public static JSONObject metaDataToJson(@NonNull Core.Model.AppMetaData metaData) {
        JSONObject result = new JSONObject();
        putString(result, "description", metaData.getDescription());
        putString(result, "name", metaData.getName());
        putString(result, "redirect", metaData.getRedirect());
        putString(result, "url", metaData.getUrl());
        putString(result, "verifyUrl", metaData.getVerifyUrl());
        putStringList(result, "icons", metaData.getIcons());
        return result;
    }

    /**
     * The namespace names in the map become the keys of the result, so {"eip155": session} gives
     * {"eip155": {"accounts": [...], ...}}. Entries whose session is null are skipped.
     */
    public static JSONObject namespacesToJson(@NonNull Map<String, Modal.Model.Namespace.Session> namespaces) {
        JSONObject result = new JSONObject();
        for (String namespace : namespaces.keySet()) {
            Modal.Model.Namespace.Session session = namespaces.get(namespace);
            if (session != null) {
                JSONObject sessionObject = namespaceSessionToJson(session);
                putJsonObject(result, namespace, sessionObject);
            }
        }
        return result;
    }

    /**
     * A null metaData or null namespaces map leaves out its key rather than writing an empty
     * object.
     */
    public static JSONObject approvedSessionToJson(@NonNull Modal.Model.ApprovedSession approvedSession) {
        JSONObject result = new JSONObject();
        putString(result, "topic", approvedSession.getTopic());
        putStringList(result, "accounts", approvedSession.getAccounts());
        Core.Model.AppMetaData metaData = approvedSession.getMetaData();
        if (metaData != null) {
            putJsonObject(result, "metaData", metaDataToJson(metaData));
        }
        Map<String, Modal.Model.Namespace.Session> namespaces = approvedSession.getNamespaces();
        if (namespaces != null) {
            putJsonObject(result, "namespaces", namespacesToJson(namespaces));
        }
        return result;
    }

    public static JSONObject rejectedSessionToJson(@NonNull Modal.Model.RejectedSession rejectedSession) {
        JSONObject result = new JSONObject();
        putString(result, "topic", rejectedSession.getTopic());
        putString(result, "reason", rejectedSession.getReason());
        return result;
    }

    public static JSONObject updatedSessionToJson(@NonNull Modal.Model.UpdatedSession updatedSession) {
        JSONObject result = new JSONObject();
        putString(result, "topic", updatedSession.getTopic());
        Map<String, Modal.Model.Namespace.Session> namespaces = updatedSession.getNamespaces();
        if (namespaces != null) {
            putJsonObject(result, "namespaces", namespacesToJson(namespaces));
        }
        return result;
    }

    public static JSONObject deletedSessionToJson(@NonNull Modal.Model.DeletedSession deletedSession) {
        // Success and Error are told apart with instanceof. The "success" flag is written in both
        // branches so that readers can branch on it.
        if (deletedSession instanceof Modal.Model.DeletedSession.Success) {
            Modal.Model.DeletedSession.Success success = (Modal.Model.DeletedSession.Success)deletedSession;
            JSONObject result = new JSONObject();
            putBoolean(result, "success", true);
            putString(result, "topic", success.getTopic());
            putString(result, "reason", success.getReason());
            return result;
        }
        if (deletedSession instanceof Modal.Model.DeletedSession.Error) {
            Modal.Model.DeletedSession.Error error = (Modal.Model.DeletedSession.Error)deletedSession;
            JSONObject result = new JSONObject();
            putBoolean(result, "success", false);
            // An Error whose throwable is null gives just {"success":false}.
            Throwable throwable = error.getError();
            if (throwable != null) {
                putJsonObject(result, "error", throwableToJson(throwable));
            }
            return result;
        }
        // Any other subtype of DeletedSession reaches this point, and the method returns null
        // instead of an object.
        return null;
    }

    /**
     * Used for extended sessions. The expiry is a long and is written even when it is zero, while
     * the string fields are left out when empty.
     */
    public static JSONObject sessionToJson(@NonNull Modal.Model.Session session) {
        JSONObject result = new JSONObject();
        putLong(result, "expiry", session.getExpiry());
        Core.Model.AppMetaData metaData = session.getMetaData();
        if (metaData != null) {
            putJsonObject(result, "metaData", metaDataToJson(metaData));
        }
        Map<String, Modal.Model.Namespace.Session> namespaces = session.getNamespaces();
        if (namespaces != null) {
            putJsonObject(result, "namespaces", namespacesToJson(namespaces));
        }
        putString(result, "pairingTopic", session.getPairingTopic());
        putString(result, "topic", session.getTopic());
        putString(result, "redirect", session.getRedirect());
        return result;
    }

    public static JSONObject sessionEventToJson(@NonNull Modal.Model.SessionEvent event) {
        JSONObject result = new JSONObject();
        putString(result, "name", event.getName());
        // The event data is stored as the string it arrives as and is not parsed into nested JSON.
        putString(result, "data", event.getData());
        return result;
    }

    public static JSONObject jsonRpcResponseToJson(@NonNull Modal.Model.JsonRpcResponse response) {
        JSONObject result = new JSONObject();
        // Only the JSON-RPC version and id are copied, so the result nests as, for example,
        // {"jsonRpc":"2.0","id":42}.
        putString(result, "jsonRpc", response.getJsonrpc());
        putLong(result, "id", response.getId());
        return result;
    }

    public static JSONObject sessionRequestResponseToJson(@NonNull Modal.Model.SessionRequestResponse response) {
        JSONObject result = new JSONObject();
        putString(result, "chainId", response.getChainId());
        putString(result, "method", response.getMethod());
        putString(result, "topic", response.getTopic());
        Modal.Model.JsonRpcResponse jsonRpcResponse = response.getResult();
        if (jsonRpcResponse != null) {
            putJsonObject(result, "result", jsonRpcResponseToJson(jsonRpcResponse));
        }
        return result;
    }
}

/*
 * Keeps a process-wide instance that turns WalletConnect callbacks into named events on an
 * AlbevexSDKManager. create must run before getInstance, which otherwise returns null. Later
 * create calls are ignored, so the first manager passed in is the one that stays. Session
 * callbacks pass their model through the matching WalletConnectJsonMapper converter and then call
 * logWithJSON, while connection changes call log with only an event name.
 */
package com.albevex.sdk.walletconnect;

import androidx.annotation.NonNull;

import com.albevex.sdk.AlbevexSDKManager;
import com.walletconnect.web3.modal.client.Modal;

import java.util.logging.Logger;

public class Web3ModalUtils {

    /**
     * Shared logger that WalletConnectJsonMapper uses to report failed puts at INFO level.
     */
    public static final Logger LOGGER = Logger.getLogger(Web3ModalUtils.class.getName());

    public final AlbevexSDKManager manager;

    public static boolean initialized = false;
    public static Web3ModalUtils instance;

    /**
     * After the first call, this returns at once even if given a different manager, since nothing
     * here resets initialized.
     */
    public static void create(AlbevexSDKManager manager) {
        if (initialized) {
            return;
        }
        initialized = true;
        instance = new Web3ModalUtils(manager);
    }

    public static Web3ModalUtils getInstance() {
        return instance;
    }

    public Web3ModalUtils(AlbevexSDKManager manager) {
        this.manager = manager;
    }

    public void logSessionApproved(@NonNull Modal.Model.ApprovedSession approvedSession) {
        this.manager.logWithJSON(WalletConnectEvents.SESSION_APPROVED, WalletConnectJsonMapper.approvedSessionToJson(approvedSession));
    }

    public void logSessionRejected(@NonNull Modal.Model.RejectedSession rejectedSession) {
        this.manager.logWithJSON(WalletConnectEvents.SESSION_REJECTED, WalletConnectJsonMapper.rejectedSessionToJson(rejectedSession));
    }

    public void logSessionUpdated(@NonNull Modal.Model.UpdatedSession updatedSession) {
        this.manager.logWithJSON(WalletConnectEvents.SESSION_UPDATED, WalletConnectJsonMapper.updatedSessionToJson(updatedSession));
    }

    /**
     * deletedSessionToJson returns null for a subtype other than Success or Error, and that null
     * is handed to logWithJSON as it is.
     */
    public void logSessionDeleted(@NonNull Modal.Model.DeletedSession deletedSession) {
        this.manager.logWithJSON(WalletConnectEvents.SESSION_DELETED, WalletConnectJsonMapper.deletedSessionToJson(deletedSession));
    }

    public void logSessionExtended(@NonNull Modal.Model.Session session) {
        this.manager.logWithJSON(WalletConnectEvents.SESSION_EXTENDED, WalletConnectJsonMapper.sessionToJson(session));
    }

    public void logSessionEvent(@NonNull Modal.Model.SessionEvent event) {
        this.manager.logWithJSON(WalletConnectEvents.SESSION_EVENT, WalletConnectJsonMapper.sessionEventToJson(event));
    }

    public void logSessionRequestResponse(@NonNull Modal.Model.SessionRequestResponse response) {
        this.manager.logWithJSON(WalletConnectEvents.SESSION_REQUEST_RESPONSE, WalletConnectJsonMapper.sessionRequestResponseToJson(response));
    }

    /**
     * connectionState must not be null because isAvailable is called on it directly. true logs
     * CONNECTED and false logs DISCONNECTED, with no payload either way.
     */
    public void logConnectionState(Modal.Model.ConnectionState connectionState) {
        String eventName;
        if (connectionState.isAvailable()) {
            eventName = WalletConnectEvents.CONNECTED;
        } else {
            eventName = WalletConnectEvents.DISCONNECTED;
        }
        this.manager.log(eventName);
    }

    /**
     * Logs the same event names as logConnectionState, for callers that already know the state.
     */
    public void logConnected() {
        this.manager.log(WalletConnectEvents.CONNECTED);
    }

    public void logDisconnected() {
        this.manager.log(WalletConnectEvents.DISCONNECTED);
    }
}

/*
 * Defines the event name strings that Web3ModalUtils passes to the SDK manager's logging calls,
 * one per WalletConnect session outcome or connection change.
 */
package com.albevex.sdk.walletconnect;

/**
 * Event names logged for WalletConnect activity
 */
public final class WalletConnectEvents {
    public static final String SESSION_APPROVED = "walletconnect_session_approved";
    public static final String SESSION_REJECTED = "walletconnect_session_rejected";
    public static final String SESSION_UPDATED = "walletconnect_session_updated";
    public static final String SESSION_DELETED = "walletconnect_session_deleted";
    public static final String SESSION_EXTENDED = "walletconnect_session_extended";
    public static final String SESSION_EVENT = "walletconnect_session_event";
    public static final String SESSION_REQUEST_RESPONSE = "walletconnect_session_request_response";
    /**
     * CONNECTED and DISCONNECTED are logged with no JSON payload, while the session events above
     * go with a body from WalletConnectJsonMapper.
     */
    public static final String CONNECTED = "walletconnect_connected";
    public static final String DISCONNECTED = "walletconnect_disconnected";
}

/*
 * Holds the event names that the wallet-mobile logging methods pass to the SDK manager, for the
 * start, success and failure of a handshake and of a request.
 */
package com.albevex.sdk.coinbase.walletmobile;

public final class WalletMobileEvents {
  public static final String HANDSHAKE_START = "coinbase_handshake_start";
  public static final String HANDSHAKE_SUCCESS = "coinbase_handshake_success";
  public static final String HANDSHAKE_FAILURE = "coinbase_handshake_failure";
  public static final String REQUEST_START = "coinbase_request_start";
  public static final String REQUEST_SUCCESS = "coinbase_request_success";
  public static final String REQUEST_FAILURE = "coinbase_request_failure";
}

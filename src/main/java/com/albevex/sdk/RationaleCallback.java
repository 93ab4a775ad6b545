package com.albevex.sdk;

/**
 * Callback for the outcome of a permission rationale prompt.
 */
public interface RationaleCallback {

  /**
   * requestCode tells apart which request the user's answer belongs to.
   */
  void onPositive(int requestCode);

  void onNegative(int requestCode);
}

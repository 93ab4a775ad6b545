/*
 * Single-method callback interface for the end of SDK initialization.
 */
package com.albevex.sdk;

public interface InitializationListener {
    void onSdkInitialized();
}

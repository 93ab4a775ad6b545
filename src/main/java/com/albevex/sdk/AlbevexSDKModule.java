/*
 * Binds a module to its manager: initialize stores the manager and getManager returns it.
 * getManager returns null until initialize has run.
 */
package com.albevex.sdk;

import androidx.annotation.NonNull;

/**
 * Base of the modules the manager creates by class name. Subclasses need a public no-arg
 * constructor, call super.initialize first and register the listeners they need themselves.
 */
public abstract class AlbevexSDKModule {
    private AlbevexSDKManager manager;

    public AlbevexSDKModule() {
    }

    public void initialize(@NonNull AlbevexSDKManager manager, @NonNull AlbevexSDKModuleInitializationParameters parameters) {
        // Subclasses read the manager through getManager, which is why their initialize must call
        // this first.
        this.manager = manager;
    }

    public AlbevexSDKManager getManager() {
        return manager;
    }
}

package com.albevex.sdk;

import org.json.JSONObject;

/**
 * Posts the init response to AlbevexSDKManager.mainHandler, so onConfigLoaded runs on that
 * handler's thread instead of the caller's.
 */
public class InitCallbackAdapter implements AlbevexSDKManager.InitializationCallback {
    public final AlbevexSDKManager mgr;
    public final InitializationListener listener;
    public InitCallbackAdapter(AlbevexSDKManager mgr, InitializationListener listener) {
        this.mgr = mgr;
        this.listener = listener;
    }

    @Override
    public void onInitialized(JSONObject response) {
        AlbevexSDKManager.mainHandler.post(
                new InitResultRunnable(
                        this,
                        response
                )
        );
    }
}

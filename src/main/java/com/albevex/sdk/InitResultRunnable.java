/*
 * Queued onto mainHandler by InitCallbackAdapter. When run, it hands the init response and the
 * adapter's listener to the manager's onConfigLoaded.
 */
package com.albevex.sdk;

import org.json.JSONObject;

public class InitResultRunnable implements Runnable {
    public final InitCallbackAdapter adapter;
    public final JSONObject result;
    public InitResultRunnable(InitCallbackAdapter adapter, JSONObject result) {
        this.adapter = adapter;
        this.result = result;
    }

    @Override
    public void run() {
        adapter.mgr.onConfigLoaded(result, adapter.listener);
    }
}

/*
 * Four callbacks for start, stop, resume and pause transitions.
 */
package com.albevex.sdk;

public interface LifecycleListener {
    void onStart();

    void onStop();

    void onResume();

    void onPause();
}

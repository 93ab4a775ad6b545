/*
 * Forwards Android activity lifecycle callbacks to the SDK manager by wrapping each one in a
 * Runnable and handing it to manager.post, so the manager's handler runs as a posted task rather
 * than inside the platform callback. Each activity parameter is final so the anonymous Runnables
 * can capture it.
 */
package com.albevex.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

/** Lifecycle callbacks forwarded to the SDK manager as posted tasks. */
public class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Every forwarded callback posts to and then calls this same manager instance.
     */
    public final AlbevexSDKManager manager;

    /**
     * The dispatcher keeps no other state, so each callback depends only on this manager.
     */
    public ActivityLifecycleDispatcher(AlbevexSDKManager manager) {
        this.manager = manager;
    }

    @Override
    public void onActivityCreated(@NonNull final Activity activity, Bundle bundle) {
        // The activity reference is held by the Runnable until the posted task runs.
        manager.post(new Runnable() {
            @Override
            public void run() {
                manager.onActivityCreated(activity);
            }
        });
    }

    @Override
    public void onActivityStarted(@NonNull final Activity activity) {
        manager.post(new Runnable() {
            @Override
            public void run() {
                manager.onActivityStarted(activity);
            }
        });
    }

    @Override
    public void onActivityResumed(@NonNull final Activity activity) {
        manager.post(new Runnable() {
            @Override
            public void run() {
                manager.onActivityResumed(activity);
            }
        });
    }

    @Override
    public void onActivityPaused(@NonNull final Activity activity) {
        manager.post(new Runnable() {
            @Override
            public void run() {
                manager.onActivityPaused(activity);
            }
        });
    }

    @Override
    public void onActivityStopped(@NonNull final Activity activity) {
        manager.post(new Runnable() {
            @Override
            public void run() {
                manager.onActivityStopped(activity);
            }
        });
    }

    /**
     * Save-instance-state is intentionally not forwarded, so the manager never sees it.
     */
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull final Activity activity) {
        manager.post(new Runnable() {
            @Override
            public void run() {
                manager.onActivityDestroyed(activity);
            }
        });
    }
}

/*
 * Lifecycle callback adapter that reacts only to resumes: each resume is wrapped in a task and
 * handed to the manager's postToMainThread instead of being handled inside the lifecycle call.
 */
package com.albevex.sdk.notification;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Forwards activity resumes to the NotificationManager as posted tasks, so a tapped notification
 * that resumes the app is reported. The other callbacks are not needed.
 */
public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    public final NotificationManager manager;

    public ActivityCallbacks(NotificationManager manager) {
        this.manager = manager;
    }

    @Override
    public void onActivityResumed(@NonNull final Activity activity) {
        // The lambda captures the resumed activity, so manager.onActivityResumed receives that
        // instance whenever the posted task runs.
        manager.postToMainThread(() -> manager.onActivityResumed(activity));
    }

    /**
     * The remaining callbacks are empty bodies that the interface requires.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}

/*
 * Gathers device, app, locale, screen, network and advertising values into a concurrent map keyed
 * by "$" names. initialize stores the values that stay fixed for the process, then calls refresh
 * for the ones that can change. The three fetch methods run on one named background thread. They
 * reach Play services and Huawei Mobile Services only by reflection, so collection still works
 * when those libraries are absent. The enable flags are volatile and read only when a collection
 * runs, so they must be set before initialize or a fetch to take effect. Each fetch counts down an
 * optional latch once, so a caller can wait for all of them.
 */
package com.albevex.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.albevex.sdk.internal.NamedSingleThreadExecutor;
import com.albevex.sdk.internal.ReflectiveInvoker;
import com.albevex.sdk.internal.SdkUtils;
import com.albevex.sdk.internal.TaskExecutor;

/**
 * Device, app and identifier values under "$" keys, read by the manager and EventPayloads.
 * initialize collects the fixed values, refresh the ones that change (locale, screen, network) and
 * the fetch methods the identifiers, on a background thread. The map is concurrent and takes no
 * null, so a value that can't be had is simply absent.
 */
public class DeviceInfoSource extends EventMap {
    // The platform name the server's module entries list (compared case-sensitively).
    public static final String PLATFORM = "android";

    /**
     * Class names resolved at run time; when one is missing, its ID is skipped, or the fetch fails
     * and the failure is logged.
     */
    public static final String GOOGLE_AD_ID_CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    public static final String GOOGLE_APP_SET = "com.google.android.gms.appset.AppSet";
    public static final String GOOGLE_APP_SET_CLIENT = "com.google.android.gms.appset.AppSetIdClient";
    public static final String GOOGLE_TASK = "com.google.android.gms.tasks.Task";
    public static final String GOOGLE_TASKS = "com.google.android.gms.tasks.Tasks";
    public static final String HUAWEI_OAID_CLIENT = "com.huawei.hms.ads.identifier.AdvertisingIdClient";
    /**
     * Limits the wait for the app set ID task, so a stuck Play services call holds the single
     * background thread for at most 10 s.
     */
    public static final long APP_SET_TIMEOUT_SECONDS = 10;

    /**
     * A single thread, so the fetches run one after another in the order they were submitted.
     */
    public final TaskExecutor executor = new NamedSingleThreadExecutor("AlbevexDeviceIds");

    /**
     * IMEI and OAID are opt-in; the other sources are collected unless they are turned off.
     */
    public volatile boolean imeiEnabled = false;
    public volatile boolean oaidEnabled = false;
    public volatile boolean installReferrerEnabled = true;
    public volatile boolean advertisingEnabled = true;
    public volatile boolean fireAdvertisingIdEnabled = true;

    public static DeviceInfoSource get(Context application) {
        return new DeviceInfoSource();
    }

    public DeviceInfoSource() {
        super(SdkUtils.<Object>newConcurrentMap());
    }

    public void setWrapper(@Nullable String wrapper, @Nullable String wrapperVersion) {
        put("$wrapper", wrapper);
        put("$wrapper_version", wrapperVersion);
    }

    public void setImeiEnabled(boolean enabled) {
        imeiEnabled = enabled;
    }

    public boolean isImeiEnabled() {
        return imeiEnabled;
    }

    public void setOaidEnabled(boolean enabled) {
        oaidEnabled = enabled;
    }

    public boolean isOaidEnabled() {
        return oaidEnabled;
    }

    public void setInstallReferrerEnabled(boolean enabled) {
        installReferrerEnabled = enabled;
    }

    public boolean isInstallReferrerEnabled() {
        return installReferrerEnabled;
    }

    /**
     * Covers the Google and the Fire OS advertising IDs.
     */
    public void setAdvertisingEnabled(boolean enabled) {
        advertisingEnabled = enabled;
    }

    public void setFireAdvertisingIdEnabled(boolean enabled) {
        fireAdvertisingIdEnabled = enabled;
    }

    /**
     * Collects the values that stay fixed while the app runs, then the changing ones.
     */
    public void initialize(@NonNull Context app, @NonNull SdkLogger logger, @Nullable SdkSettings settings) {
        put("$platform", PLATFORM);
        put("$device_model", SdkUtils.getModel());
        put("$device_manufacturer", SdkUtils.getManufacturer());
        put("$device", SdkUtils.getDevice());
        put("$device_brand", SdkUtils.getBrand());
        put("$device_product", SdkUtils.getProduct());
        put("$os_name", SdkUtils.getOsName());
        put("$os_version", SdkUtils.getOsVersion());
        put("$api_level", SdkUtils.getSdkVersion());
        put("$os_build", SdkUtils.getBuildId());
        put("$hardware_name", SdkUtils.getBuildDisplay());
        put("$abi", SdkUtils.getPrimaryAbi());
        put("$bundle_id", SdkUtils.getAppPackageName(app));
        // If the package info can't be read, $build_version is left out but every later value is
        // still collected.
        try {
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            put("$build_version", SdkUtils.getVersionName(packageInfo));
        } catch (Exception e) {
            logger.error(e, "Failed to read the package info");
        }
        put("$app_install_time", SdkUtils.getFirstInstallTime(app));
        put("$app_update_time", SdkUtils.getLastUpdateTime(app));
        // Read only here, so enabling IMEI after initialize has no effect until initialize runs
        // again.
        if (imeiEnabled) {
            put("$imei", SdkUtils.getImei(app));
            put("$meid", SdkUtils.getMeid(app));
        }
        put("$developer_device_id", SdkUtils.getStableDeviceId(app, true));
        put("$facebook_aid", SdkUtils.getFacebookAttributionId(app));
        // refresh runs last, so one initialize call produces the full set of values.
        refresh(app);
    }

    /**
     * Re-reads the values that may change between sessions.
     */
    public void refresh(@NonNull Context app) {
        Configuration configuration = app.getResources().getConfiguration();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // $locale, $language and $country all come from this one Locale, so the three always
        // agree.
        Locale locale = SdkUtils.getLocale(configuration);
        put("$device_type", SdkUtils.getDeviceType(configuration));
        put("$ui_mode", SdkUtils.getUiModeType(configuration));
        put("$time_zone", SdkUtils.getTimeZoneId());
        put("$locale", SdkUtils.toLocaleTag(locale));
        put("$language", SdkUtils.getLanguage(locale));
        put("$country", SdkUtils.getCountry(locale));
        put("$screen_size", SdkUtils.getScreenSizeName(configuration.screenLayout));
        put("$screen_format", SdkUtils.getScreenLongName(configuration.screenLayout));
        put("$screen_density", SdkUtils.getDensityBucket(metrics));
        put("$display_width", SdkUtils.getScreenWidth(metrics));
        put("$display_height", SdkUtils.getScreenHeight(metrics));
        put("$local_ip", SdkUtils.getIpv4Address());
        put("$network_type", SdkUtils.getNetworkType(app));
        put("$network_operator", SdkUtils.getNetworkOperatorName(app));
        put("$sim_operator", SdkUtils.getSimOperatorName(app));
    }

    /**
     * The Google advertising ID from Play services and, on Fire OS, the Fire advertising ID from
     * the secure settings.
     */
    public void fetchPrimaryIds(@NonNull final Context app, @NonNull SdkLogger logger, @Nullable CountDownLatch latch) {
        runInBackground("advertising ID", logger, latch, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // One switch for both the Fire and the Google IDs; when it is off, nothing is
                // written and earlier values stay in the map.
                if (!advertisingEnabled) {
                    return null;
                }
                if (fireAdvertisingIdEnabled) {
                    ContentResolver resolver = app.getContentResolver();
                    put("$fire_advertising_id", Settings.Secure.getString(resolver, "advertising_id"));
                    // -1 is returned when the setting is absent, so the flag is written only when
                    // the setting exists: 0 gives false, any other value true.
                    int limitAdTracking = Settings.Secure.getInt(resolver, "limit_ad_tracking", -1);
                    if (limitAdTracking >= 0) {
                        put("$fire_limit_ad_tracking", limitAdTracking != 0);
                    }
                }
                // Checked first, so a device without Play services skips the call instead of
                // logging a failure.
                if (SdkUtils.isClassAvailable(GOOGLE_AD_ID_CLIENT)) {
                    // This Play services call blocks, which is why it runs on the background
                    // thread.
                    Object info = ReflectiveInvoker.invoke(GOOGLE_AD_ID_CLIENT, "getAdvertisingIdInfo",
                            new Class[]{Context.class}, new Object[]{app});
                    if (info != null) {
                        put("$advertising_id", getValue(info, "getId"));
                        put("$limit_ad_tracking", getValue(info, "isLimitAdTrackingEnabled"));
                    }
                }
                return null;
            }
        });
    }

    /**
     * The app set ID from Play services.
     */
    public void fetchAppSetIds(@NonNull final Context app, @NonNull SdkLogger logger, @Nullable CountDownLatch latch) {
        runInBackground("app set ID", logger, latch, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (!SdkUtils.isClassAvailable(GOOGLE_APP_SET)) {
                    return null;
                }
                Object client = ReflectiveInvoker.invoke(GOOGLE_APP_SET, "getClient",
                        new Class[]{Context.class}, new Object[]{app});
                // Class.forName throws when the client class is missing even though AppSet exists;
                // runInBackground catches and logs the error.
                Object task = Class.forName(GOOGLE_APP_SET_CLIENT).getMethod("getAppSetIdInfo").invoke(client);
                // Tasks.await blocks for up to APP_SET_TIMEOUT_SECONDS and throws on timeout,
                // which ends this fetch with a logged error.
                Object info = ReflectiveInvoker.invoke(GOOGLE_TASKS, "await",
                        new Class[]{Class.forName(GOOGLE_TASK), long.class, TimeUnit.class},
                        new Object[]{task, APP_SET_TIMEOUT_SECONDS, TimeUnit.SECONDS});
                if (info != null) {
                    put("$app_set_id", getValue(info, "getId"));
                }
                return null;
            }
        });
    }

    /**
     * The OAID from Huawei Mobile Services.
     */
    public void fetchOaid(@NonNull final Context app, @NonNull SdkLogger logger, @Nullable CountDownLatch latch) {
        runInBackground("OAID", logger, latch, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The OAID is read only when it is opted in and the Huawei client class is
                // present.
                if (!oaidEnabled || !SdkUtils.isClassAvailable(HUAWEI_OAID_CLIENT)) {
                    return null;
                }
                Object info = ReflectiveInvoker.invoke(HUAWEI_OAID_CLIENT, "getAdvertisingIdInfo",
                        new Class[]{Context.class}, new Object[]{app});
                if (info != null) {
                    put("$oaid", getValue(info, "getId"));
                }
                return null;
            }
        });
    }

    /**
     * Runs the fetch on the executor and counts the latch down exactly once when it ends, whether
     * it found a value, failed or could not be started.
     */
    public final void runInBackground(final String what, final SdkLogger logger, @Nullable final CountDownLatch latch,
                                      final Callable<Void> fetch) {
        try {
            // If submit throws, the task never runs, so the catch below counts the latch down in
            // its place.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        fetch.call();
                    } catch (Throwable e) {
                        logger.error(e, "Failed to read the %s", what);
                    } finally {
                        if (latch != null) {
                            latch.countDown();
                        }
                    }
                }
            });
        } catch (RuntimeException e) {
            logger.error(e, "Failed to start reading the %s", what);
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    /**
     * Looks up a public no-arg getter on the object's run-time class; a missing method throws and
     * ends that fetch with a logged error.
     */
    static Object getValue(Object target, String getter) throws Exception {
        return target.getClass().getMethod(getter).invoke(target);
    }
}

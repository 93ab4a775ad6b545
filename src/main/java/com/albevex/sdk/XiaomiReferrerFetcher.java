/*
 * Fetches the Xiaomi GetApps install referrer entirely through reflection. The background task
 * builds the library's client, implements its state listener with a dynamic proxy and starts a
 * connection. When setup finishes, onSetupFinished reads the referrer if the response is good,
 * ends the connection and reports the details with the Xiaomi source name. The fetching flag stays
 * set from the request until setup finishes, the service disconnects or connecting throws, so new
 * requests are ignored in between.
 */
package com.albevex.sdk;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import com.albevex.sdk.internal.NamedSingleThreadExecutor;
import com.albevex.sdk.internal.ReflectiveInvoker;
import com.albevex.sdk.internal.SdkUtils;
import com.albevex.sdk.internal.TaskExecutor;

/**
 * Reads the Xiaomi GetApps install referrer through Xiaomi's referrer library, which the app may
 * ship; it is reached by reflection so this class loads without it.
 */
public class XiaomiReferrerFetcher {
    public static final String CLIENT_CLASS = "com.miui.referrer.api.GetAppsReferrerClient";
    public static final String LISTENER_CLASS = "com.miui.referrer.api.GetAppsReferrerStateListener";
    // GetAppsReferrerResponse.OK
    public static final int RESPONSE_OK = 0;

    public Context context;
    public final ReferrerListener callback;
    public final SdkLogger logger;

    public TaskExecutor executor = null;
    public volatile boolean fetching;

    public static boolean isSupported() {
        // Checks only that the client class can be loaded, not that a connection will succeed.
        return SdkUtils.isClassAvailable(CLIENT_CLASS);
    }

    public XiaomiReferrerFetcher(Context context, ReferrerListener callback, SdkLogger logger) {
        this.logger = logger;
        this.context = context;
        this.callback = callback;
        this.executor = new NamedSingleThreadExecutor("InstallReferrerXiaomi");
        this.fetching = false;
    }

    public synchronized void fetchReferrer() {
        // Ignores calls while a connection is open; the flag clears when it ends, so a later call
        // can retry.
        if (fetching) return;
        fetching = true;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loaded here as well, so the listener can later call getInstallReferrer and
                    // endConnection through the same class.
                    final Class<?> clientClass = Class.forName(CLIENT_CLASS);
                    // Static newBuilder(Context). A failure arrives as an IllegalStateException
                    // and is caught below.
                    Object builder = ReflectiveInvoker.invoke(CLIENT_CLASS, "newBuilder",
                            new Class[]{Context.class}, new Object[]{context});
                    // build is looked up on the builder's runtime class, because its type is not
                    // known at compile time.
                    final Object client = builder.getClass().getMethod("build").invoke(builder);
                    Class<?> listenerClass = Class.forName(LISTENER_CLASS);
                    // A dynamic proxy implements the listener interface, which this class cannot
                    // implement directly without the library at compile time.
                    Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass},
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                    // toString, equals and hashCode are answered by the handler
                                    // object itself, so they never reach the callback branches
                                    // below.
                                    if (method.getDeclaringClass() == Object.class) {
                                        return method.invoke(this, args);
                                    }
                                    // The setup response code arrives boxed as the first argument
                                    // and is unboxed for onSetupFinished.
                                    if ("onGetAppsReferrerSetupFinished".equals(method.getName())) {
                                        onSetupFinished(clientClass, client, (Integer) args[0]);
                                    } else {
                                        // onGetAppsServiceDisconnected
                                        fetching = false;
                                    }
                                    return null;
                                }
                            });
                    // Once the connection has started, only a listener callback clears the flag.
                    clientClass.getMethod("startConnection", listenerClass).invoke(client, listener);
                } catch (Exception e) {
                    // Any failure before or while starting the connection is logged and clears the
                    // flag, so a later call can retry.
                    logger.logError("connect Xiaomi install referrer : " + e.getMessage());
                    fetching = false;
                }
            }
        });
    }

    void onSetupFinished(Class<?> clientClass, Object client, int responseCode) {
        ReferrerDetails referrerDetails = null;
        try {
            // For any other response code nothing is read, but the connection is still ended.
            if (responseCode == RESPONSE_OK) {
                Object r = clientClass.getMethod("getInstallReferrer").invoke(client);
                // Each getter is called by name on the response object. Reflection boxes primitive
                // results, so the long timestamps cast to Long.
                referrerDetails = new ReferrerDetails((String) get(r, "getInstallReferrer"),
                        (Long) get(r, "getReferrerClickTimestampSeconds"), (Long) get(r, "getInstallBeginTimestampSeconds"));
                referrerDetails.serverClickTime = (Long) get(r, "getReferrerClickTimestampServerSeconds");
                referrerDetails.serverInstallTime = (Long) get(r, "getInstallBeginTimestampServerSeconds");
                referrerDetails.installVersion = (String) get(r, "getInstallVersion");
            } else {
                logger.logError("Xiaomi install referrer unavailable, response " + responseCode);
            }
            clientClass.getMethod("endConnection").invoke(client);
        } catch (Exception e) {
            logger.logError("read Xiaomi install referrer : " + e.getMessage());
        }
        if (referrerDetails != null) {
            // Runs on whichever thread delivered the setup callback.
            callback.onReferrerDetails(referrerDetails, InstallSourceNames.SOURCE_XIAOMI);
        }
        fetching = false;
    }

    /**
     * getMethod finds only public methods, declared or inherited, on the target's runtime class.
     */
    static Object get(Object target, String getter) throws Exception {
        return target.getClass().getMethod(getter).invoke(target);
    }
}

/*
 * Static helpers that load a class by name and call either a constructor or a static method on it.
 * They differ in how they fail: newInstance turns every error into null, while invoke rethrows it
 * as an IllegalStateException.
 */
package com.albevex.sdk.internal;

import androidx.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches optional classes by name, so the SDK loads without them.
 */
public final class ReflectiveInvoker {
    private ReflectiveInvoker() {
    }

    /**
     * Creates an instance through the constructor with these parameter types (null means the no-arg
     * one). Any failure gives null.
     */
    @Nullable
    public static Object newInstance(String className, @Nullable Class<?>[] parameterTypes, @Nullable Object[] args) {
        try {
            Class<?> type = Class.forName(className);
            // With null parameter types any args passed in are replaced as well, so the no-arg
            // constructor is used.
            if (parameterTypes == null) {
                parameterTypes = new Class<?>[0];
                args = new Object[0];
            }
            return type.getConstructor(parameterTypes).newInstance(args);
        } catch (Throwable e) {
            // Throwable is caught, so linkage errors from a missing dependency also give null.
            return null;
        }
    }

    /**
     * Calls a static method. A failure is thrown as an IllegalStateException carrying the cause, so
     * the caller can log why.
     */
    @Nullable
    public static Object invoke(String className, String methodName, @Nullable Class<?>[] parameterTypes, @Nullable Object[] args) {
        try {
            Class<?> type = Class.forName(className);
            Method method = type.getMethod(methodName, parameterTypes == null ? new Class<?>[0] : parameterTypes);
            // The null receiver works because the method is static.
            return method.invoke(null, args == null ? new Object[0] : args);
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown by the called method itself, so the logged message
            // names the real cause.
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        } catch (ReflectiveOperationException e) {
            // A missing class or method and access failures end up here. An argument type mismatch
            // is unchecked and passes through unwrapped.
            throw new IllegalStateException(e);
        }
    }
}

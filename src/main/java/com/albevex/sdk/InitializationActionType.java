/*
 * Names initialization steps; requestPermissions is the only step defined.
 */
package com.albevex.sdk;

/**
 * Steps run during initialization, before it completes.
 */
public enum InitializationActionType {
    requestPermissions
}

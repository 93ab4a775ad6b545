/*
 * Verbosity settings for SDK logging, compared by declaration order.
 */
package com.albevex.sdk;

/**
 * Ordered from silent to most verbose: a level also shows every level before it.
 */
public enum LogLevel {
    NONE,
    ERROR,
    WARN,
    INFO,
    DEBUG,
    VERBOSE
}

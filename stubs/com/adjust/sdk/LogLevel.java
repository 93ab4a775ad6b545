// Stand-in for the Adjust SDK's com.adjust.sdk.LogLevel (SUPRESS is Adjust's own spelling).
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPRESS
}

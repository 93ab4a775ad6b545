package com.albevex.sdk.internal;

import java.util.concurrent.ExecutorService;

/**
 * An executor the SDK's background helpers hand their work to.
 */
public interface TaskExecutor extends ExecutorService {
}

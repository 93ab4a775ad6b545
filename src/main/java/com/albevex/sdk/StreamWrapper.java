package com.albevex.sdk;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps input (read) and output (write) streams.
 */
public abstract class StreamWrapper {
    /**
     * A no-op stream wrapper which returns the same stream passed as the parameter.
     */
    public static StreamWrapper identity() {
        // Each call returns a new instance. Both methods hand back the given stream unchanged,
        // null included.
        return new StreamWrapper() {
            @Override
            public InputStream wrapInput(InputStream input) {
                return input;
            }

            @Override
            public OutputStream wrapOutput(OutputStream output) {
                return output;
            }
        };
    }

    /**
     * Wraps the provided input stream.
     */
    public abstract InputStream wrapInput(InputStream input);

    /**
     * Wraps the provided output stream.
     */
    public abstract OutputStream wrapOutput(OutputStream output);
}

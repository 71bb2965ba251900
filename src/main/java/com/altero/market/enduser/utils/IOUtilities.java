/*
 * Closes any Closeable while ignoring a null argument. An IOException from close becomes a log
 * entry, so callers can use this in finally blocks without a nested try.
 */
package com.altero.market.enduser.utils;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtilities {
    private static final String LOG_TAG = "IOUtilities";

    /**
     * Closes the stream, logging rather than throwing when that fails.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not close stream", e);
            }
        }
    }
}

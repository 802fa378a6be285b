package com.example.peekpili.util;

import android.util.Log;

public final class LogHelper {
    private LogHelper() {
    }

    /** Logs prefix + message as an error under tag. */
    public static void logError(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }
}

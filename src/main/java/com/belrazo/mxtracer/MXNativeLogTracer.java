/*
 * The i and e methods both go through one filter, which writes to logcat and then passes the same
 * line to an optional listener. The level and the listener can be replaced at any time.
 */
package com.belrazo.mxtracer;

import android.util.Log;

/**
 * Logs to android.util.Log and to the app's listener, dropping lines below the level set.
 */
public class MXNativeLogTracer {
    private MXLogLevel mLogLevel = MXLogLevel.Info;
    private OnNativeLogListener mOnLogListener;

    public void setLogLevel(MXLogLevel level) {
        mLogLevel = level;
    }

    public void setOnLogListener(OnNativeLogListener listener) {
        mOnLogListener = listener;
    }

    public void i(String tag, String text) {
        log(MXLogLevel.Info, tag, text);
    }

    public void e(String tag, String text) {
        log(MXLogLevel.Error, tag, text);
    }

    private void log(MXLogLevel level, String tag, String text) {
        // This compares by declaration order. At level Error, an Info line compares below it and
        // returns here, reaching neither logcat nor the listener.
        if (level.compareTo(mLogLevel) < 0) {
            return;
        }
        if (MXLogLevel.Error == level) {
            Log.e(tag, text);
        } else {
            Log.i(tag, text);
        }
        OnNativeLogListener listener = mOnLogListener;
        if (null != listener) {
            listener.onNativeLog(level, tag, text);
        }
    }
}

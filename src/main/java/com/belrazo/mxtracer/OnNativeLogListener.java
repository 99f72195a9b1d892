/*
 * Receives each line that passed MXNativeLogTracer's level filter, after it went to logcat.
 */
package com.belrazo.mxtracer;

public interface OnNativeLogListener {

    public void onNativeLog(MXLogLevel level, String tag, String text);
}

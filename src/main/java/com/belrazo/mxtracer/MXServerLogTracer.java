/*
 * Passes each line given to d to the listener when one is set; with no listener, the line is
 * dropped.
 */
package com.belrazo.mxtracer;

/**
 * Hands the lines meant for the server to the app's listener, which sends them on.
 */
public class MXServerLogTracer {
    private OnServerLogListener mOnServerLogListener;

    public void setOnServerLogListener(OnServerLogListener listener) {
        mOnServerLogListener = listener;
    }

    public void d(String text) {
        // The field is read once, so the check and the call use the same listener.
        OnServerLogListener listener = mOnServerLogListener;
        if (null != listener) {
            listener.onServerLog(text);
        }
    }
}

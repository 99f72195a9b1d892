/*
 * Receives every line MXServerLogTracer.d is given, without filtering.
 */
package com.belrazo.mxtracer;

public interface OnServerLogListener {

    public void onServerLog(String text);
}

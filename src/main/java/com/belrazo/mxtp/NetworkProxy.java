package com.belrazo.mxtp;

/**
 * The network proxy joinAudio hands to the native engine.
 */
public class NetworkProxy {
}

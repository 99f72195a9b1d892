/*
 * MXNativeLogTracer filters with compareTo, so the declaration order here sets which lines are
 * dropped.
 */
package com.belrazo.mxtracer;

/**
 * The levels the tracers log at, lowest first.
 */
public enum MXLogLevel {
    Info,
    Error
}

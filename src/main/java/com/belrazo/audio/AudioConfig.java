package com.belrazo.audio;

/**
 * The audio settings joinAudio hands to the native engine.
 */
public class AudioConfig {
}

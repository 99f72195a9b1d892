/*
 * Maps the engine's integer results to named codes. valueOf(int) turns a raw result into a code,
 * and getValue gives the integer back.
 */
package com.belrazo.audio;

/**
 * The native engine's error results, as passed to ApiCallback.onFailed and OnACEventListener.onACError.
 */
public enum AudioErrorCode {
    UNKNOWN_ERROR(1),
    INVALID_PARAM(2),
    INVALID_STATE(3),
    AUDIO_DEVICE_RECORDING(4);
    private int value;

    AudioErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * An unknown code returns UNKNOWN_ERROR rather than throwing.
     */
    public static AudioErrorCode valueOf(int value) {
        // This is a linear scan over values(); 1 is also UNKNOWN_ERROR, so unmatched and real
        // unknown errors look the same.
        for (AudioErrorCode code : values()) {
            if (code.getValue() == value) {
                return code;
            }
        }
        return UNKNOWN_ERROR;
    }
}

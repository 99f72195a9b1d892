package com.belrazo.audio;

/**
 * The class carries roster information and used by Audio controller callback functions
 */

public class AudioRoster {

    /**
     * Roster's SSRC information.
     */
    public int ssrc;

    /**
     * Roster mute status, true means this roster has been muted, otherwise unmuted false.
     */
    public boolean isMuted;

    /**
     * Fields are public and mutable. The ssrc is an int, while the controller's peer methods take
     * a long.
     */
    public AudioRoster(int ssrc, boolean isMuted) {
        this.ssrc = ssrc;
        this.isMuted = isMuted;
    }

    public String toString() {
        return "AudioRoster:{ [ssrc=" + ssrc + "] [isMuted=" + isMuted + "]}";
    }
}

package com.belrazo.audio;

/**
 * The class carries roster network information and used by Audio controller callback functions
 */

public class AudioRosterNetwork {

    /**
     * Roster's SSRC information.
     */
    public int ssrc;

    /**
     * Roster's udpLossRate information.
     */
    public int udpLossRate;

    /**
     * The class carries roster network quality information as following.
     * AudioQualityGood, AudioQualityMedium, AudioQualityWeak, AudioQualityBad
     */
    public enum E_MXAudioQuality {

        /**
         * The constructor maps numbers by declaration order, not by code. Reordering these
         * constants changes which quality a number means.
         */
        AudioQualityGood(0),
        AudioQualityMedium(1),
        AudioQualityWeak(2),
        AudioQualityBad(3);

        private int code;
        private E_MXAudioQuality(int value) {
            code = value;
        }


        public int getValue() {
            return code;
        }

    }

    /**
     * Roster's quality information.
     */
    public E_MXAudioQuality quality;

    /**
     * Roster's tcpLatency information.
     */
    public int tcpLatency;

    /**
     * Roster's jitter information.
     */
    public int jitter;

    /**
     * quality indexes values() by position, so it must be 0 to 3, or an
     * ArrayIndexOutOfBoundsException is thrown. For example, 2 gives AudioQualityWeak.
     */
    public AudioRosterNetwork(int ssrc, int udpLossRate, int tcpLatency, int jitter, int quality) {
        this.ssrc = ssrc;
        this.udpLossRate = udpLossRate;
        this.tcpLatency = tcpLatency;
        this.jitter = jitter;
        this.quality = E_MXAudioQuality.values()[quality];
    }

    public String toString() {

        // The "Good" default covers the switch having no default branch.
        String strQuality = "Good";
        switch (quality) {
            case AudioQualityGood:
                strQuality = "Good";
                break;
            case AudioQualityMedium:
                strQuality = "Medium";
                break;
            case AudioQualityWeak:
                strQuality = "Weak";
                break;
            case AudioQualityBad:
                strQuality = "Bad";
                break;
        }
        // Example output: "<<ssrc = 5, udpLossRate = 0, tcpLatency = 40, jitter = 3, quality =
        // Weak>>".
        StringBuilder sb = new StringBuilder();
        sb.append("<<");
        sb.append("ssrc = ").append(ssrc);
        sb.append(", udpLossRate = ").append(udpLossRate);
        sb.append(", tcpLatency = ").append(tcpLatency);
        sb.append(", jitter = ").append(jitter);
        sb.append(", quality = ").append(strQuality);
        sb.append(">>");
        return sb.toString();
    }
}

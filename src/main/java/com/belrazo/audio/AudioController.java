/*
 * Defines an abstract audio-session API with one lazily created shared instance, always an
 * AudioControllerImpl. Callers get it through getInstance with an OnACEventListener that receives
 * session state, errors, roster changes, active speakers and device volume. Join, leave, mute,
 * DTMF and peer operations report their outcome to an ApiCallback as success or an AudioErrorCode.
 * releaseInstance releases the implementation and clears the shared reference, so the next
 * getInstance builds a new one.
 */
package com.belrazo.audio;

import android.content.Context;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.mxtracer.OnServerLogListener;

import java.util.List;

public abstract class AudioController {
    /**
     * Null before the first getInstance and again after releaseInstance.
     */
    private static AudioController smAudioController = null;

    /**
     * The context and listener are used only when the instance is created; later calls return the
     * existing instance and ignore both. If the constructor throws, the field stays null and the
     * next call tries again.
     */
    public static AudioController getInstance(Context context, OnACEventListener listener) throws Exception {
        if (smAudioController == null) {
            smAudioController = new AudioControllerImpl(context, listener);
        }
        return smAudioController;
    }

    public static void releaseInstance() {
        if (smAudioController != null) {
            ((AudioControllerImpl) smAudioController).releaseMe();
            smAudioController = null;
        }
    }

    public interface OnACEventListener {

        public void onACStatusNotification(AudioController.AudioSessionState state);

        public void onACError(AudioErrorCode errorCode);

        public void onACRosterNetworkInfo(AudioRosterNetwork[] networkInfos);

        public void onACActiveSpeakers(long[] activeSpeakers);

        public void onACDeviceVolumeLevel(long volumeDirection, long volumeLevel);

        public void onACRostersUpdated(List<AudioRoster> rosters);

        public void onACRostersLeft(List<AudioRoster> rosters);
    }

    public interface ApiCallback {

        public void onSuccess();

        public void onFailed(AudioErrorCode errorCode);

    }

    public static enum AudioSessionState {
        None(0),
        Joining(1),
        Joined(2),
        Leaving(3),
        Left(4);
        private int value;

        AudioSessionState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Overloads the enum's built-in valueOf(String). An unmatched code falls back to None
         * instead of throwing, so 7 gives None.
         */
        public static AudioSessionState valueOf(int value) {
            for (AudioSessionState state : values()) {
                if (state.getValue() == value) {
                    return state;
                }
            }
            return None;
        }
    }

    public static enum AudioStatus {
        NotJoin(0),
        Muted(1),
        Unmuted(2);
        private int value;

        AudioStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * An unmatched code falls back to NotJoin, so -1 gives NotJoin.
         */
        public static AudioStatus valueOf(int value) {
            for (AudioStatus status : values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return NotJoin;
        }
    }

    public abstract void setNativeLogLevel(MXLogLevel level);

    public abstract void joinAudio(AudioConfig audioConfig, NetworkProxy networkProxy, ApiCallback apiCallback);

    public abstract void leaveAudio(ApiCallback apiCallback);

    public abstract void muteSelf(ApiCallback apiCallback);

    public abstract void unmuteSelf(ApiCallback apiCallback);

    public abstract void sendDTMF(char digit, ApiCallback apiCallback);

    public abstract void mutePeer(Long peer, ApiCallback apiCallback);

    public abstract void unmutePeer(Long peer, ApiCallback apiCallback);

    public abstract void muteAll(ApiCallback apiCallback);

    public abstract boolean isMuted();

    public abstract AudioController.AudioStatus getAudioStatusBySSRC(long ssrc);

    public abstract long getSSRC();

    public abstract void setAECMode(int mode);

    public abstract void setOnServerLogListener(OnServerLogListener listener);

    public abstract void setOnNativeLogListener(OnNativeLogListener listener);
}

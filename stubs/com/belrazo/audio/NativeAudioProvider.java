/*
 * Stand-in for the native engine libmxaudio (audio device, codecs, conference server), which is
 * not rebuilt here. It is a Robolectric shadow of AudioControllerImpl: Robolectric skips
 * System.loadLibrary and sends each native method the controller calls to the method of the same
 * signature below. It keeps a small state and answers from it; results that the real engine
 * gives later arrive as the controller's on... events, posted to the main Looper.
 */
package com.belrazo.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXNativeLogTracer;
import com.belrazo.mxtracer.MXServerLogTracer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@Implements(className = "com.belrazo.audio.AudioControllerImpl")
public class NativeAudioProvider {
    private static final int RET_PENDING = -2;
    private static final int RET_NO_ERROR = 0;
    private static final String DTMF_DIGITS = "0123456789*#ABCD";
    private static int smLastHandle = 0;

    @RealObject
    private AudioControllerImpl mController;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Random mRandom = new Random();
    /** From a join until Left. */
    private boolean mInSession;
    /** Zero while not joined. */
    private int mSSRC;
    private boolean mMuted;
    private final Map<Integer, Boolean> mRoster = new LinkedHashMap<>();
    private int mAecmMode;

    /** The conference server: a peer joins the conference. */
    public void peerJoins(int ssrc) {
        later(() -> {
            mRoster.put(ssrc, false);
            mController.onACRostersUpdate(rosterOf(ssrc));
        });
    }

    /** The conference server: a peer leaves the conference. */
    public void peerLeaves(int ssrc) {
        later(() -> {
            List<AudioRoster> left = rosterOf(ssrc);
            mRoster.remove(ssrc);
            mController.onACRostersLeft(left);
        });
    }

    /** The AECM mode last handed to the engine. */
    public int getAecmMode() {
        return mAecmMode;
    }

    @Implementation
    protected int nativeCreateNativeProvider(Context appContext, String libPath,
            MXServerLogTracer serverTracer, MXNativeLogTracer nativeTracer) {
        return ++smLastHandle;
    }

    @Implementation
    protected void nativeDestroyNativeProvider(int nHandle) {
        mHandler.removeCallbacksAndMessages(null);
        mInSession = false;
        mSSRC = 0;
        mMuted = false;
        mRoster.clear();
    }

    @Implementation
    protected int nativeJoinAudio(int nHandle, AudioConfig audioCfg, NetworkProxy proxyConfig) {
        if (null == audioCfg) {
            return AudioErrorCode.INVALID_PARAM.getValue();
        }
        mInSession = true;
        int ssrc = 1 + mRandom.nextInt(Integer.MAX_VALUE - 1);
        later(() -> {
            mController.onACStatusNotification(AudioController.AudioSessionState.Joining.getValue());
            mSSRC = ssrc;
            mController.onACStatusNotification(AudioController.AudioSessionState.Joined.getValue());
            mController.onACRostersUpdate(ownRoster());
        });
        return RET_PENDING;
    }

    /**
     * Without a session there is nothing to leave. Requests still in flight are dropped: the
     * engine answers none of them once it leaves.
     */
    @Implementation
    protected int nativeLeaveAudio(int nHandle) {
        if (!mInSession) {
            return AudioErrorCode.INVALID_STATE.getValue();
        }
        mHandler.removeCallbacksAndMessages(null);
        later(() -> {
            mInSession = false;
            mSSRC = 0;
            mRoster.clear();
            mController.onACStatusNotification(AudioController.AudioSessionState.Left.getValue());
        });
        return RET_PENDING;
    }

    @Implementation
    protected int nativeMuteSelf(int nHandle) {
        return setSelfMute(true);
    }

    @Implementation
    protected int nativeUnmuteSelf(int nHandle) {
        return setSelfMute(false);
    }

    @Implementation
    protected int nativeMutePeer(int nHandle, long peerSSRC) {
        return setPeerMute((int) peerSSRC, true);
    }

    @Implementation
    protected int nativeUnmutePeer(int nHandle, long peerSSRC) {
        return setPeerMute((int) peerSSRC, false);
    }

    @Implementation
    protected int nativeMuteAll(int nHandle) {
        later(() -> {
            mRoster.replaceAll((ssrc, muted) -> true);
            List<AudioRoster> rosters = new ArrayList<>();
            mRoster.keySet().forEach(ssrc -> rosters.add(new AudioRoster(ssrc, true)));
            mController.onACRostersUpdate(rosters);
        });
        return RET_PENDING;
    }

    @Implementation
    protected int nativeSendDTMF(int nHandle, char dtmfEvent) {
        return DTMF_DIGITS.indexOf(dtmfEvent) >= 0 ? RET_NO_ERROR : AudioErrorCode.INVALID_PARAM.getValue();
    }

    @Implementation
    protected int nativeSetAecmMode(int nHandle, int nAecmMode, boolean isARMv5) {
        mAecmMode = nAecmMode;
        return RET_NO_ERROR;
    }

    @Implementation
    protected boolean nativeIsMuted(int nHandle) {
        return mMuted;
    }

    @Implementation
    protected long nativeGetSSRC(int nHandle) {
        return mSSRC;
    }

    @Implementation
    protected int nativeGetPeerAudioStatus(int nHandle, long ssrc) {
        Boolean muted = mRoster.get((int) ssrc);
        if (null == muted) {
            return AudioController.AudioStatus.NotJoin.getValue();
        }
        return (muted ? AudioController.AudioStatus.Muted : AudioController.AudioStatus.Unmuted).getValue();
    }

    private int setSelfMute(boolean muted) {
        later(() -> {
            mMuted = muted;
            mController.onACRostersUpdate(ownRoster());
        });
        return RET_PENDING;
    }

    private int setPeerMute(int ssrc, boolean muted) {
        later(() -> {
            mRoster.replace(ssrc, muted);
            mController.onACRostersUpdate(rosterOf(ssrc));
        });
        return RET_PENDING;
    }

    private List<AudioRoster> ownRoster() {
        return Collections.singletonList(new AudioRoster(mSSRC, mMuted));
    }

    private List<AudioRoster> rosterOf(int ssrc) {
        return Collections.singletonList(new AudioRoster(ssrc, Boolean.TRUE.equals(mRoster.get(ssrc))));
    }

    private void later(Runnable event) {
        mHandler.post(event);
    }
}

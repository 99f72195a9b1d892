/*
 * Connects the AudioController API to a native audio provider loaded from the mxaudio library.
 * Each public request is checked against the session state and then forwarded to a native call
 * that takes the handle created in the constructor. A native result of RET_PENDING stores the
 * caller's ApiCallback in a slot for that kind of request. The slot is answered later when native
 * code calls back through onACStatusNotification, onACError or the roster methods; any other
 * result answers the callback at once. The session state is set by onACStatusNotification, and a
 * pending leaveAudio sets it to Leaving. releaseMe must come last, because it zeroes the handle
 * and drops the listener and every stored callback without calling them.
 */
package com.belrazo.audio;

import android.content.Context;
import android.os.Build;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXNativeLogTracer;
import com.belrazo.mxtracer.MXServerLogTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.mxtracer.OnServerLogListener;

import java.util.List;

class AudioControllerImpl extends AudioController {
    /**
     * Tag used for client log lines and as the prefix that outputServerClientLog adds to server
     * log lines.
     */
    private static final String TAG = "MXAUDIO_JAVA";
    /**
     * Handle returned by nativeCreateNativeProvider and passed to every native call. It is
     * non-zero after a successful constructor, and releaseMe sets it to 0, after which canMutePeer
     * and canUnmutePeer return false.
     */
    private int mNativeHandle;
    /**
     * Receives native events after this class has settled its stored callbacks. It is null after
     * releaseMe, which is why every forward checks it first.
     */
    private OnACEventListener mOnACEventListener;
    private MXServerLogTracer mServerLogTracer;
    private MXNativeLogTracer mClientLogTracer;
    /**
     * Starts as None, so join-only requests such as mute, DTMF and peer mute fail with
     * INVALID_STATE until native code reports Joined.
     */
    private AudioSessionState mSessionState = AudioSessionState.None;
    /**
     * A non-null slot means a request of that kind got RET_PENDING and is waiting for a native
     * event to answer it. Each slot holds at most one callback.
     */
    private ApiCallback mJoinApiCallback = null;
    private ApiCallback mLeaveApiCallback;
    private ApiCallback mMutePeerApiCallback;
    private ApiCallback mUnmutePeerApiCallback;
    private ApiCallback mMuteSelfApiCallback;
    private ApiCallback mUnmuteSelfApiCallback;

    /**
     * Native return codes: -2 means the request was accepted and its outcome will arrive through a
     * later native callback, and 0 means it finished at once. Any other value is turned into an
     * AudioErrorCode.
     */
    private int RET_PENDING = -2;
    private int RET_NO_ERROR = 0;

    AudioControllerImpl(Context context, OnACEventListener onACEventListener)  throws Exception  {
        if (context == null || onACEventListener == null) {
            throw new Exception("Invalid Context or OnACEventListener");
        }

        // The library has to be loaded before the first native method runs, so this line must stay
        // ahead of nativeCreateNativeProvider.
        System.loadLibrary("mxaudio");

        mOnACEventListener = onACEventListener;
        mServerLogTracer = new MXServerLogTracer();
        mClientLogTracer = new MXNativeLogTracer();

        mClientLogTracer.i(TAG, "nativeLibraryDir=" + context.getApplicationInfo().nativeLibraryDir);
        // Native code receives the same tracer objects whose listeners and level are changed later
        // by setOnServerLogListener, setOnNativeLogListener and setNativeLogLevel.
        mNativeHandle =
                nativeCreateNativeProvider(context, context.getApplicationInfo().nativeLibraryDir,
                        mServerLogTracer, mClientLogTracer);

        // A zero handle means the native provider was not created. The object would be unusable,
        // so construction fails.
        if (0 == mNativeHandle) {
            throw new Exception("Can't create Native AudioProvider Object!");
        }
    }

    /**
     * Destroys the native provider, then clears the handle and listener. Stored callbacks are
     * discarded without being called. After this, calls still pass handle 0 to native code.
     */
    void releaseMe() {
        mClientLogTracer.i(TAG,"releaseMe start");
        outputServerClientLog("releaseMe start");
        nativeDestroyNativeProvider(mNativeHandle);

        mNativeHandle = 0;
        mOnACEventListener = null;

        clearPendingApiCallbacks();

        System.gc();
        mClientLogTracer.i(TAG,"releaseMe done");
    }

    /**
     * A join is sent to native code only when no join or leave is waiting and the session is not
     * Joined; otherwise the callback fails with INVALID_STATE. On RET_PENDING the callback is
     * stored, and onACStatusNotification answers it with success on Joined or Left, or
     * resolveAllPendingAPICallbacks fails it. Every other native result, including 0, goes to
     * onFailed through AudioErrorCode.valueOf.
     */
    @Override
    public void joinAudio(AudioConfig audioCfg, NetworkProxy proxy, ApiCallback callback) {
        mClientLogTracer.i(TAG,"joinAudio cfg=" + audioCfg + " proxy=" + proxy + " callback=" +
                callback);
        outputServerClientLog("joinAudio cfg=" + audioCfg + " proxy=" + proxy + " callback=" +
                callback + " mNativeHandle=" + mNativeHandle);

        // With a null callback the request is only logged and nothing reaches native code. The
        // other request methods below do the same.
        if (callback == null ) {
            outputServerClientLog("joinAudio callback can't be null");
            mClientLogTracer.e(TAG,"joinAudio callback can't be null");
            return;
        }
        if (null == mJoinApiCallback && null == mLeaveApiCallback && !isStateJoined()) {
            int nRet = nativeJoinAudio(mNativeHandle, audioCfg, proxy);
            if (nRet == RET_PENDING) {
                mJoinApiCallback = callback;
            } else {
                outputServerClientLog("joinAudio failed with error="+nRet);
                callback.onFailed(AudioErrorCode.valueOf(nRet));
            }
        } else {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            mClientLogTracer.e(TAG,"joinAudio mSessionState=" + mSessionState);
            outputServerClientLog("joinAudio invalid state mSessionState=" + mSessionState);
        }

    }

    /**
     * Unlike joinAudio, no state check is made, so the native leave is tried in any state. On
     * RET_PENDING the callback is answered with success when onACStatusNotification reports Left.
     */
    @Override
    public void leaveAudio(ApiCallback callback) {
        outputServerClientLog("leaveAudio sessionState=" + mSessionState + " callback=" + callback);

        if (callback == null) {
            outputServerClientLog("leaveAudio callback can't be null");
            mClientLogTracer.e(TAG,"leaveAudio callback can't be null");
            return;
        }

        int nRet = nativeLeaveAudio(mNativeHandle);
        if (nRet == RET_PENDING) {
            // Setting Leaving here makes isStateJoined false at once, so mute, DTMF and peer
            // requests are refused while the leave completes.
            mSessionState = AudioSessionState.Leaving;
            mLeaveApiCallback = callback;

        } else {
            outputServerClientLog("leaveAudio failed with error=" + nRet);
            // Any non-pending result fails every callback still stored, each with INVALID_STATE,
            // then reports the result to the caller.
            resolveAllPendingAPICallbacks();
            if (nRet == RET_NO_ERROR) {
                callback.onSuccess();
            } else {
                callback.onFailed(AudioErrorCode.valueOf(nRet));
            }
        }
    }

    /**
     * Requires Joined. If native code already reports muted, the call succeeds without a native
     * request and the mute-self slot is emptied. A pending result is answered with success by
     * respondMutePendingAPICallback on the next roster update or roster-left event.
     */
    @Override
    public void muteSelf(ApiCallback callback) {
        outputServerClientLog("muteSelf sessionState=" + mSessionState);

        if (callback == null) {
            outputServerClientLog("muteSelf callback can't be null");
            mClientLogTracer.e(TAG,"muteSelf callback can't be null");
            return;
        }

        if (!isStateJoined()) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            return;
        }

        if (isMuted()) {
            callback.onSuccess();
            mMuteSelfApiCallback = null;
            return;
        }

        int nRet = nativeMuteSelf(mNativeHandle);
        if (nRet == RET_PENDING) {
            mMuteSelfApiCallback = callback;
        } else {
            outputServerClientLog("muteSelf failed with error=" + nRet);
            callback.onFailed(AudioErrorCode.valueOf(nRet));
        }
    }

    /**
     * Mirrors muteSelf with the muted test reversed. A pending unmute can also be failed with
     * AUDIO_DEVICE_RECORDING by onACError instead of the general INVALID_STATE.
     */
    @Override
    public void unmuteSelf(ApiCallback callback) {
        outputServerClientLog("unmuteSelf sessionState=" + mSessionState);
        mClientLogTracer.i(TAG,"unmuteSelf callback=" + callback);

        if (callback == null) {
            outputServerClientLog("unmuteSelf callback can't be null");
            mClientLogTracer.e(TAG,"unmuteSelf callback can't be null");
            return;
        }
        if (!isStateJoined()) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            return;
        }

        if (!isMuted()) {
            callback.onSuccess();
            mUnmuteSelfApiCallback = null;
            return;
        }

        int nRet = nativeUnmuteSelf(mNativeHandle);
        if (nRet == RET_PENDING) {
            mUnmuteSelfApiCallback = callback;
        } else {
            outputServerClientLog("unmuteSelf failed with error=" + nRet);
            callback.onFailed(AudioErrorCode.valueOf(nRet));
        }
    }

    /**
     * Nothing is stored for DTMF. Only a native result of 0 counts as success, so RET_PENDING goes
     * to onFailed like any error code.
     */
    @Override
    public void sendDTMF(char ch, ApiCallback callback) {
        outputServerClientLog("sendDTMF c=" + ch + " sessionState=" + mSessionState);

        if (callback == null) {
            outputServerClientLog("sendDTMF callback can't be null");
            mClientLogTracer.e(TAG,"sendDTMF callback can't be null");
            return;
        }

        if (!isStateJoined()) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            return;
        }

        int nRet = nativeSendDTMF(mNativeHandle, ch);
        if(nRet==RET_NO_ERROR) {
            callback.onSuccess();
        } else {
            outputServerClientLog("sendDTMF failed with error=" + nRet);
            callback.onFailed(AudioErrorCode.valueOf(nRet));
        }
    }

    /**
     * Checks run in this order: null callback, ssrc 0 (INVALID_PARAM), not Joined, a peer mute
     * already waiting, then canMutePeer. Only one peer mute can wait at a time, for any ssrc. For
     * example, if native code reports ssrc 1234 as Muted, canMutePeer is false and the caller gets
     * onSuccess with no native call.
     */
    @Override
    public void mutePeer(Long ssrc, ApiCallback callback) {
        outputServerClientLog("mutePeer peerSSRC=" + ssrc + " sessionState=" + mSessionState);

        if (null == callback) {
            outputServerClientLog("mutePeer callback can't be null");
            mClientLogTracer.e(TAG,"mutePeer callback can't be null");
            return;
        }
        if (0 == ssrc) {
            callback.onFailed(AudioErrorCode.INVALID_PARAM);
            return;
        }

        if (!isStateJoined()) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            outputServerClientLog("mutePeer failed, Audio isn't Joined");
            return;
        }

        // a peer mute request is still pending, so fail this one
        if(null != mMutePeerApiCallback) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            mClientLogTracer.e(TAG,"mutePeer in progress peerSSRC=" + ssrc);
            return;
        }

        if (false == canMutePeer(ssrc)) {
            callback.onSuccess();
            outputServerClientLog("mutePeer-> Peer is muted already");
            return;
        }

        int nRet = nativeMutePeer(mNativeHandle, ssrc);

        // The stored callback is answered by the next roster event, whichever peer that event
        // concerns.
        if (nRet == RET_PENDING) {
            mMutePeerApiCallback = callback;
        }else{
            outputServerClientLog("mutePeer error with nRet="+nRet);
            callback.onFailed(AudioErrorCode.valueOf(nRet));
        }
    }

    /**
     * Same checks and order as mutePeer, using the unmute slot and canUnmutePeer. A peer whose
     * status is anything other than Muted is reported as already unmuted.
     */
    @Override
    public void unmutePeer(Long ssrc, ApiCallback callback) {
        outputServerClientLog("unmutePeer peerSSRC=" + ssrc + " sessionState=" + mSessionState);

        if (null == callback) {
            outputServerClientLog("unmutePeer callback can't be null");
            mClientLogTracer.e(TAG,"unmutePeer callback can't be null");
            return;
        }
        if (0 == ssrc) {
            callback.onFailed(AudioErrorCode.INVALID_PARAM);
            return;
        }

        if (!isStateJoined()) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            mClientLogTracer.e(TAG,"unmutePeer failed: not joined");
            return;
        }

        // a peer unmute request is still pending, so fail this one
        if(null != mUnmutePeerApiCallback) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            mClientLogTracer.e(TAG,"unmutePeer in progress peerSSRC=" + ssrc);
            return;
        }

        if (false == canUnmutePeer(ssrc)) {
            callback.onSuccess();
            outputServerClientLog("unmutePeer-> Peer is unmuted already!");
            return;
        }

        int nRet = nativeUnmutePeer(mNativeHandle, ssrc);

        if (nRet == RET_PENDING) {
            mUnmutePeerApiCallback = callback;
        }else{
            outputServerClientLog("unmutePeer error with nRet="+nRet);
            callback.onFailed(AudioErrorCode.valueOf(nRet));
        }
    }



    /**
     * Nothing is stored, so both an immediate and a pending native result are reported as success
     * right away, and no later event answers this callback.
     */
    @Override
    public void muteAll(ApiCallback callback) {
        outputServerClientLog("muteAll sessionState="+ mSessionState);

        if (callback == null) {
            outputServerClientLog("muteAll callback can't be null");
            mClientLogTracer.e(TAG,"muteAll callback can't be null");
            return;
        }

        if (!isStateJoined()) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
            return;
        }

        int nRet = nativeMuteAll(mNativeHandle);
        if (nRet == RET_PENDING || nRet == RET_NO_ERROR) {
            /**
             * TODO: Should record this request and check its response then to return OK.
             */
            callback.onSuccess();
        } else {
            outputServerClientLog("muteAll error with nRet="+nRet);
            callback.onFailed(AudioErrorCode.valueOf(nRet));
        }
    }

    /**
     * Asks native code on every call and caches nothing here, so muteSelf and unmuteSelf test the
     * provider's current value.
     */
    @Override
    public boolean isMuted() {
        return nativeIsMuted(mNativeHandle);
    }

    /**
     * Converts the native integer through AudioStatus.valueOf. canMutePeer and canUnmutePeer
     * compare the result with Unmuted and Muted.
     */
    @Override
    public AudioStatus getAudioStatusBySSRC(long ssrc) {
        int nAudioStatus = nativeGetPeerAudioStatus(mNativeHandle, ssrc);
        return AudioStatus.valueOf(nAudioStatus);
    }

    /**
     * @return ssrc.
     */
    @Override
    public long getSSRC() {
        return nativeGetSSRC(mNativeHandle);
    }

    /**
     * The last native argument is true only when Build.CPU_ABI is exactly armeabi. The native
     * return value is ignored.
     */
    @Override
    public void setAECMode(int mode) {
        outputServerClientLog("setAECMode aecMode=" + mode);
        nativeSetAecmMode(mNativeHandle, mode, "armeabi".equals(Build.CPU_ABI));
    }

    /**
     * Sets the listener on the same tracer object that was given to native code in the
     * constructor.
     */
    @Override
    public void setOnServerLogListener(OnServerLogListener onServerLogListener) {

        mClientLogTracer.i(TAG, "setOnServerLogListener listener=" + onServerLogListener);
        if(null != mServerLogTracer) {
            mServerLogTracer.setOnServerLogListener(onServerLogListener);
        }
    }

    @Override
    public void setOnNativeLogListener(OnNativeLogListener onClientLogListener) {

        mClientLogTracer.i(TAG, "setOnNativeLogListener listener=" + onClientLogListener);
        if(null != mClientLogTracer) {
            mClientLogTracer.setOnLogListener(onClientLogListener);
        }
    }

    @Override
    public void setNativeLogLevel(MXLogLevel level) {

        mClientLogTracer.i(TAG, "setNativeLogLevel level=" + level);
        if(null != mClientLogTracer) {
            mClientLogTracer.setLogLevel(level);
        }
    }


    /**
     * Writes a debug line prefixed with the tag and a colon; for example, releaseMe start becomes
     * MXAUDIO_JAVA:releaseMe start.
     */
    private void outputServerClientLog(String text) {
        if(null != mServerLogTracer) {
            mServerLogTracer.d(TAG + ":" + text);
        }
    }

    private boolean isStateJoined() {
        return AudioSessionState.Joined == mSessionState;
    }

    /**
     * Answers waiting mute requests with success. Peer mute and unmute slots are answered for any
     * ssrc. Self mute and unmute slots are answered only when ssrc equals getSSRC() or is 0, with
     * the int widened to long for the comparison. The roster handlers pass 0, so one roster event
     * answers all four slots.
     */
    private void respondMutePendingAPICallback(int ssrc) {
        outputServerClientLog("respondMutePendingAPICallback ssrc=" + ssrc);
        if (null != mMutePeerApiCallback) {
            mMutePeerApiCallback.onSuccess();
            mMutePeerApiCallback = null;
        }

        if (null != mUnmutePeerApiCallback) {
            mUnmutePeerApiCallback.onSuccess();
            mUnmutePeerApiCallback = null;
        }

        //mute self response
        if (ssrc == getSSRC() || ssrc == 0) {
            if (null != mMuteSelfApiCallback) {
                mMuteSelfApiCallback.onSuccess();
                mMuteSelfApiCallback = null;
            }

            if (null != mUnmuteSelfApiCallback) {
                mUnmuteSelfApiCallback.onSuccess();
                mUnmuteSelfApiCallback = null;
            }
        }

    }

    /**
     * Called from releaseMe after the native provider is destroyed. It sets every slot to null
     * without invoking any callback.
     */
    private void clearPendingApiCallbacks() {
        mClientLogTracer.i(TAG,"clearPendingApiCallbacks");
        outputServerClientLog("clearPendingApiCallbacks");

        mJoinApiCallback = null;
        mLeaveApiCallback = null;
        mMuteSelfApiCallback = null;
        mUnmuteSelfApiCallback = null;
        mMutePeerApiCallback = null;
        mUnmutePeerApiCallback = null;
    }

    /**
     * Fails each waiting callback with INVALID_STATE, in the order join, peer mute, peer unmute,
     * leave, self mute, self unmute. Each slot is copied and cleared before onFailed runs, so a
     * reentrant call finds the slot empty and cannot answer the same callback again.
     */
    private void resolveAllPendingAPICallbacks() {
        mClientLogTracer.i(TAG,"resolveAllPendingAPICallbacks");
        outputServerClientLog("resolveAllPendingAPICallbacks");

        if (null != mJoinApiCallback) {
            outputServerClientLog("resolveAllPendingAPICallbacks has pending Join");
            ApiCallback cb = mJoinApiCallback;
            mJoinApiCallback = null;
            cb.onFailed(AudioErrorCode.INVALID_STATE);
        }

        if (null != mMutePeerApiCallback) {
            outputServerClientLog("resolveAllPendingAPICallbacks has pending MutePeer");
            ApiCallback cb = mMutePeerApiCallback;
            mMutePeerApiCallback = null;
            cb.onFailed(AudioErrorCode.INVALID_STATE);
        }

        if (null != mUnmutePeerApiCallback) {
            outputServerClientLog("resolveAllPendingAPICallbacks has pending UnmutePeer");
            ApiCallback cb = mUnmutePeerApiCallback;
            mUnmutePeerApiCallback = null;
            cb.onFailed(AudioErrorCode.INVALID_STATE);
        }

        if (null != mLeaveApiCallback) {
            outputServerClientLog("resolveAllPendingAPICallbacks has pending Leave");
            ApiCallback cb = mLeaveApiCallback;
            mLeaveApiCallback = null;
            cb.onFailed(AudioErrorCode.INVALID_STATE);
        }

        if (null != mMuteSelfApiCallback) {
            outputServerClientLog("resolveAllPendingAPICallbacks has pending MuteSelf");
            ApiCallback cb = mMuteSelfApiCallback;
            mMuteSelfApiCallback = null;
            cb.onFailed(AudioErrorCode.INVALID_STATE);
        }

        if (null != mUnmuteSelfApiCallback) {
            outputServerClientLog("resolveAllPendingAPICallbacks has pending UnmuteSelf");
            ApiCallback cb = mUnmuteSelfApiCallback;
            mUnmuteSelfApiCallback = null;
            cb.onFailed(AudioErrorCode.INVALID_STATE);
        }

    }

    /**
     * True only while the handle is live and native code reports the peer as Unmuted. Every other
     * status stops mutePeer from sending a request.
     */
    boolean canMutePeer(long peerSSRC) {
        if (mNativeHandle == 0) {
            return false;
        }
        AudioStatus acStatus = getAudioStatusBySSRC(peerSSRC);
        if (acStatus == AudioStatus.Unmuted) {
            return true;
        }
        return false;
    }

    /**
     * True only while the handle is live and native code reports the peer as Muted.
     */
    boolean canUnmutePeer(long peerSSRC) {
        if (mNativeHandle == 0) {
            return false;
        }
        AudioStatus acStatus = getAudioStatusBySSRC(peerSSRC);
        if (acStatus == AudioStatus.Muted ) {
            return true;
        }
        return false;
    }



    /**
     * After construction, every native method takes the int handle returned here, and the request
     * methods compare results with RET_PENDING and RET_NO_ERROR.
     */
    private native int nativeCreateNativeProvider(Context appContext, String libPath,  MXServerLogTracer serverTracer, MXNativeLogTracer nativeTracer);

    private native void nativeDestroyNativeProvider(int nHandle);

    private native int nativeJoinAudio(int nHandle, AudioConfig audioCfg, NetworkProxy proxyConfig);
    private native int nativeLeaveAudio(int nHandle);
    private native int nativeMuteSelf(int nHandle);
    private native int nativeUnmuteSelf(int nHandle);
    private native int nativeMutePeer(int nHandle, long peerSSRC);
    private native int nativeUnmutePeer(int nHandle, long peerSSRC);
    private native int nativeMuteAll(int nHandle);


    private native int nativeSendDTMF(int nHandle, char dtmfEvent );
    private native int nativeSetEcStatus(int nHandle, int setEcStatus);
    private native int nativeSetAecmMode(int nHandle, int nAecmMode, boolean isARMv5);

    private native boolean nativeIsMuted(int nHandle);
    private native long nativeGetSSRC(int nHandle);
    private native int nativeGetPeerAudioStatus(int nHandle, long ssrc);

    /*
     * AudioController event callback functions, called from native code.
     */

    /**
     * The state have been changed to a new state.
     *
     * @param stateCode The new state of the audio session.
     * @see AudioSessionState
     */

    public void onACStatusNotification(int stateCode) {

        // The new state is recorded before any callback runs, so callbacks and the listener that
        // re-enter this object see it.
        AudioSessionState newState = AudioSessionState.valueOf(stateCode);

        mClientLogTracer.i(TAG,"onACStatusNotification state=" + newState);
        outputServerClientLog("onACStatusNotification newState=" +newState + " from State=" + mSessionState);

        AudioSessionState oldSessionState = mSessionState;
        mSessionState = newState;

        // A waiting join is answered with success on Left as well as on Joined.
        if (mSessionState == AudioSessionState.Joined || mSessionState == AudioSessionState.Left) {
            if(null != mJoinApiCallback) {
                mJoinApiCallback.onSuccess();
                mJoinApiCallback = null;
            }
        }

        // Falling from Joined back to Joining fails every waiting request with INVALID_STATE.
        if (mSessionState == AudioSessionState.Joining && oldSessionState == AudioSessionState.Joined){
            // clear all pending API first
            resolveAllPendingAPICallbacks();
        }

        // On Left the leave callback succeeds first and the rest then fail. For example,
        // leaveAudio returns RET_PENDING and the state becomes Leaving; when native code reports
        // Left, the leave callback gets onSuccess, a waiting muteSelf gets
        // onFailed(INVALID_STATE), and the listener is told Left last.
        if (mSessionState == AudioSessionState.Left) {
            if(null != mLeaveApiCallback) {
                mLeaveApiCallback.onSuccess();
                mLeaveApiCallback = null;
            }
            // clear all pending API first
            resolveAllPendingAPICallbacks();
        }

        // The listener hears the new state only after the stored callbacks are settled.
        if (null != mOnACEventListener) {
            mOnACEventListener.onACStatusNotification(mSessionState);
        }
    }

    /**
     * An AUDIO_DEVICE_RECORDING error fails a waiting unmute-self with that code before the
     * general pass. For any error code, all other waiting callbacks then get INVALID_STATE, and
     * the listener receives the decoded code last.
     */
    public void onACError(int errCode) {
        AudioErrorCode errorCode = AudioErrorCode.valueOf(errCode);

        mClientLogTracer.i(TAG,"AudioControllerImpl::onACError errCode="+errorCode);
        outputServerClientLog("onACError errCode="+errorCode);

        if (errorCode == AudioErrorCode.AUDIO_DEVICE_RECORDING) {
            if (null != mUnmuteSelfApiCallback) {
                mUnmuteSelfApiCallback.onFailed(errorCode);
                mUnmuteSelfApiCallback = null;
            }
        }

        // clear all pending API first
        resolveAllPendingAPICallbacks();

        if (null != mOnACEventListener) {
            mOnACEventListener.onACError(errorCode);
        }
    }

    /**
     * Forwarded straight to the listener; no stored callback is touched.
     */
    public void onACRosterNetworkInfo(AudioRosterNetwork[] rostersNetwork) {
        mClientLogTracer.i(TAG,"onACRosterNetworkInfo rostersNetwork=" + rostersNetwork);
        if (null != mOnACEventListener) {
            mOnACEventListener.onACRosterNetworkInfo(rostersNetwork);
        }
    }

    /**
     * ssrcs must be non-null, because its length is read before the listener check.
     */
    public void onACActiveSpeakers(long[] ssrcs) {
        mClientLogTracer.i(TAG,"onACActiveSpeakers count=" + ssrcs.length);
        if (null != mOnACEventListener) {
            mOnACEventListener.onACActiveSpeakers(ssrcs);
        }
    }

    public void onACDeviceVolumeLevel(long speakerLevel, long microPhoneLevel) {
        mClientLogTracer.i(TAG,"onACDeviceVolumeLevel speaker=" + speakerLevel + " microPhone=" + microPhoneLevel);
        if(null != mOnACEventListener) {
            mOnACEventListener.onACDeviceVolumeLevel(speakerLevel, microPhoneLevel);
        }
    }


    /**
     * Any roster update answers every waiting peer and self mute or unmute callback with success,
     * through respondMutePendingAPICallback(0), before the listener sees the rosters. rosters must
     * be non-null, because size() is called.
     */
    public void onACRostersUpdate( List<AudioRoster> rosters) {
        mClientLogTracer.i(TAG,"onACRostersUpdate rosters size="+rosters.size());
        outputServerClientLog("onACRostersUpdate rosters size="+rosters.size());
        respondMutePendingAPICallback(0);
        if (null != mOnACEventListener) {
            mOnACEventListener.onACRostersUpdated(rosters);
        }
    }

    /**
     * Roster departures settle waiting mute callbacks the same way as onACRostersUpdate.
     */
    public void onACRostersLeft(List<AudioRoster> rosters) {

        mClientLogTracer.i(TAG,"onACRostersLeft rosters size="+rosters.size());
        outputServerClientLog("onACRostersLeft rosters size="+rosters.size());
        respondMutePendingAPICallback(0);
        if (null != mOnACEventListener) {
            mOnACEventListener.onACRostersLeft(rosters);
        }
    }
}

/*
 * Checks AudioController against the NativeAudioProvider shadow. setUp builds a fresh singleton
 * for each test and tearDown releases it. The shared listener appends every event to one list in
 * arrival order, so tests assert on positions in that list. A request the shadow answers later
 * holds no result until runEngine runs. A result checked without runEngine shows the controller
 * settled that request during the call. The last tests cast to AudioControllerImpl to call the
 * engine's on... callbacks directly.
 */
package com.belrazo.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belrazo.audio.AudioController.AudioSessionState;
import com.belrazo.audio.AudioController.AudioStatus;
import com.belrazo.mxtracer.MXLogLevel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {
    /**
     * One list holds every kind of event. Volume events and rosters-left events are stored as
     * strings, so they can be told apart from the rosters-updated lists.
     */
    private final List<Object> events = new ArrayList<>();
    private final AudioController.OnACEventListener listener = new AudioController.OnACEventListener() {
        public void onACStatusNotification(AudioSessionState state) {
            events.add(state);
        }

        public void onACError(AudioErrorCode errorCode) {
            events.add(errorCode);
        }

        public void onACRosterNetworkInfo(AudioRosterNetwork[] networkInfos) {
            events.add(networkInfos);
        }

        public void onACActiveSpeakers(long[] activeSpeakers) {
            events.add(activeSpeakers);
        }

        public void onACDeviceVolumeLevel(long volumeDirection, long volumeLevel) {
            events.add("volume " + volumeDirection + " " + volumeLevel);
        }

        public void onACRostersUpdated(List<AudioRoster> rosters) {
            events.add(rosters);
        }

        public void onACRostersLeft(List<AudioRoster> rosters) {
            events.add("left " + rosters);
        }
    };
    private Context context;
    private AudioController controller;
    /**
     * The shadow behind controller: tests use it to add and remove peers and to read back the AECM
     * mode.
     */
    private NativeAudioProvider engine;

    /** Records how a request ended: "success" or the error code. */
    private static class Request implements AudioController.ApiCallback {
        /**
         * Stays null until the controller settles the request, so null means the request is still
         * pending.
         */
        Object result;

        public void onSuccess() {
            result = "success";
        }

        public void onFailed(AudioErrorCode errorCode) {
            result = errorCode;
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        controller = AudioController.getInstance(context, listener);
        engine = Shadow.extract(controller);
    }

    @After
    public void tearDown() {
        // getInstance returns the same controller until releaseInstance, so without this the next
        // test would reuse this controller.
        AudioController.releaseInstance();
    }

    private static void runEngine() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The Request's result is never checked. After runEngine, events ends with Joining, Joined and
     * the own-roster update.
     */
    private void join() {
        controller.joinAudio(new AudioConfig(), null, new Request());
        runEngine();
    }

    /**
     * Joins first so the peer arrives in a live session. The int return widens to the long peer id
     * the mute calls take.
     */
    private int joinWithPeer(int ssrc) {
        join();
        engine.peerJoins(ssrc);
        runEngine();
        return ssrc;
    }

    @Test
    public void getInstanceNeedsContextAndListenerAndKeepsOneControllerUntilReleased() throws Exception {
        // Releases setUp's instance first, so the null-argument calls test building a controller
        // rather than fetching the existing one.
        AudioController.releaseInstance();
        assertThrows(Exception.class, () -> AudioController.getInstance(null, listener));
        assertThrows(Exception.class, () -> AudioController.getInstance(context, null));

        AudioController first = AudioController.getInstance(context, listener);
        assertSame(first, AudioController.getInstance(context, listener));
        AudioController.releaseInstance();
        assertNotSame(first, AudioController.getInstance(context, listener));
    }

    @Test
    public void joinSucceedsOnceThroughJoiningAndJoined() {
        Request noConfig = new Request();
        // A null config fails during the call with INVALID_PARAM, before any runEngine.
        controller.joinAudio(null, null, noConfig);
        assertEquals(AudioErrorCode.INVALID_PARAM, noConfig.result);

        Request join = new Request();
        controller.joinAudio(new AudioConfig(), null, join);
        runEngine();
        assertEquals("success", join.result);
        // subList(0, 2) is used because the join also delivers the own-roster update as a third
        // event.
        assertEquals(Arrays.asList(AudioSessionState.Joining, AudioSessionState.Joined), events.subList(0, 2));

        Request again = new Request();
        // A second join while joined is refused during the call with INVALID_STATE.
        controller.joinAudio(new AudioConfig(), null, again);
        assertEquals(AudioErrorCode.INVALID_STATE, again.result);
    }

    @Test
    public void leaveSucceedsAndFailsPendingRequests() {
        // Leaving before any join fails at once with INVALID_STATE.
        Request early = new Request();
        controller.leaveAudio(early);
        assertEquals(AudioErrorCode.INVALID_STATE, early.result);

        join();
        Request mute = new Request();
        controller.muteSelf(mute);
        Request leave = new Request();
        controller.leaveAudio(leave);
        // The mute and the leave are both pending here. The shadow's leave drops the queued mute
        // answer, so the mute can only end with the INVALID_STATE checked below.
        runEngine();

        assertEquals("success", leave.result);
        assertEquals(AudioErrorCode.INVALID_STATE, mute.result);
        assertEquals(AudioSessionState.Left, events.get(events.size() - 1));
    }

    @Test
    public void muteSelfNeedsJoinAndIsMutedFollows() {
        Request early = new Request();
        controller.muteSelf(early);
        assertEquals(AudioErrorCode.INVALID_STATE, early.result);

        join();
        Request mute = new Request();
        controller.muteSelf(mute);
        runEngine();
        assertEquals("success", mute.result);
        // isMuted reflects the mute only because runEngine ran the engine's answer first.
        assertTrue(controller.isMuted());

        Request unmute = new Request();
        controller.unmuteSelf(unmute);
        runEngine();
        assertEquals("success", unmute.result);
        assertEquals(false, controller.isMuted());
    }

    @Test
    public void peersAreMutedUnmutedAndLeave() {
        // A peer that has just joined starts out Unmuted.
        long peer = joinWithPeer(7);
        assertEquals(AudioStatus.Unmuted, controller.getAudioStatusBySSRC(peer));

        Request mute = new Request();
        controller.mutePeer(peer, mute);
        Request second = new Request();
        // A second mute of the same peer while the first is pending is refused at once with
        // INVALID_STATE; the first still succeeds after runEngine.
        controller.mutePeer(peer, second);
        assertEquals(AudioErrorCode.INVALID_STATE, second.result);
        runEngine();
        assertEquals("success", mute.result);
        assertEquals(AudioStatus.Muted, controller.getAudioStatusBySSRC(peer));

        Request unmute = new Request();
        controller.unmutePeer(peer, unmute);
        runEngine();
        assertEquals("success", unmute.result);
        assertEquals(AudioStatus.Unmuted, controller.getAudioStatusBySSRC(peer));

        Request zero = new Request();
        // Zero is refused as a peer SSRC during the call, even with peer 7 in the roster.
        controller.mutePeer(0L, zero);
        assertEquals(AudioErrorCode.INVALID_PARAM, zero.result);

        engine.peerLeaves(7);
        runEngine();
        // The left event carries the peer's last state, unmuted after unmutePeer. The expected
        // text depends on AudioRoster's toString.
        assertEquals("left [AudioRoster:{ [ssrc=7] [isMuted=false]}]", events.get(events.size() - 1));
    }

    @Test
    public void muteAllMutesEveryPeer() {
        // Two peers, 7 and 8, each delivered by its own runEngine before muteAll.
        joinWithPeer(7);
        engine.peerJoins(8);
        runEngine();

        Request muteAll = new Request();
        // One request mutes every peer in the roster, checked by reading both statuses afterwards.
        controller.muteAll(muteAll);
        runEngine();
        assertEquals("success", muteAll.result);
        assertEquals(AudioStatus.Muted, controller.getAudioStatusBySSRC(7));
        assertEquals(AudioStatus.Muted, controller.getAudioStatusBySSRC(8));
    }

    @Test
    public void sendDTMFTakesDigitsOnly() {
        join();
        Request digit = new Request();
        // DTMF settles during the call, so the success is checked with no runEngine.
        controller.sendDTMF('5', digit);
        assertEquals("success", digit.result);

        Request letter = new Request();
        // 'x' is not a DTMF symbol, so the call fails at once with INVALID_PARAM.
        controller.sendDTMF('x', letter);
        assertEquals(AudioErrorCode.INVALID_PARAM, letter.result);
    }

    @Test
    public void getSSRCIsTheOwnRostersSSRC() {
        join();
        // After join, the last event is the own-roster list. The cast is unchecked because events
        // holds Object.
        @SuppressWarnings("unchecked")
        List<AudioRoster> own = (List<AudioRoster>) events.get(events.size() - 1);
        // The SSRC differs from run to run, so only that it is nonzero and matches the own-roster
        // entry are asserted.
        assertNotEquals(0, controller.getSSRC());
        assertEquals(own.get(0).ssrc, controller.getSSRC());
    }

    @Test
    public void engineEventsReachTheListenerAndSettleRequests() {
        // The cast lets the test call the engine callbacks directly, with raw ints where the
        // engine passes ints.
        AudioControllerImpl impl = (AudioControllerImpl) controller;
        long[] speakers = {3, 4};
        // These four calls come before any join and reach the listener in order, with no
        // runEngine.
        impl.onACActiveSpeakers(speakers);
        impl.onACRosterNetworkInfo(new AudioRosterNetwork[] {new AudioRosterNetwork(5, 0, 40, 3, 2)});
        impl.onACDeviceVolumeLevel(1, 9);
        // 99 matches no AudioErrorCode, so the listener sees UNKNOWN_ERROR.
        impl.onACError(99);
        // assertSame requires the listener to receive the very array passed in.
        assertSame(speakers, events.get(0));
        assertEquals(AudioRosterNetwork.E_MXAudioQuality.AudioQualityWeak,
                ((AudioRosterNetwork[]) events.get(1))[0].quality);
        assertEquals("volume 1 9", events.get(2));
        assertEquals(AudioErrorCode.UNKNOWN_ERROR, events.get(3));

        long peer = joinWithPeer(7);
        controller.muteSelf(new Request());
        runEngine();
        Request unmute = new Request();
        controller.unmuteSelf(unmute);
        // unmuteSelf is still pending, with no runEngine, so the engine error that arrives
        // meanwhile settles it with that same code.
        impl.onACError(AudioErrorCode.AUDIO_DEVICE_RECORDING.getValue());
        assertEquals(AudioErrorCode.AUDIO_DEVICE_RECORDING, unmute.result);

        Request mutePeer = new Request();
        controller.mutePeer(peer, mutePeer);
        // A Joining status while joined settles the pending peer mute with INVALID_STATE.
        impl.onACStatusNotification(AudioSessionState.Joining.getValue());
        assertEquals(AudioErrorCode.INVALID_STATE, mutePeer.result);
    }

    @Test
    public void logLinesReachTheirListenersAtTheLevelSet() {
        List<String> serverLines = new ArrayList<>();
        List<MXLogLevel> nativeLevels = new ArrayList<>();
        controller.setOnServerLogListener(serverLines::add);
        controller.setOnNativeLogListener((level, tag, text) -> nativeLevels.add(level));

        // The callback is null because only log lines are observed. The call alone gives one
        // server line and one Info and one Error native line.
        controller.joinAudio(new AudioConfig(), null, null);
        assertTrue(serverLines.get(0).startsWith("MXAUDIO_JAVA:joinAudio"));
        assertEquals(Arrays.asList(MXLogLevel.Info, MXLogLevel.Error), nativeLevels);

        // At level Error only Error lines get through, so the same call now yields just one.
        controller.setNativeLogLevel(MXLogLevel.Error);
        nativeLevels.clear();
        controller.joinAudio(new AudioConfig(), null, null);
        assertEquals(Arrays.asList(MXLogLevel.Error), nativeLevels);
    }

    @Test
    public void setAECModeReachesTheEngine() {
        // The mode is passed on to nativeSetAecmMode, which the shadow records for getAecmMode.
        controller.setAECMode(3);
        assertEquals(3, engine.getAecmMode());
    }
}

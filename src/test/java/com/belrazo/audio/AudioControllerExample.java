/*
 * Drives one controller through a join, a peer arriving, a self mute and a peer mute, one DTMF
 * digit, three queries and a leave, printing every listener event and request result. The
 * NativeAudioProvider shadow answers by posting tasks to the main Looper. So each request that
 * waits for an answer is followed by runEngine, and without it neither its result nor its events
 * would print. sendDTMF and the queries settle during the call and need no idle.
 */
package com.belrazo.audio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.List;

/**
 * One audio session through the library, over the engine's stand-in (stubs/). Run it with
 * mvn -B -q test -Dtest=AudioControllerExample
 */
@RunWith(RobolectricTestRunner.class)
public class AudioControllerExample {

    @Test
    public void session() throws Exception {
        AudioController controller = AudioController.getInstance(RuntimeEnvironment.getApplication(),
                new AudioController.OnACEventListener() {
                    public void onACStatusNotification(AudioController.AudioSessionState state) {
                        System.out.println("event: status " + state);
                    }

                    public void onACError(AudioErrorCode errorCode) {
                        System.out.println("event: error " + errorCode);
                    }

                    public void onACRosterNetworkInfo(AudioRosterNetwork[] networkInfos) {
                        System.out.println("event: network " + Arrays.toString(networkInfos));
                    }

                    public void onACActiveSpeakers(long[] activeSpeakers) {
                        System.out.println("event: active speakers " + Arrays.toString(activeSpeakers));
                    }

                    public void onACDeviceVolumeLevel(long volumeDirection, long volumeLevel) {
                        System.out.println("event: volume " + volumeDirection + " " + volumeLevel);
                    }

                    public void onACRostersUpdated(List<AudioRoster> rosters) {
                        System.out.println("event: rosters updated " + rosters);
                    }

                    public void onACRostersLeft(List<AudioRoster> rosters) {
                        System.out.println("event: rosters left " + rosters);
                    }
                });
        controller.setOnServerLogListener(text -> System.out.println("server log: " + text));
        // Shadow.extract gives the NativeAudioProvider attached to this controller, so the example
        // can act as the conference server through peerJoins.
        NativeAudioProvider engine = Shadow.extract(controller);

        // No network proxy is passed. The AudioConfig must be non-null, or the join fails at once
        // with INVALID_PARAM.
        controller.joinAudio(new AudioConfig(), null, printResult("joinAudio"));
        runEngine();
        // peerJoins only queues the arrival. The runEngine after it delivers the roster update for
        // 1001 before the mute requests name that peer.
        engine.peerJoins(1001);
        runEngine();
        controller.muteSelf(printResult("muteSelf"));
        runEngine();
        controller.mutePeer(1001L, printResult("mutePeer 1001"));
        runEngine();
        controller.sendDTMF('5', printResult("sendDTMF 5"));
        // The runEngine after muteSelf applied the mute, so this prints true.
        System.out.println("isMuted: " + controller.isMuted());
        // The SSRC is picked at random and is nonzero during the join, so the printed value
        // changes from run to run.
        System.out.println("getSSRC: " + controller.getSSRC());
        // mutePeer was answered above, so this prints Muted.
        System.out.println("peer 1001: " + controller.getAudioStatusBySSRC(1001));
        controller.leaveAudio(printResult("leaveAudio"));
        runEngine();
        // Without the release, a later getInstance would hand back this same controller.
        AudioController.releaseInstance();
    }

    /**
     * Each request gets its own callback, so every printed result carries the request's name.
     */
    private static AudioController.ApiCallback printResult(String request) {
        return new AudioController.ApiCallback() {
            public void onSuccess() {
                System.out.println(request + ": success");
            }

            public void onFailed(AudioErrorCode errorCode) {
                System.out.println(request + ": failed " + errorCode);
            }
        };
    }

    /** The engine answers on the main Looper after each call returns. */
    private static void runEngine() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package app.obrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaFormat;

import dart.Await;
import host.Screen;
import receiver.CastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the cast carries, as the receiver stand-in sees it. */
@RunWith(RobolectricTestRunner.class)
public class CastMediaTest {
    private static final int PORT = 52020;
    /**
     * PIDs 256 (video) and 257 (audio), used as keys into the receiver's per-PID maps.
     */
    private static final int VIDEO_PID = 0x100;
    private static final int AUDIO_PID = 0x101;
    private CastReceiver receiver;
    private CastHarness cast;

    @Before
    public void setUp() throws Exception {
        Screen.install();
        receiver = new CastReceiver("127.0.0.1", PORT, "").start();
    }

    @After
    public void tearDown() {
        CastHarness.finish(cast, receiver);
    }

    @Test
    public void theStreamIsMpegTsWithTheServiceAndItsVideoAndAudio() {
        start(1920, 1080, true);
        // Both streams must be announced, and each PID must have carried more than ten packets.
        Await.until(() -> receiver.providerName != null && receiver.streamTypes.size() == 2
                && receiver.packets.getOrDefault(AUDIO_PID, 0) > 10 && receiver.packets.getOrDefault(VIDEO_PID, 0) > 10);
        assertEquals("ObroRioSourceService", receiver.serviceName);
        assertEquals("Example Inc", receiver.providerName);
        // In MPEG-TS, 0x1b is H.264 video and 0x0f is AAC audio in ADTS.
        assertEquals(0x1b, (int) receiver.streamTypes.get(VIDEO_PID));
        assertEquals(0x0f, (int) receiver.streamTypes.get(AUDIO_PID));
        Await.until(() -> receiver.videoFramesPerSecond > 0);
        // Video timestamps must be positive and must never fail to rise.
        assertTrue(receiver.videoPts > 0);
        assertEquals(0, receiver.videoPtsNotRising);
    }

    @Test
    public void theStreamCarriesTheCodecSizeAndBitrateThatTheEncoderChose() {
        CastMessages.PrepareRequest request = CastHarness.request(PORT, "", 1920, 1080, false);
        // HEVC is asked for and regulation is turned off, so the bit rate reflects only the
        // encoder's choice.
        request.getVideo().setEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC);
        request.getConfig().setEnableBitrateRegulation(false);
        cast = new CastHarness().prepared(request);
        cast.call("start");
        Await.until(() -> receiver.videoBitsPerSecond > 0 && receiver.streamTypes.containsKey(VIDEO_PID));
        // the first-commit selection prefers AVC at the same size and rate
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, Screen.videoFormat.getString(MediaFormat.KEY_MIME));
        assertEquals(0x1b, (int) receiver.streamTypes.get(VIDEO_PID));
        // 1920x1080, turned as the screen is held: upright
        assertEquals(1080, Screen.videoFormat.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1920, Screen.videoFormat.getInteger(MediaFormat.KEY_HEIGHT));
        // 1920 x 1080 x 3 bits a second, with the TS packets' headers
        Await.until(() -> receiver.videoBitsPerSecond > 6_000_000 && receiver.videoBitsPerSecond < 7_000_000);
    }

    @Test
    public void withAudioOffOnlyVideoIsSent() {
        start(1920, 1080, false);
        // More than 50 video packets must arrive with no audio PID ever seen.
        Await.until(() -> receiver.packets.getOrDefault(VIDEO_PID, 0) > 50);
        assertEquals(1, receiver.streamTypes.size());
        assertFalse(receiver.packets.containsKey(AUDIO_PID));
    }

    @Test
    public void regulationLowersTheVideoBitrateOnASlowLinkAndRaisesItAgainWithinTheRange() {
        start(1920, 1080, false);
        // With no added delay, regulation climbs above 8,000,000 but stays under 9,900,000 for
        // 1080p.
        Await.until(() -> receiver.videoBitsPerSecond > 8_000_000);
        assertTrue(receiver.videoBitsPerSecond < 9_900_000);
        // 500 ms of extra round trip should bring the rate down to between 4,300,000 and
        // 5,000,000.
        receiver.extraRttMs = 500;
        Await.until(() -> receiver.videoBitsPerSecond < 5_000_000 && receiver.videoBitsPerSecond > 4_300_000);
        // Removing the delay lets the rate climb back above 8,000,000.
        receiver.extraRttMs = 0;
        Await.until(() -> receiver.videoBitsPerSecond > 8_000_000);
    }

    @Test
    public void aRoundTripOverASecondHalvesTheFrameRate() {
        start(1920, 1080, false);
        Await.until(() -> receiver.videoFramesPerSecond > 24);
        // 1200 ms extra takes the round trip over a second, so the frame rate must fall from above
        // 24 to 17 or less.
        receiver.extraRttMs = 1200;
        Await.until(() -> receiver.videoFramesPerSecond > 0 && receiver.videoFramesPerSecond <= 17);
    }

    @Test
    public void a720pRequestIsRegulatedUpToItsOwnCeiling() {
        start(1280, 720, false);
        // At 1280x720 the rate settles between 5,400,000 and 6,600,000, below the 1080p range.
        Await.until(() -> receiver.videoBitsPerSecond > 5_400_000);
        assertTrue(receiver.videoBitsPerSecond < 6_600_000);
    }

    @Test
    public void withRecordAudioRefusedStartFailsCleanly() {
        // Without RECORD_AUDIO, the cast with audio fails to start: a startError event arrives and
        // the receiver is never connected.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        cast = new CastHarness().prepared(CastHarness.request(PORT, "", 1920, 1080, true));
        cast.call("start");
        Await.until(() -> cast.names().contains("startError"));
        assertFalse(receiver.connected);
    }

    private void start(long width, long height, boolean audio) {
        // Grants RECORD_AUDIO, prepares and starts, then waits until the receiver has a
        // connection.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        cast = new CastHarness().prepared(CastHarness.request(PORT, "", width, height, audio));
        cast.call("start");
        Await.until(() -> receiver.connected);
    }
}

package app.obrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;

import app.talrobex.TouchProtocol;
import com.syvovio.chassistant.screencast.LiveScreenRecorderSrtLiveService;

import dart.Await;
import host.Screen;
import receiver.CastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/** Casting driven from Dart against the receiver stand-in: the connection and its feedback. */
@RunWith(RobolectricTestRunner.class)
public class CastingTest {
    private static final int PORT = 52018;
    /**
     * Application context, used for the audio service, the resources and the service intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private CastReceiver receiver;
    private CastHarness cast;

    @Before
    public void setUp() {
        Screen.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        CastHarness.finish(cast, receiver);
    }

    @Test
    public void startConnectsAndStopRestoresTheVolumeClosesAndSaysStopped() throws Exception {
        receiver = new CastReceiver("127.0.0.1", PORT, "secret-pass-1").start();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The music volume is set to 7 before casting, so both the muting and the restoring can be
        // seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        cast = new CastHarness().prepared(CastHarness.request(PORT, "secret-pass-1", 1920, 1080, true));

        cast.call("start");
        Await.until(() -> receiver.connected && receiver.messages > 0);
        // The receiver sees a stream id naming the resource, the publish mode and the AVC video
        // type. If the check fails, the message shows the actual id.
        assertTrue(receiver.streamId, receiver.streamId.startsWith("#!::r=ObroRioSource,m=publish,video=video/avc"));
        assertEquals("secret-pass-1", receiver.offeredPassphrase);
        // Casting with audio mutes the music stream to 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        cast.call("stop");
        Await.until(() -> cast.names().contains("stopped"));
        // Stop puts the volume back to the 7 set before.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Await.until(() -> receiver.peerClosed);
        assertEquals(4, receiver.playbackState);
    }

    @Test
    public void aStartThatFailsSaysWhyAndLeavesTheVolume() {
        // Refusing RECORD_AUDIO here overrides the grant made in setUp.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        cast = new CastHarness().prepared(CastHarness.request(PORT, "", 1920, 1080, true));
        cast.call("start");
        Await.until(() -> cast.names().contains("startError"));
        assertEquals("Permission RECORD_AUDIO must have been granted!", cast.last("startError", "message"));
        // A failed start leaves the volume untouched.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aWrongPassphraseGivesNetworkConnectionFailed() throws Exception {
        // The receiver expects one passphrase and the cast offers another.
        receiver = new CastReceiver("127.0.0.1", PORT, "the-right-one").start();
        cast = new CastHarness().prepared(CastHarness.request(PORT, "a-wrong-one", 1920, 1080, true));
        cast.call("start");
        Await.until(() -> cast.names().contains("error"));
        assertEquals("network connection failed", cast.last("error", "message"));
        // The receiver counts exactly one rejected handshake and never connects.
        assertEquals(1, receiver.rejected);
        assertFalse(receiver.connected);
    }

    @Test
    public void noReceiverGivesNetworkConnectionFailed() {
        // No receiver is started, so nothing listens on the port.
        cast = new CastHarness().prepared(CastHarness.request(PORT, "", 1920, 1080, true));
        cast.call("start");
        Await.until(() -> cast.names().contains("error"));
        assertEquals("network connection failed", cast.last("error", "message"));
    }

    @Test
    public void theReceiverGoingAwayGivesNetworkConnectionLost() throws Exception {
        receiver = new CastReceiver("127.0.0.1", PORT, "").start();
        cast = new CastHarness().prepared(CastHarness.request(PORT, "", 1920, 1080, false));
        cast.call("start");
        Await.until(() -> receiver.connected && receiver.messages > 0);
        // Closing the receiver mid-cast must produce an error event whose map equals exactly these
        // two entries under Map.of equality.
        receiver.close();
        // the failed send's error may come before or after the loss
        Await.until(() -> cast.events.contains(Map.of("event", "error", "message", "network connection lost")));
    }

    @Test
    public void theReceiversStopGivesStop() throws Exception {
        receiver = new CastReceiver("127.0.0.1", PORT, "").start();
        cast = new CastHarness().prepared(CastHarness.request(PORT, "", 1920, 1080, false));
        cast.call("start");
        Await.until(() -> receiver.connected);
        // A stop sent by the receiver gives Dart a "stop" event and no error.
        receiver.sendStop();
        Await.until(() -> cast.names().contains("stop"));
        assertFalse(cast.names().contains("error"));
    }

    @Test
    public void orientationAndTouchTravelBetweenTheReceiverTouchProtocolAndDart() throws Exception {
        receiver = new CastReceiver("127.0.0.1", PORT, "").start();
        cast = new CastHarness().prepared(CastHarness.request(PORT, "", 1920, 1080, false));
        cast.call("start");
        // The receiver first hears 1, the value of Configuration.ORIENTATION_PORTRAIT.
        Await.until(() -> receiver.orientation == 1);

        Configuration landscape = new Configuration(context.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The live configuration is changed as well as the copy passed on, so code that reads the
        // current resources also sees landscape.
        context.getResources().getConfiguration().orientation = Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.getApplication().onConfigurationChanged(landscape);
        Await.until(() -> receiver.orientation == 2);
        assertEquals(2, TouchProtocol.Companion.getOrientation());
        // Dart gets the new orientation as the string "2".
        assertEquals("2", cast.last("orientation_change", "message"));

        receiver.sendTouch(touch(100, 200));
        Await.until(() -> cast.names().contains("interaction"));
        // The interaction event reports the 33 bytes of the touch that was sent.
        assertEquals(33, cast.last("interaction", "size"));
    }

    @Test
    public void theNotificationsStopGivesStop() throws Exception {
        receiver = new CastReceiver("127.0.0.1", PORT, "").start();
        cast = new CastHarness().prepared(CastHarness.request(PORT, "", 1920, 1080, false));
        // A STOP action delivered straight to the service must still give Dart a "stop" event.
        // Start is never called here, so finish() sends no stop afterwards.
        Intent stop = new Intent(context, LiveScreenRecorderSrtLiveService.class).setAction("STOP");
        cast.service.onStartCommand(stop, 0, 1);
        Await.until(() -> cast.names().contains("stop"));
    }

    /** A touch event as receivers send it: a 12-byte header, then a 21-byte touch at (x, y) of 1920x1080. */
    private static byte[] touch(int x, int y) {
        // ByteBuffer is big-endian by default. Three ints make the 12-byte header (1, the touch
        // command, then 21). One byte, three ints and four shorts make the 21-byte body: 1 + 12 +
        // 8.
        ByteBuffer event = ByteBuffer.allocate(33);
        event.putInt(1).putInt(TouchProtocol.Companion.getCmdTouch()).putInt(21);
        // x and y follow a zero byte and a zero int, and 1920 and 1080 then give the frame size.
        event.put((byte) 0).putInt(0).putInt(x).putInt(y).putShort((short) 1920).putShort((short) 1080)
                .putShort((short) 1080).putShort((short) 0);
        return event.array();
    }
}

/*
 * Drives the screen video plugin the way Dart would. Pigeon messages create a player for a local
 * host and port, and an event channel per texture id collects that player's events. Play is
 * checked both against a ScreenSender serving that port and against nothing at all. Event names
 * are compared in order, so a new or reordered event breaks the assertions.
 */
package screenvideo;

import static org.junit.Assert.assertEquals;

import com.syvovio.chassistant.MainActivity;

import dart.Await;
import dart.DartSide;
import host.VideoCodecs;
import screensender.ScreenSender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The screen video plugin, driven from Dart through the launcher's engine. */
@RunWith(RobolectricTestRunner.class)
public class ScreenVideoTest {
    /**
     * Each pigeon channel is this prefix plus a method name, such as create or play.
     */
    private static final String API = "dev.flutter.pigeon.TvScreenVideoApi.";
    /**
     * The texture id is appended to give each player its own event channel.
     */
    private static final String EVENTS = "flutter_chiq_assistant_plugin/screen_player/videoEvents";
    private static final int PORT = 27900;
    private ScreenSender sender;
    /**
     * Each test instance sets up its own MainActivity and talks to that activity's engine.
     */
    private final DartSide dart = new DartSide(
            Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor());

    @After
    public void closeSender() throws IOException {
        // Only the first test starts a sender, so in the second this stays null.
        if (sender != null) {
            sender.close();
        }
    }

    @Test
    public void playShowsTheStreamUntilTheSenderCloses() throws IOException {
        VideoCodecs.installDecoder(true);
        sender = new ScreenSender("127.0.0.1", PORT).start();
        ScreenVideoMessages.TextureMessage texture = create();
        // Listening before play is what catches the initialized event that opens each expected
        // list.
        List<Object> events = listen(texture);

        // A void pigeon reply decodes to a one-element list holding null.
        assertEquals(Collections.singletonList(null), dart.pigeon(API + "play", codec(), texture));
        // connect_error comes last, once the sender has closed.
        Await.until(() -> names(events).contains("connect_error"));
        assertEquals(Arrays.asList("initialized", "connect_success", "screen_success", "connect_error"), names(events));
        assertEquals(30, sender.sent);

        assertEquals(Collections.singletonList(null), dart.pigeon(API + "stop", codec(), texture));
        assertEquals(Collections.singletonList(null), dart.pigeon(API + "dispose", codec(), texture));
        assertEquals(Collections.singletonList(null), dart.pigeon(API + "initialize", codec()));
    }

    @Test
    public void nothingListeningGivesConnectErrorAndNoDecoderPrepareFailed() {
        VideoCodecs.installDecoder(true);
        ScreenVideoMessages.TextureMessage first = create();
        List<Object> refused = listen(first);
        dart.pigeon(API + "play", codec(), first);
        // No sender listens on the port here, so connect_error follows initialized with nothing in
        // between.
        Await.until(() -> names(refused).contains("connect_error"));
        assertEquals(Arrays.asList("initialized", "connect_error"), names(refused));

        // With installDecoder(false) the player reports prepare_failed and no connect events.
        VideoCodecs.installDecoder(false);
        ScreenVideoMessages.TextureMessage second = create();
        List<Object> noDecoder = listen(second);
        dart.pigeon(API + "play", codec(), second);
        Await.until(() -> names(noDecoder).contains("prepare_failed"));
        assertEquals(Arrays.asList("initialized", "prepare_failed"), names(noDecoder));
    }

    /** Creates a player for the sender's port. */
    private ScreenVideoMessages.TextureMessage create() {
        ScreenVideoMessages.ConnectParams params = new ScreenVideoMessages.ConnectParams();
        params.setHost("127.0.0.1");
        params.setPort((long) PORT);
        // The reply list holds the new player's TextureMessage first.
        return (ScreenVideoMessages.TextureMessage) dart.pigeon(API + "create", codec(), params).get(0);
    }

    private List<Object> listen(ScreenVideoMessages.TextureMessage texture) {
        return dart.listen(EVENTS + texture.getTextureId());
    }

    private static List<String> names(List<Object> events) {
        List<String> names = new ArrayList<>();
        for (Object event : events) {
            // Each event is read as a map, and its "event" key is taken as the name.
            names.add((String) ((Map<?, ?>) event).get("event"));
        }
        return names;
    }

    private static io.flutter.plugin.common.MessageCodec<Object> codec() {
        return ScreenVideoApiSetup.getCodec();
    }
}

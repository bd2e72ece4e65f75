/*
 * Drives the smart-device plugin's pigeon API as Dart would, over the Flutter engine of a freshly
 * set-up launcher activity. Each call goes through call(), which joins the API prefix and the
 * method name into a channel name and encodes the arguments with the plugin's codec.
 * ShadowCyneRoJni records every library call as a string and can raise device, command and MQTT
 * callbacks. The test collects those as maps from the plugin's event channel.
 */
package app.cynero.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.syvovio.chassistant.MainActivity;
import com.syvovio.cynero.Device;
import com.syvovio.cynero.ShadowCyneRoJni;

import dart.Await;
import dart.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The smart-device plugin, driven from Dart through the launcher's engine. */
@RunWith(RobolectricTestRunner.class)
public class SmartPluginTest {
    /**
     * Channel prefix; call() appends the method name to it.
     */
    private static final String API = "dev.flutter.pigeon.smartpemqx.CyneRoApi.";
    private final DartSide dart = new DartSide(
            Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor());

    @Test
    public void everyCallReachesTheLibraryAndItsEventsReachDart() {
        // Listening starts before the first call, so the list holds every event sent afterwards,
        // in arrival order.
        List<Object> events = dart.listen("flutter_chiq_assistant/smartpemqx");
        // A successful reply is a one-element list; for loadMqtt that element is null.
        assertEquals(Collections.singletonList(null), call("loadMqtt", mqtt(1883L)));
        call("mqttSetDeviceParam", Messages.MqttParams.fromList(list("example.org", "/v1", true, "t0")));
        call("loadLan");
        call("setGetDeviceListOrNot", 1L);
        call("lanSetProperty", 30L);
        assertEquals(Collections.singletonList(true),
                call("serverStart", Messages.ServerRequest.fromList(list("SN1", 2L))));
        call("serverStop");
        // The stop and start may reach the library after the reply has come back, so the test
        // polls for them.
        Await.until(() -> ShadowCyneRoJni.calls.contains("managerStopServer()")
                && ShadowCyneRoJni.calls.contains("serverStart(SN1, 2)"));
        // Only host, port and user reach loadMqtt; the fourth config value is not in the recorded
        // call.
        assertTrue(ShadowCyneRoJni.calls.containsAll(Arrays.asList("loadMqtt(broker.local, 1883, user)",
                "mqttSetDeviceParam(example.org, /v1, true, t0)", "loadLan()", "setGetDeviceListOrNot(1)",
                "lanSetProperty(30)")));

        Device lamp = new Device();
        lamp.sn = "SN7";
        lamp.name = "Lamp";
        lamp.type = "light";
        ShadowCyneRoJni.deviceFound(lamp);
        Messages.SendCommand command = Messages.SendCommand.fromList(list(list("SN7", "Lamp", "light"), new byte[]{1, 2}));
        assertEquals(Collections.singletonList(true), call("managerSendCommand", command));
        // Waiting for the first two events here keeps the later MQTT, removal and location events
        // at positions 2, 3 and 4.
        Await.until(() -> events.size() >= 2);
        ShadowCyneRoJni.mqttEvent(5, new byte[]{9});
        ShadowCyneRoJni.deviceLost(lamp);

        // Robolectric's geocoder finds no address, so the event carries "unknown" too.
        assertEquals(Collections.singletonList("unknown"), call("reverseGeocodeLocation", 22.5, 113.9));
        Await.until(() -> events.size() == 5);

        assertEquals("device_added", name(events, 0));
        assertEquals("command_received", name(events, 1));
        // The command_received event nests the sent bytes under "message" and then "data".
        assertTrue(Arrays.equals(new byte[]{1, 2}, (byte[]) ((Map<?, ?>) ((Map<?, ?>) events.get(1)).get("message")).get("data")));
        assertEquals("mqtt_event", name(events, 2));
        assertEquals("device_removed", name(events, 3));
        assertEquals("location_changed", name(events, 4));
        assertEquals("unknown", ((Map<?, ?>) events.get(4)).get("location"));
    }

    @Test
    public void aPortOutsideIntRangeComesBackAsAnErrorReply() {
        // 1L << 40 is 1099511627776, which is beyond int range. The reply is a three-element error
        // list with the exception's class name at index 1.
        List<Object> error = call("loadMqtt", mqtt(1L << 40));
        assertEquals(3, error.size());
        assertEquals("ArithmeticException", error.get(1));
    }

    private List<Object> call(String method, Object... arguments) {
        return dart.pigeon(API + method, CyneRoApiSetup.getCodec(), arguments);
    }

    /**
     * The fields are given by position: host, port, user and a fourth string.
     */
    private static Messages.MqttConfig mqtt(long port) {
        return Messages.MqttConfig.fromList(list("broker.local", port, "user", "secret"));
    }

    /**
     * fromList reads its fields by position from this list.
     */
    private static ArrayList<Object> list(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Each event is a map, and its "event" key holds the name.
     */
    private static String name(List<Object> events, int index) {
        return (String) ((Map<?, ?>) events.get(index)).get("event");
    }
}

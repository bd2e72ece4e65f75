// Stand-in for the smart-device native library (smartpipp), which manages other machines and is
// not rebuilt here: a Robolectric shadow of CyneRoJni's native methods (robolectric.properties
// installs it). It skips loading the library, keeps what it is set up with, knows the devices it is
// told of and reports them to the device listener, and has each device answer a command with the
// same bytes. Native methods it does not shadow do nothing.
package com.syvovio.cynero;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(value = CyneRoJni.class, isInAndroidSdk = false)
public class ShadowCyneRoJni {
    /** Every call that reached the library, as "name(arguments)", in order. */
    public static final List<String> calls = new ArrayList<>();
    private static final Map<String, Device> devices = new LinkedHashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public long cyneRoCreate() {
        return 1;
    }

    @Resetter
    public static void reset() {
        calls.clear();
        devices.clear();
    }

    @Implementation
    public void loadMqtt(String host, int port, String clientPrefix, String password) {
        calls.add("loadMqtt(" + host + ", " + port + ", " + clientPrefix + ")");
    }

    @Implementation
    public void mqttSetDeviceParam(String server, String version, boolean canSupportDouban, String key) {
        calls.add("mqttSetDeviceParam(" + server + ", " + version + ", " + canSupportDouban + ", " + key + ")");
    }

    @Implementation
    public void loadLan() {
        calls.add("loadLan()");
    }

    @Implementation
    public void setGetDeviceListOrNot(int ignore) {
        calls.add("setGetDeviceListOrNot(" + ignore + ")");
    }

    @Implementation
    public void lanSetProperty(int property) {
        calls.add("lanSetProperty(" + property + ")");
    }

    @Implementation
    public int serverStart(String url, int port) {
        calls.add("serverStart(" + url + ", " + port + ")");
        return 0;
    }

    @Implementation
    public int managerStopServer() {
        calls.add("managerStopServer()");
        return 0;
    }

    /** The device answers with the command's own bytes. */
    @Implementation
    public int managerSendCommand(Device device, byte[] data) {
        calls.add("managerSendCommand(" + device.sn + ")");
        Device known = devices.get(device.sn);
        if (known == null) {
            return -1;
        }
        DeviceListener listener = deviceListener();
        if (listener != null) {
            listener.onCommandReceived(known, data);
        }
        return 0;
    }

    /** The library finds a device. */
    public static void deviceFound(Device device) {
        devices.put(device.sn, device);
        DeviceListener listener = deviceListener();
        if (listener != null) {
            listener.onDeviceAdd(device);
        }
    }

    /** The library loses a device. */
    public static void deviceLost(Device device) {
        devices.remove(device.sn);
        DeviceListener listener = deviceListener();
        if (listener != null) {
            listener.onDeviceRemove(device);
        }
    }

    private static DeviceListener deviceListener() {
        return ReflectionHelpers.getField(CyneRoJni.getInstance(), "mDeviceListener");
    }

    /** The MQTT connection reports an event. */
    public static void mqttEvent(int code, byte[] data) {
        MqttEventListener listener = ReflectionHelpers.getField(CyneRoJni.getInstance(), "mqttEventListener");
        if (listener != null) {
            listener.onEvent(code, data);
        }
    }
}

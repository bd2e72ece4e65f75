/*
 * Bridges a device and messaging library to Flutter. Host API calls from Dart are forwarded to the
 * library singleton, some directly and some on a shared thread pool. Library callbacks for
 * devices, received commands and messaging events are turned into maps and pushed onto one event
 * stream. Devices reported as added are kept by serial number so that later send-command calls can
 * find them, so loadMqtt2 must first register this plugin as listener. Events are posted to the
 * main thread and held in an EventBuffer until Dart listens.
 */
package app.cynero.plugin;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvovio.cynero.Device;
import com.syvovio.cynero.DeviceListener;
import com.syvovio.cynero.MqttEventListener;
import com.syvovio.cynero.CyneRoJni;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SmartPlugin implements FlutterPlugin,Messages.CyneRoHostApi, MqttEventListener, DeviceListener {
    private ChannelRegistrar registrar;
    private EventBuffer eventBuffer = new EventBuffer();
    /**
     * Every EventBuffer call is posted through this main-looper handler, so the buffer, which has
     * no locking, is used only from the main thread, the same thread that runs onListen and
     * onCancel.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by the device add and remove callbacks and read by send-command tasks on pool
     * threads, hence the synchronized wrapper. Keys are device serial numbers.
     */
    private Map<String,Device> devices = Collections.synchronizedMap(new HashMap<>());

    private void sendEvent(final Map<String,Object> event){
        if (eventBuffer!=null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventBuffer.success(event);
                }
            });
        }
    }
    @Override
    public Boolean managerSendCommand2(final Messages.SendCommand command) {

        // The lookup and send run on a pool thread and the method returns true at once, so true
        // only means the task was queued. An unknown serial number drops the command without any
        // signal.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Device device = devices.get(command.getDevice().getSn());
                if (device!=null)
                    CyneRoJni.getInstance().managerSendCommand(device,command.getData());
            }
        });
        return true;
    }

    @Override
    public void loadMqtt2(Messages.MqttConfig config) {
        // toIntExact throws ArithmeticException if the port does not fit in an int, before
        // anything is loaded. Registering this plugin as both listeners is what fills the device
        // map and feeds the event stream.
        CyneRoJni.getInstance().loadMqtt(config.getServer(), Math.toIntExact(config.getPort()),config.getUser(),config.getPwd());
        CyneRoJni.getInstance().setMqttEventListener(this);
        CyneRoJni.getInstance().setDeviceListener(this);
    }

    @Override
    public Boolean serverStart2(final Messages.ServerRequest request) {

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The flag is narrowed inside the task, so an out-of-range value fails on the pool
                // thread after this method has already returned true.
                CyneRoJni.getInstance().serverStart(request.getSn(), Math.toIntExact(request.getFlag()));
            }
        });
        return true;
    }

    @Override
    public String reverseGeocodeLocation(Double latitude, Double longitude) {
        Log.d("TEST", "reverseGeocodeLocaiton................");
        String add = "unknown";
        // Uses the application Context held by the registrar that onAttachedToEngine creates.
        Geocoder geocoder = new Geocoder(registrar.context, Locale.getDefault());
        try {
            // Blocking lookup on the calling thread that asks for at most one result. Any failure,
            // such as an IOException, is caught below and leaves add as "unknown".
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address adr = addresses.get(0);
                // A part the address lacks adds nothing, rather than the text "null".
                add = (adr.getAdminArea()!=null?adr.getAdminArea():"")+(adr.getLocality()!=null?adr.getLocality():"")
                        +(adr.getSubLocality()!=null?adr.getSubLocality():"")+(adr.getFeatureName()!=null?adr.getFeatureName():"");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The resolved text reaches Dart only through this location_changed event. Parts are
        // joined with no separator: admin area "Hubei", locality "Wuhan", no sub-locality and
        // feature "12" give "HubeiWuhan12".
        Map<String, Object> event = new HashMap<>();
        event.put("event", "location_changed");
        event.put("location", add);
        sendEvent(event);

        return "unknown";
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        registrar = new ChannelRegistrar(flutterPluginBinding.getApplicationContext());
        registrar.register(this, flutterPluginBinding.getBinaryMessenger());
        // One event channel carries every event kind, and each map names its kind under the
        // "event" key.
        final EventChannel chargingChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_chiq_assistant/smartpemqx");
        chargingChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                // Attaching the sink flushes everything queued before Dart began listening.
                eventBuffer.setSink(eventSink);
            }

            @Override
            public void onCancel(Object o) {
                // Clearing the sink makes later events queue in the buffer again rather than go to
                // a cancelled sink.
                eventBuffer.setSink((EventChannel.EventSink) null);
            }
        });
    }

    @Override
    public void onCommandReceived(Device device, byte[] data) {
        // "nid" is always an empty string here, and "data" is the raw byte array as received.
        Map<String, Object> event = new HashMap<>();
        event.put("event", "command_received");

        Map<String, Object> message = new HashMap<>();
        message.put("sn", device.sn);
        message.put("type", device.type);
        message.put("name", device.name);
        message.put("nid", "");
        message.put("data", data);
        event.put("message", message);

        sendEvent(event);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // The guard makes a second detach, or a detach without a prior attach, a no-op.
        if (registrar == null) {
            return;
        }

        // Installing a null handler stops the host API from answering on this messenger.
        registrar.unregister(binding.getBinaryMessenger());
        registrar = null;
    }

    /**
     * Holds the application Context and registers the host API on a messenger.
     */
    private static final class ChannelRegistrar {
        private final Context context;

        ChannelRegistrar(Context context) {
            this.context = context;
        }



        /**
         * Installs the plugin as the handler for every host API call arriving on this messenger.
         */
        void register(SmartPlugin responder, BinaryMessenger messenger) {
            CyneRoApiSetup.setUp(messenger, responder);
        }

        void unregister(BinaryMessenger messenger) {
            CyneRoApiSetup.setUp(messenger, null);
        }
    }

    @Override
    public void onDeviceAdd(Device device) {
        // A later add with the same serial number replaces the stored device.
        devices.put(device.sn,device);
        Map<String, Object> event = new HashMap<>();
        event.put("event", "device_added");

        Map<String, Object> message = new HashMap<>();
        message.put("sn", device.sn);
        message.put("name", device.name);
        message.put("type", device.type);
        event.put("device", message);

        sendEvent(event);
    }

    @Override
    public void onDeviceRemove(Device device) {
        // The removed event is sent even if the serial number was never stored.
        if (devices.containsKey(device.sn)){
            devices.remove(device.sn);
        }
        Map<String, Object> event = new HashMap<>();
        event.put("event", "device_removed");

        Map<String, Object> message = new HashMap<>();
        message.put("sn", device.sn);
        message.put("name", device.name);
        message.put("type", device.type);
        event.put("device", message);

        sendEvent(event);
    }

    @Override
    public void onEvent(int code, byte[] data) {
        Map<String, Object> event = new HashMap<>();
        event.put("event", "mqtt_event");

        Map<String, Object> message = new HashMap<>();
        // Code and data pass through unchanged under a "message" key, the same nesting used for
        // command_received.
        message.put("code", code);
        message.put("data", data);
        event.put("message", message);

        sendEvent(event);
    }

    @Override
    public void loadLan2() {
        CyneRoJni.getInstance().loadLan();
    }

    @Override
    public void lanSetProperty2(Long interval_time) {
        // The Long from Dart is narrowed with toIntExact, which throws ArithmeticException outside
        // the int range.
        CyneRoJni.getInstance().lanSetProperty(Math.toIntExact(interval_time));
    }

    @Override
    public void setGetDeviceListOrNot2(Long flag) {

        CyneRoJni.getInstance().setGetDeviceListOrNot(Math.toIntExact(flag));

    }

    @Override
    public void serverStop() {
        // The stop runs on the pool, so this call returns before the server has stopped.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                CyneRoJni.getInstance().managerStopServer();
            }
        });
    }

    @Override
    public void mqttSetDeviceParam2(Messages.MqttParams params) {
        CyneRoJni.getInstance().mqttSetDeviceParam(params.getDomain(), params.getUrl(), params.getGettoken(), params.getToken());
    }
}

/*
 * Sets up the launcher activity as Dart would use it to cast, and gives tests calls and event
 * reading over its Flutter engine. The constructor builds the activity and starts listening on the
 * cast event channel. prepared() then binds the cast service, sends prepare, grants screen capture
 * and waits for service_created; after that, tests send start, stop and other calls by name.
 * finish(), run from each test's teardown, stops a cast that was started, then closes the receiver
 * and clears the CastMessages override.
 */
package app.obrorio;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syvovio.chassistant.MainActivity;
import com.syvovio.chassistant.screencast.LiveScreenRecorderSrtLiveService;

import dart.Await;
import dart.DartSide;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The launcher as Dart uses it to cast: prepared, permission granted, the cast service bound. */
public class CastHarness {
    /**
     * Prefix of every cast channel; call() appends the method name.
     */
    public static final String PIGEON = "dev.flutter.pigeon.ch_cast.ObroRioServiceApi.";
    public final ActivityController<MainActivity> controller;
    public final MainActivity launcher;
    public final DartSide dart;
    /**
     * Every event map from ch_cast/events, in arrival order; the list grows as events come in.
     */
    public final List<Object> events;
    /**
     * Set by prepared(). Tests use it to send commands to the service directly.
     */
    public LiveScreenRecorderSrtLiveService service;
    /**
     * Becomes true on the first start call and stays true; finish() reads it.
     */
    public boolean started;

    public CastHarness() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        launcher = controller.get();
        dart = new DartSide(launcher.getFlutterEngine().getDartExecutor());
        events = dart.listen("ch_cast/events");
    }

    /** A request for the receiver at this port, with this passphrase and, for false, no audio. */
    public static CastMessages.PrepareRequest request(int port, String passPhrase, long width, long height, boolean audio) {
        CastMessages.PrepareRequest defaults = CastMessages.createDefaults();
        // The request is rebuilt from the defaults' field list. The address, port, passphrase,
        // size and audio are then overridden.
        CastMessages.PrepareRequest request = CastMessages.PrepareRequest.fromList(defaults.toList());
        request.getConfig().setIp("127.0.0.1");
        request.getConfig().setPort((long) port);
        request.getConfig().setPassPhrase(passPhrase);
        request.getVideo().setWidth(width);
        request.getVideo().setHeight(height);
        request.getAudio().setEnable(audio);
        return request;
    }

    /** Prepares with the request, grants the screen capture and waits for the cast service. */
    public CastHarness prepared(CastMessages.PrepareRequest request) {
        // The service is registered before prepare, so the launcher's bind reaches this instance.
        service = bindService();
        dart.pigeon(PIGEON + "prepare", CastServiceApiSetup.getCodec(), request);
        // The launcher asks for screen capture as an activity result. Answering RESULT_OK with an
        // empty intent grants it.
        shadowOf(launcher).receiveResult(awaitPermissionRequest(launcher).intent, Activity.RESULT_OK, new Intent());
        Await.until(() -> names().contains("service_created"));
        return this;
    }

    /** Stops a started cast and waits for it, then closes the receiver and forgets the request. */
    public static void finish(CastHarness cast, receiver.CastReceiver receiver) {
        try {
            // Stop is sent only when a cast was started and has not stopped yet. A test that never
            // started, or already stopped, gets no extra call.
            if (cast != null && cast.started && !cast.names().contains("stopped")) {
                cast.call("stop");
                Await.until(() -> cast.names().contains("stopped"));
            }
        } finally {
            // Runs even when the wait for stopped throws. Either argument may be null.
            if (receiver != null) {
                receiver.close();
            }
            CastMessages.setOverride(null);
        }
    }

    public void call(String method) {
        // The |= keeps started true once any start has been called.
        started |= method.equals("start");
        dart.pigeon(PIGEON + method, CastServiceApiSetup.getCodec());
    }

    /**
     * Returns a fresh list with each event's name, in arrival order.
     */
    public List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object event : events) {
            names.add((String) ((Map<?, ?>) event).get("event"));
        }
        return names;
    }

    /** The message of the last event of this name. */
    public Object last(String name, String key) {
        // Walks all the events and keeps the value from the last match. Returns null when no event
        // has this name or the key is absent.
        Object found = null;
        for (Object event : events) {
            if (name.equals(((Map<?, ?>) event).get("event"))) {
                found = ((Map<?, ?>) event).get(key);
            }
        }
        return found;
    }

    /** The cast service, made and registered so that binding it connects, as the system would. */
    public static LiveScreenRecorderSrtLiveService bindService() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, LiveScreenRecorderSrtLiveService.class);
        LiveScreenRecorderSrtLiveService service =
                Robolectric.buildService(LiveScreenRecorderSrtLiveService.class, intent).create().get();
        // Binding this intent returns the service's own binder, so the caller connects to the
        // instance made here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(context, LiveScreenRecorderSrtLiveService.class), service.onBind(intent));
        return service;
    }

    public static ShadowActivity.IntentForResult awaitPermissionRequest(Activity activity) {
        // Polls for up to 5000 ms, idling the main looper between tries so that posted work can
        // start the request.
        long end = System.currentTimeMillis() + 5000;
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // Fails if no activity for result was started in time.
        assertNotNull(request);
        return request;
    }
}

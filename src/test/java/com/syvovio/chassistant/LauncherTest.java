/*
 * Drives the launcher activity through Robolectric and talks to it as Dart would, by sending and
 * listening on the Flutter engine's messenger through the DartSide helper. The tests cover the
 * pigeon cast channels, the lifecycle and permission events on ch_cast/events, NFC tag data, the
 * error reply and the localization channel. The main looper is idled after each step whose reply
 * or event is posted rather than sent at once. The cast tests clear the CastMessages override at
 * the end, so later tests start without it.
 */
package com.syvovio.chassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.LocaleList;
import android.os.Looper;

import app.locale.LocalizationHandler;
import app.obrorio.CastHarness;
import app.obrorio.CastMessages;
import app.obrorio.CastServiceApiSetup;
import com.syvovio.chassistant.screencast.LiveScreenRecorderSrtLiveService;

import dart.DartSide;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The launcher, driven from the Dart side of its engine. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Prefix of every pigeon channel name; a method name such as prepare is appended to it.
     */
    private static final String PIGEON = CastHarness.PIGEON;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchServesTheChannelsAndReportsTheLifecycle() {
        // The origin extra comes back as the message of the app_start event.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("origin", "widget")).setup();
        DartExecutor executor = launcher.get().getFlutterEngine().getDartExecutor();
        for (String channel : Arrays.asList("prepare", "start", "startM", "stop", "back")) {
            assertTrue(channel, executor.hasHandler(PIGEON + channel));
        }
        assertTrue(executor.hasHandler("nfc/boot"));
        // Listening starts after setup, and the start and resume events reach the list only once
        // the looper is idled.
        List<Object> events = new DartSide(executor).listen("ch_cast/events");
        idle();
        assertEquals(Arrays.asList(event("app_start", "widget"), event("app_resume", null)), events);

        launcher.pause().stop();
        idle();
        assertEquals(event("app_stop", null), events.get(2));
    }

    @Test
    public void startMOpensTheSyncPlayerAndBackMovesTheTaskBack() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = dart(launcher);
        // A successful void pigeon reply is a one-element list holding null.
        assertEquals(Collections.singletonList(null), dart.pigeon(PIGEON + "startM", codec()));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(com.syvovio.mmp.syncplayer.MainActivity.class.getName(), started.getComponent().getClassName());

        dart.pigeon(PIGEON + "back", codec());
        assertTrue(ReflectionHelpers.<Boolean>getField(shadowOf(launcher), "isTaskMovedToBack"));
    }

    @Test
    public void prepareAsksOnceAndAGrantedResultStartsTheCastService() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Binding through the harness gives the service instance whose cast is checked at the end.
        LiveScreenRecorderSrtLiveService service = CastHarness.bindService();
        DartSide dart = dart(launcher);
        List<Object> events = dart.listen("ch_cast/events");
        // The request carries only a config, and the asserts below show the missing audio settings
        // filled in, such as the 44100 sample rate.
        CastMessages.PrepareRequest partial = new CastMessages.PrepareRequest();
        CastMessages.CastConfig config = CastMessages.createDefaults().getConfig();
        partial.setConfig(config);

        assertEquals(Collections.singletonList(null), dart.pigeon(PIGEON + "prepare", codec(), partial));
        // prepare is sent twice, yet once the permission request has been awaited no second one is
        // queued, so repeated calls ask only once.
        dart.pigeon(PIGEON + "prepare", codec(), partial);
        ShadowActivity.IntentForResult request = CastHarness.awaitPermissionRequest(launcher);
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());
        assertEquals(44_100L, (long) CastMessages.getAudioConfig().getSampleRate());
        assertEquals(config.getPort(), CastMessages.getCastConfig().getPort());

        // RESULT_OK on the captured request plays the user's consent; the events and the started
        // service follow only after the looper runs.
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertTrue(events.contains(event("user_agree", null)));
        assertTrue(events.contains(event("service_created", null)));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LiveScreenRecorderSrtLiveService.class.getName(), started.getComponent().getClassName());
        assertNotNull(service.getCast());
        // CastMessages keeps its settings statically, so the override is cleared for the tests
        // that follow.
        CastMessages.setOverride(null);
    }

    @Test
    public void aRefusedPermissionGivesUserDeny() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = dart(launcher);
        List<Object> events = dart.listen("ch_cast/events");
        dart.pigeon(PIGEON + "prepare", codec(), CastMessages.createDefaults());
        shadowOf(launcher).receiveResult(CastHarness.awaitPermissionRequest(launcher).intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(events.contains(event("user_deny", null)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        CastMessages.setOverride(null);
    }

    @Test
    public void anNfcTagGivesTagPongAndBootDataAndAPayloadReachesThePushPlugin() {
        // There are three records and the middle one is empty; the expected tag data is the two
        // other payloads without their leading NUL, joined by &&, giving boot&&id=7.
        NdefMessage message = new NdefMessage(record("\0boot"), record(""), record("\0id=7"));
        Intent nfc = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message})
                .putExtra("payload", "hello");
        // Only create runs here, so the event and push listeners are attached before start
        // delivers the tag and the payload extra.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class, nfc).create();
        DartSide dart = dart(launcher.get());
        List<Object> events = dart.listen("ch_cast/events");
        List<MethodCall> push = dart.hear("getuiflut");
        launcher.start();
        idle();

        assertEquals(event("tag_pong", "boot&&id=7"), events.get(0));
        // The payload extra reaches the push channel as a map under msg.
        assertEquals(Collections.singletonMap("msg", "hello"), push.get(0).arguments);
        assertEquals(Collections.singletonList("boot&&id=7"), dart.invoke("nfc/boot", "getNfcBootData", null));
        // getNfcBootData returns the stored tag data until cleanNfcBootData clears it; after that
        // it answers null.
        assertEquals(Collections.singletonList(true), dart.invoke("nfc/boot", "cleanNfcBootData", null));
        assertEquals(Collections.singletonList(null), dart.invoke("nfc/boot", "getNfcBootData", null));
        // An unknown method yields null instead of a one-element reply list.
        assertNull(dart.invoke("nfc/boot", "unknown", null));
    }

    @Test
    public void tagsAreDispatchedToTheResumedLauncherThroughAnIntentTheSystemCanFill() {
        // Both switches are set so that a default adapter exists for the shadow to wrap.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(context));
        nfc.setEnabled(true);
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        // Resuming enables foreground dispatch for the launcher, and pausing disables it again.
        assertEquals(launcher.get(), nfc.getEnabledActivity());
        // The dispatch intent must be mutable so the system can add the tag extras when it fires.
        assertFalse(shadowOf(nfc.getIntent()).isImmutable());
        launcher.pause();
        assertEquals(launcher.get(), nfc.getDisabledActivity());
    }

    @Test
    public void aThrowingHandlerComesBackAsTheThreeElementErrorReply() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A null request makes the handler throw; the reply is the error list, whose second
        // element is the exception's simple class name.
        List<Object> error = dart(launcher).pigeon(PIGEON + "prepare", codec(), (Object) null);
        assertEquals(3, error.size());
        assertEquals("NullPointerException", error.get(1));
    }

    @Test
    public void localizationAnswersStringsResolvesLocalesAndSendsTheDeviceLocales() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = dart(launcher);
        Map<String, Object> args = new HashMap<>();
        args.put("key", "app_name");
        args.put("locale", "zh_Hans_CN");
        // Strings are looked up for the locale passed in the arguments, and a key with no resource
        // answers null.
        assertEquals(Collections.singletonList("同步播放"), dart.invoke("flutter/localization", "Localization.getStringResource", args));
        args.put("key", "no_such_string");
        assertEquals(Collections.singletonList(null), dart.invoke("flutter/localization", "Localization.getStringResource", args));

        List<MethodCall> heard = dart.hear("flutter/localization");
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocales(new LocaleList(Locale.FRANCE, Locale.GERMAN));
        // A configuration change on the application pushes the new device locales to Dart.
        RuntimeEnvironment.getApplication().onConfigurationChanged(config);
        assertEquals("setLocale", heard.get(0).method);
        // Four strings go out per locale: language, country, script and variant. France gives fr,
        // FR and two empty strings; German gives de and three empty ones.
        assertEquals(Arrays.asList("fr", "FR", "", "", "de", "", "", ""), heard.get(0).arguments);

        LocalizationHandler handler = new LocalizationHandler(context, launcher.getFlutterEngine().getLocalizationChannel());
        // The cases fix the choice: English is taken when offered beside French and UK English,
        // French is taken when only French and German are offered, and an empty list gives null.
        assertEquals(Locale.ENGLISH, handler.resolveLocale(Arrays.asList(Locale.FRENCH, Locale.UK, Locale.ENGLISH)));
        assertEquals(Locale.FRENCH, handler.resolveLocale(Arrays.asList(Locale.FRENCH, Locale.GERMAN)));
        assertNull(handler.resolveLocale(Collections.emptyList()));
        // Locale's three-argument constructor takes language, country and variant, so in the
        // expected value the script Hant sits in the variant slot.
        assertEquals(new Locale("zh", "TW", "Hant"), LocalizationHandler.parseLocale("zh_Hant_TW"));
    }

    private static NdefRecord record(String payload) {
        // Each record is a text/plain MIME record with an empty id; its payload bytes use the
        // platform charset.
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[0], payload.getBytes());
    }

    /**
     * The event map leaves out message when it is null, to match events such as app_resume that
     * carry none.
     */
    private static Map<String, Object> event(String name, String message) {
        Map<String, Object> event = new HashMap<>();
        event.put("event", name);
        if (message != null) {
            event.put("message", message);
        }
        return event;
    }

    private static DartSide dart(MainActivity launcher) {
        return new DartSide(launcher.getFlutterEngine().getDartExecutor());
    }

    private static io.flutter.plugin.common.MessageCodec<Object> codec() {
        return CastServiceApiSetup.getCodec();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package app.obrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import app.locale.LocalizationHandler;
import channel.CastChannelPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The launcher's channels driven from the Dart side of the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CastChannelsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DartExecutor dart = new DartExecutor();

    @Test
    public void pigeonChannelsDecodeTheRequestAndReplyWithErrors() {
        List<CastMessages.PrepareRequest> prepared = new ArrayList<>();
        CastServiceApiSetup.setUp(dart, new CastMessages.CastServiceApi() {
            public void prepare(CastMessages.PrepareRequest input) { prepared.add(input); }
            public void start() { throw new IllegalStateException("not prepared"); }
            public void startMirroring() { }
            public void stop() { }
            public void goBack() { }
        });
        CastMessages.PrepareRequest partial = new CastMessages.PrepareRequest();
        partial.setConfig(CastMessages.createDefaults().getConfig());

        assertEquals(Collections.singletonList(null), pigeon("prepare", partial));
        CastMessages.PrepareRequest got = prepared.get(0);
        assertEquals(52018L, (long) got.getConfig().getPort());
        assertNull(got.getAudio());
        CastMessages.setOverride(got);
        assertEquals(44_100L, (long) CastMessages.getAudioConfig().getSampleRate());
        assertEquals(got.getConfig(), CastMessages.getCastConfig());
        CastMessages.setOverride(null);

        List<?> error = pigeon("start", null);
        assertEquals(3, error.size());
        assertEquals("java.lang.IllegalStateException: not prepared", error.get(0));
        assertEquals("IllegalStateException", error.get(1));
    }

    @Test
    public void nfcBootChannelAnswersAndClearsTheBootData() {
        NfcBootChannel nfc = new NfcBootChannel();
        nfc.register(dart);
        nfc.setBootData("tag text");
        assertEquals(Collections.singletonList("tag text"), invoke("nfc/boot", "getNfcBootData", null));
        assertEquals(Collections.singletonList(true), invoke("nfc/boot", "cleanNfcBootData", null));
        assertEquals(Collections.singletonList(null), invoke("nfc/boot", "getNfcBootData", null));
        assertNull(invoke("nfc/boot", "other", null));
    }

    @Test
    public void eventSinkBufferHoldsEventsUntilDartListens() {
        EventSinkBuffer buffer = new EventSinkBuffer();
        new EventChannel(dart, "ch_cast/events").setStreamHandler(new EventChannel.StreamHandler() {
            public void onListen(Object arguments, EventChannel.EventSink events) { buffer.setDelegate(events); }
            public void onCancel(Object arguments) { buffer.setDelegate(null); }
        });
        List<Object> heard = listen("ch_cast/events");
        buffer.success("early");
        invoke("ch_cast/events", "listen", null);
        buffer.error("E", "failed", null);
        invoke("ch_cast/events", "cancel", null);
        buffer.success("late");
        assertEquals(Arrays.asList(Collections.singletonList("early"), Arrays.asList("E", "failed", null)), heard);
    }

    @Test
    public void localizationAnswersStringsLocalesAndConfigurationChanges() {
        FlutterEngine engine = new FlutterEngine(context);
        new CastChannelPlugin().attachToEngine(engine);
        Map<String, Object> args = new HashMap<>();
        args.put("key", "app_name");
        args.put("locale", "zh_Hans_CN");
        assertEquals(Collections.singletonList("同步播放"), call(engine.getDartExecutor(), args));
        args.put("key", "no_such_string");
        assertEquals(Collections.singletonList(null), call(engine.getDartExecutor(), args));

        List<Object> heard = new ArrayList<>();
        engine.getDartExecutor().setDartMessageHandler("flutter/localization",
                (message, reply) -> heard.add(StandardMethodCodec.INSTANCE.decodeMethodCall(message).arguments));
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocales(new LocaleList(Locale.FRANCE, Locale.GERMAN));
        RuntimeEnvironment.getApplication().onConfigurationChanged(config);
        assertEquals(Collections.singletonList(Arrays.asList("fr", "FR", "", "", "de", "", "", "")), heard);

        LocalizationHandler handler = new LocalizationHandler(context, engine.getLocalizationChannel());
        assertEquals(Locale.ENGLISH, handler.resolveLocale(Arrays.asList(Locale.FRENCH, Locale.UK, Locale.ENGLISH)));
        assertEquals(Locale.FRENCH, handler.resolveLocale(Arrays.asList(Locale.FRENCH, Locale.GERMAN)));
        assertNull(handler.resolveLocale(Collections.emptyList()));
        assertEquals(new Locale("zh", "TW", "Hant"), LocalizationHandler.parseLocale("zh_Hant_TW"));
    }

    private List<Object> call(DartExecutor executor, Map<String, Object> args) {
        return invoke(executor, "flutter/localization", "Localization.getStringResource", args);
    }

    /** Sends [argument] to a pigeon channel of the cast service and decodes the reply. */
    @SuppressWarnings("unchecked")
    private List<Object> pigeon(String method, Object argument) {
        MessageCodec<Object> codec = CastServiceApiSetup.getCodec();
        List<Object> reply = new ArrayList<>();
        dart.sendFromDart("dev.flutter.pigeon.ch_cast.ObroRioServiceApi." + method,
                codec.encodeMessage(new ArrayList<>(Collections.singletonList(argument))),
                answer -> reply.addAll((List<Object>) codec.decodeMessage(answer)));
        return reply;
    }

    private List<Object> invoke(String channel, String method, Object arguments) {
        return invoke(dart, channel, method, arguments);
    }

    /** Calls a method channel as Dart does: the result envelope, or null when not implemented. */
    private static List<Object> invoke(DartExecutor executor, String channel, String method, Object arguments) {
        List<List<Object>> result = new ArrayList<>();
        executor.sendFromDart(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)),
                reply -> result.add(reply == null ? null : StandardMethodCodec.INSTANCE.decodeEnvelope(reply)));
        return result.get(0);
    }

    /** What the app sends on an event channel, each as its decoded envelope. */
    private List<Object> listen(String channel) {
        List<Object> heard = new ArrayList<>();
        dart.setDartMessageHandler(channel, (message, reply) -> heard.add(
                message == null ? "end" : StandardMethodCodec.INSTANCE.decodeEnvelope((ByteBuffer) message)));
        return heard;
    }
}

// Stand-in for Flutter's embedding: the "flutter/localization" channel (see
// ../dart/DartExecutor.java). Dart asks "Localization.getStringResource" with a map of "key" and
// "locale"; the app sends "setLocale" with language, country, script and variant per locale.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalizationChannel {
    public static final String NAME = "flutter/localization";
    private final MethodChannel channel;
    private LocalizationMessageHandler handler;

    public LocalizationChannel(DartExecutor dartExecutor) {
        // Uses the standard method codec here; Flutter's localization channel encodes its calls as
        // JSON.
        channel = new MethodChannel(dartExecutor, NAME);
        channel.setMethodCallHandler((call, result) -> {
            if (handler != null && call.method.equals("Localization.getStringResource")) {
                result.success(handler.getStringResource(call.argument("key"), call.argument("locale")));
            } else {
                result.notImplemented();
            }
        });
    }

    public void setLocalizationMessageHandler(LocalizationMessageHandler handler) {
        this.handler = handler;
    }

    public void sendLocales(List<Locale> locales) {
        List<String> data = new ArrayList<>();
        for (Locale locale : locales) {
            data.add(locale.getLanguage());
            data.add(locale.getCountry());
            data.add(locale.getScript());
            data.add(locale.getVariant());
        }
        channel.invokeMethod("setLocale", data);
    }

    public interface LocalizationMessageHandler {
        String getStringResource(String key, String locale);
    }
}

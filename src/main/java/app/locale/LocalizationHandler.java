/*
 * Serves string-resource lookups for the Flutter localization channel and picks an app locale from
 * the device's preferred locales. The constructor registers stringResolver, which finds strings by
 * resource name, optionally under a locale built by parseLocale. resolveLocale matches a supported
 * list against the system locales with a strategy chosen by API level. onConfigurationChanged
 * sends new system locales back over the same channel.
 */
package app.locale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import io.flutter.embedding.engine.systemchannels.LocalizationChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalizationHandler {
  private final LocalizationChannel channel;
  private final Context context;

  public LocalizationHandler(final Context context, final LocalizationChannel channel) {
    this.context = context;
    this.channel = channel;
    // stringResolver is a field initializer, so it is built before the constructor body runs and
    // is never registered as null.
    channel.setLocalizationMessageHandler(stringResolver);
  }

  // this returns us the locale string from strings.xml given its name and locale
  @SuppressLint({"AppBundleLocaleChanges", "DiscouragedApi"})
  final LocalizationChannel.LocalizationMessageHandler stringResolver = new LocalizationChannel.LocalizationMessageHandler() {
    @Override
    public String getStringResource(String key, String localeString) {
      // Without a locale string the given context is used as is; otherwise a copy of its
      // configuration with only the locale swapped yields a context whose resources resolve in
      // that locale.
      Context tempContext = context;
      if (localeString != null) {
        Locale locale = parseLocale(localeString);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        tempContext = context.createConfigurationContext(config);
      }
      final String packageName = context.getPackageName();
      // getIdentifier returns 0 for an unknown name, and that case reaches the channel as null.
      int resId = tempContext.getResources().getIdentifier(key, "string", packageName);
      if (resId != 0) {
        return tempContext.getResources().getString(resId);
      }
      return null;
    }
  };

  /**
   * Splits a locale string such as zh-Hant-TW into its language, script and region parts.
   */
  public static Locale parseLocale(String localeString) {
    // Underscores become hyphens, so zh_Hant_TW parses like zh-Hant-TW: language zh, script Hant,
    // and region TW at index 2. en-US has no four-letter second part, so its region is read from
    // index 1; a region must be 2 or 3 characters or it stays empty.
    final String[] localeComponents = localeString.replace('_', '-').split("-", -1);
    final String language = localeComponents[0];
    String script = "";
    String region = "";

    if (localeComponents.length > 1 && localeComponents[1].length() == 4) {
      script = localeComponents[1];
    }

    final int regionIndex = (script.isEmpty()) ? 1 : 2;
    if (localeComponents.length > regionIndex
        && localeComponents[regionIndex].length() >= 2
        && localeComponents[regionIndex].length() <= 3) {
      region = localeComponents[regionIndex];
    }

    return new Locale(language, region, script);
  }

  /**
   * Locale resolution for application.
   */
  public Locale resolveLocale(List<Locale> supportedLocales) {
    // Null or empty input yields null; otherwise, when nothing matches, each branch falls back to
    // the first supported locale.
    if (supportedLocales == null || supportedLocales.isEmpty()) {
      return null;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // For each system locale, in preference order, three ranges are added: the full tag, the
      // bare language, and the language with any subtags, e.g. zh-Hant-TW, zh, zh-*. Locale.lookup
      // tries ranges in list order, so all of a preferred locale's ranges come before the next
      // locale's.
      List<Locale.LanguageRange> ranges = new ArrayList<>();
      LocaleList systemUsersLanguageLocales = context.getResources().getConfiguration().getLocales();
      for (int i = 0, count = systemUsersLanguageLocales.size(); i < count; i += 1) {
        Locale systemLocale = systemUsersLanguageLocales.get(i);

        String fullTag = systemLocale.getLanguage();

        if (!systemLocale.getScript().isEmpty()) {
          fullTag += "-" + systemLocale.getScript();
        }

        if (!systemLocale.getCountry().isEmpty()) {
          fullTag += "-" + systemLocale.getCountry();
        }

        ranges.add(new Locale.LanguageRange(fullTag));
        ranges.add(new Locale.LanguageRange(systemLocale.getLanguage()));
        // Add fallback script
        ranges.add(new Locale.LanguageRange(systemLocale.getLanguage() + "-*"));
      }

      Locale result = Locale.lookup(ranges, supportedLocales);

      if (result != null) {
        return result;
      }

      return supportedLocales.get(0);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Below API 26, each system locale runs three passes before the next one is tried: an exact
      // match, then a supported locale whose whole tag is only the language, then any with the
      // same language. So fr-CA takes fr over fr-FR if both are supported.
      LocaleList systemUsersLanguageLocales = context.getResources().getConfiguration().getLocales();
      for (int i = 0, count = systemUsersLanguageLocales.size(); i < count; i += 1) {
        Locale systemLocale = systemUsersLanguageLocales.get(i);
        // Match exactly
        for (Locale supportedLocale : supportedLocales) {
          if (systemLocale.equals(supportedLocale)) {
            return supportedLocale;
          }
        }
        // Match a supported locale whose tag is only the language
        for (Locale supportedLocale : supportedLocales) {
          if (systemLocale.getLanguage().equals(supportedLocale.toLanguageTag())) {
            return supportedLocale;
          }
        }
        // Match ISO639-1
        for (Locale supportedLocale : supportedLocales) {
          if (systemLocale
              .getLanguage()
              .equals(supportedLocale.getLanguage())) {
            return supportedLocale;
          }
        }
      }

      return supportedLocales.get(0);
    } else {
      // Below API 24 there is only one configuration locale. Its language is compared with
      // toString, which is the bare code, such as fr, only for a language-only locale.
      Locale systemUsersLanguageLocale = context.getResources().getConfiguration().locale;

      if (systemUsersLanguageLocale != null) {
        // Match exactly
        for (Locale supportedLocale : supportedLocales) {
          if (systemUsersLanguageLocale.equals(supportedLocale)) {
            return supportedLocale;
          }
        }
        // Match ISO 639-1
        for (Locale supportedLocale : supportedLocales) {
          if (systemUsersLanguageLocale
              .getLanguage()
              .equals(supportedLocale.toString())) {
            return supportedLocale;
          }
        }
      }

      return supportedLocales.get(0);
    }
  }

  public void onConfigurationChanged(Configuration newConfig) {
    // Locales keep their configured order, so the user's first choice is sent first.
    List<Locale> locales = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      LocaleList systemUsersLanguageLocales = newConfig.getLocales();
      for (int i = 0, count = systemUsersLanguageLocales.size(); i < count; i += 1) {
        Locale systemLocal = systemUsersLanguageLocales.get(i);
        locales.add(systemLocal);
      }
    } else {
      Locale systemUsersLanguageLocale = newConfig.locale;
      locales.add(systemUsersLanguageLocale);
    }
    channel.sendLocales(locales);
  }
}

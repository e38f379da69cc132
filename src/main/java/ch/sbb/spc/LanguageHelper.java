package ch.sbb.spc;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Helper class to get the language
 */
final class LanguageHelper {

  /**
   * Private constructor for utility class
   */
  private LanguageHelper() {
  }

  /**
   * Supported languages
   */
  private static String[] languages = {"de", "fr", "it", "en"};
  private static String defaultLanguage = "de";

  /**
   * Tool to determine the supported language.
   *
   * @return The current set language code of the system. If the language is not supported
   * the default language is returned.
   */
  public static String getLanguage() {

    // handling system languages
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // The user's locales are tried in preference order, so the first supported language wins
      // over the order of the languages array.
      final LocaleList localeList = LocaleList.getDefault();
      for (int i = 0; i < localeList.size(); i++) {
        final Locale locale = localeList.get(i);
        for (String l : languages) {
          Locale tmp = new Locale(l);
          // Only the language is compared, so a regional variant such as de-CH still gives "de".
          if (locale.getLanguage().equals(tmp.getLanguage())) {
            return l;
          }
        }
      }

    } else {
      // Before N only the single system locale is available.
      final Resources resources = Resources.getSystem();
      Configuration configuration = resources.getConfiguration();
      final Locale locale = configuration.locale;
      for (String l : languages) {
        Locale tmp = new Locale(l);
        if (locale.getLanguage().equals(tmp.getLanguage())) {
          return l;
        }
      }
    }
    // Reached when none of the locales uses a supported language.
    return defaultLanguage;
  }

}

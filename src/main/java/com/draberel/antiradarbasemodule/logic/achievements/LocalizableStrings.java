/*
 * Picks localized text from a language-code map. It tries the requested code first, then English,
 * then Russian, and returns null when none of the three is present.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import java.util.Locale;
import java.util.Map;

public class LocalizableStrings {
    public static String stringForLanguageCode(Map<String, String> dictionary, String languageCode) {
        String result = dictionary.get(languageCode);
        if (result != null) {
            return result;
        }

        result = dictionary.get("en");
        if (result != null) {
            return result;
        }

        result = dictionary.get("ru");
        return result;
    }

    public static String currentLocaleString(Map<String, String> dictionary) {
        // getLanguage returns a lowercase code such as "de", so map keys must use that form. With
        // "de" absent but "en" present, the English text is returned.
        Locale locale = Locale.getDefault();
        String languageCode = locale.getLanguage();
        return stringForLanguageCode(dictionary, languageCode);
    }
}

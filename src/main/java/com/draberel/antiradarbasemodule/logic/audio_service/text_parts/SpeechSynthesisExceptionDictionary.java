/*
 * Holds per-language lists of respellings and applies them to a string, for example splitting
 * joined words or writing Latin names in Cyrillic. defaultDictionary builds a single list, for
 * "ru". StringGenerator applies a dictionary part by part when it is asked for a speech string.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.text_parts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpeechSynthesisExceptionDictionary {

    // Ключом является код языка, для которого предназначен словарь
    private HashMap<String, ArrayList<SpeechSynthesisExceptionEntry>> entries;

    public SpeechSynthesisExceptionDictionary(HashMap<String, ArrayList<SpeechSynthesisExceptionEntry>> entries) {
        // The map is stored as passed, without a copy, so later changes the caller makes to it
        // show here.
        this.entries = entries;
    }

    public static SpeechSynthesisExceptionDictionary defaultDictionary() {
        ArrayList<SpeechSynthesisExceptionEntry> entriesList = new ArrayList<>();

        // Entries are applied in this order, and each replacement is plain text, not a pattern.
        entriesList.add(new SpeechSynthesisExceptionEntry("видеоконтроль", "видео контроль"));
        entriesList.add(new SpeechSynthesisExceptionEntry("Автоураган", "Авто Ураган"));
        entriesList.add(new SpeechSynthesisExceptionEntry("АвтоПатруль", "Авто Патруль"));
        entriesList.add(new SpeechSynthesisExceptionEntry("MultaRadar", "Мульта Радар"));
        entriesList.add(new SpeechSynthesisExceptionEntry("TRAFFIPAX", "Трафи Пакс"));
        entriesList.add(new SpeechSynthesisExceptionEntry("Mesta", "Мэста"));
        entriesList.add(new SpeechSynthesisExceptionEntry("Road Scan", "Road Скан"));
        entriesList.add(new SpeechSynthesisExceptionEntry("Keon-A", "Кеон-А"));
        entriesList.add(new SpeechSynthesisExceptionEntry("Интегра", "Интэгра"));

        HashMap<String, ArrayList<SpeechSynthesisExceptionEntry>> entries = new HashMap<>();

        entries.put("ru", entriesList);
        SpeechSynthesisExceptionDictionary dictionary = new SpeechSynthesisExceptionDictionary(entries);

        return dictionary;
    }

    /**
     * Returns the stored map itself; changing it changes what later replacements use.
     */
    public HashMap<String, ArrayList<SpeechSynthesisExceptionEntry>> getEntries() {
        return entries;
    }

    /**
     * Every matching entry is applied in list order, to every occurrence. For example,
     * "видеоконтроль и Автоураган" becomes "видео контроль и Авто Ураган". Matching is
     * case-sensitive. A language code without
     * entries throws NullPointerException here.
     */
    public String stringByReplacingExceptionsInString(String string, String languageCode) {
        List<SpeechSynthesisExceptionEntry> languageEntries = entries.get(languageCode);

        for (SpeechSynthesisExceptionEntry entry: languageEntries) {
            // The contains check only skips entries that would change nothing; replace would leave
            // the string as it is anyway.
            if (string.contains(entry.getValue())) {
                string = string.replace(entry.getValue(), entry.getReplacement());
            }
        }

        return string;
    }
}

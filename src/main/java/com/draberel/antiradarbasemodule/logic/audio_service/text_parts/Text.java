/*
 * Builds a danger message as an ordered list of parts and keeps it alongside a language code,
 * which defaults to ru. Both construct methods clear the list first, so a Text holds only its most
 * recent construction, and getParts returns that same list for renderers to walk. Danger names get
 * a new dictionary phrase source for each lookup, keyed by the type value. All other phrases in
 * one constructForDanger call share a single bundle source.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.text_parts;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.audio_service.danger_text_construction.DangerTextContext;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerFlag;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.danger_info.DangerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A danger message as a list of parts, rendered by StringGenerator for the screen or by a speech
 * synthesizer as sound files. Danger names come from DictionaryTextPartPhraseSource (speech keys
 * danger_<type value>_Name, danger_<type value>_NameWithSpeedLimit); the other phrases are string
 * resources named by their key (text_next, text_in, text_meters, possible_*, danger_flag_short_*)
 * or the camera model itself.
 */
public class Text {
    private static final String DEFAULT_LANGUAGE_CODE = "ru";
    /**
     * Indexed by the gender that DangerInfo reports: 0 selects possible_female, 1 possible_male, 2
     * possible_many and 3 possible_other.
     */
    private static final String[] POSSIBLE_KEYS = {"possible_female", "possible_male", "possible_many", "possible_other"};

    private String languageCode;
    private List<TextPart> parts = new ArrayList<>();

    public Text() {
        this(DEFAULT_LANGUAGE_CODE);
    }

    public Text(String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * Always uses the default ru language code, never a caller's.
     */
    public static Text textWithDangerType(DangerType type) {
        Text text = new Text();
        text.constructForDangerType(type);
        return text;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public List<TextPart> getParts() {
        return parts;
    }

    public void constructForDangerType(DangerType type) {
        // Clearing keeps repeated constructions from appending to earlier parts.
        parts.clear();
        parts.add(TextPart.phrase(dangerPhraseSource(type), "Name"));
    }

    /**
     * Audio: [next] [possible] name [speed limit], flags and camera model on the first
     * announcement, then the distance rounded to 100 m unless it is the final one. Screen: [possible]
     * name, flags, camera model. Alert: [possible] name.
     */
    public void constructForDanger(Danger danger, double distance, DangerTextContext context) {
        parts.clear();
        // Reads from the AntiRadarSystem singleton, so that system must already be set up.
        DangerInfo dangerInfo = AntiRadarSystem.getInstance().getDangerInfo();
        DangerType type = danger.getType();
        TextPartPhraseSource bundle = new BundleTextPartPhraseSource();
        boolean audio = context.getMessageType() == DangerTextContext.MessageType.Audio;
        DangerTextContext.AudioMessagePhase phase = context.getAudioMessagePhase();

        if (audio && context.isNextDanger()) {
            parts.add(TextPart.phrase(bundle, "text_next"));
            parts.add(TextPart.separator(TextPart.SeparatorType.Space));
        }

        // Applies to every message type. A null gender, or one outside 0..3, drops the "possible"
        // prefix without any error.
        if (context.isAddConfirmationStatus() && !danger.isConfirmed()) {
            Integer gender = dangerInfo.getDangerGender(type);
            if (gender != null && gender >= 0 && gender < POSSIBLE_KEYS.length) {
                parts.add(TextPart.phrase(bundle, POSSIBLE_KEYS[gender]));
                parts.add(TextPart.separator(TextPart.SeparatorType.Space));
            }
        }

        // Only a positive limit is spoken. For example, a limit of 60 gives NameWithSpeedLimit, a
        // space and the number 60. Screen and alert texts always use the plain Name, even when a
        // limit exists.
        int speedLimit = danger.currentSpeedLimit();
        if (audio && speedLimit > 0 && dangerInfo.shouldSpeakLimitForDangerType(type)) {
            parts.add(TextPart.phrase(dangerPhraseSource(type), "NameWithSpeedLimit"));
            parts.add(TextPart.separator(TextPart.SeparatorType.Space));
            parts.add(TextPart.number(speedLimit));
        } else {
            parts.add(TextPart.phrase(dangerPhraseSource(type), "Name"));
        }

        // Screens always get details, audio gets them only in the Initial phase, and alerts never
        // do.
        boolean details = context.getMessageType() == DangerTextContext.MessageType.Screen
                || (audio && phase == DangerTextContext.AudioMessagePhase.Initial);
        if (details) {
            // Flags follow the enum's declaration order, and each one is preceded by a comma.
            for (DangerFlag flag : DangerFlag.values()) {
                if (danger.hasFlag(flag)) {
                    parts.add(TextPart.separator(TextPart.SeparatorType.Comma));
                    parts.add(TextPart.phrase(bundle, "danger_flag_short_" + flag.getId()));
                }
            }
            if (context.isUseCameraModel() && danger.getCameraModel().length() > 0) {
                parts.add(TextPart.separator(TextPart.SeparatorType.Comma));
                // The model string is used as the key itself. With no matching string resource,
                // stringForKey returns the model unchanged.
                parts.add(TextPart.phrase(bundle, danger.getCameraModel()));
            }
        }

        // Rounds to the nearest 100 m with halves going up: 1249 becomes 1200, 1250 becomes 1300,
        // and anything under 50 becomes 0. A result of 0 or below omits the whole distance phrase.
        long roundedDistance = Math.round(distance / 100.0) * 100;
        if (audio && context.isSpeakDistance() && phase != DangerTextContext.AudioMessagePhase.Final && roundedDistance > 0) {
            parts.add(TextPart.separator(TextPart.SeparatorType.Comma));
            parts.add(TextPart.phrase(bundle, "text_in"));
            parts.add(TextPart.separator(TextPart.SeparatorType.Space));
            parts.add(TextPart.number(roundedDistance));
            parts.add(TextPart.separator(TextPart.SeparatorType.Space));
            parts.add(TextPart.phrase(bundle, "text_meters"));
        }
    }

    private static TextPartPhraseSource dangerPhraseSource(DangerType type) {
        // A type value v gives the prefix danger_v_, so the Name key becomes the speech key
        // danger_v_Name.
        return new DictionaryTextPartPhraseSource("danger_" + type.getValue() + "_", type);
    }
}

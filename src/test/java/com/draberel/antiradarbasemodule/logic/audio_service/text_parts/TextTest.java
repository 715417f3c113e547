/*
 * Checks how Text builds the spoken warning for a static camera with a 60 limit, a flag and a
 * model, using an audio DangerTextContext. The first build asks for distance, model and
 * confirmation status. The second reuses the same Text after the context is set to the final phase
 * and to the next danger, and expects only the name and the limit. describe flattens the parts
 * into one string: separators by their type name, other parts by their speech-synthesis key.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.text_parts;

import static org.junit.Assert.assertEquals;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.audio_service.danger_text_construction.DangerTextContext;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.danger.DangerFlag;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The spoken text of a warning: its parts, named as the speech files are. */
@RunWith(ProcessPerTestRunner.class)
public class TextTest {
    @Test
    public void aCameraWithALimitIsAnnouncedWithLimitFlagModelAndDistanceFirstThenByLimitOnly() {
        AntiRadarSystem.getInstance().init();
        Danger camera = new Danger(DangerType.StaticCamera, new Coord(55.75, 37.61), DangerDirectionType.All, 0);
        camera.setSpeedLimit(60);
        camera.setFlag(DangerFlag.CrosswalkControl);
        camera.setCameraModel("Mesta");
        DangerTextContext context = new DangerTextContext();
        context.setMessageType(DangerTextContext.MessageType.Audio);
        context.setSpeakDistance(true);
        context.setUseCameraModel(true);
        context.setAddConfirmationStatus(true);

        Text text = new Text();
        // The danger is 440 m away and is announced as "400" metres.
        text.constructForDanger(camera, 440, context);
        assertEquals("danger_1_NameWithSpeedLimit Space 60 Comma danger_flag_short_CrosswalkControl Comma Mesta"
                + " Comma text_in Space 400 Space text_meters", describe(text));

        // The context keeps its earlier settings; only the phase and the next-danger mark change.
        context.setAudioMessagePhase(DangerTextContext.AudioMessagePhase.Final);
        context.setNextDanger(true);
        text.constructForDanger(camera, 240, context);
        // The result has none of the first build's parts, so constructForDanger replaces the parts
        // of the reused Text instead of adding to them. Flag, model and distance are left out even
        // though the context still asks for them.
        assertEquals("text_next Space danger_1_NameWithSpeedLimit Space 60", describe(text));
    }

    private static String describe(Text text) {
        StringBuilder result = new StringBuilder();
        for (TextPart part : text.getParts()) {
            // A space goes before every part except the first.
            result.append(result.length() > 0 ? " " : "");
            result.append(part.getType() == TextPart.Type.Separator ? part.getSeparatorType().name() : part.speechSynthesisKey());
        }
        return result.toString();
    }
}

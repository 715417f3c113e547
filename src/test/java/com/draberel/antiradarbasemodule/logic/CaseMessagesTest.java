package com.draberel.antiradarbasemodule.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Host;
import com.draberel.omnidesk.OmniDesk;
import com.draberel.omnidesk.chat.OmniMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new reply of the support desk is shown on the radar screen, once, under its title. */
@RunWith(ProcessPerTestRunner.class)
public class CaseMessagesTest {

    @Test
    public void newSupportReplyIsShownOnceAtTheStart() throws Exception {
        String reply = "Thanks, the camera is fixed " + System.nanoTime();
        OmniDesk.getInstance().addMessage(Account.getInstance().getDeviceID(), new OmniMessage("My camera is wrong", true));
        OmniDesk.getInstance().addMessage(Account.getInstance().getDeviceID(), new OmniMessage("<p>" + reply.replace("fixed", "<b>fixed</b>") + "</p>", false));
        Host host = Host.start();
        // Under its title, the HTML shown as the support chat shows it: without its tags.
        String title = RuntimeEnvironment.getApplication().getString(R.string.main_support_reply_title);
        AppStart.until(host, () -> host.status().contains("dialog: " + title + " | " + reply));
        host.dialog("positive");
        assertFalse(AntiRadarSystem.getInstance().isNewMessageArrived());

        // Seen: the next start of the radar screen shows no reply.
        AntiRadarSystem.getInstance().loadCaseMessages();
        host.wait(500);
        assertTrue(host.dialog() == null || !host.status().contains(reply));
        assertEquals(2, AntiRadarSystem.getInstance().getSettings().getSharedPreferences().getInt("OmniSeenMessagesCount", 0));
    }

    /** The radar screen created anew (the dark theme switched) leaves no old screen to take a later reply: it is shown on the new one. */
    @Test
    public void aReplyAfterTheScreenWasCreatedAnewIsShownOnTheNewScreen() throws Exception {
        Host host = AppStart.active();
        host.recreate();
        String reply = "The camera is moved " + System.nanoTime();
        host.reply(reply);
        // The next start loads the reply, the one after shows it.
        host.home();
        host.launch();
        host.wait(500);
        host.home();
        host.launch();
        AppStart.until(host, () -> host.status().contains(reply));
    }
}

// Stand-in for the client of the Omnidesk support desk, where support answers the user's cases.
// The desk is out of reach here, so this one keeps the cases in memory: the desk's side (a test or
// the run script) adds messages with addMessage, and the app reads them with loadCaseMessages.
package com.draberel.omnidesk;

import com.draberel.omnidesk.chat.OmniMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OmniDesk {

    public interface CaseMessagesCallback {
        void onCaseMessages(List<OmniMessage> messages);
    }

    private static final OmniDesk instance = new OmniDesk();

    private final Map<String, List<OmniMessage>> cases = new HashMap<>();

    public static OmniDesk getInstance() {
        return instance;
    }

    /**
     * The messages of the user's case, oldest first, delivered on a background thread as the desk
     * answers over the network.
     */
    public void loadCaseMessages(final String userId, final CaseMessagesCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<OmniMessage> messages;
                synchronized (cases) {
                    List<OmniMessage> caseMessages = cases.get(userId);
                    messages = caseMessages == null ? new ArrayList<OmniMessage>() : new ArrayList<>(caseMessages);
                }
                callback.onCaseMessages(messages);
            }
        }, "OmniDesk").start();
    }

    public void addMessage(String userId, OmniMessage message) {
        synchronized (cases) {
            List<OmniMessage> caseMessages = cases.get(userId);
            if (caseMessages == null) {
                caseMessages = new ArrayList<>();
                cases.put(userId, caseMessages);
            }
            caseMessages.add(message);
        }
    }
}

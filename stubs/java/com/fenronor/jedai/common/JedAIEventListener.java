// Stand-in for the JedAI activity SDK's listener (the SDK is not served).
package com.fenronor.jedai.common;

public interface JedAIEventListener {
    void onEvent(JedAIEvent event);
}

/*
 * Selects the develop or production triple of Base64-encoded values and decodes them into
 * per-instance strings, read back by index: 0 app id, 1 client key, 2 server URL.
 */
package com.draberel.antiradarbasemodule;

import com.draberel.android_tools.Base64Tools;

public class ParseConfig {
    public static final boolean RETRY_ON_CONNECTION_FAILURE = false;
    public static final int TIMEOUT = 30;

    private static final String[] productionParseConfig = new String[] {"", "", ""};

    private static final String[] developParseConfig = new String[] {"", "", ""};

    private String[] parseConfig;

    public ParseConfig(boolean develop) {
        // Cloned so decoding overwrites the copy and the shared static arrays stay encoded for
        // later instances.
        parseConfig = (develop ? developParseConfig : productionParseConfig).clone();
        for (int i = 0; i < parseConfig.length; i++) {
            parseConfig[i] = Base64Tools.decode(parseConfig[i]);
        }
    }

    public String getAppId() {
        return parseConfig[0];
    }

    public String getClientKey() {
        return parseConfig[1];
    }

    public String getServerUrl() {
        return parseConfig[2];
    }
}

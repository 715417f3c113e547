/*
 * Callback-based contract the manager uses to upload one pending speed-limit record and to fetch
 * every stored value for the current account.
 */
package com.draberel.antiradarbasemodule.logic.user_danger_speed_limit;

import java.util.Map;

public interface AccountDangerSpeedLimitClient {

    interface SaveHandler {
        void onHandle(Integer value, Object error);
    }

    interface GetValuesHandler {
        void onHandle(Map<String, Integer> valueDictionary, Object error);
    }

    void saveRecord(AccountDangerSpeedLimitRecord record, String dangerIdentifier, SaveHandler handler);

    void getValuesWithHandler(GetValuesHandler handler);
}

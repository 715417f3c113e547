/*
 * Receives notices that user dangers changed or that danger data finished loading.
 */
package com.draberel.antiradarbasemodule.logic.database;

import java.util.Map;

public interface DangersDataSourceDelegate {
    void onUserDangersUpdated(Map<String, Object> changes);
    void onDangersLoaded();
}

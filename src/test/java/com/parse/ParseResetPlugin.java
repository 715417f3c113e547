package com.parse;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Android starts the Application once per process; Robolectric starts it once per test in one JVM. Before each
 * test's Application starts, this drops what Parse keeps per process (its controllers, among them the registered
 * sign-in callbacks), as a new process would.
 */
public class ParseResetPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ParseCorePlugins.getInstance().reset();
        // A new process has no uncaught-exception handler yet (CrashApp chains to the one it finds).
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}

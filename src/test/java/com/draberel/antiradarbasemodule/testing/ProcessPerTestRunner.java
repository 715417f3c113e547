package com.draberel.antiradarbasemodule.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Runs each test in a new sandbox: the app's classes load afresh, as in a new process, so the
 * Application from the manifest starts once per process as on Android.
 */
public class ProcessPerTestRunner extends RobolectricTestRunner {
    public ProcessPerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    private FrameworkMethod lastMethod;

    @Override
    protected AndroidSandbox getSandbox(FrameworkMethod method) {
        if (method.equals(lastMethod)) {
            return super.getSandbox(method);
        }
        lastMethod = method;
        Object manager = ReflectionHelpers.getField(this, "sandboxManager");
        Map<?, AndroidSandbox> sandboxes = ReflectionHelpers.getField(manager, "sandboxesByKey");
        synchronized (manager) {
            for (AndroidSandbox sandbox : sandboxes.values()) {
                sandbox.shutdown();
            }
            sandboxes.clear();
        }
        return super.getSandbox(method);
    }
}

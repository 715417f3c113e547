package com.draberel.android_tools;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** R.java of android_tools compiles as given: its ids must name the app's resources (res/values/public.xml). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RTest {
    @Test
    public void givenIdsNameTheResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("app_name", app.getResources().getResourceEntryName(R.string.app_name));
        assertEquals(app.getString(com.draberel.antiradarbasemodule.R.string.app_name), app.getString(R.string.app_name));
    }
}

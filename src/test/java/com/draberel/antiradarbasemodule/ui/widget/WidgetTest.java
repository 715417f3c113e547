package com.draberel.antiradarbasemodule.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.testing.Drive;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;

/** Home-screen widgets: the service state on the icon, a tap toggling the service. */
@RunWith(ProcessPerTestRunner.class)
public class WidgetTest {

    @Test
    public void widgetShowsTheServiceStateAndATapTogglesIt() throws Exception {
        Drive drive = Drive.start(false);
        drive.host.widgets();
        assertEquals(R.drawable.widget_notext_active, icon(drive, "Widget", R.id.imageViewWidget));

        // A tap on the widget stops the service; both widgets show it.
        drive.host.tapWidget("Widget");
        drive.host.wait(500);
        assertFalse(AntiRadarSystem.getInstance().isServiceRunning());
        assertEquals(R.drawable.widget_notext_not_active, icon(drive, "Widget", R.id.imageViewWidget));
        assertEquals(R.drawable.widget_notext_not_active, icon(drive, "widget_notext", R.id.imageViewWidgetNoText));

        // A tap on the other one starts it again; the icons change with the app's state, once it is active.
        drive.host.tapWidget("widget_notext");
        for (int i = 0; i < 100 && icon(drive, "widget_notext", R.id.imageViewWidgetNoText) != R.drawable.widget_notext_active; i++) {
            drive.host.wait(100);
        }
        assertTrue(AntiRadarSystem.getInstance().isServiceRunning());
        assertEquals(R.drawable.widget_notext_active, icon(drive, "widget_notext", R.id.imageViewWidgetNoText));
    }

    private static int icon(Drive drive, String widget, int imageId) {
        return shadowOf(((ImageView) drive.host.widget(widget).findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }
}

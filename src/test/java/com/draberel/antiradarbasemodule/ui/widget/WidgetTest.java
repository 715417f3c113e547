package com.draberel.antiradarbasemodule.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.ImageView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.testing.Drive;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Home-screen widgets: the service state on the icon, a tap toggling the service. */
@RunWith(ProcessPerTestRunner.class)
public class WidgetTest {

    @Test
    public void widgetShowsTheServiceStateAndATapTogglesIt() throws Exception {
        Drive drive = Drive.start(false);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int widget = widgets.createWidget(Widget.class, R.layout.widget);
        int noText = widgets.createWidget(widget_notext.class, R.layout.widget_notext);
        assertEquals(R.drawable.widget_notext_active, icon(widgets, widget, R.id.imageViewWidget));

        // A tap on the widget stops the service; both widgets show it.
        widgets.getViewFor(widget).findViewById(R.id.widgetView).performClick();
        drive.host.wait(500);
        assertFalse(AntiRadarSystem.getInstance().isServiceRunning());
        assertEquals(R.drawable.widget_notext_not_active, icon(widgets, widget, R.id.imageViewWidget));
        assertEquals(R.drawable.widget_notext_not_active, icon(widgets, noText, R.id.imageViewWidgetNoText));

        // A tap on the other one starts it again.
        widgets.getViewFor(noText).findViewById(R.id.widgetViewNoText).performClick();
        for (int i = 0; i < 100 && !AntiRadarSystem.getInstance().isServiceRunning(); i++) {
            drive.host.wait(100);
        }
        assertTrue(AntiRadarSystem.getInstance().isServiceRunning());
        assertEquals(R.drawable.widget_notext_active, icon(widgets, noText, R.id.imageViewWidgetNoText));
    }

    private static int icon(ShadowAppWidgetManager widgets, int widget, int imageId) {
        return shadowOf(((ImageView) widgets.getViewFor(widget).findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }
}

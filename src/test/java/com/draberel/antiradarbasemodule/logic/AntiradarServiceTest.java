package com.draberel.antiradarbasemodule.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.testing.Drive;
import com.draberel.antiradarbasemodule.ui.activity.FullScreenWidgetActivity;
import com.draberel.antiradarbasemodule.ui.activity.add_danger.AddDangerActivity;
import com.draberel.antiradarbasemodule.ui.views.BackgroundAddDangerView;
import com.draberel.antiradarbasemodule.ui.views.BackgroundView;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** Background mode: the danger window over other apps, the floating add-danger button, the lock-screen card. */
@RunWith(ProcessPerTestRunner.class)
public class AntiradarServiceTest {

    @Test
    public void inTheBackgroundTheServiceShowsItsOverlaysAndTheLockScreenCard() throws Exception {
        Drive drive = Drive.start(false);
        AntiRadarSystem.getInstance().getSettings().getSharedPreferences().edit()
                .putBoolean("LocalNotificationsEnabled", true).putBoolean("BackgroundModeFlowingButton", true)
                .putBoolean("showOnLockScreen", true).commit();
        Context app = RuntimeEnvironment.getApplication();
        home(drive);
        assertEquals(1, count(BackgroundAddDangerView.class));

        // A danger comes near: its window over other apps.
        drive.along(37.603, 37.607, 60, 6);
        assertEquals(1, count(BackgroundView.class));
        // Below the limit, on its normal background, which keeps its white text readable over any app.
        assertEquals(app.getDrawable(R.drawable.background_view_drawable).getConstantState(), overlay(BackgroundView.class).getBackground().getConstantState());
        // A tap on the floating button opens the add-danger screen while driving.
        View button = overlay(BackgroundAddDangerView.class);
        long time = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        drive.host.wait(400);
        assertTrue(drive.host.top() instanceof AddDangerActivity);
        drive.host.back();
        home(drive);

        // The next one with the screen locked: the card on the lock screen.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        drive.along(37.6115, 37.616, 60, 5);
        for (int i = 0; i < 5 && !(drive.host.top() instanceof FullScreenWidgetActivity); i++) {
            drive.along(37.6165 + i * 0.0005, 37.6167 + i * 0.0005, 60, 2);
        }
        assertTrue(drive.host.top() instanceof FullScreenWidgetActivity);
    }

    /** The home button: the app's screen on top goes to the background. */
    private static void home(Drive drive) throws InterruptedException {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(drive.host.top());
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(drive.host.top());
        drive.host.wait(700);
    }

    /** The views the app has added to the screen's window manager. */
    private static List<View> overlays() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    private static View overlay(Class<?> type) {
        View found = null;
        for (View view : overlays()) {
            found = type.isInstance(view) ? view : found;
        }
        return found;
    }

    private static int count(Class<?> type) {
        int count = 0;
        for (View view : overlays()) {
            count += type.isInstance(view) ? 1 : 0;
        }
        return count;
    }
}

package com.draberel.antiradarbasemodule.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.ui.widget.Widget;
import com.draberel.antiradarbasemodule.ui.widget.widget_notext;
import com.draberel.omnidesk.OmniDesk;
import com.draberel.omnidesk.chat.OmniMessage;
import com.fenronor.jedai.common.JedAIEvent;
import com.fenronor.jedai.common.poi.Point;
import com.fenronor.jedai.core.api.JedAI;
import com.onesignal.OneSignal;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Android's part around the app under Robolectric (which creates the Application from the manifest): it opens the
 * activities and runs the services the app starts, runs its jobs and due alarms, and delivers user and device input.
 * The device has a back camera, plays sounds and records clips; the installer has granted the install-time permissions.
 * <ul>
 * <li>start(): opens the manifest's launcher activity, as the home screen does.</li>
 * <li>top(), dialog(), find(id name): the activity on top, the dialog showing (or null), a view on them.</li>
 * <li>tap(id), touch(x, y), doubleTouch(x, y), hold(x, y), drag(x, y, to x, to y), text(id, text), type(text) (into the dialog), back(),
 * menu(id), row(key) (a settings row or More header), pick(item) (of a list dialog), dialog(positive|negative|neutral): the user,
 * who reaches only views shown and enabled, and touches the dialog when one shows.</li>
 * <li>home(), lock() (the power button), launch() (the app's icon), recreate() (the dark theme switched), open(uri) (a link from outside); overlay(name, id): a tap on a window over other apps (on its view);
 * widgets() (placed on the home screen), widget(name): a tap on one.</li>
 * <li>allow(), deny(): the user's answer to Android's permission request or to the "draw over other apps" screen.</li>
 * <li>gps(lat, lon, km/h, course): a fix with 8 satellites used in it; gps(on), network(on), broadcast(action),
 * bluetooth(connected, name): the device's state.</li>
 * <li>park(lat, lon), push(data), reply(text): the outside sides of the stand-ins (find my car, push, support desk).</li>
 * <li>action(title), notify(title): a button of a shown notification, and pressing it.</li>
 * <li>crash(e): e uncaught on an app thread; the app's System.exit ends its process (screens, services) only.</li>
 * <li>idle(): runs what is due; wait(ms): lets time pass; holdJobs(hold): the job scheduler defers the app's jobs.</li>
 * <li>storage(app, save): the app's storage kept between runs (-Ddata).</li>
 * <li>status(): the activity, new toasts, dialog, permission request or system screen, overlays, widgets and
 * notifications; shot(file): a PNG of the screen.</li>
 * </ul>
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Object, Intent> requests = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Set<View> surfaces = new HashSet<>();
    private final Map<String, Integer> widgets = new LinkedHashMap<>();
    private final Set<BluetoothDevice> paired = new HashSet<>();
    private static volatile boolean ended;
    private static File clip;
    private ShadowActivity starts;
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    private Intent systemScreen;
    private ActivityController<? extends Activity> systemScreenCaller;
    private NetworkInfo network;
    private int startId, toasts, task, tasks;
    private boolean jobsHeld, background;

    /** Android's installer: the manifest's permissions are granted before the app's process starts, but for those the user grants at run time. */
    @Implements(Instrumentation.class)
    public static class Installer extends ShadowInstrumentation {
        @Implementation
        protected void callApplicationOnCreate(Application app) throws PackageManager.NameNotFoundException {
            // BLUETOOTH_CONNECT comes with BLUETOOTH to an app made for Android 9.
            List<String> runtime = Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.SYSTEM_ALERT_WINDOW);
            for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (!runtime.contains(permission)) {
                    shadowOf(app).grantPermissions(permission);
                }
            }
            try {
                storage(app, false);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            app.onCreate();
        }
    }

    /** Android's tasks: the activities opened since the app had none share a task, a singleInstance one has its own. */
    @Implements(Activity.class)
    public static class Task extends ShadowActivity {
        static final Map<Activity, Integer> ids = Collections.synchronizedMap(new WeakHashMap<>());
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected int getTaskId() { return ids.getOrDefault(activity, 0); }
    }

    /** Android's toast: for an app made for Android 9 a text toast has its own view with the text. */
    @Implements(Toast.class)
    public static class Toasts extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            toast.setView(ReflectionHelpers.callStaticMethod(load("android.widget.ToastPresenter"), "getTextToastView",
                    ClassParameter.from(Context.class, context), ClassParameter.from(CharSequence.class, text)));
            return toast;
        }

        @Implementation
        protected static Toast makeText(Context context, int resId, int duration) {
            return makeText(context, context.getText(resId), duration);
        }
    }

    /** The camera device: a session callback without a handler comes on the calling thread's looper. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class CameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** The camera's recording: its file holds a clip from the start, and the metadata reader finds the clip's length in it. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                Files.copy(clip().toPath(), Paths.get(getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
                ShadowMediaMetadataRetriever.addMetadata(Paths.get(getOutputPath()).toRealPath().toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The system's job scheduler, which keeps the work of the enqueued jobs. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Object[]> work = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(new Object[] {job, item});
            return super.enqueue(job, item);
        }
    }

    /** The app's service starts and stops, in the order it makes them (a stop as {null, intent}). */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Services extends ShadowContextImpl {
        static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            calls.add(new Object[] {true, service});
            return super.startService(service);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent name) {
            calls.add(new Object[] {null, name});
            return super.stopService(name);
        }
    }

    /** System.exit from the app ends its process, not the JVM that plays Android. */
    private static class ExitGuard extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                if (frame.getClassName().startsWith("com.draberel.") && !frame.getClassName().startsWith(Host.class.getPackage().getName())) {
                    ended = true;
                    throw new SecurityException("the app's process ends with " + status);
                }
            }
        }
    }

    /**
     * The phone's storage between runs, with -Ddata=DIR: the app's data folder (files, preferences) and the shared
     * storage are put back from DIR before the app starts, or saved there.
     */
    public static void storage(Application app, boolean save) throws IOException {
        if (System.getProperty("data") == null) {
            return;
        }
        if (save) {
            // The preferences the app applied reach their files first, as when its screen pauses.
            ReflectionHelpers.callStaticMethod(load("android.app.QueuedWork"), "waitToFinish");
        }
        File[] phone = {app.getDataDir(), Environment.getExternalStorageDirectory()};
        for (int i = 0; i < phone.length; i++) {
            Path kept = Paths.get(System.getProperty("data"), i == 0 ? "data" : "storage");
            Path from = save ? phone[i].toPath() : kept, to = save ? kept : phone[i].toPath();
            if (save && Files.exists(to)) {
                try (Stream<Path> old = Files.walk(to)) {
                    old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            if (Files.exists(from)) {
                try (Stream<Path> files = Files.walk(from)) {
                    for (Path path : (Iterable<Path>) files::iterator) {
                        Path copy = to.resolve(from.relativize(path).toString());
                        if (Files.isDirectory(path)) {
                            Files.createDirectories(copy);
                        } else {
                            Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    public static Host start() {
        Jobs.work.clear();
        Services.calls.clear();
        ended = false;
        if (!(System.getSecurityManager() instanceof ExitGuard)) {
            System.setSecurityManager(new ExitGuard());
        }
        // Android's runtime prints a fatal exception before the app's own handler sees it.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            System.out.println("  FATAL EXCEPTION in " + thread.getName() + ":");
            error.printStackTrace(System.out);
            try {
                if (handler != null) {
                    handler.uncaughtException(thread, error);
                }
            } catch (SecurityException exit) {
                // The app's handler ended its process.
            }
        });
        // The media player plays each sound (of 50 ms); a file descriptor names its file, as media readers find it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))).toString();
            } catch (IOException e) {
                return fd + "@" + offset;
            }
        });
        device();
        Host host = new Host();
        host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()), -1);
        host.idle();
        return host;
    }

    public Activity top() { return activities.isEmpty() ? null : activities.get(activities.size() - 1).get(); }

    /** The activity on top, for a step on the screen. */
    private Activity screen() {
        if (top() == null) {
            throw new AssertionError("no screen of the app is open");
        }
        return top();
    }

    /** The dialog showing on the screen in front: a dialog shows only with its own screen, and goes when that screen ends. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0 && top() != null && !background && systemScreen == null; i--) {
            Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && owner == top()) {
                return shown.get(i);
            }
        }
        return null;
    }

    public View find(String idName) {
        int id = id(idName);
        View view = dialog() == null ? null : dialog().findViewById(id);
        view = view != null ? view : screen().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + idName + " on " + top().getClass().getSimpleName());
        }
        return view;
    }

    /** The app's id of that name. */
    public static int id(String idName) {
        try {
            return R.id.class.getField(idName).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("no id " + idName);
        }
    }

    public void tap(String idName) { reach(find(idName), idName).performClick(); idle(); }

    /** The view, if the user can reach it: shown and enabled. */
    private static View reach(View view, String name) {
        if (view == null) {
            throw new AssertionError("no " + name);
        }
        if (!view.isShown() || !view.isEnabled()) {
            throw new AssertionError(name + " is " + (view.isShown() ? "disabled" : "not shown") + ": it can't be pressed");
        }
        return view;
    }

    /** A touch at x, y (pixels of the screen); at its centre when x is negative. */
    public void touch(float x, float y) {
        View screen = screen().getWindow().getDecorView();
        x = x < 0 ? screen.getWidth() / 2f : x;
        y = x < 0 || y < 0 ? screen.getHeight() / 2f : y;
        long time = SystemClock.uptimeMillis();
        View window = window();
        finger(window, time, time, MotionEvent.ACTION_DOWN, x, y);
        finger(window, time, time + 50, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** A double tap at x, y: two touches 100 ms apart on each clock the app reads (the wall clock, too). */
    public void doubleTouch(float x, float y) throws InterruptedException {
        touch(x, y);
        wait(100);
        touch(x, y);
    }

    /** A long touch at x, y: the finger stays well past the long-press time. */
    public void hold(float x, float y) { stroke(x, y, x, y, ViewConfiguration.getLongPressTimeout() + 500); }

    /** A one-finger drag from x, y to toX, toY. */
    public void drag(float x, float y, float toX, float toY) { stroke(x, y, toX, toY, 100); }

    private void stroke(float x, float y, float toX, float toY, int ms) {
        long down = SystemClock.uptimeMillis();
        View window = window();
        finger(window, down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(ms / 5, TimeUnit.MILLISECONDS);
            finger(window, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (toX - x) * i / 5, y + (toY - y) * i / 5);
        }
        finger(window, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY);
        idle();
    }

    /** The window a press begins on: the dialog's when one shows, else the screen's. Every event of the press goes to it. */
    private View window() { return dialog() != null ? dialog().getWindow().getDecorView() : screen().getWindow().getDecorView(); }

    /** The finger at x, y of the screen on that window (centred on the screen). */
    private void finger(View window, long down, long time, int action, float x, float y) {
        View screen = screen().getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x - (screen.getWidth() - window.getWidth()) / 2f, y - (screen.getHeight() - window.getHeight()) / 2f, 0));
    }

    public void text(String idName, String text) { ((TextView) reach(find(idName), idName)).setText(text); idle(); }

    /** Typing into the edit field of the dialog showing. */
    public void type(String text) { inDialog(EditText.class).setText(text); idle(); }

    /** A tap on the row of the settings shown with that key, or on the header of that id name (More). */
    public void row(String key) { screen(); Prefs.tap(this, key); idle(); }

    /** Picks the item with that text in the list dialog showing. */
    public void pick(String item) {
        ListView list = inDialog(ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    public void back() {
        if (dialog() != null) {
            dialog().onBackPressed();
        } else {
            screen().onBackPressed();
        }
        idle();
    }

    /** The Home button: the app's screen goes to the background. */
    public void home() {
        if (!background && top() != null) {
            activities.get(activities.size() - 1).pause().stop();
        }
        background = true;
        idle();
    }

    /** The power button: the screen goes off and locks, the app's screen to the background. */
    public void lock() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        home();
    }

    /** The app's icon: its screens come back to the front, or with none left the launcher activity opens in a new task. */
    public void launch() {
        if (activities.isEmpty()) {
            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        } else if (background) {
            activities.get(activities.size() - 1).restart().resume();
        }
        background = false;
        idle();
    }

    /** A change of the device's settings that the screen in front does not take itself (the dark theme): Android creates that screen anew. */
    public void recreate() { activities.get(activities.size() - 1).recreate(); idle(); }

    /** A link opened from outside (a browser): Android starts the activity that owns it. */
    public void open(String uri) {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        idle();
    }

    public void menu(String idName) { shadowOf(screen()).clickMenuItem(id(idName)); idle(); }

    public void dialog(String button) {
        if (dialog() == null) {
            throw new AssertionError("no dialog");
        }
        reach(dialog().findViewById(button.equals("positive") ? android.R.id.button1 : button.equals("negative") ? android.R.id.button2 : android.R.id.button3), button).performClick();
        idle();
    }

    public void allow() { answer(PackageManager.PERMISSION_GRANTED); }

    public void deny() { answer(PackageManager.PERMISSION_DENIED); }

    private void answer(int result) {
        if (systemScreen != null) {
            // The "draw over other apps" screen: the user sets the switch (or not) and comes back to the app's screen.
            ShadowSettings.setCanDrawOverlays(result == PackageManager.PERMISSION_GRANTED);
            systemScreenCaller.restart();
            shadowOf(systemScreenCaller.get()).receiveResult(systemScreen, Activity.RESULT_CANCELED, null);
            systemScreenCaller.resume();
            systemScreen = null;
            idle();
            return;
        }
        ShadowActivity.PermissionsRequest request = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
        if (request == null || !answered.add(request)) {
            throw new AssertionError("no permission request");
        }
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // As the permission screen returns it, which ends the request.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, top(), "dispatchActivityResult", ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, data), ClassParameter.from(String.class, "permission"));
        idle();
    }

    public void gps(double latitude, double longitude, double speedKmh, float course) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 1; i <= 8; i++) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40, 45, i * 40, true, true, true, false, 0, false, 0);
        }
        shadowOf(manager).simulateGnssStatus(status.build());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed((float) (speedKmh / 3.6));
        location.setBearing(course);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** The GPS switched on or off in the phone's settings. */
    public void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        idle();
    }

    /** The network going off or on, with the system's connectivity broadcast. */
    public void network(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = on ? network : connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(on ? network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        idle();
    }

    /** A system broadcast (boot completed, power connected, ...). */
    public void broadcast(String action) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            app.sendBroadcast(new Intent(action));
        } else {
            // The phone started anew: the app's process ended with it, and a new one gets the boot in the receivers of its manifest.
            ended = true;
            process();
            Intent boot = new Intent(action).setPackage(app.getPackageName());
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
                ((BroadcastReceiver) ReflectionHelpers.callConstructor(load(receiver.activityInfo.name))).onReceive(app, boot);
            }
        }
        idle();
    }

    /** A Bluetooth device, paired with the phone, connecting or disconnecting. */
    public void bluetooth(boolean connected, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(String.format("00:00:00:00:%02X:%02X", name.hashCode() >> 8 & 0xff, name.hashCode() & 0xff));
        shadowOf(device).setName(name);
        paired.add(device);
        shadowOf(adapter).setBondedDevices(paired);
        app.sendBroadcast(new Intent(connected ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /** The windows the app shows over other apps. */
    public List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /** A tap on the app's window over other apps of that class: on the middle of its view of that id name, or of the window without. */
    public void overlay(String name, String idName) {
        for (View view : overlays()) {
            if (view.getClass().getSimpleName().equals(name)) {
                View target = idName == null ? view : view.findViewById(id(idName));
                if (target == null) {
                    throw new AssertionError("no view " + idName + " on " + name);
                }
                float x = target.getWidth() / 2f, y = target.getHeight() / 2f;
                for (View at = reach(target, idName == null ? name : name + " " + idName); at != view; at = (View) at.getParent()) {
                    x += at.getX();
                    y += at.getY();
                }
                long time = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
                idle();
                return;
            }
        }
        throw new AssertionError("no overlay " + name);
    }

    /** The app's two widgets placed on the home screen. */
    public void widgets() {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
        widgets.put("Widget", manager.createWidget(Widget.class, R.layout.widget));
        widgets.put("widget_notext", manager.createWidget(widget_notext.class, R.layout.widget_notext));
        idle();
    }

    public View widget(String name) {
        if (!widgets.containsKey(name)) {
            throw new AssertionError("no widget " + name);
        }
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgets.get(name));
    }

    /** A tap on the placed widget. */
    public void tapWidget(String name) { widget(name).performClick(); idle(); }

    /** The activity recognition (find my car) tells of the car parked there: a vehicle-exit event. Answers how many listeners got it. */
    public int park(double latitude, double longitude) {
        int listeners = JedAI.getInstance() == null ? 0 : JedAI.getInstance().deliverEvent(new JedAIEvent(32, 4, 2, new Point(latitude, longitude), System.currentTimeMillis()));
        idle();
        return listeners;
    }

    /** A push with that data, tapped by the user. */
    public void push(JSONObject data) { OneSignal.deliverNotificationOpened(data); idle(); }

    /** The support desk answers in the user's case. */
    public void reply(String text) { OmniDesk.getInstance().addMessage(Account.getInstance().getDeviceID(), new OmniMessage(text, false)); idle(); }

    public Notification.Action action(String title) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                if (action.title.toString().equalsIgnoreCase(title)) {
                    return action;
                }
            }
        }
        return null;
    }

    public void notify(String title) throws Exception {
        if (action(title) == null) {
            throw new AssertionError("no notification button " + title);
        }
        action(title).actionIntent.send();
        idle();
    }

    public void crash(Throwable error) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw error instanceof RuntimeException ? (RuntimeException) error : new RuntimeException(error);
        }, "crash");
        thread.start();
        thread.join(10000);
        idle();
    }

    public void holdJobs(boolean hold) { jobsHeld = hold; idle(); }

    public void idle() {
        for (int i = 0; i < 20 && (i == 0 || process()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void wait(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            idle();
        }
    }

    public String status() {
        StringBuilder text = new StringBuilder("  activity: " + (top() == null ? "none" : top().getClass().getSimpleName()));
        for (List<Toast> shown = shadowOf(app).getShownToasts(); toasts < shown.size(); toasts++) {
            text.append("\n  toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        if (dialog() != null) {
            text.append("\n  dialog: ").append(texts(dialog().getWindow().getDecorView(), new StringBuilder()));
        }
        ShadowActivity.PermissionsRequest request = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
        if (request != null && !answered.contains(request)) {
            text.append("\n  asks permissions: ").append(Arrays.toString(request.requestedPermissions));
        }
        if (systemScreen != null) {
            text.append("\n  system screen: ").append(systemScreen.getAction());
        }
        for (View overlay : overlays()) {
            text.append("\n  overlay: ").append(overlay.getClass().getSimpleName()).append(": ").append(texts(overlay, new StringBuilder()));
        }
        for (String name : widgets.keySet()) {
            // The app redraws its widgets from any thread: a widget is printed once its icon is drawn.
            Drawable icon = first(widget(name), ImageView.class).getDrawable();
            if (icon == null) {
                continue;
            }
            text.append("\n  widget ").append(name).append(": ")
                    .append(texts(widget(name), new StringBuilder(app.getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId()))));
        }
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            text.append("\n  notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                text.append(" [").append(action.title).append("]");
            }
        }
        return text.toString();
    }

    /**
     * The screen: the app's screen in front (none in the background), its dialog, and the windows over other apps above;
     * while locked only a screen shown over the lock screen.
     */
    public void shot(String file) throws Exception {
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        boolean locked = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
        if (top() != null && !background && (!locked || (top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0)) {
            View screen = top().getWindow().getDecorView();
            screen.draw(canvas);
            if (dialog() != null) {
                View window = dialog().getWindow().getDecorView();
                canvas.save();
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        for (View overlay : locked ? Collections.<View>emptyList() : overlays()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
            Rect frame = new Rect();
            Gravity.apply(params.gravity, overlay.getWidth(), overlay.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), params.x, params.y, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            overlay.draw(canvas);
            canvas.restore();
        }
        new File(file).getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // The system's side: what the app started, finished or scheduled. Answers whether anything happened.

    private boolean process() {
        boolean changed = ended;
        if (ended) {
            // The process is gone: its screens and services end without callbacks, their foreground notifications with them.
            ended = false;
            System.out.println("  (the app's process has ended)");
            for (ServiceController<? extends Service> service : services.values()) {
                notifications.cancel(shadowOf(service.get()).getLastForegroundNotificationId());
            }
            activities.clear();
            requests.clear();
            services.clear();
        }
        // The platform keeps the last start first: they open in the order the app made them.
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult start; starts != null && (start = starts.getNextStartedActivityForResult()) != null; ) {
            started.add(0, start);
        }
        for (ShadowActivity.IntentForResult start : started) {
            launch(start.intent, start.requestCode);
            changed = true;
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                finish(i, true);
                changed = true;
            }
        }
        for (Object[] call; !Services.calls.isEmpty(); changed = true) {
            call = Services.calls.remove(0);
            Intent intent = (Intent) call[1];
            if (call[0] == null) {
                if (services.containsKey(intent.getComponent().getClassName())) {
                    services.remove(intent.getComponent().getClassName()).destroy();
                }
                continue;
            }
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null || !info.serviceInfo.packageName.equals(app.getPackageName())) {
                System.out.println("  (outside the app: " + describe(intent) + ")");
                continue;
            }
            if (!services.containsKey(info.serviceInfo.name)) {
                services.put(info.serviceInfo.name, Robolectric.buildService(load(info.serviceInfo.name).asSubclass(Service.class), intent).create());
            }
            services.get(info.serviceInfo.name).withIntent(intent).startCommand(0, ++startId);
        }
        for (Object[] job; !jobsHeld && !Jobs.work.isEmpty(); changed = true) {
            job = Jobs.work.remove(0);
            runJob(((JobInfo) job[0]).getService().getClassName(), ((JobWorkItem) job[1]).getIntent());
        }
        List<View> windows = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(load("android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        for (View window : new ArrayList<>(windows)) {
            changed |= surfaces(window);
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.operation != null && alarm.triggerAtTime <= (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.cancel(alarm.operation);
                ReflectionHelpers.callInstanceMethod(alarm.operation, "send");
                changed = true;
            }
        }
        return changed;
    }

    private void launch(Intent intent, int requestCode) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction()) && requestCode >= 0 && !background) {
                // The settings app's screen covers the app's.
                systemScreen = intent;
                systemScreenCaller = activities.get(activities.size() - 1).pause().stop();
            } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                System.out.println("  (outside the app: " + describe(intent) + ")");
            }
            return;
        }
        boolean single = info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        for (ActivityController<? extends Activity> open : activities) {
            if (single && open.get().getClass().getName().equals(info.activityInfo.name)) {
                // Its one instance gets the new intent.
                open.newIntent(intent);
                return;
            }
        }
        task = activities.isEmpty() ? ++tasks : task;
        while ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !activities.isEmpty()) {
            top().finish();
            finish(activities.size() - 1, false);
        }
        // In the background the screen below is stopped already.
        ActivityController<? extends Activity> below = activities.isEmpty() || background ? null : activities.get(activities.size() - 1);
        background = false;
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(load(info.activityInfo.name).asSubclass(Activity.class), intent);
        Task.ids.put(controller.get(), single ? ++tasks : task);
        if (requestCode >= 0 && below != null) {
            // Started for a result, it knows its caller (Activity.getCallingActivity).
            shadowOf(controller.get()).setCallingActivity(below.get().getComponentName());
        }
        controller.create();
        activities.add(controller);
        requests.put(controller, requestCode >= 0 ? intent : null);
        starts = starts != null ? starts : shadowOf(controller.get());
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        }
        if (below != null) {
            below.stop();
        }
    }

    private void finish(int index, boolean resumeBelow) {
        ActivityController<? extends Activity> controller = activities.remove(index);
        Activity activity = controller.get();
        Lifecycle.State state = activity instanceof LifecycleOwner ? ((LifecycleOwner) activity).getLifecycle().getCurrentState() : Lifecycle.State.RESUMED;
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            controller.pause();
        }
        Intent request = requests.remove(controller);
        if (resumeBelow && index == activities.size() && index > 0) {
            if (request != null) {
                shadowOf(top()).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            activities.get(index - 1).restart().resume();
        }
        if (state.isAtLeast(Lifecycle.State.STARTED)) {
            controller.stop();
        }
        controller.destroy();
    }

    /** As the job scheduler does for a JobIntentService: created, its work run on a worker thread, destroyed. */
    private void runJob(String serviceClass, Intent work) {
        ServiceController<? extends Service> service = Robolectric.buildService(load(serviceClass).asSubclass(Service.class)).create();
        Thread worker = new Thread(() -> {
            ReflectionHelpers.callInstanceMethod(service.get(), "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, work));
        }, "job");
        worker.start();
        try {
            worker.join(20000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        service.destroy();
    }

    /** The intent whole: its action, data, type, package and extras (an intent among them described so). */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        for (String part : new String[] {intent.getDataString(), intent.getType(), intent.getPackage()}) {
            text.append(part == null ? "" : " " + part);
        }
        for (String key : intent.getExtras() == null ? Collections.<String>emptySet() : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            text.append(" ").append(key).append("=").append(value instanceof Intent ? "{" + describe((Intent) value) + "}"
                    : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return text.toString();
    }

    private static Class<?> load(String name) { return ReflectionHelpers.loadClass(Host.class.getClassLoader(), name); }

    private <T extends View> T inDialog(Class<T> type) {
        T view = dialog() == null ? null : first(dialog().getWindow().getDecorView(), type);
        if (view == null) {
            throw new AssertionError("no " + type.getSimpleName() + " in a dialog");
        }
        return view;
    }

    /** The first view of that type in the tree. */
    private static <T extends View> T first(View view, Class<T> type) {
        for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    /** As the display does: texture views get their surface texture, surface views their surface. Answers whether any did. */
    private boolean surfaces(View view) {
        boolean changed = false;
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() == null && ((TextureView) view).getSurfaceTextureListener() != null) {
            SurfaceTexture texture = new SurfaceTexture(false);
            ReflectionHelpers.setField(TextureView.class, view, "mSurface", texture);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
            changed = true;
        }
        if (view instanceof SurfaceView && surfaces.add(view)) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            changed = true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            changed |= surfaces(((ViewGroup) view).getChildAt(i));
        }
        return changed;
    }

    /** The device: one back camera with a 720p profile of 12 Mbit/s. */
    private static void device() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_720P, 2, 2, 12_000_000, 30, 1280, 720, 3, 96000, 48000, 1));
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
    }

    /** What the camera records: two seconds of noise made with the machine's ffmpeg, some MB as a part is. */
    public static synchronized File clip() throws IOException, InterruptedException {
        if (clip == null) {
            File file = File.createTempFile("clip", ".mp4");
            file.deleteOnExit();
            Process process = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=640x480:rate=10",
                    "-vf", "noise=alls=100:allf=t", "-c:v", "mpeg4", "-q:v", "1", file.getPath()).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("ffmpeg could not make the clip");
            }
            clip = file;
        }
        return clip;
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}

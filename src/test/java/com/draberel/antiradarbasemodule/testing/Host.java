package com.draberel.antiradarbasemodule.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.draberel.antiradarbasemodule.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Android's part around the app under Robolectric (which creates the Application from the manifest): it opens the
 * activities and runs the services the app starts, runs its jobs and due alarms, and delivers user and device input.
 * <ul>
 * <li>start(): opens the manifest's launcher activity, as the home screen does.</li>
 * <li>top(), dialog(), find(id name): the activity on top, the dialog showing (or null), a view on them.</li>
 * <li>tap(id), touch(x, y), text(id, text), type(text) (into the dialog), back(), menu(id), dialog(positive|negative|neutral): the user.</li>
 * <li>allow(), deny(): the user's answer to Android's permission request.</li>
 * <li>gps(lat, lon, km/h, course): a fix with 8 satellites used in it.</li>
 * <li>action(title), notify(title): a button of a shown notification, and pressing it.</li>
 * <li>crash(e): e uncaught on an app thread; the app's System.exit ends its process (screens, services) only.</li>
 * <li>idle(): runs what is due; wait(ms): lets time pass; holdJobs(hold): the job scheduler defers the app's jobs.</li>
 * <li>status(): the activity, new toasts, dialog, permission request and notifications; shot(file): a PNG of the screen.</li>
 * </ul>
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Object, Intent> requests = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static volatile boolean ended;
    private ShadowActivity starts;
    private ShadowActivity.PermissionsRequest answered;
    private int startId, toasts;
    private boolean jobsHeld;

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
            if (handler != null) {
                handler.uncaughtException(thread, error);
            }
        });
        Host host = new Host();
        // Installing grants the manifest's permissions, but for those the user grants at run time.
        List<String> runtime = Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.SYSTEM_ALERT_WINDOW);
        try {
            for (String permission : host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (!runtime.contains(permission)) {
                    shadowOf(host.app).grantPermissions(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()), -1);
        host.idle();
        return host;
    }

    public Activity top() { return activities.isEmpty() ? null : activities.get(activities.size() - 1).get(); }

    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    public View find(String idName) {
        int id = ReflectionHelpers.getStaticField(R.id.class, idName);
        View view = dialog() == null ? null : dialog().findViewById(id);
        view = view != null ? view : top().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + idName + " on " + top().getClass().getSimpleName());
        }
        return view;
    }

    public void tap(String idName) { find(idName).performClick(); idle(); }

    /** A touch at x, y (pixels of the screen); at its centre when x is negative. */
    public void touch(float x, float y) {
        View screen = top().getWindow().getDecorView();
        x = x < 0 ? screen.getWidth() / 2f : x;
        y = x < 0 || y < 0 ? screen.getHeight() / 2f : y;
        long time = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    public void text(String idName, String text) { ((TextView) find(idName)).setText(text); idle(); }

    /** Typing into the edit field of the dialog showing. */
    public void type(String text) { field(dialog().getWindow().getDecorView()).setText(text); idle(); }

    public void back() {
        if (dialog() != null) {
            dialog().onBackPressed();
        } else {
            top().onBackPressed();
        }
        idle();
    }

    public void menu(String idName) { shadowOf(top()).clickMenuItem(ReflectionHelpers.getStaticField(R.id.class, idName)); idle(); }

    public void dialog(String button) {
        if (dialog() == null) {
            throw new AssertionError("no dialog");
        }
        dialog().findViewById(button.equals("positive") ? android.R.id.button1 : button.equals("negative") ? android.R.id.button2 : android.R.id.button3).performClick();
        idle();
    }

    public void allow() { answer(PackageManager.PERMISSION_GRANTED); }

    public void deny() { answer(PackageManager.PERMISSION_DENIED); }

    private void answer(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null || request == answered) {
            throw new AssertionError("no permission request");
        }
        answered = request;
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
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
        if (request != null && request != answered) {
            text.append("\n  asks permissions: ").append(Arrays.toString(request.requestedPermissions));
        }
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            text.append("\n  notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                text.append(" [").append(action.title).append("]");
            }
        }
        return text.toString();
    }

    public void shot(String file) throws Exception {
        View screen = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog() != null) {
            View window = dialog().getWindow().getDecorView();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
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
        for (ShadowActivity.IntentForResult start; starts != null && (start = starts.getNextStartedActivityForResult()) != null; changed = true) {
            launch(start.intent, start.requestCode);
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
                System.out.println("  (outside the app: " + intent + ")");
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
            System.out.println("  (outside the app: " + intent + ")");
            return;
        }
        while ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !activities.isEmpty()) {
            top().finish();
            finish(activities.size() - 1, false);
        }
        ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(load(info.activityInfo.name).asSubclass(Activity.class), intent);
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

    private static Class<?> load(String name) { return ReflectionHelpers.loadClass(Host.class.getClassLoader(), name); }

    private static EditText field(View view) {
        for (int i = 0; !(view instanceof EditText) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}

package com.draberel.antiradarbasemodule.testing;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the app as Android does (the Application from the manifest, then its launcher
 * activity) and plays a script of user and device input, one step a line ('#' starts a comment):
 * tap ID | touch [X Y] (pixels; the centre without) | double X Y (a double tap) | hold X Y (a long touch) | drag X Y TO_X TO_Y |
 * text ID WORDS | type WORDS (into the dialog's field) | back | home | lock (the power button) |
 * launch (the app's icon) | open URI (a link from outside) | menu ID | row KEY (a settings row; a More
 * header by id) | pick ITEM (of a list dialog) | dialog positive|negative|neutral | allow | deny (the
 * permission request or the "draw over other apps" screen) | gps LAT LON KMH COURSE | gps on|off |
 * network on|off | broadcast ACTION | bluetooth connect|disconnect NAME | notify ACTION |
 * overlay NAME [ID] (a tap on a window over other apps, on its view ID) | widgets (placed) | widget NAME (a tap) |
 * park LAT LON (find my car) | push JSON (a push tapped) | reply WORDS (the support desk) | crash |
 * wait MS | shot FILE.png
 * A step on a view that is hidden or disabled changes nothing. After each step it prints the activity
 * on top, new toasts, the dialog, a permission request still unanswered or a system screen, the
 * overlays, the widgets and the notifications. With -Ddata=DIR the app's files and preferences are
 * kept in DIR from one run to the next. With -Dlogcat=true it prints the
 * app's whole log too, as in its developer mode (a sound played shows as "UrlSound: FILE"). Not part
 * of the test run; run by name:
 * mvn -B -o -q test -Dtest=Runner -Dscript=src/test/resources/scripts/start.txt [-Dlogcat=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Runner {
    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("logcat")) {
            ShadowLog.stream = System.out;
            LogWriter.setLogExceptionHandlingOnly(false);
        }
        Host host = Host.start();
        System.out.println("> start\n" + host.status());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "src/test/resources/scripts/start.txt")))) {
            String[] v = line.trim().split("\\s+");
            String rest = line.trim().substring(v[0].length()).trim();
            if (v[0].isEmpty() || v[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                switch (v[0]) {
                    case "tap": host.tap(rest); break;
                    case "touch": host.touch(v.length > 2 ? Float.parseFloat(v[1]) : -1, v.length > 2 ? Float.parseFloat(v[2]) : -1); break;
                    case "double": host.doubleTouch(Float.parseFloat(v[1]), Float.parseFloat(v[2])); break;
                    case "hold": host.hold(Float.parseFloat(v[1]), Float.parseFloat(v[2])); break;
                    case "drag": host.drag(Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]), Float.parseFloat(v[4])); break;
                    case "text": host.text(v[1], rest.substring(v[1].length()).trim()); break;
                    case "type": host.type(rest); break;
                    case "back": host.back(); break;
                    case "home": host.home(); break;
                    case "lock": host.lock(); break;
                    case "launch": host.launch(); break;
                    case "open": host.open(rest); break;
                    case "menu": host.menu(rest); break;
                    case "row": host.row(rest); break;
                    case "pick": host.pick(rest); break;
                    case "dialog": host.dialog(rest); break;
                    case "allow": host.allow(); break;
                    case "deny": host.deny(); break;
                    case "gps":
                        if (v.length == 2) {
                            host.gps(rest.equals("on"));
                        } else {
                            host.gps(Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]), Float.parseFloat(v[4]));
                        }
                        break;
                    case "network": host.network(rest.equals("on")); break;
                    case "broadcast": host.broadcast(rest); break;
                    case "bluetooth": host.bluetooth(v[1].equals("connect"), rest.substring(v[1].length()).trim()); break;
                    case "notify": host.notify(rest); break;
                    case "overlay": host.overlay(v[1], v.length > 2 ? v[2] : null); break;
                    case "widgets": host.widgets(); break;
                    case "widget": host.tapWidget(rest); break;
                    case "park": host.park(Double.parseDouble(v[1]), Double.parseDouble(v[2])); break;
                    case "push": host.push(new JSONObject(rest)); break;
                    case "reply": host.reply(rest); break;
                    case "crash": host.crash(new RuntimeException("crash step of the script")); break;
                    case "wait": host.wait(Integer.parseInt(rest)); break;
                    case "shot": host.shot(rest); break;
                    default: throw new AssertionError("unknown step: " + line);
                }
            } catch (AssertionError e) {
                // The step found nothing to act on.
                System.out.println("  " + e.getMessage());
            } catch (RuntimeException e) {
                // An exception the app throws on its main thread goes to its uncaught-exception handler, as on Android.
                e.printStackTrace(System.out);
                host.crash(e);
            }
            System.out.println(host.status());
        }
        Host.storage(RuntimeEnvironment.getApplication(), true);
    }
}

package com.draberel.antiradarbasemodule.testing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the app as Android does (the Application from the manifest, then its launcher
 * activity) and plays a script of user and device input, one step a line ('#' starts a comment):
 * tap ID | touch [X Y] (pixels; the centre without) | text ID WORDS | back | menu ID |
 * dialog positive|negative|neutral | allow | deny | gps LAT LON KMH COURSE | notify ACTION | crash | wait MS | shot FILE.png
 * After each step it prints the activity on top, new toasts, the dialog, a pending permission request
 * and the notifications. Not part of the test run; run by name:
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
                    case "text": host.text(v[1], rest.substring(v[1].length()).trim()); break;
                    case "back": host.back(); break;
                    case "menu": host.menu(rest); break;
                    case "dialog": host.dialog(rest); break;
                    case "allow": host.allow(); break;
                    case "deny": host.deny(); break;
                    case "gps": host.gps(Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]), Float.parseFloat(v[4])); break;
                    case "notify": host.notify(rest); break;
                    case "crash": host.crash(new RuntimeException("crash step of the script")); break;
                    case "wait": host.wait(Integer.parseInt(rest)); break;
                    case "shot": host.shot(rest); break;
                    default: throw new AssertionError("unknown step: " + line);
                }
            } catch (RuntimeException e) {
                // An exception the app throws on its main thread goes to its uncaught-exception handler, as on Android.
                e.printStackTrace(System.out);
                host.crash(e);
            }
            System.out.println(host.status());
        }
    }
}

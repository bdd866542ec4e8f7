/*
 * The start command's driver, a stand-in for a person with a phone: it starts the account server's
 * stand-in, starts the app under Robolectric (the Android host here) from the manifest's launcher with
 * the real DrarirelApplication, and carries out a list of steps, one a line or separated by ';', given
 * on the command line or in a file (@path):
 *   type ID TEXT   click ID-OR-TEXT   touch ID X Y (fractions of the view's size)   pull ID   back
 *   wait [SECONDS]   tablet (before the first step)   bluetooth on|off   dosimeter SERIAL [RATE]
 *   dosimeter SERIAL leave   swipe ID DX   push COMMAND   boot   location LAT LNG
 * The person allows what the app asks for on the system's permission screen. A dosimeter in range (a
 * Dosimeter at an address made from its serial) advertises to the app's scans after every step and all
 * through a wait. After each step it prints the texts on the screen and the notifications in the status
 * bar, and writes a PNG of the window under target/screens.
 */
package com.drarirel.drarirel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppDriver {

    public static void main(String[] args) throws Exception {
        StringBuilder all = new StringBuilder();
        for (String arg : args) {
            all.append(arg.startsWith("@") ? new String(Files.readAllBytes(Paths.get(arg.substring(1)))) : arg).append('\n');
        }
        // The test class runs in Robolectric's own class loader: the steps reach it as a property.
        System.setProperty("app.steps", all.toString());
        AccountServer server = AccountServer.start(Integer.getInteger("server.port", AccountServer.DEFAULT_PORT));
        Result result;
        try {
            result = new JUnitCore().run(Run.class);
        } finally {
            server.stop();
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        /** The dosimeters that have come into range, by serial; those still in range advertise. */
        private final Map<String, Dosimeter> dosimeters = new LinkedHashMap<>();
        private final List<Dosimeter> inRange = new ArrayList<>();

        @Test
        public void run() throws Exception {
            List<String> steps = new ArrayList<>();
            for (String step : System.getProperty("app.steps", "").split("[;\n]")) {
                if (!step.trim().isEmpty() && !step.trim().startsWith("#")) steps.add(step.trim());
            }
            Phone phone = new Phone();
            int n = 0;
            if (!steps.isEmpty() && steps.get(0).equals("tablet")) {
                phone.tablet();
                steps.remove(0);
            }
            phone.launch();
            phone.waitFor(1000);
            show(phone, n++, "start");
            for (String step : steps) {
                String[] words = step.split("\\s+", 3);
                switch (words[0]) {
                    case "type": phone.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "click": phone.click(step.substring(step.indexOf(' ') + 1).trim()); break;
                    case "touch": {
                        String[] t = step.split("\\s+");
                        phone.touch(t[1], Float.parseFloat(t[2]), Float.parseFloat(t[3]));
                        break;
                    }
                    case "pull": phone.pull(words[1]); break;
                    case "back": phone.back(); break;
                    case "wait": waitFor(phone, words.length > 1 ? (long) (Double.parseDouble(words[1]) * 1000) : 3000); break;
                    case "tablet": phone.tablet(); break;
                    case "location": phone.location(Double.parseDouble(words[1]), Double.parseDouble(words[2])); break;
                    case "bluetooth": {
                        if (!words[1].equals("on") && !words[1].equals("off")) throw new IllegalArgumentException(step);
                        phone.bluetooth(words[1].equals("on"));
                        break;
                    }
                    case "dosimeter": dosimeter(step.split("\\s+")); break;
                    case "swipe": {
                        String[] t = step.split("\\s+");
                        View view = phone.find(t[1]);
                        if (view == null) throw new IllegalArgumentException("nothing to swipe: " + t[1]);
                        phone.swipe(view, Float.parseFloat(t[2]));
                        break;
                    }
                    case "push": push(words[1]); break;
                    case "boot": {
                        phone.shutDown();
                        phone.boot();
                        phone.launch();
                        break;
                    }
                    default: throw new IllegalArgumentException("unknown step: " + step);
                }
                advertise();
                phone.settle();
                show(phone, n++, step);
            }
        }

        /** A dosimeter comes into range (with its dose rate in raw counts, where given), or leaves it. */
        private void dosimeter(String[] t) {
            Dosimeter dosimeter = dosimeters.get(t[1]);
            if (t.length > 2 && t[2].equals("leave")) {
                if (dosimeter == null || !inRange.remove(dosimeter)) throw new IllegalArgumentException("not in range: " + t[1]);
                dosimeter.leave();
                return;
            }
            if (dosimeter == null) {
                if (!t[1].matches("\\d{1,6}")) throw new IllegalArgumentException("a serial is 1 to 6 digits: " + t[1]);
                String digits = String.format("%06d", Integer.parseInt(t[1]));
                Application app = RuntimeEnvironment.getApplication();
                dosimeter = new Dosimeter(app.getString(app.getResources().getIdentifier("dosimeter_name", "string", app.getPackageName())),
                        t[1], "C4:BE:84:" + digits.substring(0, 2) + ":" + digits.substring(2, 4) + ":" + digits.substring(4), "0.19.0");
                dosimeters.put(t[1], dosimeter);
            }
            if (t.length > 2) dosimeter.doseRateRaw = Integer.parseInt(t[2]);
            if (!inRange.contains(dosimeter)) inRange.add(dosimeter);
        }

        private void advertise() {
            for (Dosimeter dosimeter : inRange) dosimeter.advertise();
        }

        /** Waits as Phone.waitFor does, the dosimeters in range advertising every quarter second. */
        private void waitFor(Phone phone, long millis) {
            long end = System.currentTimeMillis() + millis;
            do {
                advertise();
                phone.waitFor(Math.min(250, end - System.currentTimeMillis()));
            } while (System.currentTimeMillis() < end);
        }

        /** A push message with the command, as the messaging servers hand it to the app's messaging service. */
        private static void push(String command) {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
            if (service == null) throw new IllegalStateException("no messaging service");
            app.startService(intent.setClassName(app, service.serviceInfo.name)
                    .putExtra("from", "1234567890").putExtra("COMMAND", command));
        }

        private static void show(Phone phone, int n, String step) throws Exception {
            System.out.println("== " + n + ": " + step);
            for (String line : phone.texts()) System.out.println(line);
            NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification shown : shadowOf(notifications).getAllNotifications()) {
                CharSequence text = shown.extras.getCharSequence(Notification.EXTRA_TEXT);
                System.out.println("  notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + (text != null ? " | " + text : ""));
            }
            File png = new File("target/screens", String.format("%02d.png", n));
            phone.screenshot(png);
            System.out.println("png: " + png.getPath());
        }
    }
}

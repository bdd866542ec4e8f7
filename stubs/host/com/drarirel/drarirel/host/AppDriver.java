/*
 * The start command's driver, a stand-in for a person with a phone: it starts the account server's
 * stand-in, starts the app under Robolectric (the Android host here) from the manifest's launcher with
 * the real DrarirelApplication, and carries out a list of steps, one a line or separated by ';', given
 * on the command line or in a file (@path):
 *   type ID TEXT   click ID-OR-TEXT   touch ID X Y (fractions of the view's size)   pull ID   back
 *   wait [SECONDS]   tablet (before the first step)
 * After each step it prints the texts on the screen and writes a PNG of the window under target/screens.
 */
package com.drarirel.drarirel.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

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
                    case "wait": phone.waitFor(words.length > 1 ? (long) (Double.parseDouble(words[1]) * 1000) : 3000); break;
                    case "tablet": phone.tablet(); break;
                    case "location": phone.location(Double.parseDouble(words[1]), Double.parseDouble(words[2])); break;
                    default: throw new IllegalArgumentException("unknown step: " + step);
                }
                show(phone, n++, step);
            }
        }

        private static void show(Phone phone, int n, String step) throws Exception {
            System.out.println("== " + n + ": " + step);
            for (String line : phone.texts()) System.out.println(line);
            File png = new File("target/screens", String.format("%02d.png", n));
            phone.screenshot(png);
            System.out.println("png: " + png.getPath());
        }
    }
}

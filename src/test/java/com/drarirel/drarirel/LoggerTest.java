/*
 * Checks where the app's debug log goes across restarts, with log saving switched on and storage
 * permission granted. Each test starts a local AccountServer and a fresh process. logger() waits
 * for DrarirelLogger to report a debug file. restart() ends the app's process and launches it
 * again, then waits for the logger the same way. The tests check two things: log lines keep going
 * to the current file after a restart, and a file grown to 768 KiB is followed by a second file,
 * which later starts keep writing to.
 */
package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private AccountServer server;
    private Phone phone;
    /**
     * Read when the test instance is built, so each test gets the current Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        Phone.newProcess();
        phone = new Phone();
        // The user lets the app write to storage and switches on saving logs (debug options).
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharedPrefUtils.setSaveLogs(app, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String read(String file) throws Exception {
        // The whole file is read into one String, decoded with the platform's default charset.
        return new String(Files.readAllBytes(new File(file).toPath()));
    }

    /** The logger sets its file up in the background: on a cold start that takes a second or two. */
    private DrarirelLogger logger() {
        DrarirelLogger logger = DrarirelLogger.getInstance(app);
        // Polls up to 30 times 100 ms, 3 s in all, until a file is listed; the further 200 ms lets
        // first lines be written.
        for (int i = 0; i < 30 && logger.getDebugLogFiles().isEmpty(); i++) phone.waitFor(100);
        phone.waitFor(200);
        return logger;
    }

    /** The app's process ends and the app is started again a little later. */
    private void restart() throws Exception {
        // The top activity is finished and settled before the process is replaced, so the old
        // process's screen is gone.
        phone.top().finish();
        phone.settle();
        Phone.newProcess();
        phone.waitFor(1000);
        phone.launch();
        // Waits for the new process's logger to have its file.
        logger();
    }

    @Test
    public void theAppLogsIntoOneDebugFileAcrossRestarts() throws Exception {
        phone.launch();
        logger();
        phone.logIn("alice@northside.example", "alice-pass1");
        List<String> files = DrarirelLogger.getInstance(app).getDebugLogFiles();
        // A single file after launch and login.
        assertEquals(1, files.size());
        String first = read(files.get(0));
        // The file holds a line naming the tabbed activity.
        assertTrue(first.contains("TabbedDrarirelActivity"));

        restart();
        // The same file list after the restart, and that file has grown.
        assertEquals(files, DrarirelLogger.getInstance(app).getDebugLogFiles());
        assertTrue(read(files.get(0)).length() > first.length());
    }

    @Test
    public void aFullDebugFileIsFollowedByANewOne() throws Exception {
        phone.launch();
        DrarirelLogger logger = logger();
        String full = logger.getDebugLogFiles().get(0);
        try (RandomAccessFile file = new RandomAccessFile(full, "rw")) {
            // The file is padded to 768 × 1024 = 786,432 bytes; the test expects a new file to
            // follow.
            file.setLength(768 * 1024);
        }
        // File names tell the seconds apart.
        phone.waitFor(1000);

        // This write comes after the padding, so it is expected to go to a second file.
        logger.write("LoggerTest", "after the full file");
        phone.waitFor(500);
        List<String> files = logger.getDebugLogFiles();
        assertEquals(2, files.size());
        // The list order is not relied on: the new file is whichever entry is not the padded one.
        String next = files.get(0).equals(full) ? files.get(1) : files.get(0);
        assertTrue(read(next).contains("after the full file"));

        // The next start goes on with the new file.
        String before = read(next);
        restart();
        DrarirelLogger.getInstance(app).write("LoggerTest", "after the restart");
        phone.waitFor(200);
        // No third file after the restart, and the second file grew, so writing went on in it.
        assertEquals(files.size(), DrarirelLogger.getInstance(app).getDebugLogFiles().size());
        assertTrue(read(next).length() > before.length());
    }
}

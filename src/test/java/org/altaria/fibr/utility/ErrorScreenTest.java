/*
 * Checks the uncaught-exception path end to end. Starting LoginActivity installs a default
 * handler, and a crashing worker thread then triggers it. The handler starts ErrorHandlerActivity,
 * marks the process killed and writes the message to error_log.txt. The error screen's button then
 * starts MainActivity and finishes. The handler is global to the JVM, so it is saved when the test
 * object is built and restored after each test.
 */
package org.altaria.fibr.utility;

import static org.altaria.fibr.ClerkFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.Button;

import org.altaria.fibr.activity.ErrorHandlerActivity;
import org.altaria.fibr.activity.LoginActivity;
import org.altaria.fibr.activity.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job: the error screen: an uncaught exception opens it, and "Back home" opens home. */
@RunWith(RobolectricTestRunner.class)
public class ErrorScreenTest {

    /**
     * Captured at construction, before the test replaces it.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        // Robolectric keeps the record of killed pids, so clearing it stops wasKilled passing in
        // later tests.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void anUncaughtExceptionOpensTheErrorScreenWhoseButtonGoesHome() throws Exception {
        // the app's first screen installs the handler (in place of one an earlier test's screen left)
        Thread.setDefaultUncaughtExceptionHandler(null);
        // setup() runs onCreate, which is where the handler gets installed.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // A separate thread, so the exception reaches the default handler instead of failing the
        // test thread.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("broken on purpose");
        });
        worker.start();
        // join() waits until the handler has finished its work.
        worker.join();

        Intent error = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ErrorHandlerActivity.class.getName(), error.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "error_log.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("broken on purpose"));

        ErrorHandlerActivity screen = Robolectric.buildActivity(ErrorHandlerActivity.class, error).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Found by position: the second child of the content view's root; any layout reorder
        // breaks this lookup.
        Button backHome = (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        backHome.performClick();
        idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Going home must also finish the error screen.
        assertTrue(screen.isFinishing());
    }
}

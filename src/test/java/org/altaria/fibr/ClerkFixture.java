package org.altaria.fibr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.altaria.fibr.activity.LoginActivity;
import org.altaria.fibr.server.StandInServer;
import org.altaria.fibr.utility.StaticUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Shared by the job tests: starts the server stand-in (stubs/server, seed.json) on 127.0.0.1, points
 * the app's "server_url" setting at it, and on logIn() brings the app to a logged-in clerk with the
 * clerk's data, through the app's own login call. Call close() in @After.
 */
public class ClerkFixture {

    /** The seed's clerk without a PIN: Ama Owusu, level 2, two farmers, one workshop. */
    public static final int CLERK_ID = 1;
    public static final String CLERK_PHONE = "0244000001";
    public static final String CLERK_NAME = "Ama Owusu";
    /** The PIN logIn() sets for her. */
    public static final String CLERK_PIN = "2580";

    public final StandInServer server;

    public ClerkFixture() throws IOException {
        server = StandInServer.start(new File("stubs/server/seed.json"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.baseUrl()).commit();
    }

    /** Sets the clerk's PIN from the login screen (StaticUtils.updatePinCode), which stores her details and downloads her data. */
    public ClerkFixture logIn() {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StaticUtils.updatePinCode(activity, CLERK_ID, CLERK_PIN);
        idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return activity.isFinishing();
            }
        }, 10000);
        return this;
    }

    public void close() {
        server.stop();
    }

    /** Runs the main looper until done (server answers arrive on it) or fails after timeoutMillis. */
    public static void idleUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/*
 * Tests, under Robolectric, how an incoming GCM RECEIVE broadcast becomes a posted notification,
 * and how the settings screen's vibrate switch and push checkbox change that. The receive helper
 * drives the whole chain. It grants the sender permission, sends the ordered broadcast, takes the
 * service intent the receiver started, runs GCMIntentService.onHandleIntent directly, and reads
 * back whatever sits under NOTIFICATION_ID. Both tests share the default shared preferences and
 * the NotificationManager. Each negative check therefore calls cancelAll first; otherwise the
 * earlier notification under the same id would still be returned and assertNull would fail.
 */
package org.altaria.fibr.gcm;

import static org.altaria.fibr.ClerkFixture.idle;
import static org.altaria.fibr.ClerkFixture.overflowItem;
import static org.altaria.fibr.ClerkFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.activity.MainActivity;
import org.altaria.fibr.fragment.FragmentSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: settings and push notifications: a GCM message becomes a notification, vibrating and shown per the settings. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * The Robolectric application, used for strings, system services and the broadcast.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theSettingsTurnOffVibrationAndPush() throws Exception {
        // The fixture is closed in the finally block so its teardown runs even when an assertion
        // fails.
        ClerkFixture fixture = new ClerkFixture().logIn();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            // Opens the overflow menu and picks Settings; the fragment container must then hold
            // FragmentSettings.
            main.findViewById(R.id.more).performClick();
            overflowItem(context.getString(R.string.settings));
            Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertTrue(settings instanceof FragmentSettings);
            // One click flips vibration from its default to off, as the status text confirms.
            settings.getView().findViewById(R.id.vibrate_switch).performClick();
            assertEquals(context.getString(R.string.disabled), text(settings, R.id.vibrate_status));

            Notification notification = receive("Loan approved", "Akosua Boateng's loan was approved");
            assertEquals("Loan approved", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Akosua Boateng's loan was approved", notification.extras.getString(Notification.EXTRA_TEXT));
            // The DEFAULT_VIBRATE bit must be cleared once vibration is off.
            assertEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);
            // tapping it opens home and removes it
            Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
            // FLAG_AUTO_CANCEL makes a tap remove the notification.
            assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

            // with push turned off, nothing is posted
            settings.getView().findViewById(R.id.allow_push_checkbox).performClick();
            assertEquals(context.getString(R.string.off), text(settings, R.id.allow_push_status));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // The earlier notification was cancelled just above, so null means this message posted
            // nothing.
            assertNull(receive("Loan approved", "Akosua Boateng's loan was approved"));
        } finally {
            fixture.close();
        }
    }

    /**
     * With the preference never written, vibration counts as on.
     */
    @Test
    public void aMessageVibratesUnlessTurnedOffAndOneWithoutStatusIsNotShown() {
        // never set: vibrates
        assertTrue((receive("Sync", "Your data was received").defaults & Notification.DEFAULT_VIBRATE) != 0);

        // Writes the preference directly, bypassing the screen; commit() rather than apply() so it
        // is stored before the next receive.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("vibrate", false).commit();
        assertEquals(0, receive("Sync", "Your data was received").defaults & Notification.DEFAULT_VIBRATE);

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // An empty status is not shown, and cancelAll above ensures null reflects only this
        // message.
        assertNull(receive("", "no status"));
    }

    /** The GCM app delivers a message (it holds the SEND permission); the receiver hands it to the service. */
    private Notification receive(String status, String text) {
        // Grants the permission the GCM sender holds, so the broadcast is delivered as one from
        // GCM would be.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The category is the app's package, which is how GCM addresses the app.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .putExtra("response_status", status).putExtra("response_text", text);
        context.sendOrderedBroadcast(message, null);
        // Runs the main looper so the receiver handles the broadcast.
        idle();
        // Robolectric records startService calls instead of running them, so the service is built
        // and run by hand below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class, started).create().get();
        // Called directly and synchronously, so any notification is posted before this returns.
        service.onHandleIntent(started);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // More than one notification would mean the service posted under another id as well.
        assertFalse(shadowOf(manager).getAllNotifications().size() > 1);
        // Null when nothing was posted under the service's id.
        return shadowOf(manager).getNotification(GCMIntentService.NOTIFICATION_ID);
    }
}

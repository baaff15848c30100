package org.altaria.fibr.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import org.altaria.fibr.R;
import org.altaria.fibr.activity.MainActivity;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GCMBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GCMIntentService extends IntentService {
    /**
     * Every notification is posted under this one ID, so a new one replaces the previous one
     * instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1000;
    NotificationManager mNotificationManager;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    public GCMIntentService() {
        // The name passed to the superclass names the worker thread. IntentService runs
        // onHandleIntent on that thread, one intent at a time.
        super(GCMIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // prefs is assigned here on each intent, and sendNotification reads it, so
        // sendNotification relies on onHandleIntent having run first.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        edit = prefs.edit();
        // A null intent, or one with null or empty extras, skips processing. The wake lock is
        // still released below.
        if (intent != null && intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            // A null or empty response_status both skip the block.
            // Posted only while push notifications are allowed in the settings (on until turned off).
            if (prefs.getBoolean("allow_push", true) && intent.getStringExtra("response_status") != null && !intent.getStringExtra("response_status").isEmpty()) {
                String responseStatus = intent.getStringExtra("response_status");
                String message = intent.getStringExtra("response_text");
                sendNotification(responseStatus, message);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String title,String message) {
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);


        // Request code 0 with flags 0 means repeated calls return the same PendingIntent for
        // MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message);


        // When "vibrate" has never been stored, the default of true applies.
        if(prefs.getBoolean("vibrate",true)) {
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        }else{
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        }


        // Tapping it opens MainActivity and removes it.
        mBuilder.setContentIntent(contentIntent).setAutoCancel(true);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}

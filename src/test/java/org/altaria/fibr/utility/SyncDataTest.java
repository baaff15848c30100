/*
 * Drives the main screen's sync-related actions against fixture.server, whose list(name) returns
 * what it received as a JSON array. The actions covered are Send, the daily reminder, backup and
 * import, report issue, and logout, including logout with unsynced data. setUp logs in, builds
 * MainActivity and empties the queue of started activities, so later getNextStartedActivity calls
 * see only what a test caused. tearDown closes the fixture. Syncs finish asynchronously, so tests
 * wait with idleUntil for a visible result (a server id in the list or database, or a dialog) for
 * up to 10000 ms. Helpers save a farmer as registration does and look up dialogs, files and server
 * ids.
 */
package org.altaria.fibr.utility;

import static org.altaria.fibr.ClerkFixture.farmerNamed;
import static org.altaria.fibr.ClerkFixture.idle;
import static org.altaria.fibr.ClerkFixture.overflowItem;
import static org.altaria.fibr.ClerkFixture.popUp;
import static org.altaria.fibr.ClerkFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.activity.LoginActivity;
import org.altaria.fibr.activity.MainActivity;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.model.Repayment;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Jobs: Send, backup and import, report issue, logout, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncDataTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * One Database shared by the test and the helpers; each use opens and closes it.
     */
    private final Database db = new Database(app);
    private ClerkFixture fixture;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        fixture = new ClerkFixture().logIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After home's startup settles, the loop below drains the login's started activity so it
        // cannot be mistaken for one a test triggers.
        idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the login's home
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void sendUploadsWhatWasMadeOfflineAndWritesBackTheServerIds() throws Exception {
        // The farmer gets a local id and server id 0 until synced.
        final int localId = saveFarmerOffline("Abena Osei");
        // her photos and the loan's voice signature
        Files.write(file("Images", "photo.jpg").toPath(), "photo".getBytes());
        Files.write(file("Images", "card.jpg").toPath(), "card".getBytes());
        Files.write(file("Recordings", "voice.3gp").toPath(), "voice".getBytes());
        // what FragmentLendMoneyI saves for a cash loan and FragmentLoanRepaymentC for a part repayment
        db.open();
        String now = StaticUtils.getCurrentTimeStamp();
        // A 200 principal with 40 interest, linked by the farmer's local id and recording
        // voice.3gp.
        int localLoanId = (int) db.insertLoan(localId, 0, ClerkFixture.CLERK_ID, 1, 200, 40, 200, "Seeds", 3, 2, "",
                now, 0, 0, "voice.3gp", "", 1, 1, "", "", StaticUtils.getDeviceId(app), 0, 0);
        // A 50 repayment on the local loan id, with server loan id 0.
        db.insertRepayment(localId, 0, localLoanId, 0, false, 0, 50, now, 1, "", 0);
        db.close();

        // Removed so the later non-empty check proves this sync wrote the time.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("last_sync_time").commit();

        main.findViewById(R.id.send).performClick();
        idle();
        // Proceed on Send's confirmation dialog starts the upload.
        ShadowDialog.getLatestDialog().findViewById(R.id.proceed).performClick();
        // the list refreshes when the sync is done
        ClerkFixture.idleUntil(() -> listedServerId("Abena Osei") != 0, 10000);

        // The last record in each server list is what this sync posted.
        JSONObject farmer = last("farmers"), loan = last("loans"), repayment = last("repayments");
        assertEquals("Abena Osei", farmer.getString("name"));
        // Each record carries the id the server gave its parent, so the farmer was posted first,
        // then the loan, then the repayment.
        assertEquals(farmer.getInt("id"), loan.getInt("farmer_id"));
        assertEquals(200, loan.getDouble("principal"), 0);
        assertEquals(loan.getInt("id"), repayment.getInt("loan_id"));
        assertEquals(50, repayment.getDouble("amount"), 0);
        int serverId = serverIdOf("Abena Osei");
        assertEquals(farmer.getInt("id"), serverId);
        // Keeps the last matching broadcast if several were sent.
        Intent idsBroadcast = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("org.altaria.fibr.UPDATE_FARMER_IDS_BROADCAST".equals(intent.getAction())) idsBroadcast = intent;
        }
        // The broadcast maps the local id to the new server id.
        assertEquals(localId, idsBroadcast.getIntExtra("local_farmer_id", 0));
        assertEquals(serverId, idsBroadcast.getIntExtra("server_farmer_id", 0));

        db.open();
        ArrayList<Loan> loans = db.getLoansByServerFarmerId(serverId);
        ArrayList<Repayment> repayments = db.getRepayments(loan.getInt("id"), serverId);
        // All three unsynced counts must drop to zero.
        assertEquals(0, db.getNonRegisteredFarmerCount() + db.getUnSyncedLoansCount() + db.getUnSyncedRepaymentsCount());
        db.close();
        assertEquals(loan.getInt("id"), loans.get(0).getLoanId());
        assertEquals(repayment.getInt("id"), repayments.get(0).getRepaymentId());
        assertEquals(serverId, listedServerId("Abena Osei"));
        assertNotEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("last_sync_time", ""));
        // the server keeps the photos and the recording; the download brings them under the server's names
        Farmer synced = farmerNamed("Abena Osei");
        // After download the image is named after the server id, and its bytes are the ones
        // uploaded.
        assertEquals("profile_image_" + serverId + ".jpg", synced.getImage());
        assertEquals("photo", new String(Files.readAllBytes(file("Images", synced.getImage()).toPath())));
        assertEquals("id_image_" + serverId + ".jpg", synced.getVoterImage());
        assertEquals("card", new String(Files.readAllBytes(file("Images", synced.getVoterImage()).toPath())));
        // The recording is renamed from the server loan id, and its bytes are unchanged.
        assertEquals("voice_signature_1_" + loan.getInt("id") + ".", loans.get(0).getVoiceSignature1());
        assertEquals("voice", new String(Files.readAllBytes(file("Recordings", loans.get(0).getVoiceSignature1()).toPath())));
    }

    @Test
    public void offlineSendOnlyWarnsAndTheDailyReminderShowsTheLastSync() throws Exception {
        saveFarmerOffline("Abena Osei");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is how the app sees being offline; the original is kept to restore
        // later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.send).performClick();
        idle();
        // popUp() returns the text of the message dialog.
        assertEquals(app.getString(R.string.network_unavailable), popUp());

        // the repeating alarm opens home with the reminder: offline it only tells the last sync
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the next scheduled alarm, the repeating one set when home started.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Intent reminder = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The expected text is formatted the same way the dialog is expected to format it.
        String lastSync = StaticUtils.getFormattedDateWithDayAndTimeString(
                PreferenceManager.getDefaultSharedPreferences(app).getString("last_sync_time", ""), false, true);
        // Building home from the reminder intent shows the reminder dialog.
        Robolectric.buildActivity(MainActivity.class, reminder).setup();
        assertEquals(lastSync, text(ShadowDialog.getLatestDialog(), R.id.last_sync_txt));
        // Offline, the reminder sent nothing to the server.
        assertFalse(fixture.server.list("farmers").toString().contains("Abena Osei"));

        // online it offers the sync, which sends her
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Built again with connectivity restored; now the dialog offers a sync.
        Robolectric.buildActivity(MainActivity.class, reminder).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(lastSync, text(dialog, R.id.last_sync_txt));
        dialog.findViewById(R.id.sync).performClick();
        ClerkFixture.idleUntil(() -> serverIdOf("Abena Osei") != 0, 10000);
    }

    @Test
    public void aBackupIsReadBackAndSentByImport() throws Exception {
        // no backup yet
        main.findViewById(R.id.more).performClick();
        // Import before any backup exists must report that none was found.
        overflowItem(R.id.action_import_db);
        assertEquals(app.getString(R.string.no_backup_found), popUp());

        saveFarmerOffline("Abena Osei");
        main.findViewById(R.id.more).performClick();
        overflowItem(R.id.action_backup_db);
        assertEquals(app.getString(R.string.backup_saved), popUp());
        // The backup is a zip under FIBR/Backups on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "FIBR/Backups/fibr_data.zip").isFile());

        // the phone loses its data; the backup brings her to the server
        app.deleteDatabase("fibr_db");
        main.findViewById(R.id.more).performClick();
        overflowItem(R.id.action_import_db);
        ClerkFixture.idleUntil(() -> serverIdOf("Abena Osei") != 0, 10000);
        // The imported farmer carries the id the server just assigned.
        assertEquals(last("farmers").getInt("id"), serverIdOf("Abena Osei"));
    }

    @Test
    public void reportIssueSendsTheSavedErrorLog() throws Exception {
        // An error log must exist before Report issue has anything to send.
        StaticUtils.saveErrorLogs(new IllegalStateException("Printer jammed"));
        main.findViewById(R.id.more).performClick();
        overflowItem(R.id.action_report_issue);
        // Waits until the result message dialog appears.
        ClerkFixture.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null, 10000);

        assertEquals(app.getString(R.string.error_log_sent), popUp());
        assertTrue(last("error_logs").getString("log").contains("Printer jammed"));
        // The log is sent under the clerk's id as pc_id.
        assertEquals(ClerkFixture.CLERK_ID, last("error_logs").getInt("pc_id"));
    }

    @Test
    public void logoutEmptiesThePhoneAndOpensTheLogin() {
        // home's first start set the daily sync alarm
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Home's first start must have set the alarm before logout.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        main.findViewById(R.id.more).performClick();
        overflowItem(R.id.action_logout);
        confirmLogout(main);
        // the alarm goes with the clerk, and so does its flag: the next login's home sets it again
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Removing is_first_alarm lets the next login's home set the alarm again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("is_first_alarm"));

        db.open();
        // Logout leaves no farmers, no clerk id and no sync time.
        assertEquals(0, db.getFarmerCount());
        db.close();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("pc_id", 0));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("last_sync_time", ""));
    }

    @Test
    public void logoutWithUnsyncedDataAsksToSyncFirst() throws Exception {
        saveFarmerOffline("Abena Osei");
        // the farmer list: Cancel keeps the clerk in
        main.findViewById(R.id.more).performClick();
        overflowItem(R.id.action_logout);
        // Cancel on the sync prompt keeps the clerk logged in and shows the toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertEquals("You must sync before you can logout.", ShadowToast.getTextOfLatestToast());
        assertEquals(ClerkFixture.CLERK_ID, PreferenceManager.getDefaultSharedPreferences(app).getInt("pc_id", 0));

        // offline it can't sync, so it only warns
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Offline, logout with unsynced data only warns.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.more).performClick();
        overflowItem(R.id.action_logout);
        assertEquals(app.getString(R.string.network_unavailable), popUp());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // when the sync fails, the logout's Yes keeps her and says to sync first
        String serverUrl = StaticUtils.getServerUrl(app);
        // Appending "gone/" points requests at a path the server does not answer, so the sync
        // fails with server_unreachable.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", serverUrl + "gone/").commit();
        // Clicks the toolbar menu item directly instead of going through the overflow.
        shadowOf(main).clickMenuItem(R.id.action_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.proceed).performClick();
        ClerkFixture.idleUntil(() -> ClerkFixture.showing(app.getString(R.string.server_unreachable)), 10000);
        // Yes after a failed sync still refuses to log out, and the farmer stays.
        confirmDialog().findViewById(R.id.yes_btn).performClick();
        assertEquals("You must sync before you can logout.", ShadowToast.getTextOfLatestToast());
        assertNotNull(farmerNamed("Abena Osei"));
        // Restores the real URL for the rest of the test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", serverUrl).commit();

        // the toolbar's Proceed sends her, then asks to confirm
        shadowOf(main).clickMenuItem(R.id.action_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.proceed).performClick();
        ClerkFixture.idleUntil(() -> serverIdOf("Abena Osei") != 0, 10000);
        Dialog confirm = confirmDialog();
        // No closes the confirmation, so the clerk stays logged in for the supervisor case below.
        confirm.findViewById(R.id.no_btn).performClick();

        // the clerk list (the supervisor's home) logs out the same way
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_purchasing_clerk", false).commit();
        MainActivity clerks = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        clerks.findViewById(R.id.more).performClick();
        overflowItem(R.id.action_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.proceed).performClick();
        confirmLogout(clerks);
    }

    /** What FragmentRegistrationJ saves for a farmer registered offline. */
    private int saveFarmerOffline(String name) {
        db.open();
        // The images are stored as photo.jpg and card.jpg; the first test writes files under those
        // names.
        int localId = (int) db.insertFarmer(ClerkFixture.CLERK_ID, name, "Twi", "0209990001", 30, "1994", "Maize", 2, "photo.jpg",
                "Techiman", "", "card.jpg", "", StaticUtils.getCurrentTimeStamp(), 0);
        db.close();
        return localId;
    }

    /** Answers Yes to the logout confirmation: the login host opens. */
    private void confirmLogout(MainActivity activity) {
        // Yes must start LoginActivity and finish the given activity.
        confirmDialog().findViewById(R.id.yes_btn).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private Dialog confirmDialog() {
        Dialog confirm = null;
        // Shown dialogs include dismissed ones, so only a showing dialog with a Yes button is
        // taken; the last such one wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.yes_btn) != null) confirm = dialog;
        }
        assertNotNull(confirm);
        // Checking the question text ensures it is the logout confirmation, not another Yes/No
        // dialog.
        assertEquals(app.getString(R.string.confirm_logout), text(confirm, R.id.question));
        return confirm;
    }

    /** The server id of the farmer as the farmer list shows him, 0 while unsynced or not listed. */
    private int listedServerId(String name) {
        ListView list = main.findViewById(R.id.list);
        // Walks the adapter behind the farmer list, so the value reflects what the screen shows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Farmer farmer = (Farmer) list.getAdapter().getItem(i);
            if (farmer.getName().equals(name)) return farmer.getServerFarmerId();
        }
        return 0;
    }

    /** A file in the app's folder FIBR/folder. */
    private static File file(String folder, String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "FIBR/" + folder);
        // Creates the folder when absent, so the file can be written.
        dir.mkdirs();
        return new File(dir, name);
    }

    private JSONObject last(String list) throws Exception {
        JSONArray records = fixture.server.list(list);
        // An empty list makes getJSONObject(-1) throw, which fails the test.
        return records.getJSONObject(records.length() - 1);
    }

    private static int serverIdOf(String name) {
        Farmer farmer = farmerNamed(name);
        // 0 when no farmer of that name is stored.
        return farmer == null ? 0 : farmer.getServerFarmerId();
    }
}

/*
 * Drives the workshop attendance screens of MainActivity under Robolectric, against the fixture's
 * server and the app's Database, and imitates here the NFC, location and camera parts of the
 * device. Every test starts from a logged-in clerk. Most tests first write the picker's result
 * into the default preferences with workshopPicked and open the attendance fragment from the
 * farmer list's More menu. They then feed in NFC cards, QR scans, GPS locations or a registration,
 * and check the attendance rows read back from the Database along with the preferences. Card and
 * tap are also used by NfcFarmerLookupTest.
 */
package org.altaria.fibr.workshop;

import static org.altaria.fibr.ClerkFixture.farmerNamed;
import static org.altaria.fibr.ClerkFixture.find;
import static org.altaria.fibr.ClerkFixture.home;
import static org.altaria.fibr.ClerkFixture.idle;
import static org.altaria.fibr.ClerkFixture.overflowItem;
import static org.altaria.fibr.ClerkFixture.showing;
import static org.altaria.fibr.ClerkFixture.start;
import static org.altaria.fibr.ClerkFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.activity.FarmerRegistrationActivity;
import org.altaria.fibr.activity.FarmerRegistrationFinalActivity;
import org.altaria.fibr.activity.MainActivity;
import org.altaria.fibr.activity.QRCodeScannerActivity;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.fragment.FragmentFarmers;
import org.altaria.fibr.fragment.FragmentWorkShopAttendance;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.WorkshopAttendance;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;

/** Jobs: pick the workshop, attendance by NFC card, QR card and new farmer, the list, send. */
@RunWith(RobolectricTestRunner.class)
public class WorkshopAttendanceTest {

    /** The seed's workshop of the clerk: its date is what the app keeps as workshop_name. */
    static final String WORKSHOP_DATE = "2024-05-10";

    /**
     * Created for each test in setUp and closed in tearDown; its server records what the app
     * uploads, which the send test reads back.
     */
    private ClerkFixture fixture;
    private Context context;

    @Before
    public void setUp() throws Exception {
        fixture = new ClerkFixture().logIn();
        context = RuntimeEnvironment.getApplication();
        // the device's part: NFC hardware, location and camera granted
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The camera permission is granted for the QR tests, which run QRCodeScannerActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void pickTheWorkshopFromTheServerWritesItAndRetrievesTheClerksData() {
        // Removing last_sync_time lets the test wait for it to be written again further down, as
        // the sign that the clerk's data was retrieved after the choice.
        prefs().edit().remove("last_sync_time").commit();
        FragmentWorkShopAttendance attendance = openAttendance(home().get());
        // The picker's RadioGroup exists only once the workshop list has arrived, so the test
        // idles until the latest dialog holds one.
        ClerkFixture.idleUntil(() -> latestRadioGroup() != null, 10000);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();

        // OK without a choice keeps the picker open
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Please select a workshop", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isShowing());

        RadioGroup workshops = latestRadioGroup();
        // The seed gives this clerk exactly one workshop, and the picker labels it by its
        // location, not its date.
        assertEquals(1, workshops.getChildCount());
        assertEquals("Techiman", ((TextView) workshops.getChildAt(0)).getText().toString());
        workshops.getChildAt(0).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once last_sync_time is set, one more second on the main looper runs any callbacks the
        // app posted with a delay before the checks below.
        ClerkFixture.idleUntil(() -> !prefs().getString("last_sync_time", "").isEmpty(), 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(picker.isShowing());
        // These are the same keys that workshopPicked writes directly for the other tests.
        assertEquals("1", prefs().getString("workshop_id", ""));
        assertEquals(WORKSHOP_DATE, prefs().getString("workshop_name", ""));
        assertEquals("09:00", prefs().getString("start_time", ""));
        assertEquals("Location: Techiman", text(attendance, R.id.txt_wks_location));
        assertEquals("Date: " + WORKSHOP_DATE, text(attendance, R.id.txt_wks_date));
        assertEquals("Workshop was set", ShadowToast.getTextOfLatestToast());
        // kept for the next time, when the server is not asked again
        assertTrue(prefs().getString("workshop_info_cache", "").contains("Techiman"));
    }

    @Test
    public void aClerkWithoutARunningWorkshopIsToldSoAndSentBackToTheFarmers() {
        // the seed's other clerk, Kwame Asante (PIN 1234), has no workshop: he logs in on this phone
        prefs().edit().remove("pc_id").commit();
        fixture.logIn(2, "1234");

        MainActivity main = home().get();
        openAttendance(main);
        // the dialog follows the server's empty answer a second later
        ClerkFixture.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return showing("No Running Workshops");
        }, 10000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK on the dialog puts the farmer list back in the fragment container, and nothing is
        // cached from the server's empty answer.
        assertTrue(top(main) instanceof FragmentFarmers);
        assertEquals("", prefs().getString("workshop_info_cache", ""));
    }

    @Test
    public void aCardTappedOnTheAttendanceScreenTakesAttendanceAndStampsTheCard() throws Exception {
        workshopPicked();
        ActivityController<MainActivity> main = home();
        openAttendance(main.get());
        // The location is stored on the attendance row as "latitude,longitude", here "7.59,-1.93".
        gpsFix(main.get(), 7.59, -1.93);

        Card card = new Card("1");
        tap(main, card);

        WorkshopAttendance row = onlyRow();
        assertEquals("Akosua Boateng", row.getFarmerName());
        assertEquals("1", row.getServerID());
        // The local id is the farmer's row id on the device, kept as a string in the attendance
        // row.
        assertEquals(String.valueOf(localIdOf("Akosua Boateng")), row.getLocalID());
        assertEquals("NFC", row.getLogType());
        assertEquals("7.59,-1.93", row.getLocation());
        // After reading the card, the app writes "<server id>:<workshop date>" back to it; Card
        // keeps that write, so text() returns it.
        assertEquals("1:" + WORKSHOP_DATE, card.text());

        // a card stamped at an earlier workshop keeps only its id and this workshop
        Card stamped = new Card("2:Earlier workshop");
        tap(main, stamped);
        // Only the part before the colon is read as the farmer id, and the old suffix is replaced,
        // not added to.
        assertEquals("2:" + WORKSHOP_DATE, stamped.text());
    }

    @Test
    public void attendanceAlreadyTakenOrWithoutAWorkshopIsRefused() throws Exception {
        workshopPicked();
        ActivityController<MainActivity> main = home();
        FragmentWorkShopAttendance attendance = openAttendance(main.get());
        Card card = new Card("1");
        // This first tap takes attendance and stamps the card with the current workshop, which the
        // next tap of the same card then finds.
        tap(main, card);

        // the same card again: it carries this workshop
        tap(main, card);
        assertTrue(showing("Possible duplicate"));
        // another card of the same farmer, not stamped: the row is there already
        tap(main, new Card("1"));
        assertTrue(showing("Possible repetition"));
        // a card that is not a farmer id
        tap(main, new Card("abc"));
        assertTrue(showing("Card error"));
        // None of the three refused taps adds a row, so only the first tap's row exists.
        assertEquals(1, rows().size());

        // no workshop chosen
        prefs().edit().remove("workshop_name").commit();
        tap(main, new Card("2"));
        assertTrue(showing("Workshop not set"));
        assertEquals(1, rows().size());
        // Dismissed first, so the message checked next comes from the add-farmer click and not
        // from the earlier tap.
        ShadowDialog.getLatestDialog().dismiss();
        attendance.getView().findViewById(R.id.workshop_add_new_farmer_layout).performClick();
        idle();
        assertTrue(showing("Workshop not set"));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // The add-farmer click must not start registration; the check passes whether nothing or
        // another activity was started.
        assertNotEquals(FarmerRegistrationActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
    }

    @Test
    public void aScannedQrCardTakesAttendance() {
        workshopPicked();
        MainActivity main = home().get();
        FragmentWorkShopAttendance attendance = openAttendance(main);
        // This layout is expected to launch QRCodeScannerActivity, which start() then brings up
        // for the scan.
        attendance.getView().findViewById(R.id.workshop_register_farmer_layout).performClick();
        QRCodeScannerActivity scanner = start(main, QRCodeScannerActivity.class);
        gpsFix(scanner, 7.6, -1.9);

        // The card text has three comma-separated labelled parts, and the code is the farmer's
        // server id: 2, as the row's server id below confirms.
        scan(scanner, "Phone: 0201110002, Farmer Name: Kofi Adjei, Code: 2");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        WorkshopAttendance row = onlyRow();
        assertEquals("Kofi Adjei", row.getFarmerName());
        assertEquals("2", row.getServerID());
        assertEquals(String.valueOf(localIdOf("Kofi Adjei")), row.getLocalID());
        // Rows from QR scans are logged as "QR", from NFC cards as "NFC", and from a workshop
        // registration as "MAN N".
        assertEquals("QR", row.getLogType());
        assertEquals("7.6,-1.9", row.getLocation());
    }

    @Test
    public void aQrCardAlreadyTakenOrUnreadableIsRefused() {
        workshopPicked();
        // The scanner is built alone, without MainActivity or the attendance screen; the
        // preferences from workshopPicked are enough for it to record attendance.
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class).setup().get();
        // The same card is scanned twice: the first scan stores a row and the second is refused as
        // a repetition.
        for (int i = 0; i < 2; i++) {
            scan(scanner, "Phone: 0201110002, Farmer Name: Kofi Adjei, Code: 2");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertTrue(showing("Possible repetition"));

        // Text without the three labelled parts is not recognised; its dialog is answered with the
        // neutral button instead of the positive one.
        scan(scanner, "Kofi Adjei 0201110002");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(showing("Can't recognize card"));
        // a card of three parts whose code is no number
        scan(scanner, "Phone: 0201110002, Farmer Name: Kofi Adjei, Code: two");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(showing("Can't recognize card"));
        // Only the first scan of the loop stored a row.
        assertEquals(1, rows().size());
        // its Dismiss lets the scanner take the next card
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // scan() clears mResultHandler before each result, so finding the scanner set as the
        // handler again shows that Dismiss resumed scanning.
        assertSame(scanner, ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "mScannerView"), "mResultHandler"));
    }

    @Test
    public void aNewFarmerRegisteredAtTheWorkshopIsMarkedAndLeadsBackToIt() {
        workshopPicked();
        MainActivity main = home().get();
        FragmentWorkShopAttendance attendance = openAttendance(main);
        attendance.getView().findViewById(R.id.workshop_add_new_farmer_layout).performClick();
        FarmerRegistrationActivity registration = register(main, "Yaa Asantewaa", "0209990002");

        WorkshopAttendance row = onlyRow();
        assertEquals("Yaa Asantewaa", row.getFarmerName());
        assertEquals("MAN N", row.getLogType());
        // The new farmer's row takes the location set inside register().
        assertEquals("7.5,-1.9", row.getLocation());

        FarmerRegistrationFinalActivity done = start(registration, FarmerRegistrationFinalActivity.class);
        // back_to_workshop is visible only when registration began from the workshop screen; the
        // second registration below checks the other case.
        assertEquals(View.VISIBLE, done.findViewById(R.id.back_to_workshop).getVisibility());
        done.findViewById(R.id.back_to_workshop).performClick();
        Intent back = shadowOf(done).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The back intent is run as a new MainActivity, which is expected to open on the
        // attendance fragment.
        MainActivity workshop = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        idle();
        assertTrue(top(workshop) instanceof FragmentWorkShopAttendance);

        // a farmer then added from the farmer list is no workshop attendance
        MainActivity farmers = home().get();
        top(farmers).getView().findViewById(R.id.add_a_farmer).performClick();
        registration = register(farmers, "Kwabena Mensah", "0209990003");
        // Still one row, because the registration from the farmer list added none.
        assertEquals(1, rows().size());
        done = start(registration, FarmerRegistrationFinalActivity.class);
        assertEquals(View.GONE, done.findViewById(R.id.back_to_workshop).getVisibility());
    }

    /** Registration as started from main: the steps end on the preview with the farmer's details; saved. */
    private static FarmerRegistrationActivity register(MainActivity main, String name, String phone) {
        // start() is expected to bring up the FarmerRegistrationActivity that the preceding click
        // asked for.
        FarmerRegistrationActivity registration = start(main, FarmerRegistrationActivity.class);
        // The broadcast supplies every field the earlier registration steps would collect, so
        // those steps are skipped.
        registration.sendBroadcast(new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST").putExtra("page", 11)
                .putExtra("name", name).putExtra("language", "Twi").putExtra("phone", phone)
                .putExtra("age", 40).putExtra("year_of_birth", "1984").putExtra("gender", 2)
                .putExtra("crop_id", 1).putExtra("crop_name", "Maize").putExtra("other_crop", "")
                .putExtra("location", "Techiman").putExtra("image", "yaa.jpg").putExtra("image_old", "")
                .putExtra("voter_id", "").putExtra("voter_image", "").putExtra("voter_image_old", ""));
        idle();
        // The location is set after the preview loads and before saving, and becomes the row's
        // location, for example "7.5,-1.9".
        gpsFix(registration, 7.5, -1.9);
        registration.findViewById(R.id.save).performClick();
        idle();
        return registration;
    }

    @Test
    public void theAttendanceListShowsTheRowsTheirSearchPhotoAndCounts() {
        workshopPicked();
        Database db = new Database(context);
        db.open();
        // Rows are written straight into the database: two seed farmers with their real local ids,
        // then six made-up ids 70 to 75 with local id "0", eight rows in all.
        db.registerWorkshopFarmer("", "Akosua Boateng", "1", String.valueOf(localIdOf("Akosua Boateng")), 0, WORKSHOP_DATE, "1", "NFC", "", 1);
        db.registerWorkshopFarmer("", "Kofi Adjei", "2", String.valueOf(localIdOf("Kofi Adjei")), 0, WORKSHOP_DATE, "1", "QR", "", 1);
        for (int id = 70; id < 76; id++) {
            db.registerWorkshopFarmer("", "Farmer ID " + id, String.valueOf(id), "0", 0, WORKSHOP_DATE, "1", "NFC", "", 1);
        }
        db.close();

        FragmentWorkShopAttendance attendance = openAttendance(home().get());
        ListView list = (ListView) attendance.getView().findViewById(R.id.list);
        // All eight rows are listed and counted, including the six that have no farmer on the
        // device.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Total Attendance: 8", text(attendance, R.id.txt_total_attendance));
        // total, male, female: of the two farmers on the device, Kofi is a man, Akosua a woman
        assertEquals("[8, 1, 1]", attendance.getWorkShopStats().toString());

        // the search shows from 8 rows on
        assertEquals(View.VISIBLE, attendance.getView().findViewById(R.id.card_view).getVisibility());
        ((TextView) attendance.getView().findViewById(R.id.search_txt)).setText("kofi");
        // The search ignores case: "kofi" leaves the one matching row.
        assertEquals(1, list.getAdapter().getCount());

        // getView builds the row view directly because the list is not laid out here; clicking it
        // opens a dialog naming the farmer.
        list.getAdapter().getView(0, null, list).performClick();
        idle();
        assertTrue(showing("Kofi Adjei"));
    }

    @Test
    public void sendUploadsTheAttendanceToTheServer() throws Exception {
        workshopPicked();
        ActivityController<MainActivity> main = home();
        FragmentWorkShopAttendance attendance = openAttendance(main.get());
        gpsFix(main.get(), 7.59, -1.93);
        tap(main, new Card("1"));

        // Send opens a confirmation dialog, and its proceed view starts the upload.
        attendance.getView().findViewById(R.id.send).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.proceed).performClick();
        // Waits until the fixture server holds a row and the local table is empty, which means the
        // sent rows were deleted after the upload.
        ClerkFixture.idleUntil(() -> fixture.server.list("workshop_attendance").length() > 0 && rows().isEmpty(), 10000);

        JSONObject sent = fixture.server.list("workshop_attendance").getJSONObject(0);
        assertEquals("1", sent.getString("farmer_id"));
        assertEquals("1", sent.getString("workshop_id"));
        assertEquals("NFC", sent.getString("log_type"));
        assertEquals("7.59,-1.93", sent.getString("location"));
        // The upload carries the id of the clerk logged in by setUp.
        assertEquals(ClerkFixture.CLERK_ID, sent.getInt("purchasing_clerk_id"));
        // After the upload the app goes back to the farmer list.
        assertTrue(top(main.get()) instanceof FragmentFarmers);
        // the next visit asks for the workshop again
        assertTrue(prefs().getBoolean("select_control", false));
    }

    // ---- the device's part ----

    /**
     * A farmer's NFC card as the platform hands it to the app: a Tag whose tag service reads and
     * writes one NDEF text record.
     */
    static class Card {
        /**
         * Not final, because ndefWrite replaces it, so later reads and text() see what the app
         * wrote.
         */
        NdefMessage content;
        final Tag tag;

        Card(String text) {
            content = new NdefMessage(NdefRecord.createTextRecord("en", text));
            // A dynamic proxy for the hidden tag-service interface: only the NDEF read and write
            // calls act on content, and every other call answers by its return type.
            INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "ndefRead":
                                return content;
                            case "ndefWrite":
                                // The second argument of ndefWrite is the message; returning 0
                                // reports the write as successful.
                                content = (NdefMessage) args[1];
                                return 0;
                            default:
                                Class<?> type = method.getReturnType();
                                // Boolean calls answer true and int calls answer 0, so the Ndef
                                // class sees a present tag that works.
                                return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                        }
                    });
            // These are the extras that Ndef.get reads from the tag to build its Ndef object: the
            // cached message, maximum size, card state and type.
            Bundle ndef = new Bundle();
            ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, content);
            ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
            ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
            ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
            tag = new Tag(new byte[]{4, 1, 2, 3}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0, service);
            // what the platform's Ndef.connect() records; Robolectric's stand-in for it does not
            tag.setConnectedTechnology(TagTechnology.NDEF);
        }

        /** The text of the card's text record (after the status byte and "en"). */
        String text() {
            // A text-record payload starts with a status byte, then the language code; for "en"
            // these take 3 bytes, which are skipped, and the rest is decoded with the default
            // charset.
            byte[] payload = content.getRecords()[0].getPayload();
            return new String(payload, 3, payload.length - 3);
        }
    }

    /** The card held to the phone while MainActivity is in front (foreground dispatch). */
    static void tap(ActivityController<MainActivity> main, Card card) {
        // Delivered through newIntent, as foreground dispatch hands a tag to the running activity,
        // then idled so the app's read and write finish before the assertions.
        main.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag));
        idle();
    }

    static void gpsFix(Activity activity, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // Simulated through the activity's LocationManager shadow, so location listeners
        // registered by the app receive this location.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** What the camera decodes from a card, handed to the scanner; the scanner view takes no more until resumed. */
    static void scan(QRCodeScannerActivity scanner, String text) {
        // Clearing the handler lets the test see later whether the app set it again; the QR
        // refusal test checks this after Dismiss.
        ReflectionHelpers.setField(ReflectionHelpers.getField(scanner, "mScannerView"), "mResultHandler", null);
        // handleResult is called directly, as the scanner view would call it after decoding a
        // code.
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        idle();
    }

    // ---- the app's screens ----

    /** Farmer list, More, "Workshop". */
    static FragmentWorkShopAttendance openAttendance(MainActivity main) {
        // Expects the farmer list in the container; its More view opens the overflow menu, where
        // the Workshop item is chosen.
        top(main).getView().findViewById(R.id.more).performClick();
        idle();
        overflowItem("Workshop");
        return (FragmentWorkShopAttendance) top(main);
    }

    /** What the workshop picker leaves behind (the picker's own test goes through it). */
    static void workshopPicked() {
        // select_control set to false keeps the picker from opening; the send test checks that it
        // turns true after an upload.
        prefs().edit().putBoolean("select_control", false).putString("workshop_id", "1")
                .putString("workshop_name", WORKSHOP_DATE).putString("start_time", "09:00")
                .putString("workshop_location", "Techiman").commit();
    }

    static Fragment top(MainActivity main) {
        // The fragment currently in the container, or null when there is none.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static RadioGroup latestRadioGroup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null before any dialog has been shown, which idleUntil treats as not ready yet.
        return dialog == null ? null : find(dialog.getWindow().getDecorView(), RadioGroup.class);
    }

    // ---- the data ----

    static SharedPreferences prefs() {
        // The app's default preferences, the same store that the code under test reads and writes.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static ArrayList<WorkshopAttendance> rows() {
        // A separate Database is opened for each call and closed before the rows are returned.
        Database db = new Database(RuntimeEnvironment.getApplication());
        db.open();
        ArrayList<WorkshopAttendance> rows = db.getWorkshopFarmers();
        db.close();
        return rows;
    }

    /** The one attendance row, with the fields sync sends joined to the name. */
    static WorkshopAttendance onlyRow() {
        Database db = new Database(RuntimeEnvironment.getApplication());
        db.open();
        ArrayList<WorkshopAttendance> rows = db.getWorkshopFarmers();
        // Both queries are read before the size check; copying the name from the plain listing
        // onto the sync row assumes both lists hold the same single row.
        ArrayList<WorkshopAttendance> sent = db.getWorkshopFarmersForSync();
        db.close();
        assertEquals(1, rows.size());
        sent.get(0).setFarmerName(rows.get(0).getFarmerName());
        return sent.get(0);
    }

    static int localIdOf(String name) {
        Farmer farmer = farmerNamed(name);
        int id = farmer == null ? 0 : farmer.getId();
        // Fails the test when no farmer has that name, since 0 stands here for not found.
        assertNotEquals(0, id);
        return id;
    }
}

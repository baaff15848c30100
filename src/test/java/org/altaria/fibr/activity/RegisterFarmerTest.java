/*
 * Runs farmer registration end to end under Robolectric. setUp logs the clerk in, drains leftover
 * started intents, and grants the location, camera and storage permissions. It also registers a
 * camera activity for the image-capture action, then builds FarmerRegistrationActivity from the
 * intent sent by the home screen's add button. The tests move through the pages with the fixture's
 * click and type helpers, checking pop-ups and the page on top. They end by reading the saved
 * farmer from the database and from the home list. takePhoto plays the camera's part by writing a
 * JPEG to the path the app stored in preferences and answering RESULT_OK.
 */
package org.altaria.fibr.activity;

import static org.altaria.fibr.ClerkFixture.click;
import static org.altaria.fibr.ClerkFixture.idle;
import static org.altaria.fibr.ClerkFixture.popUp;
import static org.altaria.fibr.ClerkFixture.start;
import static org.altaria.fibr.ClerkFixture.text;
import static org.altaria.fibr.ClerkFixture.top;
import static org.altaria.fibr.ClerkFixture.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.fragment.FragmentRegistrationA;
import org.altaria.fibr.fragment.FragmentRegistrationB;
import org.altaria.fibr.fragment.FragmentRegistrationG;
import org.altaria.fibr.fragment.FragmentRegistrationJ;
import org.altaria.fibr.fragment.FragmentRegistrationK;
import org.altaria.fibr.model.Farmer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/** Job: register a farmer, from the clerk's farmer list through pages A–J to the final screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterFarmerTest {

    private ClerkFixture fixture;
    /**
     * Kept as a controller so that the fixture's click, type and top helpers can drive it, and so
     * a test can rebuild it from the same intent.
     */
    private ActivityController<FarmerRegistrationActivity> registration;

    @Before
    public void setUp() throws Exception {
        fixture = new ClerkFixture().logIn();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the login's home
        // Granted up front so that no permission request halts the location, camera or photo
        // pages.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the device's camera app
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity and its filter give the capture intent an activity to resolve to, so the
        // photo page can start it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.add_a_farmer).performClick();
        // Built from the intent the add button started, so the screen receives whatever extras
        // home passed.
        registration = Robolectric.buildActivity(FarmerRegistrationActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        idle();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void aFarmerIsSavedAndShownInTheList() throws Exception {
        // another app's page broadcast leaves the phone page
        ClerkFixture.sendFromOtherApp(new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST").putExtra("page", 2));
        assertTrue(top(registration) instanceof FragmentRegistrationA);
        type(registration, "0207654321");
        click(registration, R.id.continue_layout);
        ((EditText) view(R.id.name)).setText("Abena Mensah");
        click(registration, R.id.continue_layout);
        // A valid name leads to language page K before the age page.
        assertTrue(top(registration) instanceof FragmentRegistrationK);
        Spinner languages = (Spinner) view(R.id.name);
        languages.setSelection(2); // English, Ewe, Twi
        idle();
        click(registration, R.id.continue_layout);
        type(registration, "42");
        click(registration, R.id.continue_layout);
        click(registration, R.id.female_layout);
        click(registration, R.id.continue_layout);
        // Clicks the Other button in both crop groups. The summary later shows the primary crop as
        // Other(Cocoa).
        for (int group : new int[]{R.id.radioGroup1, R.id.radioGroup2}) {
            ViewGroup crops = (ViewGroup) view(group);
            for (int i = 0; i < crops.getChildCount(); i++) {
                if ("Other".equals(((RadioButton) crops.getChildAt(i)).getText().toString())) crops.getChildAt(i).performClick();
            }
        }
        click(registration, R.id.continue_layout); // "Other" asks for the crop's name
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.crop)).setText("Cocoa");
        ShadowDialog.getLatestDialog().findViewById(R.id.continue_btn).performClick();
        idle();
        ((EditText) view(R.id.location)).setText("Wenchi");
        click(registration, R.id.continue_layout);

        // G: the camera writes the photo where the app asked and answers RESULT_OK
        assertTrue(top(registration) instanceof FragmentRegistrationG);
        click(registration, R.id.continue_layout);
        // Continuing without a photo is refused with the take-photo pop-up.
        assertEquals(string(R.string.please_take_farmer_photo), popUp());
        click(registration, R.id.image_layout);
        takePhoto();
        click(registration, R.id.continue_layout);
        type(registration, "7001");
        click(registration, R.id.continue_layout);
        click(registration, R.id.continue_layout); // the voter-ID card photo is optional

        assertTrue(top(registration) instanceof FragmentRegistrationJ);
        assertEquals("Twi", text(top(registration), R.id.language_value));
        // The age is shown with a birth year worked out from the current year: age 42 in year Y
        // shows "42 yrs(Y-42)".
        assertEquals("42 yrs(" + (Calendar.getInstance().get(Calendar.YEAR) - 42) + ")", text(top(registration), R.id.age_value));
        assertEquals("Other(Cocoa)", text(top(registration), R.id.primary_crop_value));
        click(registration, R.id.save);

        FarmerRegistrationFinalActivity done = start(registration.get(), FarmerRegistrationFinalActivity.class);
        assertEquals(string(R.string.farmer_saved), text(done, R.id.success));
        // Registering from the farmer list hides the back-to-workshop button.
        assertEquals(View.GONE, done.findViewById(R.id.back_to_workshop).getVisibility());

        Database db = new Database(done).open();
        Farmer farmer = db.getFarmer("Abena Mensah", "0207654321", "Wenchi");
        db.close();
        assertNotNull(farmer);
        // The newly saved farmer has server id 0 and status 0.
        assertEquals(0, farmer.getServerFarmerId());
        assertEquals(0, farmer.getStatus());
        assertEquals("Twi", farmer.getLanguage());
        assertEquals(42, farmer.getAge());
        assertEquals(2, farmer.getGenderId());
        assertEquals("Cocoa", farmer.getCropName());
        assertEquals("7001", farmer.getVoterId());
        // The image name begins with the name, the phone and gender id 2, each followed by "and".
        assertTrue(farmer.getImage().startsWith("Abena Mensahand0207654321and2and"));
        // The photo file was written under FIBR/Images on external storage.
        assertTrue(new File(images(), farmer.getImage()).isFile());

        // Finished: home, where the list shows the new farmer
        done.findViewById(R.id.finished_btn).performClick();
        MainActivity main = start(done, MainActivity.class);
        ListView list = main.findViewById(R.id.list);
        boolean listed = false;
        // Rows are built through the adapter, so the check doesn't depend on which rows the
        // ListView has laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            listed |= "Abena Mensah".equals(text(row, R.id.name));
        }
        assertTrue(listed);
    }

    @Test
    public void thePhoneMustHaveTenDigitsAndBeNewAndTheNameIsRequired() {
        click(registration, R.id.continue_layout);
        assertEquals(string(R.string.enter_phone_no), popUp());
        // Nine digits trip the complete-phone check. Typing two more makes eleven, which trips the
        // check-phone check.
        type(registration, "020111000");
        click(registration, R.id.continue_layout);
        assertEquals(string(R.string.complete_phone_no), popUp());
        type(registration, "12");
        click(registration, R.id.continue_layout);
        assertEquals(string(R.string.check_phone_no), popUp());
        assertTrue(top(registration) instanceof FragmentRegistrationA);

        // Akosua Boateng has 0201110001: the dialog names her and "View farmer" opens her profile
        click(registration, R.id.back_space);
        click(registration, R.id.back_space);
        type(registration, "1");
        click(registration, R.id.continue_layout);
        View exists = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Akosua Boateng", text(exists, R.id.name));
        exists.findViewById(R.id.view_farmer).performClick();
        idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FarmerProfileActivity.class.getName(), next.getComponent().getClassName());
        // The profile is opened by server farmer id 1.
        assertEquals(1, next.getIntExtra("server_farmer_id", 0));
        FarmerProfileActivity profile = Robolectric.buildActivity(FarmerProfileActivity.class, next).setup().get();
        assertEquals("Akosua Boateng", text(profile, R.id.name));

        // a farmer without a phone skips the checks; an empty name is refused
        registration = Robolectric.buildActivity(FarmerRegistrationActivity.class, registration.getIntent()).setup();
        idle();
        click(registration, R.id.no_phone_number);
        ((EditText) view(R.id.name)).setText("   ");
        click(registration, R.id.continue_layout);
        assertEquals(string(R.string.enter_name), popUp());
        assertTrue(top(registration) instanceof FragmentRegistrationB);
        // and the language page's "Previous" goes back to the name
        ((EditText) view(R.id.name)).setText("Abena Mensah");
        click(registration, R.id.continue_layout);
        assertTrue(top(registration) instanceof FragmentRegistrationK);
        click(registration, R.id.previous_layout);
        assertTrue(top(registration) instanceof FragmentRegistrationB);
    }

    // The camera's part: a photo file at the path the app asked for, then RESULT_OK
    private void takePhoto() {
        // The intent the photo page started. Its action must be image capture.
        Intent capture = shadowOf(registration.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // test_path is the file path that the app saved in default preferences for the photo.
        String path = PreferenceManager.getDefaultSharedPreferences(registration.get()).getString("test_path", "");
        // Any bitmap will do. It only has to become a real JPEG file at that path.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(path)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // An I/O failure fails the test.
            throw new AssertionError(e);
        }
        // Answers RESULT_OK with an empty intent, so the app must find the photo at its own path.
        shadowOf(registration.get()).receiveResult(capture, Activity.RESULT_OK, new Intent());
        idle();
    }

    /**
     * The folder that is checked for the saved farmer photo.
     */
    private static File images() {
        return new File(android.os.Environment.getExternalStorageDirectory(), "FIBR/Images");
    }

    /**
     * Finds id in the page currently on top of the registration screen.
     */
    private View view(int id) {
        return top(registration).getView().findViewById(id);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}

/*
 * Drives the login screens under Robolectric against the fixture's seeded clerk: the phone keypad
 * page, the confirm dialog, the PIN page and the unknown-number page. setUp builds the fixture
 * first and then a fresh LoginActivity, and tearDown closes the fixture after each test.
 * enterPhone, confirm and waitFor make up the shared path. They type the number, answer yes to the
 * "is this correct" dialog, then idle the looper until the container holds the expected fragment.
 * A successful login is checked three ways: the next started activity names MainActivity, default
 * shared preferences hold the clerk's details, and the local database holds the synced data.
 */
package org.altaria.fibr.activity;

import static org.altaria.fibr.ClerkFixture.dialogTexts;
import static org.altaria.fibr.ClerkFixture.idle;
import static org.altaria.fibr.ClerkFixture.text;
import static org.altaria.fibr.ClerkFixture.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.ShadowGooglePlayServicesUtilLight;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.fragment.FragmentFarmers;
import org.altaria.fibr.fragment.FragmentLoginA;
import org.altaria.fibr.fragment.FragmentLoginB;
import org.altaria.fibr.fragment.FragmentLoginD;
import org.altaria.fibr.model.Farmer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtilLight.class)
public class LoginActivityTest {

    /**
     * Built before the activity in setUp and closed after each test.
     */
    private ClerkFixture fixture;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        fixture = new ClerkFixture();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void newClerkEntersPhoneSetsPinAndLandsHomeWithHerData() {
        enterPhone(ClerkFixture.CLERK_PHONE);
        FragmentLoginB pinScreen = (FragmentLoginB) waitFor(FragmentLoginB.class);
        // A phone whose clerk has no PIN yet gets the choose-a-PIN message. The known clerk in the
        // wrong-PIN test sees enter-your-PIN instead.
        assertEquals(activity.getString(R.string.choose_a_pin), text(pinScreen.getView(), R.id.msg));

        type(pinScreen.getView(), ClerkFixture.CLERK_PIN);
        pinScreen.getView().findViewById(R.id.action_btn).performClick();
        confirm();
        // Idles until the activity is finishing, which is the point where the home screen has been
        // started. The 10000 is the limit passed to idleUntil.
        ClerkFixture.idleUntil(activity::isFinishing, 10000);

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(ClerkFixture.CLERK_ID, prefs.getInt("pc_id", 0));
        assertEquals(ClerkFixture.CLERK_NAME, prefs.getString("pc_name", ""));
        assertEquals(ClerkFixture.CLERK_PHONE, prefs.getString("pc_phone", ""));
        assertEquals("Yaw Mensah", prefs.getString("pc_dm", ""));
        assertEquals(2, prefs.getInt("pc_gender", 0));
        assertEquals(2, prefs.getInt("pc_level_id", 0));
        assertTrue(prefs.getBoolean("is_purchasing_clerk", false));
        // last_sync_time must be a timestamp shaped like yyyy-MM-dd HH:mm:ss, which shows that a
        // sync stored its time during login.
        assertTrue(prefs.getString("last_sync_time", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        Database db = new Database(activity);
        db.open();
        ArrayList<Farmer> farmers = db.getFarmers();
        int periodTypes = db.getPeriodTypes().size();
        db.close();
        // The login's sync filled the local database with the seed's two farmers and four period
        // types.
        assertEquals(2, farmers.size());
        assertEquals(4, periodTypes);

        // MainActivity is started with the very intent the login sent, to check that home opens on
        // the farmer list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentFarmers);
    }

    @Test
    public void wrongPinShowsThePopUpAndClearsTheCells() {
        enterPhone("0244000002");
        FragmentLoginB pinScreen = (FragmentLoginB) waitFor(FragmentLoginB.class);
        assertEquals(activity.getString(R.string.enter_your_pin), text(pinScreen.getView(), R.id.msg));

        type(pinScreen.getView(), "9999");
        pinScreen.getView().findViewById(R.id.action_btn).performClick();
        confirm();
        // A wrong PIN doesn't finish the activity, so the wait ends on the pop-up's text instead.
        ClerkFixture.idleUntil(() -> dialogTexts().contains("Incorrect PIN. Please try again"), 10000);

        for (int cell : new int[]{R.id.code_one, R.id.code_two, R.id.code_three, R.id.code_four}) {
            assertEquals("", ((EditText) pinScreen.getView().findViewById(cell)).getText().toString());
        }
        // pc_id is still the default 0, so no clerk details were saved.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pc_id", 0));
    }

    @Test
    public void unknownNumberShowsTheUnknownNumberScreen() {
        enterPhone("0200000000");
        FragmentLoginD unknown = (FragmentLoginD) waitFor(FragmentLoginD.class);
        assertTrue(text(unknown.getView(), R.id.unknown_phone_number_msg).contains("0200000000"));
    }

    @Test
    public void emptyPhoneShowsTheEnterPhonePopUp() {
        // No wait is needed here, because setup() has already run the lifecycle and put the phone
        // page in the container.
        Fragment phoneScreen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(phoneScreen instanceof FragmentLoginA);
        phoneScreen.getView().findViewById(R.id.continue_btn).performClick();
        idle();
        assertTrue(dialogTexts().contains(activity.getString(R.string.enter_phone_no)));
    }

    @Test
    public void aClerkThePhoneKnowsEntersHerPinToGoHome() {
        // logIn stores the clerk on the device first. The new LoginActivity therefore opens
        // straight on the PIN page, with no phone step and no confirm dialog.
        fixture.logIn();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View pinScreen = again.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(again.getString(R.string.enter_your_pin), text(pinScreen, R.id.msg));

        type(pinScreen, "9999");
        pinScreen.findViewById(R.id.action_btn).performClick();
        // The four cells must be empty again so that the next type starts a fresh PIN.
        ClerkFixture.idleUntil(() -> dialogTexts().contains("Incorrect PIN. Please try again"), 10000);
        for (int cell : new int[]{R.id.code_one, R.id.code_two, R.id.code_three, R.id.code_four}) {
            assertEquals("", ((EditText) pinScreen.findViewById(cell)).getText().toString());
        }

        type(pinScreen, ClerkFixture.CLERK_PIN);
        pinScreen.findViewById(R.id.action_btn).performClick();
        ClerkFixture.idleUntil(again::isFinishing, 10000);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** Types the number on the keypad of the phone screen and confirms it. */
    private void enterPhone(String phone) {
        // The container holds the phone page at this point. The assert on the phone field checks
        // that every keypad press landed.
        View phoneScreen = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        type(phoneScreen, phone);
        assertEquals(phone, ((EditText) phoneScreen.findViewById(R.id.phone)).getText().toString());
        phoneScreen.findViewById(R.id.continue_btn).performClick();
        confirm();
    }

    /**
     * Idles so the dialog shows, checks that it asks the confirm question, presses yes, then idles
     * again so the step it triggers runs.
     */
    private void confirm() {
        idle();
        assertEquals(activity.getString(R.string.is_this_correct), text(ShadowDialog.getLatestDialog(), R.id.question));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        idle();
    }

    /**
     * Polls until the container holds an instance of screen and then returns that fragment. A page
     * that never appears fails the test at the idleUntil limit.
     */
    private Fragment waitFor(final Class<? extends Fragment> screen) {
        ClerkFixture.idleUntil(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.container)), 10000);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}

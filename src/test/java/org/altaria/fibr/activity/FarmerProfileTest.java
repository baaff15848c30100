/*
 * Checks a farmer's profile on the seed data. setUp logs the default clerk in, drains queued
 * intents and grants fine location, and the database handle is opened and closed around each read.
 * openProfile builds a new home each time and taps the farmer's row, so every profile reflects the
 * database at that moment. openEdit opens the floating button's dialog and the registration
 * activity on its preview fragment J, and save taps save and builds the final screen. The tests
 * cover loan figures, the long-press menu, edits that keep the language and set the status, and
 * the survey round trip through deep links.
 */
package org.altaria.fibr.activity;

import static org.altaria.fibr.ClerkFixture.click;
import static org.altaria.fibr.ClerkFixture.clickRow;
import static org.altaria.fibr.ClerkFixture.idle;
import static org.altaria.fibr.ClerkFixture.row;
import static org.altaria.fibr.ClerkFixture.start;
import static org.altaria.fibr.ClerkFixture.text;
import static org.altaria.fibr.ClerkFixture.texts;
import static org.altaria.fibr.ClerkFixture.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.fragment.FragmentRegistrationJ;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.utility.StaticUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Jobs on a farmer's profile: the profile with the open loan, editing the
 * basic details, and the additional-details survey with its return link.
 */
@RunWith(RobolectricTestRunner.class)
public class FarmerProfileTest {

    private ClerkFixture fixture;
    /**
     * Left closed between uses; each read or insert opens and closes it.
     */
    private Database db;

    @Before
    public void setUp() throws Exception {
        fixture = new ClerkFixture().logIn();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the login's home
        // Granted before any screen starts, so no permission request comes up during the tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        db = new Database(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void theProfileShowsTheOpenLoanAndLeadsOn() {
        // Akosua Boateng: 2 x NPK at 120 on input credit for 3 months, 100 repaid
        FarmerProfileActivity profile = openProfile("Akosua Boateng");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tel) + " 0201110001", text(profile, R.id.phone));
        // 2 bags at 120 each make 240.
        assertEquals("GHS 240.0", text(profile, R.id.amount_borrowed_txt));
        // 72 is 30% of 240.
        assertEquals("GHS 72.0", text(profile, R.id.interest_txt));
        assertEquals("GHS 100.0", text(profile, R.id.amount_paid_txt));
        // 240 plus 72 less 100 leaves 212, formatted by the same helper the app uses.
        assertEquals("GHS " + StaticUtils.getFormattedDecimal(212, 3), text(profile, R.id.amount_left_txt));
        // With an open loan, the give-a-loan button is hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.give_a_loan).getVisibility());
        profile.findViewById(R.id.see_all_payments).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoanHistoryActivity.class.getName(), next.getComponent().getClassName());
        // The history is opened for Akosua's server id 1.
        assertEquals(1, next.getIntExtra("server_farmer_id", 0));

        // Kofi Adjei has no open loan: "Give a loan", and his payments stay reachable
        profile = openProfile("Kofi Adjei");
        assertEquals(View.VISIBLE, profile.findViewById(R.id.empty_view).getVisibility());
        // isShown also checks the parents, so the link is visible on screen and not just set
        // visible.
        assertTrue(profile.findViewById(R.id.see_all_payments).isShown());
        profile.findViewById(R.id.see_all_payments).performClick();
        assertEquals(LoanHistoryActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        profile.findViewById(R.id.give_a_loan).performClick();
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LendMoneyActivity.class.getName(), next.getComponent().getClassName());
        // The loan form gets Kofi's server id 2.
        assertEquals(2, next.getIntExtra("server_farmer_id", 0));
    }

    @Test
    public void theLongPressOnAFarmerOffersOnlyHisPhotoAndProfile() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        row(main.findViewById(R.id.list), "Akosua Boateng").performLongClick();
        View popUp = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // texts collects every text in the pop-up in order, so this also proves there are no other
        // actions.
        assertEquals(Arrays.asList("Akosua Boateng", "Profile", "Close"), texts(popUp));
        popUp.findViewById(R.id.profile_btn).performClick();
        assertEquals("Akosua Boateng", text(start(main, FarmerProfileActivity.class), R.id.name));
    }

    @Test
    public void anEditedFarmerIsUpdatedAndKeepsHisLanguage() {
        ActivityController<FarmerRegistrationActivity> edit = openEdit(openProfile("Akosua Boateng"));
        // The preview is filled from the stored farmer, language included.
        assertEquals("Twi", text(top(edit), R.id.language_value));
        click(edit, R.id.name_layout);
        ((EditText) top(edit).getView().findViewById(R.id.name)).setText("Akosua Boateng Asare");
        // Continue after an edit returns to preview J.
        click(edit, R.id.continue_layout);
        assertTrue(top(edit) instanceof FragmentRegistrationJ);
        FarmerRegistrationFinalActivity done = save(edit);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.farmer_updated), text(done, R.id.success));

        db.open();
        Farmer farmer = db.getServerFarmer(1);
        db.close();
        assertEquals("Akosua Boateng Asare", farmer.getName());
        assertEquals("Twi", farmer.getLanguage());
        assertEquals("0201110001", farmer.getPhone());
        // A farmer already on the server gets status 2 once edited.
        assertEquals(2, farmer.getStatus());

        // a farmer not yet sent keeps status 0, and the final screen's survey link goes to him
        db.open();
        // Inserted with status 0, that is, not yet sent.
        db.insertFarmer(ClerkFixture.CLERK_ID, "Yaw Boakye", "Ewe", "0207000001", 50, "1974", "Rice", 1, "", "Ejura", "", "", "", StaticUtils.getCurrentTimeStamp(), 0);
        db.insertFarmer(ClerkFixture.CLERK_ID, "Efua Sarpong", "Twi", "0207000002", 31, "1993", "Yam", 2, "", "Ejura", "", "", "", StaticUtils.getCurrentTimeStamp(), 0);
        db.close();
        done = save(openEdit(openProfile("Efua Sarpong")));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.farmer_updated), text(done, R.id.success));
        done.findViewById(R.id.create_additional_details).performClick();
        // The survey link's last path segment is the key for reading the farmer back.
        Uri survey = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
        db.open();
        farmer = db.getFarmer(survey.getLastPathSegment());
        db.close();
        assertEquals("Efua Sarpong", farmer.getName());
        assertEquals("Twi", farmer.getLanguage());
        // Editing a farmer who has not been sent yet leaves status 0.
        assertEquals(0, farmer.getStatus());
    }

    @Test
    public void theSurveyIsCreatedAndItsReturnLinkMarksTheProfile() {
        FarmerProfileActivity profile = openProfile("Akosua Boateng");
        profile.findViewById(R.id.fab).performClick();
        View choices = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // With no survey created yet, only the create choice shows.
        assertEquals(View.GONE, choices.findViewById(R.id.view_additional_details).getVisibility());
        choices.findViewById(R.id.create_additional_details).performClick();

        // the survey app is opened for farmer_profile_survey 101 (group 1001) and a new generated id
        Intent survey = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, survey.getAction());
        assertEquals("create", survey.getData().getHost());
        // The last path segment is the new generated id.
        String generatedId = survey.getData().getLastPathSegment();
        db.open();
        Farmer farmer = db.getServerFarmer(1);
        db.close();
        assertEquals(generatedId, farmer.getGeneratedId());
        // The id is stored on the farmer at once, with status 0 until the return link arrives.
        assertEquals(0, farmer.getGeneratedIdStatus());

        // the survey app's part: it opens the return link, fibr://survey/101/1001/<generated id>
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(survey.getData().getQueryParameter("return_url")));
        // The return URL travels as the return_url query parameter of the survey intent.
        assertEquals("fibr://survey/101/1001/" + generatedId, back.getData().toString());
        assertEquals(DeepLinkLandingActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0).activityInfo.name);
        // Built from the link intent, so it handles the link as if it were delivered by the
        // system.
        DeepLinkLandingActivity landing = Robolectric.buildActivity(DeepLinkLandingActivity.class, back).setup().get();
        assertEquals("Additional profile details created successfully for Akosua Boateng", text(landing, R.id.profile_msg));
        db.open();
        farmer = db.getServerFarmer(1);
        db.close();
        // The return link sets the id status to 1 and the farmer status to 2.
        assertEquals(1, farmer.getGeneratedIdStatus());
        assertEquals(2, farmer.getStatus());
        landing.findViewById(R.id.finish_profile).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // now the profile offers to view the survey
        openProfile("Akosua Boateng").findViewById(R.id.fab).performClick();
        choices = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Once the survey exists, the create choice is hidden and view is offered.
        assertEquals(View.GONE, choices.findViewById(R.id.create_additional_details).getVisibility());
        choices.findViewById(R.id.view_additional_details).performClick();
        Uri view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
        assertEquals("view", view.getHost());
        // View opens the survey under the same generated id.
        assertEquals(generatedId, view.getLastPathSegment());
    }

    // The farmer list's row
    private FarmerProfileActivity openProfile(String name) {
        // A new home on each call, so the list reflects the latest database state.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        clickRow(main.findViewById(R.id.list), name);
        FarmerProfileActivity profile = start(main, FarmerProfileActivity.class);
        // Fails here if the wrong row was tapped.
        assertEquals(name, text(profile, R.id.name));
        return profile;
    }

    // The floating button's "Update basic details": the preview, pre-filled
    private static ActivityController<FarmerRegistrationActivity> openEdit(FarmerProfileActivity profile) {
        profile.findViewById(R.id.fab).performClick();
        // The dialog's update-basic-details button starts the registration activity, built below
        // from that intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.update_basic_details).performClick();
        ActivityController<FarmerRegistrationActivity> edit = Robolectric.buildActivity(FarmerRegistrationActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Lets the preview fill in before its fragment is checked.
        idle();
        assertTrue(top(edit) instanceof FragmentRegistrationJ);
        return edit;
    }

    private static FarmerRegistrationFinalActivity save(ActivityController<FarmerRegistrationActivity> edit) {
        click(edit, R.id.save);
        // start builds the final activity that save started.
        return start(edit.get(), FarmerRegistrationFinalActivity.class);
    }
}

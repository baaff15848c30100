/*
 * Follows an approved cash loan through confirmation: the clerk from the seed logs in, and the
 * farmer's row on the home list opens an approval preview on the profile. Continue leads to
 * LoanConfirmationActivity, where the back key only asks for confirmation. The farmer's voice is
 * recorded with Robolectric's MediaRecorder shadow and saved, and the test then reads the server
 * loan from Database and follows LoanConfirmationFinalActivity back to MainActivity.
 */
package org.altaria.fibr.activity;

import static org.altaria.fibr.ClerkFixture.clickRow;
import static org.altaria.fibr.ClerkFixture.idle;
import static org.altaria.fibr.ClerkFixture.showing;
import static org.altaria.fibr.ClerkFixture.start;
import static org.altaria.fibr.ClerkFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Loan;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Job: confirm an approved loan with the farmer's voice. */
@RunWith(RobolectricTestRunner.class)
public class LoanConfirmationTest {

    private ClerkFixture fixture;

    @Before
    public void setUp() throws Exception {
        // the seed's clerk Kwame Asante (PIN 1234): his farmer Esi Darko has a cash loan of 300 + 60 in state 2
        fixture = new ClerkFixture().logIn(2, "1234");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the login's home
        // Location permission is granted before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void anApprovedCashLoanIsConfirmedByTheFarmersVoice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the home list load before a row is looked up.
        idle();
        clickRow(main.findViewById(R.id.list), "Esi Darko");
        Intent profileIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The profile is built from the queued intent, and is_approval must be set on it, which is
        // what switches the profile into the approval preview.
        assertTrue(profileIntent.getBooleanExtra("is_approval", false));
        FarmerProfileActivity profile = Robolectric.buildActivity(FarmerProfileActivity.class, profileIntent).setup().get();
        // the approval preview: principal, interest and total, without the open loan's figures
        assertEquals(View.GONE, profile.findViewById(R.id.main).getVisibility());
        // These are the seed loan's figures: 300 principal + 60 interest = 360 total.
        assertEquals("GHS 300.0", text(profile, R.id.amount_borrowed_txt_));
        assertEquals("GHS 60.0", text(profile, R.id.interest_txt_a));
        assertEquals("GHS 360.0", text(profile, R.id.total_loan_txt_cash));
        profile.findViewById(R.id.continue_btn).performClick();

        LoanConfirmationActivity confirmation = start(profile, LoanConfirmationActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick(); // the payment prompt
        // the back key asks before it closes the screen
        confirmation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        confirmation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(showing(confirmation.getString(R.string.confirm_loan_confirmation)));
        assertFalse(confirmation.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        // The recording page is the manager's first fragment, and its view is where the buttons
        // and message are found.
        View screen = confirmation.getSupportFragmentManager().getFragments().get(0).getView();
        assertTrue(text(screen, R.id.message).startsWith("I, Esi Darko, is receiving a loan of GHS 300.0"));
        // the microphone is Robolectric's MediaRecorder
        screen.findViewById(R.id.start_recording).performClick();
        screen.findViewById(R.id.stop_recording).performClick();
        screen.findViewById(R.id.save).performClick();
        // Idle runs the work posted by the save before the database is read.
        idle();

        Database db = new Database(confirmation);
        db.open();
        // The loan is read by its server loan id 2.
        Loan loan = db.getServerLoan(2);
        db.close();
        // After confirmation the loan holds state 9 and status 0.
        assertEquals(9, loan.getLoanStateId());
        assertEquals(0, loan.getStatus());
        // the take is named by today's date, its month counted from 01
        assertTrue(loan.getVoiceSignature2().startsWith(new SimpleDateFormat("yyyyMMdd").format(new Date())));
        // A non-empty grant date is the only check on it; its format is not checked.
        assertTrue(loan.getGrantDate().length() > 0);

        Intent finalIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoanConfirmationFinalActivity.class.getName(), finalIntent.getComponent().getClassName());
        // The final screen is opened for server farmer 3, the farmer of the confirmed loan.
        assertEquals(3, finalIntent.getIntExtra("server_farmer_id", 0));
        LoanConfirmationFinalActivity done = Robolectric.buildActivity(LoanConfirmationFinalActivity.class, finalIntent).setup().get();
        assertTrue(text(done, R.id.msg).startsWith("Loan confirmation successful."));
        done.findViewById(R.id.finish).performClick();
        // Finish on the final screen goes back to MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Walks the lending flow from a farmer's profile through the fragment pages of LendMoneyActivity,
 * then checks the loan rows and input stock that Database holds afterward. In setUp, the clerk
 * logs in, location permission is granted, the farmer with no open loan is opened, and "Give a
 * loan" is pressed; the resulting intent is kept in `lendIntent` so a test can rebuild the
 * activity or reuse its extras. Private helpers cover the common moves: choosing the loan type on
 * A, opening an input's quantity page H from list G, and typing a quantity there. One test fakes
 * the recorded voice file on external storage so that playback can be checked with Robolectric's
 * MediaPlayer shadow.
 */
package org.altaria.fibr.activity;

import static org.altaria.fibr.ClerkFixture.chooseInput;
import static org.altaria.fibr.ClerkFixture.click;
import static org.altaria.fibr.ClerkFixture.clickRow;
import static org.altaria.fibr.ClerkFixture.idle;
import static org.altaria.fibr.ClerkFixture.showing;
import static org.altaria.fibr.ClerkFixture.start;
import static org.altaria.fibr.ClerkFixture.text;
import static org.altaria.fibr.ClerkFixture.top;
import static org.altaria.fibr.ClerkFixture.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.fragment.FragmentLendMoneyE;
import org.altaria.fibr.fragment.FragmentLendMoneyF;
import org.altaria.fibr.fragment.FragmentLendMoneyG;
import org.altaria.fibr.fragment.FragmentLendMoneyH;
import org.altaria.fibr.fragment.FragmentLendMoneyI;
import org.altaria.fibr.model.Loan;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

/** Job: lend inputs to a farmer, from the clerk's farmer list to the saved loans. */
@RunWith(RobolectricTestRunner.class)
public class LendMoneyTest {

    private ClerkFixture fixture;
    private Intent lendIntent;
    private ActivityController<LendMoneyActivity> lend;

    @Before
    public void setUp() throws Exception {
        fixture = new ClerkFixture().logIn();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the login's home
        // Granted on the shadow application before any lending screen is built, so permission
        // checks for fine location pass during the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Kofi Adjei (server farmer 2) has no open loan, so his profile offers "Give a loan"
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The row is looked up by the farmer's displayed name, and the profile is started from the
        // intent that click queued.
        clickRow(main.findViewById(R.id.list), "Kofi Adjei");
        FarmerProfileActivity profile = start(main, FarmerProfileActivity.class);
        profile.findViewById(R.id.give_a_loan).performClick();
        // Kept in a field: one test builds a second LendMoneyActivity from it, and another reads
        // its local_farmer_id extra.
        lendIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        lend = Robolectric.buildActivity(LendMoneyActivity.class, lendIntent).setup();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void inputCreditIsSavedAsOneLoanPerProductAndOpensTheFinalScreen() throws Exception {
        chooseLoanType("Input Credit");
        chooseQuantity("NPK 15-15-15", "3");
        chooseQuantity("Maize seed", "5");
        // Both quantities are held on list G, and Continue leaves the list for the period page E.
        click(lend, R.id.continue_layout);

        // E: 2 months, confirmed
        assertTrue(top(lend) instanceof FragmentLendMoneyE);
        // The keypad's 2 key enters a period of 2 months.
        click(lend, R.id.two);
        click(lend, R.id.continue_layout);
        // The period is confirmed in the dialog; idle runs the switch to page F.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        idle();

        // F: the farmer's voice signature (the microphone is Robolectric's MediaRecorder)
        assertTrue(top(lend) instanceof FragmentLendMoneyF);
        // another app's farmer ids don't reach the loan
        ClerkFixture.sendFromOtherApp(new Intent("org.altaria.fibr.UPDATE_FARMER_IDS_BROADCAST")
                .putExtra("local_farmer_id", lendIntent.getIntExtra("local_farmer_id", 0)).putExtra("server_farmer_id", 9));
        click(lend, R.id.start_recording);
        click(lend, R.id.stop_recording);
        click(lend, R.id.continue_layout);

        // I: 3 x 120 + 5 x 40 = 560, plus input credit's 10 % a month for 2 months
        assertTrue(top(lend) instanceof FragmentLendMoneyI);
        // 3 x 120 + 5 x 40 = 560 principal; the bracketed interest is 560 x 0.10 x 2 = 112.
        assertEquals("Ghs 560.0 + (Ghs 112.0)", text(top(lend), R.id.amount));
        // the voice signature plays back from the file the microphone wrote (Robolectric's MediaPlayer)
        String recording = null;
        // The voice signature's file name is read from the broadcast that loads page 9, and the
        // last such broadcast wins; if none was sent, `recording` stays null and the startsWith
        // check fails with a NullPointerException.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getIntExtra("page", 0) == 9) recording = sent.getStringExtra("voice_signature");
        }
        // the take is named by today's date, its month counted from 01
        assertTrue(recording.startsWith(new SimpleDateFormat("yyyyMMdd").format(new Date())));
        // A 64-byte file is written under the recorded name, so the player has a file at the path
        // it is given.
        writeRecording(recording);
        // Every data source now reports a 3000 ms duration with no preparation delay, so playback
        // can finish inside the 5-second idle below and the dialog's timer shows "0:03".
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        click(lend, R.id.voice_signature);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("0:03", text(ShadowDialog.getLatestDialog(), R.id.timer));
        ShadowDialog.getLatestDialog().dismiss();
        // Save is pressed only after the playback dialog is dismissed.
        click(lend, R.id.save);

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LendMoneyFinalActivity.class.getName(), next.getComponent().getClassName());
        // The final screen gets the server farmer id from the profile's farmer (2), not the 9 sent
        // by the outside broadcast.
        assertEquals(2, next.getIntExtra("server_farmer_id", 0));
        // the "finished" page is sent once: one final screen
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(lend.get().isFinishing());

        Database db = new Database(lend.get());
        db.open();
        ArrayList<Loan> loans = db.getLoans("server_farmer_id = 2");
        // One row per product: NPK and maize seed give two rows.
        assertEquals(2, loans.size());
        for (Loan loan : loans) {
            assertEquals(2, loan.getLoanTypeId());
            assertEquals(1, loan.getLoanStateId());
            assertEquals(3, loan.getPeriodTypeId());
            assertEquals(2, loan.getLoanPeriod());
            // Product 1 is the 3 x 120 = 360 line; the other row is 5 x 40 = 200.
            assertEquals(loan.getProductId() == 1 ? 360.0 : 200.0, loan.getPrincipal(), 0.001);
            // Each row carries its own share of interest at 10 % a month for 2 months: 360 x 0.2 =
            // 72 and 200 x 0.2 = 40, which add up to the 112 shown on page I.
            assertEquals(loan.getProductId() == 1 ? 72.0 : 40.0, loan.getCummulativeInterest(), 0.001);
            assertEquals(loan.getProductId() == 1 ? 3 : 5, loan.getQuantity());
            // All rows of one lending share the first row's created_at and the same
            // voice-signature file.
            assertEquals(loans.get(0).getCreatedAt(), loan.getCreatedAt());
            assertEquals(recording, loan.getVoiceSignature1());
        }
        // The stock of each input on the loan has dropped after saving; these are the counts that
        // remain.
        assertEquals(17, db.getInput(1).getCurrentStock());
        assertEquals(45, db.getInput(3).getCurrentStock());
        db.close();
    }

    @Test
    public void anotherAppsBroadcastsAreIgnored() throws Exception {
        chooseLoanType("Input Credit");
        // a page of its choosing, and the input list's "next"
        ClerkFixture.sendFromOtherApp(new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST").putExtra("page", 9)
                .putExtra("server_farmer_id", 2).putExtra("loan_type_id", 1).putExtra("amount", 5000.0)
                .putExtra("period_type_id", 3).putExtra("loan_period", 1));
        ClerkFixture.sendFromOtherApp(new Intent("org.altaria.fibr.MOVE_TO_NEXT_SCREEN_BROADCAST"));
        // Page G still on top shows that neither broadcast moved the activity.
        assertTrue(top(lend) instanceof FragmentLendMoneyG);
    }

    @Test
    public void aQuantityAboveTheStockIsRefused() {
        // commodity: checked against the stock in the database (Urea: 15)
        chooseLoanType("Commodity");
        openQuantity("Urea");
        // 1 then 6 types 16, one more than the 15 units of Urea in stock.
        click(lend, R.id.one);
        click(lend, R.id.six);
        click(lend, R.id.continue_layout);
        assertTrue(top(lend) instanceof FragmentLendMoneyH);
        assertTrue(showing(RuntimeEnvironment.getApplication().getString(R.string.quantity_exceeds)));
        // Back space leaves "1", which is within the stock, so Continue returns to list G.
        click(lend, R.id.back_space);
        click(lend, R.id.continue_layout);
        assertTrue(top(lend) instanceof FragmentLendMoneyG);

        // input credit: the input's own stock refuses it with the "Insufficient stock!" dialog
        lend.pause().stop().destroy();
        lend = Robolectric.buildActivity(LendMoneyActivity.class, lendIntent).setup();
        chooseLoanType("Input Credit");
        openQuantity("Urea");
        // 2 then 0 types 20, which is over the stock of 15; this loan type refuses it with a
        // dialog that names the limit.
        click(lend, R.id.two);
        click(lend, R.id.zero);
        click(lend, R.id.continue_layout);
        assertTrue(top(lend) instanceof FragmentLendMoneyH);
        assertTrue(showing("You cannot sell more than 15"));
    }

    @Test
    public void aRepaymentPeriodAboveSixMonthsIsRefused() {
        chooseLoanType("Input Credit");
        chooseQuantity("Urea", "2");
        click(lend, R.id.continue_layout);

        // 7 months is refused on page E with the months-exceeded message.
        click(lend, R.id.seven);
        click(lend, R.id.continue_layout);
        assertTrue(top(lend) instanceof FragmentLendMoneyE);
        assertTrue(showing(RuntimeEnvironment.getApplication().getString(R.string.months_exceeded)));

        // Back space clears the 7, and 6 is accepted after the confirmation dialog.
        click(lend, R.id.back_space);
        click(lend, R.id.six);
        click(lend, R.id.continue_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        idle();
        assertTrue(top(lend) instanceof FragmentLendMoneyF);
    }

    @Test
    public void aSaleIsSavedAsPaidWithoutSignatureAndGoesHome() {
        chooseLoanType("Sale");
        chooseQuantity("Urea", "4");
        // A sale goes from list G straight to page I, with no period page and no signature page.
        click(lend, R.id.continue_layout);
        assertTrue(top(lend) instanceof FragmentLendMoneyI);
        // 382.0 is shown with no bracketed interest part.
        assertEquals("Ghs 382.0", text(top(lend), R.id.amount));
        // a sale's amount comes from its inputs: its row opens no amount page
        click(lend, R.id.amount_layout);
        assertTrue(top(lend) instanceof FragmentLendMoneyI);
        click(lend, R.id.save);

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A saved sale returns to MainActivity instead of opening the lending final screen, and
        // nothing else is started.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Database db = new Database(lend.get());
        db.open();
        ArrayList<Loan> loans = db.getLoans("server_farmer_id = 2");
        assertEquals(1, loans.size());
        assertEquals(3, loans.get(0).getLoanTypeId());
        assertEquals(9, loans.get(0).getLoanStateId());
        // The sale is stored as paid (payment status 1) with zero interest and an empty voice
        // signature.
        assertEquals(1, loans.get(0).getPaymentStatus());
        assertEquals(4, loans.get(0).getPeriodTypeId());
        assertEquals(0, loans.get(0).getCummulativeInterest(), 0);
        assertEquals("", loans.get(0).getVoiceSignature1());
        // 11 is Urea's 15 units of stock less the 4 sold.
        assertEquals(11, db.getInput(2).getCurrentStock());
        db.close();

        // a Send keeps the sale paid and the stock the sale left
        ClerkFixture.send(ClerkFixture.home().get());
        db.open();
        assertEquals(1, db.getLoans("server_farmer_id = 2").get(0).getPaymentStatus());
        assertEquals(11, db.getInput(2).getCurrentStock());
        db.close();
    }

    // A: the loan type buttons
    private void chooseLoanType(String name) {
        // Every lending flow goes through the loan-type buttons on A and must land on input list
        // G.
        ClerkFixture.chooseLoanType(lend, name);
        assertTrue(top(lend) instanceof FragmentLendMoneyG);
    }

    // G: tap an input's row
    private void openQuantity(String input) {
        // Taps the input's row on G and requires its quantity page H.
        chooseInput(lend, input);
        assertTrue(top(lend) instanceof FragmentLendMoneyH);
    }

    // G -> H: type the quantity on the keypad and go back to the list
    private void chooseQuantity(String input, String quantity) {
        // Used for quantities that are within the stock: Continue must go back to G; the
        // over-stock cases use openQuantity and type keys one by one instead.
        openQuantity(input);
        type(lend, quantity);
        click(lend, R.id.continue_layout);
        assertTrue(top(lend) instanceof FragmentLendMoneyG);
    }

    /**
     * The directory under external storage must already exist; if the file can't be written, the
     * IOException becomes an AssertionError, so the test fails at this step.
     */
    private static void writeRecording(String name) {
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "FIBR/Recordings/" + name))) {
            out.write(new byte[64]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}

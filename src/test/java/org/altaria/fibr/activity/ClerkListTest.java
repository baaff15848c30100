/*
 * Checks the district manager's home, the clerk list. setUp edits the shared seed JSON before the
 * fixture loads it: it signs the second loan and gives it a due date, adds a third loan copied
 * from it, and adds a repayment of 40 on loan 2. It then writes the result to a temporary file for
 * the fixture. One test opens a clerk's progress screen and checks the sums; the other checks that
 * the More menu's Update item switches the home to the farmer list.
 */
package org.altaria.fibr.activity;

import static org.altaria.fibr.ClerkFixture.clickRow;
import static org.altaria.fibr.ClerkFixture.idle;
import static org.altaria.fibr.ClerkFixture.overflowItem;
import static org.altaria.fibr.ClerkFixture.start;
import static org.altaria.fibr.ClerkFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.fragment.FragmentFarmers;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs of the clerk list, the district manager's home: a clerk's progress and the role switch. */
@RunWith(RobolectricTestRunner.class)
public class ClerkListTest {

    private ClerkFixture fixture;
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        // the seed, with Kwame Asante's approved loan to Esi Darko signed by her, due 5 May 2024, 40 repaid,
        // and a second one signed, due 5 July 2024
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(ClerkFixture.SEED.toPath()), StandardCharsets.UTF_8));
        // Index 1, the second loan in the array; put on it changes it inside the seed itself.
        JSONObject loan = seed.getJSONArray("loans").getJSONObject(1);
        loan.put("has_voice_signature_2", 1).put("payment_date", "2024-05-05 12:00:00");
        // Copied through toString, so the new loan is a separate object; putting the new id on
        // loan itself would overwrite the loan it was copied from.
        seed.getJSONArray("loans").put(new JSONObject(loan.toString()).put("id", 3).put("principal", "70.00")
                .put("cummulative_interest", "14.00").put("payment_date", "2024-07-05 12:00:00"));
        // The same copy for the first repayment, turned into a 40 repayment of loan 2 for farmer
        // 3.
        seed.getJSONArray("repayments").put(new JSONObject(seed.getJSONArray("repayments").getJSONObject(0).toString())
                .put("id", 2).put("farmer_id", 3).put("loan_id", 2).put("amount", "40.00"));
        // A temporary file keeps the shared SEED file unchanged for other tests.
        File file = File.createTempFile("seed", ".json");
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));

        // the district manager Yaw Mensah (PIN 4321) logs in
        fixture = new ClerkFixture(file).logIn(3, "4321");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the login's home
        // Built only after the queue is drained, so later intent checks see this screen's intents
        // alone.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void aClerksRowShowsWhatHisFarmersBorrowedRepaidAndOweAndTheLastDueDate() {
        ListView clerks = home.findViewById(R.id.list);
        clickRow(clerks, "Kwame Asante");
        // start builds the activity that the row click started.
        FarmerPCProgressActivity progress = start(home, FarmerPCProgressActivity.class);

        View screen = progress.getWindow().getDecorView();
        assertEquals("Kwame Asante", text(screen, R.id.name));
        assertEquals("Tel 0244000002", text(screen, R.id.phone));
        assertEquals(View.VISIBLE, progress.findViewById(R.id.content_layout).getVisibility());
        // 300 + 60 and 70 + 14 borrowed, 40 repaid
        assertEquals("GHC 444.0", text(screen, R.id.amount_borrowed_txt));
        assertEquals("GHC 40.0", text(screen, R.id.amount_paid_txt));
        // 444 borrowed less 40 repaid gives 404 owing.
        assertEquals("GHC 404.0", text(screen, R.id.amount_owing_txt));
        // 404 of 444 is about 90.99% and is shown as 90%; 40 of 444 is about 9.01% and is shown as
        // 10%, so the two shares add up to 100.
        assertEquals("90%", text(screen, R.id.owing_percentage));
        assertEquals("10%", text(screen, R.id.repaid_percentage));
        // The later of the two due dates, 5 July rather than 5 May.
        assertEquals("5 Jul 2024", text(screen, R.id.due_date_for_loan_payment_txt));
    }

    @Test
    public void theUpdateItemSwitchesTheHomeToTheFarmerList() {
        home.findViewById(R.id.more).performClick();
        overflowItem("Update");
        // The switch is stored in default shared preferences, which the next start of home reads.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("is_purchasing_clerk", false));

        // the next start of home shows the farmers
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // A new home, built after the switch, puts FragmentFarmers in its container.
        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentFarmers);
    }
}

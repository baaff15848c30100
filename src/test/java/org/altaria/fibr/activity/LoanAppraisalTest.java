/*
 * Checks the loan-appraisal round trip: a loan row is written straight into Database, and the
 * lending final screen is opened on it. Its appraisal button tags the loan with a generated id and
 * launches the survey app's URI, which carries a return_url. That return link is then resolved
 * through the package manager and opened in DeepLinkLandingActivity, which marks the id as done
 * and leads back home. Each database read uses `loansOfKofi`, which opens and closes its own
 * Database, so each check sees what the activities wrote last.
 */
package org.altaria.fibr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.utility.StaticUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Job: the loan-appraisal survey, from the lending's final screen to the survey app's return link. */
@RunWith(RobolectricTestRunner.class)
public class LoanAppraisalTest {

    private ClerkFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ClerkFixture().logIn();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the login's home
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void theAppraisalIsTaggedOnTheOpenLoansAndMarkedDoneByTheReturnLink() {
        // what FragmentLendMoneyI saves for a 2-month input credit of 3 NPK to Kofi Adjei (server farmer 2)
        Database db = new Database(RuntimeEnvironment.getApplication());
        // The row inserted here stands in for what the lending flow saves, so the final screen can
        // be tested without walking the whole lending flow.
        db.open();
        String createdAt = StaticUtils.getCurrentTimeStamp();
        db.insertLoan(0, 2, ClerkFixture.CLERK_ID, 2, 360, 72, 360, "", 3, 2, "", createdAt, 1, 3,
                "20261117-1", "", 1, 1, "", "", StaticUtils.getDeviceId(RuntimeEnvironment.getApplication()), 0, 0);
        db.close();
        // LendMoneyActivity's last page opens the final screen with the loan's details
        Intent finished = new Intent(RuntimeEnvironment.getApplication(), LendMoneyFinalActivity.class)
                .putExtra("server_farmer_id", 2).putExtra("loan_type_id", 2).putExtra("online", true);
        // The intent carries only the server farmer id, the loan type and the online flag; the
        // activity finds the loan by these.
        LendMoneyFinalActivity lendFinal = Robolectric.buildActivity(LendMoneyFinalActivity.class, finished).setup().get();
        lendFinal.findViewById(R.id.create_loan_appraisal).performClick();

        String generatedId = loansOfKofi().get(0).getGeneratedId();
        assertTrue(generatedId.length() > 0);
        // Generated-id status starts at 0 when the appraisal is launched; the return link sets it
        // to 1.
        assertEquals(0, loansOfKofi().get(0).getGeneratedIdStatus());
        // the survey app is opened on the appraisal survey (102) with that id
        Uri survey = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
        // The query, which holds return_url, is cleared, so only the scheme, path and id are
        // compared.
        assertEquals("survey://create/102/1002/" + generatedId, survey.buildUpon().clearQuery().toString());
        assertTrue(lendFinal.isFinishing());

        // the survey app comes back on the link it was given: fibr://survey/<surveyId>/<questionId>/<generatedId>
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(survey.getQueryParameter("return_url")));
        // Resolving through the package manager shows that the app's manifest routes this return
        // link to DeepLinkLandingActivity.
        assertEquals(DeepLinkLandingActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(back, 0).activityInfo.name);
        DeepLinkLandingActivity landing = Robolectric.buildActivity(DeepLinkLandingActivity.class, back).setup().get();
        // For an appraisal link, the landing screen shows the appraisal layout and hides the
        // profile layout.
        assertEquals(View.VISIBLE, landing.findViewById(R.id.appraisal_landing_layout).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.profile_landing_layout).getVisibility());
        assertEquals("Loan appraisal created successfully for Kofi Adjei",
                ((TextView) landing.findViewById(R.id.appraisal_msg)).getText().toString());
        assertEquals(1, loansOfKofi().get(0).getGeneratedIdStatus());

        landing.findViewById(R.id.finish_appraisal).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Each call opens and closes its own connection, so it reads the rows as they stand after the
     * activities' latest writes.
     */
    private static ArrayList<Loan> loansOfKofi() {
        Database db = new Database(RuntimeEnvironment.getApplication());
        db.open();
        ArrayList<Loan> loans = db.getLoans("server_farmer_id = 2");
        db.close();
        return loans;
    }
}

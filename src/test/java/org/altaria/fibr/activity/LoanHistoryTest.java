package org.altaria.fibr.activity;

import static org.altaria.fibr.ClerkFixture.clickRow;
import static org.altaria.fibr.ClerkFixture.contains;
import static org.altaria.fibr.ClerkFixture.home;
import static org.altaria.fibr.ClerkFixture.start;
import static org.altaria.fibr.ClerkFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.ShadowGooglePlayServicesUtilLight;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.utility.StaticUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job: a farmer's loan and sales history and the detail screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtilLight.class)
public class LoanHistoryTest {

    /** The seed's farmer of the clerk with an input credit (server loan 1: 240 + 72, 100 repaid). */
    static final String FARMER = "Akosua Boateng";

    private ClerkFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ClerkFixture().logIn();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void seeAllPaymentsListsLoansAndSalesAndOpensTheirDetail() {
        // a commodity sale made on the device, not paid yet
        Context context = RuntimeEnvironment.getApplication();
        Database db = new Database(context);
        db.open();
        db.insertLoan(0, 1, ClerkFixture.CLERK_ID, 4, 40.0, 0, 40.0, "", 3, 1, StaticUtils.getCurrentTimeStamp(),
                StaticUtils.getCurrentTimeStamp(), 3, 1, "", "", 9, 1, "", "", StaticUtils.getDeviceId(context), 0, 0);
        db.close();

        LoanHistoryActivity history = openHistory(FARMER);
        ListView credit = list(history, R.id.credit_container);
        ListView sales = list(history, R.id.sales_container);
        // a section title only heads rows: unpaid ones here, no paid ones yet
        assertEquals(2, credit.getAdapter().getCount());
        assertEquals(2, sales.getAdapter().getCount());
        assertTrue(contains(row(credit, 1), "GHS 312.0"));
        assertTrue(contains(row(sales, 1), "GHS 40.0"));

        row(credit, 1).performClick();
        LoanHistorySubActivity detail = start(history, LoanHistorySubActivity.class);
        assertEquals("GHS 312.0", text(detail, R.id.total_amount_txt));
        // header + the seed's repayment of 100
        assertEquals(2, ((ListView) detail.findViewById(R.id.sub_list)).getAdapter().getCount());

        row(sales, 1).performClick();
        SalesHistoryActivity sale = start(history, SalesHistoryActivity.class);
        assertEquals(View.VISIBLE, sale.findViewById(R.id.record_payment).getVisibility());
    }

    /** From home, the farmer's row, then "See all payments" on the profile. */
    static LoanHistoryActivity openHistory(String farmer) {
        MainActivity main = home().get();
        clickRow((ListView) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getView().findViewById(R.id.list), farmer);
        FarmerProfileActivity profile = start(main, FarmerProfileActivity.class);
        profile.findViewById(R.id.see_all_payments).performClick();
        return start(profile, LoanHistoryActivity.class);
    }

    /** The detail screen of the farmer's first unpaid credit entry. */
    static LoanHistorySubActivity openFirstCredit(String farmer) {
        LoanHistoryActivity history = openHistory(farmer);
        row(list(history, R.id.credit_container), 1).performClick();
        return start(history, LoanHistorySubActivity.class);
    }

    static ListView list(Activity activity, int container) {
        return (ListView) activity.findViewById(container).findViewById(R.id.list);
    }

    /** The row the list's adapter draws at the position, with its click listener. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}

package org.altaria.fibr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.ShadowGooglePlayServicesUtilLight;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.utility.StaticUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 13–15: a farmer's loan and sales history and the detail screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtilLight.class)
public class LoanHistoryTest {

    /** The seed's farmer of the clerk with an input credit (server loan 1: 240 + 24, 100 repaid). */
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
        assertTrue(contains(row(credit, 1), "GHS 264.0"));
        assertTrue(contains(row(sales, 1), "GHS 40.0"));

        row(credit, 1).performClick();
        LoanHistorySubActivity detail = start(history, LoanHistorySubActivity.class);
        assertEquals("GHS 264.0", ((TextView) detail.findViewById(R.id.total_amount_txt)).getText().toString());
        // header + the seed's repayment of 100
        assertEquals(2, ((ListView) detail.findViewById(R.id.sub_list)).getAdapter().getCount());

        row(sales, 1).performClick();
        SalesHistoryActivity sale = start(history, SalesHistoryActivity.class);
        assertEquals(View.VISIBLE, sale.findViewById(R.id.record_payment).getVisibility());
    }

    /** From home, the farmer's row, then "See all payments" on the profile. */
    static LoanHistoryActivity openHistory(String farmer) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("show_sync_data_dialog", false)).setup().get();
        idle();
        ListView farmers = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getView().findViewById(R.id.list);
        for (int i = 0; i < farmers.getAdapter().getCount(); i++) {
            View row = row(farmers, i);
            if (contains(row, farmer)) {
                row.performClick();
                break;
            }
        }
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

    /** Builds the activity the given one started last, checking its class. */
    static <T extends Activity> T start(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the latest dialog is showing with the text somewhere in it. */
    static boolean showing(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && contains(dialog.getWindow().getDecorView(), message);
    }

    static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}

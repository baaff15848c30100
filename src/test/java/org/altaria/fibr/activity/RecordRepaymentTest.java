/*
 * Exercises LoanRepaymentActivity's three pages. Page A picks part or full payment and then cash
 * or kind, page B takes the amount, and page C shows the totals and saves. Tests reach the
 * activity through LoanHistoryTest's helpers, which open the seeded farmer's history and a loan's
 * detail screen. They drive the pages with choose, enter and top, and read the outcome with
 * repayments and loanPaymentStatus. Two tests first insert unsynced loans straight into the
 * database, to check what the screens do with loans not yet sent.
 */
package org.altaria.fibr.activity;

import static org.altaria.fibr.ClerkFixture.contains;
import static org.altaria.fibr.ClerkFixture.idle;
import static org.altaria.fibr.ClerkFixture.showing;
import static org.altaria.fibr.ClerkFixture.start;
import static org.altaria.fibr.ClerkFixture.text;
import static org.altaria.fibr.ClerkFixture.type;
import static org.altaria.fibr.activity.LoanHistoryTest.FARMER;
import static org.altaria.fibr.activity.LoanHistoryTest.list;
import static org.altaria.fibr.activity.LoanHistoryTest.openFirstCredit;
import static org.altaria.fibr.activity.LoanHistoryTest.openHistory;
import static org.altaria.fibr.activity.LoanHistoryTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.ShadowGooglePlayServicesUtilLight;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.fragment.FragmentLoanRepaymentB;
import org.altaria.fibr.fragment.FragmentLoanRepaymentC;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.model.Repayment;
import org.altaria.fibr.utility.StaticUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Job: recording a repayment of a loan, cash or in kind, part or full. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtilLight.class)
public class RecordRepaymentTest {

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
    public void partPaymentInCashIsSavedAndTheReceiptScreenFollows() {
        // openFirstCredit returns the detail screen of the farmer's first credit loan.
        // recordPayment presses its Record payment button.
        LoanRepaymentActivity repayment = recordPayment(openFirstCredit(FARMER));
        choose(repayment, R.id.make_part_payment, R.id.payment_by_cash);
        View b = enter(repayment, "50");
        b.findViewById(R.id.continue_layout).performClick();
        idle();

        View c = top(repayment, FragmentLoanRepaymentC.class).getView();
        // the farmer's phone under the farmer's name
        assertEquals(repayment.getString(R.string.phone_number) + " 0201110001", text(c, R.id.phone));
        assertEquals("GHS 50.0", text(c, R.id.amount_being_paid_txt));
        assertEquals("GHS 100.0", text(c, R.id.amount_already_paid_txt));
        // The amount left is the 212 balance minus this 50, which is 162. Already paid still shows
        // only the earlier 100, because nothing is saved yet.
        assertEquals("GHS 162.0", text(c, R.id.amount_left_txt));
        c.findViewById(R.id.save).performClick();
        idle();

        RepaymentFinalActivity receipt = start(repayment, RepaymentFinalActivity.class);
        assertTrue(text(receipt, R.id.message_two).contains(FARMER));
        // The seed's earlier repayment and this one make two. The list is newest first, so index 0
        // is the new cash 50.
        ArrayList<Repayment> repayments = repayments();
        assertEquals(2, repayments.size());
        assertEquals(50.0, repayments.get(0).getAmount(), 0);
        assertEquals(0, repayments.get(0).getIsKind());
        // Status stays 0, because 162 is still owed.
        assertEquals(0, loanPaymentStatus());
    }

    @Test
    public void pageBRefusesAnEmptyNonNumericZeroOrTooLargeAmount() throws Exception {
        LoanRepaymentActivity repayment = recordPayment(openFirstCredit(FARMER));
        choose(repayment, R.id.make_part_payment, R.id.payment_by_kind);
        // nor does another app's "saved" page close it
        ClerkFixture.sendFromOtherApp(new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST").putExtra("page", 4).putExtra("amount", 212.0));
        assertFalse(repayment.isFinishing());

        String[][] refused = {
                {"", repayment.getString(R.string.please_enter_amount)},
                {".", repayment.getString(R.string.please_enter_valid_amount)},
                {"0", repayment.getString(R.string.please_enter_valid_amount)},
                // 240 + 72 borrowed, 100 repaid: 212 left
                {"213", repayment.getString(R.string.amount_required_should_not_be_more_than) + " GHC 212.0"}};
        // Each refused amount must show its own pop-up and leave page B on top. The dialog is
        // dismissed so that the next try's pop-up is the latest.
        for (String[] amount : refused) {
            View b = enter(repayment, amount[0]);
            b.findViewById(R.id.continue_layout).performClick();
            idle();
            assertTrue(amount[1], showing(amount[1]));
            assertTrue(top(repayment, Fragment.class) instanceof FragmentLoanRepaymentB);
            ShadowDialog.getLatestDialog().dismiss();
        }

        // 212, the whole balance, is the largest amount page B accepts, and it moves on to page C.
        enter(repayment, "212").findViewById(R.id.continue_layout).performClick();
        idle();
        assertTrue(top(repayment, Fragment.class) instanceof FragmentLoanRepaymentC);
    }

    @Test
    public void fullPaymentMarksTheLoanPaid() {
        LoanRepaymentActivity repayment = recordPayment(openFirstCredit(FARMER));
        choose(repayment, R.id.make_full_payment, R.id.payment_by_cash);
        View b = top(repayment, FragmentLoanRepaymentB.class).getView();
        // Full payment prefills the amount with the whole balance of 212.
        assertEquals("212.0", ((EditText) b.findViewById(R.id.amount)).getText().toString());
        b.findViewById(R.id.continue_layout).performClick();
        idle();
        top(repayment, FragmentLoanRepaymentC.class).getView().findViewById(R.id.save).performClick();
        idle();

        // Paying all 212 sets the server loan's status to 1.
        assertEquals(1, loanPaymentStatus());
        // the history now lists the loan under the paid ones
        LoanHistoryActivity history = openHistory(FARMER);
        ListView credit = list(history, R.id.credit_container);
        assertEquals(2, credit.getAdapter().getCount());
        // The first item has local id 222, and the second is server loan 1, the one just paid.
        assertEquals(222, ((Loan) credit.getAdapter().getItem(0)).getId());
        assertEquals(1, ((Loan) credit.getAdapter().getItem(1)).getLoanId());
        // the server counts the repayments too: after a Send the loan is still paid
        ClerkFixture.send(ClerkFixture.home().get());
        assertEquals(1, loanPaymentStatus());
    }

    @Test
    public void fullPaymentOfAnUnsyncedSaleCountsOnlyItsOwnRepayments() {
        // two commodity sales made on the device and not yet sent; 20 was repaid on the first
        Context context = RuntimeEnvironment.getApplication();
        Database db = new Database(context);
        db.open();
        // The row id returned for the first sale links the repayment inserted below to that sale.
        long first = db.insertLoan(0, 1, ClerkFixture.CLERK_ID, 4, 25.0, 0, 25.0, "", 3, 1, "2026-01-05 09:00:00",
                "2026-01-05 09:00:00", 3, 1, "", "", 9, 1, "", "", StaticUtils.getDeviceId(context), 0, 0);
        db.insertLoan(0, 1, ClerkFixture.CLERK_ID, 4, 40.0, 0, 40.0, "", 3, 1, StaticUtils.getCurrentTimeStamp(),
                StaticUtils.getCurrentTimeStamp(), 3, 1, "", "", 9, 1, "", "", StaticUtils.getDeviceId(context), 0, 0);
        // The 20 belongs to the 25 sale only, not to the 40 one.
        db.insertRepayment(0, 1, (int) first, 0, false, 0, 20.0, StaticUtils.getCurrentTimeStamp(), 1, "", 0);
        db.close();

        LoanHistoryActivity history = openHistory(FARMER);
        ListView sales = list(history, R.id.sales_container);
        for (int i = 0; i < sales.getAdapter().getCount(); i++) {
            // Finds the 40 sale's row by the amount text shown on it.
            if (contains(row(sales, i), "GHS 40.0")) row(sales, i).performClick();
        }
        SalesHistoryActivity sale = start(history, SalesHistoryActivity.class);
        sale.findViewById(R.id.record_payment).performClick();
        LoanRepaymentActivity repayment = start(sale, LoanRepaymentActivity.class);
        choose(repayment, R.id.make_full_payment, R.id.payment_by_cash);
        // Full payment offers the whole 40, because the 20 repaid on the other sale isn't
        // subtracted from it.
        assertEquals("40.0", ((EditText) top(repayment, FragmentLoanRepaymentB.class).getView().findViewById(R.id.amount)).getText().toString());
    }

    @Test
    public void recordPaymentIsRefusedForAnUnsyncedLoan() {
        // a cash loan lent on the device and not yet sent: no server loan id
        Context context = RuntimeEnvironment.getApplication();
        Database db = new Database(context);
        db.open();
        db.insertLoan(0, 1, ClerkFixture.CLERK_ID, 1, 100.0, 10.0, 100.0, "School fees", 3, 1, "",
                StaticUtils.getCurrentTimeStamp(), 0, 0, "", "", 9, 1, "", "", StaticUtils.getDeviceId(context), 0, 0);
        db.close();

        LoanHistoryActivity history = openHistory(FARMER);
        ListView credit = list(history, R.id.credit_container);
        for (int i = 0; i < credit.getAdapter().getCount(); i++) {
            // Only the inserted loan matches: loan id 0 and a shown total of 110, which is the 100
            // and the 10 passed to insertLoan.
            if (((Loan) credit.getAdapter().getItem(i)).getLoanId() == 0 && contains(row(credit, i), "GHS 110.0")) {
                row(credit, i).performClick();
            }
        }
        LoanHistorySubActivity detail = start(history, LoanHistorySubActivity.class);

        detail.findViewById(R.id.record_payment).performClick();
        idle();
        assertTrue(showing(detail.getString(R.string.please_sync_data_before_a)));
        // Drains every intent the detail screen started and fails if any of them opens
        // LoanRepaymentActivity. An intent without a component is compared as an empty name.
        for (Intent started; (started = shadowOf(detail).getNextStartedActivity()) != null; ) {
            assertNotEquals(LoanRepaymentActivity.class.getName(), started.getComponent() == null ? "" : started.getComponent().getClassName());
        }
    }

    /**
     * Presses Record payment on a loan's detail screen and brings up the LoanRepaymentActivity
     * that it started.
     */
    private static LoanRepaymentActivity recordPayment(LoanHistorySubActivity detail) {
        detail.findViewById(R.id.record_payment).performClick();
        return start(detail, LoanRepaymentActivity.class);
    }

    /** Page A: part or full payment, then cash or kind in the dialog; page B opens. */
    private static void choose(LoanRepaymentActivity repayment, int payment, int kind) {
        // The container holds page A when this is called.
        top(repayment, Fragment.class).getView().findViewById(payment).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(kind).performClick();
        idle();
        // page B first asks to check the amount
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
    }

    /** Clears page B's amount and types it on the keypad. */
    private static View enter(LoanRepaymentActivity repayment, String amount) {
        View b = top(repayment, FragmentLoanRepaymentB.class).getView();
        ((EditText) b.findViewById(R.id.amount)).setText("");
        type(b, amount);
        return b;
    }

    /**
     * Casts the container's current fragment to page. Asking for the wrong page fails at once with
     * a ClassCastException.
     */
    private static <T extends Fragment> T top(LoanRepaymentActivity repayment, Class<T> page) {
        Fragment fragment = repayment.getSupportFragmentManager().findFragmentById(R.id.container);
        return page.cast(fragment);
    }

    /** The repayments of the seed's server loan 1 of server farmer 1, newest first. */
    private static ArrayList<Repayment> repayments() {
        Database db = new Database(RuntimeEnvironment.getApplication());
        db.open();
        ArrayList<Repayment> repayments = db.getRepayments(1, 1);
        db.close();
        return repayments;
    }

    private static int loanPaymentStatus() {
        Database db = new Database(RuntimeEnvironment.getApplication());
        db.open();
        // Looks the loan up by server loan id. The tests expect 0 while a balance remains and 1
        // after full payment.
        int status = db.getServerLoan(1).getPaymentStatus();
        db.close();
        return status;
    }
}

/*
 * Drives the interest calculator screen by screen in Robolectric and checks which fragment is on
 * top after each step, starting from the More menu of a logged-in clerk's home screen. Each test
 * shares one setUp: it logs in through ClerkFixture, empties the queue of started activities,
 * opens the calculator from the overflow item, and builds the activity from the intent the menu
 * queued. After that, the tests only use the `calculator` controller, through the fixture's keypad
 * and click helpers. Totals are checked against StaticUtils.getLoanInterest rather than fixed
 * figures, and the cash test walks the amount and period limits one refusal at a time.
 */
package org.altaria.fibr.activity;

import static org.altaria.fibr.ClerkFixture.assertPopUp;
import static org.altaria.fibr.ClerkFixture.chooseInput;
import static org.altaria.fibr.ClerkFixture.chooseLoanType;
import static org.altaria.fibr.ClerkFixture.click;
import static org.altaria.fibr.ClerkFixture.idle;
import static org.altaria.fibr.ClerkFixture.overflowItem;
import static org.altaria.fibr.ClerkFixture.text;
import static org.altaria.fibr.ClerkFixture.top;
import static org.altaria.fibr.ClerkFixture.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.fragment.FragmentInterestCalculatorA;
import org.altaria.fibr.fragment.FragmentInterestCalculatorB;
import org.altaria.fibr.fragment.FragmentInterestCalculatorC;
import org.altaria.fibr.fragment.FragmentInterestCalculatorD;
import org.altaria.fibr.fragment.FragmentInterestCalculatorE;
import org.altaria.fibr.fragment.FragmentInterestCalculatorF;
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

/** Job: the interest calculator, from the farmer list's More menu to the summary. */
@RunWith(RobolectricTestRunner.class)
public class InterestCalculatorTest {

    private ClerkFixture fixture;
    private ActivityController<InterestCalculatorActivity> calculator;

    @Before
    public void setUp() throws Exception {
        fixture = new ClerkFixture().logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper's pending tasks so the home screen finishes loading; the loop that
        // follows empties the started-activity queue, so the next getNextStartedActivity call
        // returns the calculator's own intent.
        idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the login's home
        main.findViewById(R.id.more).performClick();
        overflowItem(RuntimeEnvironment.getApplication().getString(R.string.action_interest_calculator));
        // The calculator is built from the exact intent the overflow item started, so it gets the
        // same extras a real launch would carry.
        calculator = Robolectric.buildActivity(InterestCalculatorActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    @After
    public void tearDown() {
        // Closes the fixture opened by logIn; each test gets a fresh one from setUp.
        fixture.close();
    }

    @Test
    public void anInputCreditIsWorkedOutFromTheInputItsQuantityAndPeriod() throws Exception {
        chooseLoanType(calculator, "Input Credit");
        assertTrue(top(calculator) instanceof FragmentInterestCalculatorD);
        // another app's "next" on the input list is ignored
        ClerkFixture.sendFromOtherApp(new Intent("org.altaria.fibr.MOVE_TO_NEXT_SCREEN_BROADCAST"));
        // Still page D, so the outside broadcast did not advance the flow.
        assertTrue(top(calculator) instanceof FragmentInterestCalculatorD);
        chooseInput(calculator, "NPK 15-15-15");
        assertTrue(top(calculator) instanceof FragmentInterestCalculatorE);
        // Three units of the chosen input; Continue moves on to the period page C.
        keys("3");
        assertTrue(top(calculator) instanceof FragmentInterestCalculatorC);
        keys("2");
        // The period is confirmed through the dialog's yes button, and idle lets the fragment
        // change to F run before the assertions.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        idle();

        // F: 3 x 120 over 2 months
        assertTrue(top(calculator) instanceof FragmentInterestCalculatorF);
        // The expected interest is recomputed here, and the summary text must match "GHS " + the
        // double exactly, so it follows Double.toString formatting: 3 x 120 prints "360.0".
        double interest = StaticUtils.getLoanInterest(calculator.get(), 2, 3, 2, 360.0);
        assertTrue(interest > 0);
        assertEquals("NPK 15-15-15 (3)", text(top(calculator), R.id.product_qty_txt));
        assertEquals("GHS 360.0", text(top(calculator), R.id.loan_amount_txt));
        assertEquals("GHS " + interest, text(top(calculator), R.id.interest_txt));
        // The total is the 360.0 principal plus that same interest value, concatenated without
        // rounding.
        assertEquals("GHS " + (360.0 + interest), text(top(calculator), R.id.total_amount_txt));

        // "Modify" starts again at the loan type; back returns to the summary, "Done" closes
        click(calculator, R.id.modify_loan);
        assertTrue(top(calculator) instanceof FragmentInterestCalculatorA);
        // The back key is sent straight to onKeyDown; idle flushes the fragment change back to the
        // summary, so the Done button exists to be clicked.
        calculator.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        click(calculator, R.id.done);
        assertTrue(calculator.get().isFinishing());
    }

    @Test
    public void aCashAmountAndPeriodOutsideTheLimitsAreRefused() {
        chooseLoanType(calculator, "Cash Loan");
        assertTrue(top(calculator) instanceof FragmentInterestCalculatorB);
        keys("");
        // An empty amount stays on page B with the "enter amount" message.
        assertRefused(FragmentInterestCalculatorB.class, R.string.please_enter_amount);
        keys("0");
        assertRefused(FragmentInterestCalculatorB.class, R.string.please_enter_valid_amount);
        // Back space clears the refused "0" before the next amount is typed.
        click(calculator, R.id.back_space);
        keys("1000.5");
        assertRefused(FragmentInterestCalculatorB.class, R.string.loan_amount_exceed);
        // Two back spaces turn "1000.5" into "1000", so 1000 is accepted and 1000.5 is over the
        // limit; Continue with nothing new typed submits that 1000.
        click(calculator, R.id.back_space);
        click(calculator, R.id.back_space);
        keys("");
        // Reaching C shows that 1000 passed; the summary later shows it as "GHS 1000.0".
        assertTrue(top(calculator) instanceof FragmentInterestCalculatorC);

        // the period is in months, 1 to 6
        keys("");
        assertRefused(FragmentInterestCalculatorC.class, R.string.please_enter_duration);
        keys("0");
        assertRefused(FragmentInterestCalculatorC.class, R.string.please_enter_valid_duration);
        click(calculator, R.id.back_space);
        // 7 months is refused; after a back space, 6 is accepted, which makes 6 the highest period
        // allowed.
        keys("7");
        assertRefused(FragmentInterestCalculatorC.class, R.string.months_exceeded);
        click(calculator, R.id.back_space);
        keys("6");
        // As in the input-credit test, the period needs the dialog's confirmation before page F.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        idle();
        assertTrue(top(calculator) instanceof FragmentInterestCalculatorF);
        assertEquals("GHS 1000.0", text(top(calculator), R.id.loan_amount_txt));
    }

    // types the digits (and dot) on the page's keypad, then presses Continue
    private void keys(String typed) {
        // The typed string goes onto the page's keypad through the fixture; an empty string types
        // nothing, which is how the empty-input cases are made.
        type(calculator, typed);
        click(calculator, R.id.continue_layout);
    }

    /**
     * A refusal means two things: the same page class is still on top, and a pop-up with the given
     * string resource is showing.
     */
    private void assertRefused(Class<?> page, int message) {
        assertTrue(page.isInstance(top(calculator)));
        assertPopUp(message);
    }
}

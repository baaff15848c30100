package org.altaria.fibr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.fragment.FragmentInterestCalculatorA;
import org.altaria.fibr.fragment.FragmentInterestCalculatorB;
import org.altaria.fibr.fragment.FragmentInterestCalculatorC;
import org.altaria.fibr.fragment.FragmentInterestCalculatorD;
import org.altaria.fibr.fragment.FragmentInterestCalculatorE;
import org.altaria.fibr.fragment.FragmentInterestCalculatorF;
import org.altaria.fibr.model.Input;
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

/** Job: the interest calculator (jobs.md §18), from the farmer list's More menu to the summary. */
@RunWith(RobolectricTestRunner.class)
public class InterestCalculatorTest {

    private ClerkFixture fixture;
    private ActivityController<InterestCalculatorActivity> calculator;

    @Before
    public void setUp() throws Exception {
        fixture = new ClerkFixture().logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the login's home
        main.findViewById(R.id.more).performClick();
        overflowItem(RuntimeEnvironment.getApplication().getString(R.string.action_interest_calculator));
        calculator = Robolectric.buildActivity(InterestCalculatorActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void anInputCreditIsWorkedOutFromTheInputItsQuantityAndPeriod() {
        chooseLoanType("Input Credit");
        assertTrue(top() instanceof FragmentInterestCalculatorD);
        ListView list = top().getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("NPK 15-15-15".equals(((Input) list.getAdapter().getItem(i)).getName())) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.main_layout).performClick();
            }
        }
        idle();
        assertTrue(top() instanceof FragmentInterestCalculatorE);
        keys("3");
        assertTrue(top() instanceof FragmentInterestCalculatorC);
        keys("2");
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        idle();

        // F: 3 x 120 over 2 months
        assertTrue(top() instanceof FragmentInterestCalculatorF);
        double interest = StaticUtils.getLoanInterest(calculator.get(), 2, 3, 2, 360.0);
        assertTrue(interest > 0);
        assertEquals("NPK 15-15-15 (3)", text(R.id.product_qty_txt));
        assertEquals("GHS 360.0", text(R.id.loan_amount_txt));
        assertEquals("GHS " + interest, text(R.id.interest_txt));
        assertEquals("GHS " + (360.0 + interest), text(R.id.total_amount_txt));

        // "Modify" starts again at the loan type; back returns to the summary, "Done" closes
        click(R.id.modify_loan);
        assertTrue(top() instanceof FragmentInterestCalculatorA);
        calculator.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        click(R.id.done);
        assertTrue(calculator.get().isFinishing());
    }

    @Test
    public void aCashAmountAndPeriodOutsideTheLimitsAreRefused() {
        chooseLoanType("Cash Loan");
        assertTrue(top() instanceof FragmentInterestCalculatorB);
        keys("");
        assertRefused(FragmentInterestCalculatorB.class, R.string.please_enter_amount);
        keys("0");
        assertRefused(FragmentInterestCalculatorB.class, R.string.please_enter_valid_amount);
        click(R.id.back_space);
        keys("1000.5");
        assertRefused(FragmentInterestCalculatorB.class, R.string.loan_amount_exceed);
        click(R.id.back_space);
        click(R.id.back_space);
        keys("");
        assertTrue(top() instanceof FragmentInterestCalculatorC);

        // the period is in months, 1 to 6
        keys("");
        assertRefused(FragmentInterestCalculatorC.class, R.string.please_enter_duration);
        keys("0");
        assertRefused(FragmentInterestCalculatorC.class, R.string.please_enter_valid_duration);
        click(R.id.back_space);
        keys("7");
        assertRefused(FragmentInterestCalculatorC.class, R.string.months_exceeded);
        click(R.id.back_space);
        keys("6");
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        idle();
        assertTrue(top() instanceof FragmentInterestCalculatorF);
        assertEquals("GHS 1000.0", text(R.id.loan_amount_txt));
    }

    private void chooseLoanType(String name) {
        ViewGroup buttons = top().getView().findViewById(R.id.container);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = buttons.getChildAt(i).findViewById(R.id.button);
            if (name.equals(button.getText().toString())) button.performClick();
        }
        idle();
    }

    // types the digits (and dot) on the page's keypad, then presses Continue
    private void keys(String typed) {
        int[] digits = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};
        for (char key : typed.toCharArray()) click(key == '.' ? R.id.dot_layout : digits[key - '0']);
        click(R.id.continue_layout);
    }

    private void assertRefused(Class<?> page, int message) {
        assertTrue(page.isInstance(top()));
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shown.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    private Fragment top() {
        java.util.List<Fragment> fragments = calculator.get().getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private void click(int id) {
        top().getView().findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    /** Clicks the item of the overflow pop-up menu shown last. */
    public static void overflowItem(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = list(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                items.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static ListView list(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

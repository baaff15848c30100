package org.altaria.fibr.activity;

import static org.altaria.fibr.activity.LoanHistoryTest.idle;
import static org.altaria.fibr.activity.LoanHistoryTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.ShadowGooglePlayServicesUtilLight;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Repayment;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 17: the pending repayments charged by mobile money (Paytime). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtilLight.class)
public class PaytimeRepaymentTest {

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
    public void pendingRepaymentIsChargedAndRecordedWithThePendingAnswer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("show_sync_data_dialog", false)).setup().get();
        idle();
        main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView()
                .findViewById(R.id.more).performClick();
        idle();
        overflowItem(main.getString(R.string.action_repayments));
        RepaymentActivity repayments = start(main, RepaymentActivity.class);

        // the seed's repayment of 100, not yet paid by mobile money
        assertEquals(1, ((ListView) repayments.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("Ghs 100.0", ((TextView) repayments.findViewById(R.id.amount)).getText().toString());

        repayments.findViewById(R.id.make_payment).performClick();
        idle();
        Dialog networkDialog = ShadowDialog.getLatestDialog();
        RadioGroup networks = (RadioGroup) networkDialog.findViewById(R.id.radio_group);
        networks.getChildAt(0).performClick();
        networkDialog.findViewById(R.id.phone_layout).performClick();

        PhoneNumberInputActivity phoneInput = start(repayments, PhoneNumberInputActivity.class);
        ((TextView) phoneInput.findViewById(R.id.phone)).setText("");
        for (char digit : "0241234567".toCharArray()) {
            phoneInput.findViewById(new int[]{R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
                    R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine}[digit - '0']).performClick();
        }
        phoneInput.findViewById(R.id.continue_layout).performClick();
        shadowOf(repayments).receiveResult(new Intent(repayments, PhoneNumberInputActivity.class),
                shadowOf(phoneInput).getResultCode(), shadowOf(phoneInput).getResultIntent());
        assertEquals("0241234567", ((TextView) networkDialog.findViewById(R.id.phone)).getText().toString());

        networkDialog.findViewById(R.id.continue_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        ClerkFixture.idleUntil(repayments::isFinishing, 10000);

        JSONObject charge = fixture.server.list("paytime_charges").getJSONObject(0);
        assertEquals(100.0, charge.getDouble("amount"), 0);
        assertEquals("0241234567", charge.getString("phone"));
        assertEquals("MTN", charge.getString("network"));
        assertEquals("1", charge.getString("repayment_ids"));

        Database db = new Database(RuntimeEnvironment.getApplication());
        db.open();
        Repayment repayment = db.getRepayments(1, 1).get(0);
        int pending = db.getRepaymentsPending().size();
        db.close();
        // the charge is asked for and not paid: status 4, "initiated"
        assertEquals(4, repayment.getPaytimeStatusId());
        assertEquals(charge.getString("paytime_id"), repayment.getPaytimeId());
        assertEquals(0, pending);

        RepaymentFinalActivity receipt = start(repayments, RepaymentFinalActivity.class);
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.finish).getVisibility());
    }

    /** Clicks the item of the overflow pop-up menu shown last. */
    private static void overflowItem(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                items.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = find(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }
}

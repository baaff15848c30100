/*
 * Follows one pending repayment from the home screen's More menu through a mobile-money charge.
 * The test opens RepaymentActivity, checks the listed total, and picks the first network in the
 * dialog. It gets the phone number back from PhoneNumberInputActivity by handing that activity's
 * result to the repayments screen, then confirms the charge. It then checks the charge in the
 * fixture's fake server list paytime_charges, checks the repayment's saved state in the local
 * database, and finally starts the receipt screen.
 */
package org.altaria.fibr.activity;

import static org.altaria.fibr.ClerkFixture.home;
import static org.altaria.fibr.ClerkFixture.idle;
import static org.altaria.fibr.ClerkFixture.overflowItem;
import static org.altaria.fibr.ClerkFixture.start;
import static org.altaria.fibr.ClerkFixture.text;
import static org.altaria.fibr.ClerkFixture.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job: the pending repayments charged by mobile money (Paytime). */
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
        // home() gives a MainActivity controller. The fragment in its container carries the More
        // button.
        MainActivity main = home().get();
        main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView()
                .findViewById(R.id.more).performClick();
        idle();
        overflowItem(main.getString(R.string.action_repayments));
        RepaymentActivity repayments = start(main, RepaymentActivity.class);

        // the seed's repayment of 100, not yet paid by mobile money
        assertEquals(1, ((ListView) repayments.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("Ghs 100.0", text(repayments, R.id.amount));
        // another app's amount and repayment ids don't reach the charge
        ClerkFixture.sendFromOtherApp(new Intent("org.altaria.fibr.GET_REPAYMENTS_AMOUNT_BROADCAST")
                .putExtra("repayments_amount", 5.0).putExtra("repayment_ids", "9"));
        assertEquals("Ghs 100.0", text(repayments, R.id.amount));

        repayments.findViewById(R.id.make_payment).performClick();
        idle();
        Dialog networkDialog = ShadowDialog.getLatestDialog();
        RadioGroup networks = (RadioGroup) networkDialog.findViewById(R.id.radio_group);
        // Child 0 of the radio group is the network that the charge later records.
        networks.getChildAt(0).performClick();
        networkDialog.findViewById(R.id.phone_layout).performClick();

        PhoneNumberInputActivity phoneInput = start(repayments, PhoneNumberInputActivity.class);
        ((TextView) phoneInput.findViewById(R.id.phone)).setText("");
        type(phoneInput.getWindow().getDecorView(), "0241234567");
        phoneInput.findViewById(R.id.continue_layout).performClick();
        // The result that phoneInput set is handed to repayments by hand, just as the framework
        // delivers it on return. The network dialog then shows the chosen number.
        shadowOf(repayments).receiveResult(new Intent(repayments, PhoneNumberInputActivity.class),
                shadowOf(phoneInput).getResultCode(), shadowOf(phoneInput).getResultIntent());
        assertEquals("0241234567", text(networkDialog, R.id.phone));

        networkDialog.findViewById(R.id.continue_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        ClerkFixture.idleUntil(repayments::isFinishing, 10000);

        // The first charge the fake server received. Repayment ids travel as a string, here the
        // seeded repayment 1.
        JSONObject charge = fixture.server.list("paytime_charges").getJSONObject(0);
        assertEquals(100.0, charge.getDouble("amount"), 0);
        assertEquals("0241234567", charge.getString("phone"));
        assertEquals("MTN", charge.getString("network"));
        assertEquals("1", charge.getString("repayment_ids"));

        Database db = new Database(RuntimeEnvironment.getApplication());
        db.open();
        // getRepayments(1, 1) reads the seed's repayments for farmer 1 and loan 1. Index 0 is the
        // one that was charged.
        Repayment repayment = db.getRepayments(1, 1).get(0);
        int pending = db.getRepaymentsPending().size();
        db.close();
        // the charge is asked for and not paid: status 4, "initiated"
        assertEquals(4, repayment.getPaytimeStatusId());
        assertEquals(charge.getString("paytime_id"), repayment.getPaytimeId());
        // Once it has been charged, the repayment no longer counts as pending.
        assertEquals(0, pending);

        RepaymentFinalActivity receipt = start(repayments, RepaymentFinalActivity.class);
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.finish).getVisibility());
    }
}

/*
 * Drives a repayment through a sequence of fragments. The first page is built from the launching
 * intent; later pages come from the extras of each LOAD_FRAGMENT_BROADCAST that arrives while the
 * activity is resumed. The receiver copies the ids, payment flags, kind and amount from each
 * broadcast into the new fragment's arguments, so the state travels with the broadcasts rather
 * than living in this activity. Back and the close icon both lead to a confirmation dialog. Page 4
 * opens the final screen, sends a refresh broadcast and closes this activity.
 */
package org.altaria.fibr.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.fragment.FragmentLoanRepaymentA;
import org.altaria.fibr.fragment.FragmentLoanRepaymentB;
import org.altaria.fibr.fragment.FragmentLoanRepaymentC;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Records a repayment of one loan: payment type (A), amount (B) and preview/save (C), switched by
 * LOAD_FRAGMENT_BROADCAST pages. Page 4 follows the save and opens RepaymentFinalActivity.
 */
public class LoanRepaymentActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextView titleTxt;
    Typeface tf;

    LoadFragmentBroadcastReceiver loadFragmentBroadcastReceiver;

    /**
     * Read once in onCreate and defaulting to 0 when absent, these feed only the first page. The
     * receiver reads its own copies from each broadcast.
     */
    int localFarmerId, serverFarmerId, localLoanId, serverLoanId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An existing GlobalExceptionHandler is kept rather than replaced.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        }

        setContentView(R.layout.activity_loan_repayment);

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        loadFragmentBroadcastReceiver = new LoadFragmentBroadcastReceiver();

        localFarmerId = getIntent().getIntExtra("local_farmer_id", 0);
        serverFarmerId = getIntent().getIntExtra("server_farmer_id", 0);
        localLoanId = getIntent().getIntExtra("local_loan_id", 0);
        serverLoanId = getIntent().getIntExtra("server_loan_id", 0);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_close_white);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        titleTxt = (TextView) findViewById(R.id.title);
        titleTxt.setText(getResources().getString(R.string.loan_repayment));
        titleTxt.setTypeface(tf, Typeface.BOLD);

        // Starting values for page A: neither part nor full payment, and amount 0. When the
        // activity is recreated, the restored fragments keep their own arguments.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("local_farmer_id", localFarmerId);
            bundle.putInt("server_farmer_id", serverFarmerId);
            bundle.putInt("local_loan_id", localLoanId);
            bundle.putInt("server_loan_id", serverLoanId);
            bundle.putBoolean("is_part_payment", false);
            bundle.putBoolean("is_full_payment", false);
            // -1: no payment type chosen yet
            bundle.putInt("is_kind", -1);
            bundle.putDouble("amount", 0.0);

            FragmentLoanRepaymentA fragmentLoanRepaymentA = new FragmentLoanRepaymentA();
            fragmentLoanRepaymentA.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragmentLoanRepaymentA)
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the register call in onResume. Broadcasts sent while the activity is paused
        // are not delivered, so it does not change page.
        unregisterReceiver(loadFragmentBroadcastReceiver);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only senders holding the C2D_MESSAGE permission reach the receiver. With a null handler,
        // onReceive runs on the main thread, where fragment transactions can be committed.
        registerReceiver(loadFragmentBroadcastReceiver, new IntentFilter("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routed through onBackPressed so the close icon asks for the same confirmation as
                // the back key.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never pops the fragment back stack here. What happens next
        // is left to the dialog.
        StaticUtils.showActivityCloseConfirmationDialog(LoanRepaymentActivity.this, getLayoutInflater(), getString(R.string.confirm_repayment_close));
    }

    private class LoadFragmentBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment fragment = null;

            // A missing page extra means page 1. Missing ids fall back to 0, kind to -1 and amount
            // to 0, the same values onCreate starts with.
            int page = intent.getIntExtra("page", 1);
            int localFarmerId = intent.getIntExtra("local_farmer_id", 0);
            int serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
            int localLoanId = intent.getIntExtra("local_loan_id", 0);
            int serverLoanId = intent.getIntExtra("server_loan_id", 0);
            boolean isPartPayment = intent.getBooleanExtra("is_part_payment", false);
            boolean isFullPayment = intent.getBooleanExtra("is_full_payment", false);
            int isKind = intent.getIntExtra("is_kind", -1);
            double amount = intent.getDoubleExtra("amount", 0);

            Log.d("FIBR", "Intent Page BR: " + page);
            Log.d("FIBR", "Intent Is Kind BR: " + isKind);
            Log.d("FIBR", "Intent Amount BR: " + amount);
            Log.d("FIBR", "--------------------------------------------------");

            Bundle bundle = new Bundle();
            bundle.putInt("local_farmer_id", localFarmerId);
            bundle.putInt("server_farmer_id", serverFarmerId);
            bundle.putInt("local_loan_id", localLoanId);
            bundle.putInt("server_loan_id", serverLoanId);
            bundle.putBoolean("is_part_payment", isPartPayment);
            bundle.putBoolean("is_full_payment", isFullPayment);
            bundle.putInt("is_kind", isKind);
            bundle.putDouble("amount", amount);

            // A page outside 1 to 4 and -1 builds no fragment and leaves the screen unchanged.
            switch (page) {
                case 1:
                    fragment = new FragmentLoanRepaymentA();
                    break;

                case 2:
                    fragment = new FragmentLoanRepaymentB();
                    break;

                case 3:
                    fragment = new FragmentLoanRepaymentC();
                    break;

                // The repayment is saved
                case 4:
                    // The final screen gets the same bundle, so it sees the ids, flags, kind and
                    // amount carried by this broadcast.
                    Intent finalIntent = new Intent(LoanRepaymentActivity.this, RepaymentFinalActivity.class);
                    finalIntent.putExtras(bundle);
                    startActivity(finalIntent);

                    // The refresh broadcast carries no extras, so receivers learn only that data
                    // changed.
                    sendBroadcast(new Intent("org.altaria.fibr.REFRESH_DATA_BROADCAST"));

                    finish();
                    break;

                case -1:
                    // -1 opens the same close confirmation as the back key instead of finishing
                    // directly.
                    onBackPressed();
                    break;
            }

            if (fragment != null) {
                fragment.setArguments(bundle);
                // add rather than replace keeps the earlier page in the container under the new
                // one, and each step is recorded on the back stack.
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                        .add(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }
}

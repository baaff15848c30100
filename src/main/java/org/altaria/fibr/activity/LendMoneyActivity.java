/*
 * Hosts a multi-step lend-money flow: it shows the first step fragment with a zeroed argument
 * bundle, then waits for a broadcast naming the next page and carrying the loan fields. Each
 * broadcast is copied into a fresh bundle and used to stack the matching step fragment over the
 * container. Pages 0 and 11 end the flow: both send a refresh broadcast and finish, and page 11
 * first opens either MainActivity or LendMoneyFinalActivity depending on the period type and loan
 * type. The receiver is registered only between onResume and onPause, so steps broadcast while the
 * activity is paused are never seen.
 */
package org.altaria.fibr.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.fragment.FragmentLendMoneyA;
import org.altaria.fibr.fragment.FragmentLendMoneyB;
import org.altaria.fibr.fragment.FragmentLendMoneyC;
import org.altaria.fibr.fragment.FragmentLendMoneyD;
import org.altaria.fibr.fragment.FragmentLendMoneyE;
import org.altaria.fibr.fragment.FragmentLendMoneyF;
import org.altaria.fibr.fragment.FragmentLendMoneyG;
import org.altaria.fibr.fragment.FragmentLendMoneyH;
import org.altaria.fibr.fragment.FragmentLendMoneyI;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class LendMoneyActivity extends AppCompatActivity implements View.OnClickListener {
    Toolbar toolbar;
    RelativeLayout containerLayout;
    ProgressDialog progressDialog;
    ApplicationController application;
    Database db;
    /**
     * Both ids fall back to 0 when the launching intent omits them; they are passed on unchanged
     * to the first step.
     */
    int localFarmerId = 0, serverFarmerId = 0;

    TextView titleTxt;
    Typeface tf;

    LoadFragmentBroadcastReceiver loadFragmentBroadcastReceiver;
    InputMethodManager inputMethodManager;

    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instanceof check installs the handler only once per process, so recreating this
        // activity does not replace an existing GlobalExceptionHandler with a new one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        }

        setContentView(R.layout.activity_lend_money);

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        loadFragmentBroadcastReceiver = new LoadFragmentBroadcastReceiver();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        application = (ApplicationController) getApplication();
        progressDialog = new ProgressDialog(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();
        db = new Database(this);

        localFarmerId = getIntent().getIntExtra("local_farmer_id", 0);
        serverFarmerId = getIntent().getIntExtra("server_farmer_id", 0);

        Log.d("FIBR", "Intent Local Farmer Id: " + localFarmerId);
        Log.d("FIBR", "Intent Server Farmer Id: " + serverFarmerId);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The close icon replaces the usual up arrow, so the home button reads as closing the flow
        // rather than navigating up.
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_close_white);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        containerLayout = (RelativeLayout) findViewById(R.id.container);

        titleTxt = (TextView) findViewById(R.id.title);
        titleTxt.setText(getResources().getString(R.string.lend_money_));
        titleTxt.setTypeface(tf, Typeface.BOLD);

        // Only on a fresh start; after recreation the fragment manager restores its own fragments,
        // and adding step A again would place a duplicate in the container.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            // The first step starts with no loan chosen: every id, amount and period is zero and
            // the text fields are empty. Later steps get their values from the broadcast bundle
            // instead.
            bundle.putInt("local_loan_id", 0);
            bundle.putInt("server_loan_id", 0);
            bundle.putInt("local_farmer_id", localFarmerId);
            bundle.putInt("server_farmer_id", serverFarmerId);
            bundle.putInt("loan_type_id", 0);
            bundle.putDouble("position", 0);
            bundle.putDouble("amount", 0);
            // A new loan starts marked as modified, whereas the receiver assumes false when a
            // broadcast leaves this extra out.
            bundle.putBoolean("is_loan_modified", true);
            bundle.putString("purpose_of_money", "");
            bundle.putInt("period_type_id", 0);
            bundle.putInt("loan_period", 0);
            bundle.putString("products", "");
            bundle.putString("voice_signature", "");

            FragmentLendMoneyA fragmentLendMoneyA = new FragmentLendMoneyA();
            fragmentLendMoneyA.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragmentLendMoneyA)
                    .commit();
        }
    }

    @Override
    protected void onPause() {

        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay balanced.
        unregisterReceiver(loadFragmentBroadcastReceiver);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only senders holding the app's C2D_MESSAGE permission can reach this receiver. With a
        // null scheduler, onReceive runs on the main thread, which is where the fragment
        // transactions below must run.
        registerReceiver(loadFragmentBroadcastReceiver, new IntentFilter("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Search, refresh and overflow are hidden, leaving the close button as the only action in
        // the toolbar.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_overflow).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closing goes through a confirmation dialog rather than finishing straight away,
                // so a half-entered loan is not lost by one tap.
                StaticUtils.showActivityCloseConfirmationDialog(LendMoneyActivity.this, getLayoutInflater(), getResources().getString(R.string.confirm_lend_money_close));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Left empty so the back key does nothing: it neither pops a step off the fragment back stack
     * nor leaves the activity. The way out is the close button or a page 0, 11 or -1 broadcast.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /**
     * Moves the flow between steps. Each step fragment sends the next page number plus the whole
     * loan state, and this receiver turns that into a fragment, a new activity, or the end of the
     * flow.
     */
    private class LoadFragmentBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment fragment = null;

            // A missing page defaults to 1, which reopens step A. A missing loan type defaults to
            // 1, unlike the 0 the activity passes to the first step.
            int page = intent.getIntExtra("page", 1);
            boolean fromPreview = intent.getBooleanExtra("from_preview", false);
            int localLoanId = intent.getIntExtra("local_loan_id", 0);
            int serverLoanId = intent.getIntExtra("server_loan_id", 0);
            int localFarmerId = intent.getIntExtra("local_farmer_id", 0);
            int serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
            int loanTypeId = intent.getIntExtra("loan_type_id", 1);
            int position = intent.getIntExtra("position", 0);
            double amount = intent.getDoubleExtra("amount", 0);
            boolean isLoanModified = intent.getBooleanExtra("is_loan_modified", false);
            // String extras come back null when absent, and those nulls are copied into the bundle
            // as they are.
            String purposeOfMoney = intent.getStringExtra("purpose_of_money");
            int periodTypeId = intent.getIntExtra("period_type_id", 0);
            int loanPeriod = intent.getIntExtra("loan_period", 0);
            String products = intent.getStringExtra("products");
            String voiceSignature = intent.getStringExtra("voice_signature");
            // online is read here but is not put into the step bundle; it only reaches
            // LendMoneyFinalActivity on page 11.
            boolean online = intent.getBooleanExtra("online", false);

            Log.d("FIBR", "Intent From Preview BR: " + fromPreview);
            Log.d("FIBR", "Intent Local Loan Id BR: " + localLoanId);
            Log.d("FIBR", "Intent Server Loan Id BR: " + serverLoanId);
            Log.d("FIBR", "Intent Local Farmer Id BR: " + localFarmerId);
            Log.d("FIBR", "Intent Server Farmer Id BR: " + serverFarmerId);
            Log.d("FIBR", "Intent Loan Type Id: " + loanTypeId);
            Log.d("FIBR", "Intent Position BR: " + position);
            Log.d("FIBR", "Intent Amount BR: " + amount);
            Log.d("FIBR", "Intent Is Loan Modified BR: " + isLoanModified);
            Log.d("FIBR", "Intent Purpose of Money BR: " + purposeOfMoney);
            Log.d("FIBR", "Intent Period Type Id BR: " + periodTypeId);
            Log.d("FIBR", "Intent Loan Period BR: " + loanPeriod);
            Log.d("FIBR", "Intent Products BR: " + products);
            Log.d("FIBR", "Intent Voice Signature BR: " + voiceSignature);
            Log.d("FIBR", "Intent Online BR: " + online);
            Log.d("FIBR", "--------------------------------------------------");

            // Rebuilt from the intent on every broadcast, so each step sees only what the previous
            // step sent; fields a sender leaves out return to the defaults above. from_preview is
            // set here although the activity's first bundle does not include it.
            Bundle bundle = new Bundle();
            bundle.putBoolean("from_preview", fromPreview);
            bundle.putInt("local_loan_id", localLoanId);
            bundle.putInt("server_loan_id", serverLoanId);
            bundle.putInt("local_farmer_id", localFarmerId);
            bundle.putInt("server_farmer_id", serverFarmerId);
            bundle.putInt("loan_type_id", loanTypeId);
            bundle.putInt("position", position);
            bundle.putDouble("amount", amount);
            bundle.putBoolean("is_loan_modified", isLoanModified);
            bundle.putString("purpose_of_money", purposeOfMoney);
            bundle.putInt("period_type_id", periodTypeId);
            bundle.putInt("loan_period", loanPeriod);
            bundle.putString("products", products);
            bundle.putString("voice_signature", voiceSignature);

            switch (page) {
                case 0:
                    // Page 0 ends the flow without a summary screen: listeners are told to reload
                    // their data and this activity closes.
                    sendBroadcast(new Intent("org.altaria.fibr.REFRESH_DATA_BROADCAST"));

                    finish();
                    break;

                case 1:
                    fragment = new FragmentLendMoneyA();
                    fragment.setArguments(bundle);
                    break;

                case 2:
                    fragment = new FragmentLendMoneyB();
                    fragment.setArguments(bundle);
                    break;

                case 3:
                    fragment = new FragmentLendMoneyC();
                    fragment.setArguments(bundle);
                    break;

                case 4:
                    fragment = new FragmentLendMoneyD();
                    fragment.setArguments(bundle);
                    break;

                case 5:
                    fragment = new FragmentLendMoneyE();
                    fragment.setArguments(bundle);
                    break;

                case 6:
                    fragment = new FragmentLendMoneyF();
                    fragment.setArguments(bundle);
                    break;

                case 7:
                    fragment = new FragmentLendMoneyG();
                    fragment.setArguments(bundle);
                    break;

                case 8:
                    fragment = new FragmentLendMoneyH();
                    fragment.setArguments(bundle);
                    break;

                case 9:
                    fragment = new FragmentLendMoneyI();
                    fragment.setArguments(bundle);
                    break;

                case 11:
                    // The period-type check runs before the loan-type check, so a broadcast with
                    // period type 4 and loan type 1 still goes to MainActivity.
                    if (periodTypeId == 4) {
                        Intent mainIntent = new Intent(LendMoneyActivity.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK discards the whole current task, so
                        // MainActivity becomes its root and back cannot return into this flow.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mainIntent.putExtra("show_sync_data_dialog", false);
                        startActivity(mainIntent);
                    } else if (loanTypeId == 3 || loanTypeId == 4) {
                        Intent mainIntent = new Intent(LendMoneyActivity.this, MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mainIntent.putExtra("show_sync_data_dialog", false);
                        startActivity(mainIntent);
                    } else {
                        // Otherwise every loan field, including online, is forwarded to
                        // LendMoneyFinalActivity, which opens on top of the existing task.
                        Intent finalIntent = new Intent(LendMoneyActivity.this, LendMoneyFinalActivity.class);
                        finalIntent.putExtra("local_loan_id", localLoanId);
                        finalIntent.putExtra("server_loan_id", serverLoanId);
                        finalIntent.putExtra("local_farmer_id", localFarmerId);
                        finalIntent.putExtra("server_farmer_id", serverFarmerId);
                        finalIntent.putExtra("loan_type_id", loanTypeId);
                        finalIntent.putExtra("position", position);
                        finalIntent.putExtra("amount", amount);
                        finalIntent.putExtra("is_loan_modified", isLoanModified);
                        finalIntent.putExtra("purpose_of_money", purposeOfMoney);
                        finalIntent.putExtra("period_type_id", periodTypeId);
                        finalIntent.putExtra("loan_period", loanPeriod);
                        finalIntent.putExtra("products", products);
                        finalIntent.putExtra("voice_signature", voiceSignature);
                        finalIntent.putExtra("online", online);
                        startActivity(finalIntent);
                    }

                    // Runs after whichever of the three branches was taken, so data lists are
                    // refreshed before this activity is finished.
                    sendBroadcast(new Intent("org.altaria.fibr.REFRESH_DATA_BROADCAST"));

                    finish();
                    break;

                case -1:
                    // Page -1 lets a step ask to close the flow through the same confirmation
                    // dialog as the toolbar button.
                    StaticUtils.showActivityCloseConfirmationDialog(LendMoneyActivity.this, getLayoutInflater(), getResources().getString(R.string.confirm_lend_money_close));
                    break;
            }

            // fragment stays null for pages 0, 11, -1 and any other number without a case, such as
            // 10. In that case no transaction is made, and for an unlisted page the broadcast has
            // no visible effect.
            if (fragment != null) {
                // add rather than replace keeps earlier steps alive beneath the new one, and each
                // step is pushed onto the back stack, so the stack grows by one entry per
                // broadcast. This commit can only run while the receiver is registered, between
                // onResume and onPause.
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

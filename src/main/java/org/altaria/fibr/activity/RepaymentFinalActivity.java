/*
 * Shows the closing screen of a loan repayment and sends the user back to MainActivity. onCreate
 * reads the farmer and loan ids, the part and full payment flags, the amount, phone and network
 * from the launching intent and logs them. It records an analytics screen view under a user id
 * built from the stored name and phone. It then loads the farmer and loan from the database, using
 * the server record whenever a nonzero server id was passed, and shows a message naming the farmer
 * who is to get the receipt by SMS.
 */
package org.altaria.fibr.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import info.hoang8f.widget.FButton;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.utility.GlobalExceptionHandler;

public class RepaymentFinalActivity extends AppCompatActivity implements View.OnClickListener {

    Database db;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    ProgressDialog progressDialog;
    InputMethodManager inputMethodManager;
    Typeface tf;
    ApplicationController application;

    LinearLayout layoutOne, layoutTwo;
    TextView messageOneTxt, messageTwoTxt;
    FButton finishBtn;

    Loan loan;
    Farmer farmer;
    int localFarmerId, serverFarmerId, localLoanId, serverLoanId;
    String phone, network;
    double amount;
    boolean isPartPayment, isFullPayment;

    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)){
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(RepaymentFinalActivity.this));
        }
        setContentView(R.layout.activity_loan_repayment_final);

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        prefs = PreferenceManager.getDefaultSharedPreferences(RepaymentFinalActivity.this);
        edit = prefs.edit();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        application = (ApplicationController)getApplication();
        progressDialog = new ProgressDialog(RepaymentFinalActivity.this);
        db = new Database(RepaymentFinalActivity.this);

        mTracker = application.getDefaultTracker();
        // The user id joins the pc_name and pc_phone preferences with " - ", so every hit sent
        // through this tracker afterwards carries it.
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));

        Log.d("FIBR", "Screen Name: Loan Repayment - Final");
        mTracker.setScreenName("Loan Repayment - Final");
        // The screen name is set on the tracker before the hit is built, so the screen view sent
        // here is reported under that name.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        localFarmerId = getIntent().getIntExtra("local_farmer_id", 0);
        serverFarmerId = getIntent().getIntExtra("server_farmer_id", 0);
        localLoanId = getIntent().getIntExtra("local_loan_id", 0);
        serverLoanId = getIntent().getIntExtra("server_loan_id", 0);

        // Both flags default to false and the amount to 0.0 when their extras are missing, while
        // phone and network are left null.
        isPartPayment = getIntent().getBooleanExtra("is_part_payment", false);
        isFullPayment = getIntent().getBooleanExtra("is_full_payment", false);

        amount = getIntent().getDoubleExtra("amount", 0.0);
        phone = getIntent().getStringExtra("phone");
        network = getIntent().getStringExtra("network");

        Log.d("FIBR", "Intent Local Farmer Id: " + localFarmerId);
        Log.d("FIBR", "Intent Server Farmer Id: " + serverFarmerId);
        Log.d("FIBR", "Intent Local Loan Id: " + localLoanId);
        Log.d("FIBR", "Intent Server Loan Id: " + serverLoanId);
        Log.d("FIBR", "Intent Is Part Payment: " + isPartPayment);
        Log.d("FIBR", "Intent Is Full Payment: " + isFullPayment);
        Log.d("FIBR", "Intent Amount: " + amount);
        Log.d("FIBR", "Intent Phone: " + phone);
        Log.d("FIBR", "Intent Network: " + network);
        Log.d("FIBR", "--------------------------------------------------");

        // A server id of 0, which is also the value when the extra is missing, switches the lookup
        // to the local id; server_farmer_id 0 with local_farmer_id 7 calls getLocalFarmer(7).
        db.open();
        if (serverFarmerId == 0) {
            farmer = db.getLocalFarmer(localFarmerId);
        } else {
            farmer = db.getServerFarmer(serverFarmerId);
        }

        if (serverLoanId == 0) {
            loan = db.getLocalLoan(localLoanId);
        } else {
            loan = db.getServerLoan(serverLoanId);
        }
        db.close();


        messageOneTxt = (TextView) findViewById(R.id.message_one);
        messageTwoTxt = (TextView) findViewById(R.id.message_two);

        layoutOne = (LinearLayout) findViewById(R.id.layout_one);
        layoutTwo = (LinearLayout) findViewById(R.id.layout_two);

        finishBtn = (FButton) findViewById(R.id.finish);

        // farmer must have been found above, because its name is read here.
        messageTwoTxt.setText("Payment receipt will be sent to " + farmer.getName() + " by sms.");
        // Only the first layout is shown when the screen opens.
        layoutTwo.setVisibility(View.GONE);

        messageOneTxt.setTypeface(tf, Typeface.BOLD_ITALIC);
        messageTwoTxt.setTypeface(tf, Typeface.BOLD_ITALIC);

        finishBtn.setOnClickListener(this);

        finishBtn.setTypeface(tf, Typeface.BOLD);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        if (viewId == R.id.finish) {
            // Passes show_sync_data_dialog as false to MainActivity; finish then removes this
            // screen so that back does not return to it.
            startActivity(new Intent(RepaymentFinalActivity.this, MainActivity.class).putExtra("show_sync_data_dialog", false));
            finish();
        }
    }
}

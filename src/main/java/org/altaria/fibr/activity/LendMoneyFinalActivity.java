/*
 * Shows the closing screen of the lend-money flow. It reads the loan and farmer details passed in
 * the launching intent and loads the farmer from the local database to build the message to read
 * out. It then shows an online or offline layout according to the "online" extra. The finish
 * button and the back key both broadcast a data refresh and restart MainActivity in a cleared
 * task. The appraisal button tags the farmer's unpaid loans with a newly generated appraisal id
 * and the device id, then hands off to a survey through StaticUtils deep linking. While the screen
 * is resumed, a receiver keeps serverFarmerId current, and that value decides which loan query the
 * appraisal button runs.
 */
package org.altaria.fibr.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class LendMoneyFinalActivity extends AppCompatActivity implements View.OnClickListener{

    Tracker mTracker;

    InputMethodManager inputMethodManager;
    ApplicationController application;
    SharedPreferences.Editor edit;
    SharedPreferences prefs;
    ProgressDialog progressDialog;

    Database db;

    Typeface tf;

    Farmer farmer;
    ImageView successImg;
    TextView message, messageTxt, offlineMessageTxt, notConnectedTxt, noteTxt;
    FButton finishBtn, createLoanAppraisal;
    LinearLayout onlineLayout, offlineLayout, loanUpdateLayout;
    UpdateFarmerIdsBroadcastReceiver updateFarmerIdsBroadcastReceiver;

    /**
     * Filled once in onCreate from intent extras, each defaulting to 0 when absent. A
     * serverFarmerId of 0 means the farmer has no server id yet, so lookups fall back to
     * localFarmerId.
     */
    int localLoanId, serverLoanId, localFarmerId, serverFarmerId, loanTypeId, periodTypeId, loanPeriod;
    String products, voiceSignature, purposeOfMoney;
    double amount;

    boolean isLoanModified, online;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Installs GlobalExceptionHandler only when it is not already the process-wide default, so
        // the handler is set once and later screens leave the existing one in place.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
        {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        }
        setContentView(R.layout.activity_lend_money_final);

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        application = ((ApplicationController)getApplication());
        progressDialog = new ProgressDialog(this);

        db = new Database(this);

        mTracker = application.getDefaultTracker();
        updateFarmerIdsBroadcastReceiver = new UpdateFarmerIdsBroadcastReceiver();

        // Identify the collector by name and phone number
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));

        // Send a screen view.
        Log.d("FIBR", "Screen Name: Lend Money - Final");
        mTracker.setScreenName("Lend Money - Final");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        localLoanId = getIntent().getIntExtra("local_loan_id", 0);
        serverLoanId = getIntent().getIntExtra("server_loan_id", 0);
        localFarmerId = getIntent().getIntExtra("local_farmer_id", 0);
        serverFarmerId = getIntent().getIntExtra("server_farmer_id", 0);
        loanTypeId = getIntent().getIntExtra("loan_type_id", 0);
        amount = getIntent().getDoubleExtra("amount", 0);
        isLoanModified = getIntent().getBooleanExtra("is_loan_modified", false);
        purposeOfMoney = getIntent().getStringExtra("purpose_of_money");
        periodTypeId = getIntent().getIntExtra("period_type_id", 0);
        loanPeriod = getIntent().getIntExtra("loan_period", 0);
        products = getIntent().getStringExtra("products");
        voiceSignature = getIntent().getStringExtra("voice_signature");
        online = getIntent().getBooleanExtra("online", false);

        Log.d("FIBR", "Intent Local Loan Id: " + localLoanId);
        Log.d("FIBR", "Intent Server Loan Id: " + serverLoanId);
        Log.d("FIBR", "Intent Local Farmer Id: " + localFarmerId);
        Log.d("FIBR", "Intent Server Farmer Id: " + serverFarmerId);
        Log.d("FIBR", "Intent Loan Type Id: " + loanTypeId);
        Log.d("FIBR", "Intent Amount: " + amount);
        Log.d("FIBR", "Intent Is Loan Modified: " + isLoanModified);
        Log.d("FIBR", "Intent Purpose of Money: " + purposeOfMoney);
        Log.d("FIBR", "Intent Period Type Id: " + periodTypeId);
        Log.d("FIBR", "Intent Loan Period: " + loanPeriod);
        Log.d("FIBR", "Intent Products: " + products);
        Log.d("FIBR", "Intent Voice Signature: " + voiceSignature);
        Log.d("FIBR", "--------------------------------------------------");

        // The farmer is read once here: a serverFarmerId of 0 selects the local-id lookup, and any
        // other value selects the server-id lookup. The connection is closed straight after, since
        // nothing else needs it until the appraisal button is pressed.
        db.open();
        if(serverFarmerId == 0)
            farmer =db.getLocalFarmer(localFarmerId);
        else
            farmer = db.getServerFarmer(serverFarmerId);
        db.close();

        message = (TextView) findViewById(R.id.msg);
        messageTxt = (TextView) findViewById(R.id.message);
        offlineMessageTxt = (TextView) findViewById(R.id.message_);
        notConnectedTxt = (TextView) findViewById(R.id.not_connected);
        noteTxt = (TextView) findViewById(R.id.note);
        onlineLayout = (LinearLayout) findViewById(R.id.online_layout);
        offlineLayout = (LinearLayout) findViewById(R.id.offline_layout);
        loanUpdateLayout = (LinearLayout) findViewById(R.id.loan_update_layout);
        finishBtn = (FButton) findViewById(R.id.finish);
        createLoanAppraisal = (FButton) findViewById(R.id.create_loan_appraisal);
        successImg = (ImageView)findViewById(R.id.icon);

        finishBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        finishBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        createLoanAppraisal.setButtonColor(getResources().getColor(R.color.button_blue));
        createLoanAppraisal.setShadowColor(getResources().getColor(R.color.button_blue_));

        // Tints the success icon with the ddd colour using SRC_ATOP, so the icon keeps its shape
        // and only its drawn pixels take the colour.
        Drawable drawable = getResources().getDrawable(R.drawable.success_icon);
        drawable.setColorFilter(getResources().getColor(R.color.ddd), PorterDuff.Mode.SRC_ATOP);

        successImg.setImageDrawable(drawable);

        // Gender id 1 gives " he" and " his"; any other value, including 0, gives " she" and "
        // her". Each starts with a space so it joins the name directly, e.g. "Tell <name> he will
        // be contacted once his loan request is processed."
        String pronoun = farmer.getGenderId() == 1 ? " he" : " she";
        String possessive = farmer.getGenderId() == 1 ? " his" : " her";

        messageTxt.setText("Tell " + farmer.getName() + pronoun + " will be contacted once" + possessive + " loan request is processed.");
        offlineMessageTxt.setText("Tell " + farmer.getName() + pronoun + " will be contacted once" + possessive + " loan request is processed.");

        // Exactly one of the two layouts is shown. The "online" extra defaults to false, so a
        // missing extra shows the offline layout.
        if(online){
            onlineLayout.setVisibility(View.VISIBLE);
            offlineLayout.setVisibility(View.GONE);
        }
        else{
            onlineLayout.setVisibility(View.GONE);
            offlineLayout.setVisibility(View.VISIBLE);
        }

        finishBtn.setOnClickListener(this);
        createLoanAppraisal.setOnClickListener(this);

        message.setTypeface(tf);
        messageTxt.setTypeface(tf);
        offlineMessageTxt.setTypeface(tf, Typeface.BOLD);
        noteTxt.setTypeface(tf, Typeface.BOLD);
        notConnectedTxt.setTypeface(tf, Typeface.BOLD);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only broadcasts sent with the C2D_MESSAGE permission reach the receiver. The null
        // scheduler makes onReceive run on the main thread, the same thread as onClick, which
        // reads the ids it changes. Registration must stay paired with the unregister in onPause,
        // which throws if the receiver was never registered.
        registerReceiver(updateFarmerIdsBroadcastReceiver, new IntentFilter("org.altaria.fibr.UPDATE_FARMER_IDS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onPause() {
        unregisterReceiver(updateFarmerIdsBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes this activity. finishActivity then adds the refresh
        // broadcast and the MainActivity restart, so back behaves like the finish button.
        finishActivity();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.finish:
                finishActivity();
                break;
            case R.id.create_loan_appraisal:

                // Both survey ids are stored as text constants and parsed here, so a non-numeric
                // value throws NumberFormatException. db.open() returns the database, which lets
                // the lookup chain. The connection is then used by the loan queries and updates
                // below until db.close().
                int farmerLoanAppraisalId = Integer.parseInt(db.open().getConstant("farmer_loan_appriasal_survey").getValue());
                int farmerLoanAppraisalGroupId = Integer.parseInt(db.open().getConstant("farmer_loan_appriasal_survey_generated_id").getValue());
                // One id is generated per click. It is written onto every unpaid loan below and
                // also passed to the deep link, which ties those loans to the appraisal form being
                // opened.
                String appriaslFormGeneratedId = StaticUtils.getGeneratedId(LendMoneyFinalActivity.this, "appraisal_create");
                ArrayList<Loan> unPaidLoanList = new ArrayList<Loan>();

                // Chooses the query by whether the farmer has a server id. serverFarmerId can
                // change after onCreate through the receiver, so a farmer synced while this screen
                // was open is matched by server_farmer_id.
                if(serverFarmerId == 0)
                {
                    // Selects loans of type 1 or 2 that are not in state 7 and not deleted. The
                    // farmer id is an int, so the concatenation only ever places a number into the
                    // clause.
                    String unpaidLoansWhere = "local_farmer_id = " + localFarmerId
                            + " AND (loan_type_id == 1 OR loan_type_id == 2)"
                            + " AND loan_state_id != 7"
                            + " AND is_deleted = 0";

                    unPaidLoanList = db.getUnPaidLoansByLocalFarmerId(unPaidLoanList, unpaidLoansWhere);
                }
                else {
                    String unpaidLoansWhere = "server_farmer_id = " + serverFarmerId
                            + " AND (loan_type_id == 1 OR loan_type_id == 2)"
                            + " AND loan_state_id != 7"
                            + " AND is_deleted = 0";

                    unPaidLoanList = db.getUnPaidLoansByServerFarmerId(unPaidLoanList, unpaidLoansWhere);
                }

                // Each loan is updated through the key it has: by local farmer id and creation
                // time when it lacks a server farmer id, otherwise by server farmer id and
                // creation time. An empty list makes no updates, and the deep link still opens.
                for(Loan loan : unPaidLoanList)
                {
                    if(loan.getServerFarmerId() == 0)
                    {
                        db.updateLoanByLocalFarmer(
                                loan.getLocalFarmerId(),loan.getCreatedAt(), appriaslFormGeneratedId,
                                StaticUtils.getDeviceId(LendMoneyFinalActivity.this), 0, 0);
                    }
                    else
                    {
                        db.updateLoanByServerFarmer(
                                loan.getServerFarmerId(), loan.getCreatedAt(), appriaslFormGeneratedId,
                                StaticUtils.getDeviceId(LendMoneyFinalActivity.this), 0, 0);
                    }
                }

                db.close();

                // Opens the appraisal survey in create mode with the two parsed ids and the
                // generated id. It then finishes this screen without the refresh broadcast or the
                // MainActivity restart that finishActivity does.
                StaticUtils.initiateDeepLinking(LendMoneyFinalActivity.this, "create", farmerLoanAppraisalId, farmerLoanAppraisalGroupId, appriaslFormGeneratedId);
                finish();

                break;
            default:
                break;
        }
    }

    /**
     * Sends the refresh broadcast first so listeners can reload data. It then starts MainActivity
     * with NEW_TASK and CLEAR_TASK, which removes every activity in the task so MainActivity is
     * its only one, and passes show_sync_data_dialog as false.
     */
    public void finishActivity(){
        sendBroadcast(new Intent("org.altaria.fibr.REFRESH_DATA_BROADCAST"));
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("show_sync_data_dialog", false);

        startActivity(intent);
        finish();
    }

    private class UpdateFarmerIdsBroadcastReceiver extends BroadcastReceiver {

        public UpdateFarmerIdsBroadcastReceiver() {

        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Acts only when the broadcast names this screen's local farmer. The local id stays
            // the same and serverFarmerId takes the new value: local 5 with server 0 becomes local
            // 5 with server 120, or server 0 if that extra is absent.
            if(localFarmerId == intent.getIntExtra("local_farmer_id", 0)){
                localFarmerId = intent.getIntExtra("local_farmer_id", 0);
                serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
            }
        }
    }
}

/*
 * Shows the last screen after a loan is confirmed or created. It loads the farmer named by the
 * intent ids and picks its message from the from_pocket and online extras. The finish button
 * broadcasts a data refresh and returns to MainActivity.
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
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import info.hoang8f.widget.FButton;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.utility.GlobalExceptionHandler;

public class LoanConfirmationFinalActivity extends AppCompatActivity implements View.OnClickListener{

    Tracker mTracker;

    InputMethodManager inputMethodManager;
    ApplicationController application;
    SharedPreferences.Editor edit;
    SharedPreferences prefs;
    ProgressDialog progressDialog;

    Database db;

    Typeface tf;

    Farmer farmer;
    TextView messageTxt;
    FButton finishBtn;

    /**
     * Read from the intent in onCreate and set to 0 when missing. A serverFarmerId of 0 means the
     * farmer is looked up by local id.
     */
    int localFarmerId, serverFarmerId;
    boolean online;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
        {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        }
        setContentView(R.layout.activity_loan_confirmation_final);

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        application = ((ApplicationController)getApplication());
        progressDialog = new ProgressDialog(this);

        db = new Database(this);

        mTracker = application.getDefaultTracker();

        // Identify the collector by name and phone number
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));

        // Send a screen view.
        Log.d("FIBR", "Screen Name: Loan Confirmation - Final");
        mTracker.setScreenName("Loan Confirmation - Final");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Log.d("FIBR", "Intent Local Farmer Id: " + getIntent().getIntExtra("local_farmer_id", 0));
        Log.d("FIBR", "Intent Server Farmer Id: " + getIntent().getIntExtra("server_farmer_id", 0));
        Log.d("FIBR", "Intent Online: " + getIntent().getBooleanExtra("online", false));
        Log.d("FIBR", "--------------------------------------------------");

        localFarmerId = getIntent().getIntExtra("local_farmer_id", 0);
        serverFarmerId = getIntent().getIntExtra("server_farmer_id", 0);
        online = getIntent().getBooleanExtra("online", false);

        // A server id of 0 selects the local-id lookup. The connection is closed at once, since
        // nothing later in this screen opens it again.
        db.open();
        if(serverFarmerId == 0)
            farmer =db.getLocalFarmer(localFarmerId);
        else
            farmer = db.getServerFarmer(serverFarmerId);
        db.close();

        messageTxt = (TextView) findViewById(R.id.msg);
        finishBtn = (FButton) findViewById(R.id.finish);

        // Because hasExtra is checked first, the default of true is never used. Only an explicit
        // from_pocket of true shows the creation message; false or a missing extra falls through
        // to the confirmation messages.
        if(getIntent().hasExtra("from_pocket") && getIntent().getBooleanExtra("from_pocket", true))
            messageTxt.setText("Loan created successfully.");
        else
        {
            // online defaults to false, so without the extra the message says details wait for an
            // internet connection.
            if(online)
                messageTxt.setText("Loan confirmation successful. \n\nConfirmation details will be uploaded later.");
            else
                messageTxt.setText("Loan confirmation successful. \n\nConfirmation details will be uploaded when there is internet connection.");
        }

        messageTxt.setTypeface(tf);
        finishBtn.setTypeface(tf, Typeface.BOLD);

        finishBtn.setOnClickListener(this);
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
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.finish:
                // Unlike LendMoneyFinalActivity, this starts MainActivity without task-clearing
                // flags, so any activities left in the task stay below it. The refresh broadcast
                // goes out first, and show_sync_data_dialog is passed as false.
                sendBroadcast(new Intent("org.altaria.fibr.REFRESH_DATA_BROADCAST"));
                Intent intent = new Intent(this, MainActivity.class).putExtra("show_sync_data_dialog", false);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }
}

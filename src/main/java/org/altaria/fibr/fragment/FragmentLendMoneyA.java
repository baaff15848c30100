/*
 * Lists loan types from the local database as buttons, highlights the type already chosen, and on
 * a tap broadcasts which page to load next together with all the loan data it was given. Loan and
 * farmer ids and the loan fields arrive as arguments, are kept in fields, and are sent back
 * through LOAD_FRAGMENT_BROADCAST by moveToPreviousScreen (page -1) or moveToNextScreen (page
 * chosen by loan type and from_preview). While the fragment is resumed, a receiver listens for
 * farmer id updates and rewrites serverFarmerId, so later broadcasts carry the new value.
 * setButtons depends on the views bound in onCreateView.
 */
package org.altaria.fibr.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.LoanType;
import org.altaria.fibr.utility.GlobalExceptionHandler;

public class FragmentLendMoneyA extends Fragment implements View.OnClickListener {
    View rootView;
    InputMethodManager inputMethodManager;
    Typeface tf;
    ApplicationController application;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    Database db;
    /**
     * Registered in onResume and unregistered in onPause, so it only receives updates while this
     * screen is in the foreground.
     */
    UpdateFarmerIdsBroadcastReceiver updateFarmerIdsBroadcastReceiver;
    int localLoanId;
    int serverLoanId;
    int localFarmerId;
    int serverFarmerId;
    int loanTypeId;
    double amount;
    boolean isLoanModified;
    String purposeOfMoney;
    int periodTypeId;
    int loanPeriod;
    String products;
    String voiceSignature;

    TextView title, previousTxt;
    LinearLayout containerLayout;
    RelativeLayout previousLayout;
    ArrayList<LoanType> loanTypes;

    Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }
        setRetainInstance(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
        // Created in onCreate rather than onCreateView, so because the instance is retained, one
        // Database object serves every view recreation.
        db = new Database(getActivity());

        // Obtain the shared Tracker instance.
        ApplicationController application = (ApplicationController) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));
        Log.d("FIBR", "Screen Name: Lend Money - Loan Origin");
        mTracker.setScreenName("Lend Money - Loan Origin");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lend_money_a, container, false);
        setHasOptionsMenu(true);
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        application = (ApplicationController) getActivity().getApplication();
        progressDialog = new ProgressDialog(getActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
        updateFarmerIdsBroadcastReceiver = new UpdateFarmerIdsBroadcastReceiver();
        // A new list on each onCreateView, because setButtons only appends to it.
        loanTypes = new ArrayList<>();

        // Absent int keys read as 0 and absent strings as null; null strings are passed back into
        // the broadcast extras as null.
        localLoanId = getArguments().getInt("local_loan_id");
        serverLoanId = getArguments().getInt("server_loan_id");
        localFarmerId = getArguments().getInt("local_farmer_id");
        serverFarmerId = getArguments().getInt("server_farmer_id");
        loanTypeId = getArguments().getInt("loan_type_id");
        amount = getArguments().getDouble("amount");
        isLoanModified = getArguments().getBoolean("is_loan_modified");
        purposeOfMoney = getArguments().getString("purpose_of_money");
        periodTypeId = getArguments().getInt("period_type_id");
        loanPeriod = getArguments().getInt("loan_period");
        products = getArguments().getString("products");
        voiceSignature = getArguments().getString("voice_signature");

        Log.d("FIBR", "Intent Local Loan Id: "+localLoanId);
        Log.d("FIBR", "Intent Server Loan Id: "+serverLoanId);
        Log.d("FIBR", "Intent Local Farmer Id: "+localFarmerId);
        Log.d("FIBR", "Intent Server Farmer Id: "+serverFarmerId);
        Log.d("FIBR", "Intent Loan Type Id: "+loanTypeId);
        Log.d("FIBR", "Intent Amount: "+amount);
        Log.d("FIBR", "Intent Is Loan Modified: "+isLoanModified);
        Log.d("FIBR", "Intent Purpose of Money: "+purposeOfMoney);
        Log.d("FIBR", "Intent Period Type Id: "+periodTypeId);
        Log.d("FIBR", "Intent Loan Period: "+loanPeriod);
        Log.d("FIBR", "Intent Products: "+products);
        Log.d("FIBR", "Intent Voice Signature: "+voiceSignature);
        Log.d("FIBR", "--------------------------------------------------");

        title = (TextView) rootView.findViewById(R.id.title);
        containerLayout = (LinearLayout) rootView.findViewById(R.id.container);
        previousTxt = (TextView) rootView.findViewById(R.id.previous_txt);
        previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);

        title.setTypeface(tf);
        previousTxt.setTypeface(tf, Typeface.BOLD);
        previousLayout.setOnClickListener(this);

        setButtons();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The C2D_MESSAGE permission means only senders holding it can deliver. Pairing with
        // onPause keeps registration balanced, so the receiver is never registered twice or
        // unregistered when it isn't registered.
        getActivity().registerReceiver(updateFarmerIdsBroadcastReceiver, new IntentFilter("org.altaria.fibr.UPDATE_FARMER_IDS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause mirrors the registration made in onResume.
        getActivity().unregisterReceiver(updateFarmerIdsBroadcastReceiver);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.previous_layout:
                moveToPreviousScreen();
                break;
        }
    }

    public void setButtons() {
        db.open();

        // Clearing first means calling setButtons again rebuilds the buttons instead of adding
        // duplicates.
        if(containerLayout.getChildCount() > 0) {
            containerLayout.removeAllViews();
        }

        // When no level is stored it reads 0, which takes the else branch below and lists type 3.
        int levelId = prefs.getInt("pc_level_id", 0);

        // loan type 1 is never listed; level 1 users don't see loan type 3 either
        for(final LoanType loanType : db.getLoanTypes()) {
            // With stored types 1 to 4, level 1 lists types 2 and 4, while any other level lists
            // 2, 3 and 4.
            if(loanType.getLoanTypeId() != 1) {
                if(levelId == 1) {
                    if(loanType.getLoanTypeId() != 3) {
                        loanTypes.add(loanType);
                    }
                } else {
                    loanTypes.add(loanType);
                }
            }
        }

        int count = 0;

        for(final LoanType loanType : loanTypes) {
            // Inflating with a null parent drops the item root's layout params, so the container's
            // defaults apply.
            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_lend_money_a_item, null);
            FButton button = (FButton) view.findViewById(R.id.button);

            button.setButtonColor(getResources().getColor(R.color.button_blue));
            button.setShadowColor(getResources().getColor(R.color.button_blue_));
            button.setText(loanType.getName());

            // loanTypeId still holds the argument value here, so the type chosen earlier gets the
            // selected colour and every other type gets the plain blue.
            if(loanTypeId == loanType.getLoanTypeId()) {
                button.setButtonColor(getActivity().getResources().getColor(R.color.button_blue_selected));
            } else {
                button.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap overwrites the field before moveToNextScreen compares it with the
                    // original argument value.
                    loanTypeId = loanType.getLoanTypeId();

                    moveToNextScreen();
                }
            });

            // count equals the number of buttons already added, so each one is appended in list
            // order.
            containerLayout.addView(view, count); // add at index count

            db.close();

            count++;
        }

        // When the key is absent it reads false, so the back link stays visible.
        if(getArguments().getBoolean("from_preview")) {
            previousLayout.setVisibility(View.GONE);
        } else {
            previousLayout.setVisibility(View.VISIBLE);
        }
    }

    public void moveToPreviousScreen() {
        Intent broadcastIntent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        broadcastIntent.setPackage(getActivity().getPackageName());

        broadcastIntent.putExtra("page", -1);
        broadcastIntent.putExtra("local_loan_id", localLoanId);
        broadcastIntent.putExtra("server_loan_id", serverLoanId);
        broadcastIntent.putExtra("local_farmer_id", localFarmerId);
        broadcastIntent.putExtra("server_farmer_id", serverFarmerId);
        broadcastIntent.putExtra("loan_type_id", loanTypeId);
        broadcastIntent.putExtra("amount", amount);
        broadcastIntent.putExtra("is_loan_modified", isLoanModified);
        broadcastIntent.putExtra("purpose_of_money", purposeOfMoney);
        broadcastIntent.putExtra("period_type_id", periodTypeId);
        broadcastIntent.putExtra("loan_period", loanPeriod);
        broadcastIntent.putExtra("products", products);
        broadcastIntent.putExtra("voice_signature", voiceSignature);

        getActivity().sendBroadcast(broadcastIntent);
    }

    public void moveToNextScreen() {
        // If the argument was 2 and the user taps type 4, this is true; if they tap type 2 again,
        // it is false.
        boolean isLoanTypeModified = loanTypeId != getArguments().getInt("loan_type_id");

        Intent broadcastIntent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        broadcastIntent.setPackage(getActivity().getPackageName());

        // Type 1 goes to page 9 when coming from the preview and to page 2 otherwise; types 2 to 4
        // go to page 7. Any other id puts no "page" extra in the intent.
        switch (loanTypeId) {
            case 1:
                if (getArguments().getBoolean("from_preview")) {
                    broadcastIntent.putExtra("page", 9);
                } else {
                    broadcastIntent.putExtra("page", 2);
                }
                break;
            case 2:
            case 3:
            case 4:
                if (getArguments().getBoolean("from_preview")) {
                    // The flag is forwarded only when true, and a receiver reading the missing
                    // boolean gets false, which gives the same result.
                    broadcastIntent.putExtra("from_preview", getArguments().getBoolean("from_preview"));
                }
                broadcastIntent.putExtra("page", 7);
                break;
        }

        broadcastIntent.putExtra("local_loan_id", localLoanId);
        broadcastIntent.putExtra("server_loan_id", serverLoanId);
        broadcastIntent.putExtra("local_farmer_id", localFarmerId);
        broadcastIntent.putExtra("server_farmer_id", serverFarmerId);
        broadcastIntent.putExtra("loan_type_id", loanTypeId);
        broadcastIntent.putExtra("amount", amount);
        // The OR means an earlier modification is never cleared here; once true, the flag stays
        // true through this screen.
        broadcastIntent.putExtra("is_loan_modified", isLoanModified || isLoanTypeModified);
        broadcastIntent.putExtra("purpose_of_money", purposeOfMoney);
        broadcastIntent.putExtra("period_type_id", periodTypeId);
        broadcastIntent.putExtra("loan_period", loanPeriod);
        broadcastIntent.putExtra("products", products);
        broadcastIntent.putExtra("voice_signature", voiceSignature);

        getActivity().sendBroadcast(broadcastIntent);
    }

    /**
     * Inner class, so it reads and writes the enclosing fragment's farmer id fields directly.
     */
    private class UpdateFarmerIdsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an update for this loan's farmer applies. Since the local id already matches,
            // only serverFarmerId actually changes. When localFarmerId is 0, an intent without a
            // local id extra also matches, because the missing extra defaults to 0.
            if(localFarmerId == intent.getIntExtra("local_farmer_id", 0)) {
                localFarmerId = intent.getIntExtra("local_farmer_id", 0);
                serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
            }
        }
    }
}

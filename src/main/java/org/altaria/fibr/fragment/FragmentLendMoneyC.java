/*
 * Drives one step of a loan form in which the user picks what the borrowed money is for. The
 * loan's fields arrive in the fragment arguments in onCreateView, and setButtonStates highlights
 * the button matching the current purpose. A click broadcasts a LOAD_FRAGMENT_BROADCAST that
 * carries every loan field plus a target page number, so the next or previous page is rebuilt from
 * that intent. Between onResume and onPause a receiver watches for farmer id updates and refreshes
 * the server farmer id that later broadcasts forward.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import info.hoang8f.widget.FButton;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.utility.GlobalExceptionHandler;

public class FragmentLendMoneyC extends Fragment implements View.OnClickListener {

    Tracker mTracker;
    View rootView;
    Typeface tf;
    InputMethodManager inputMethodManager;
    ProgressDialog progressDialog;
    /**
     * Set in onCreateView; onCreate uses its own local variable of the same name and does not
     * touch this field.
     */
    ApplicationController application;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    UpdateFarmerIdsBroadcastReceiver updateFarmerIdsBroadcastReceiver;

    TextView purposeOfMoneyTxt;
    FButton farmInputsBtn;
    FButton schoolFeesBtn;
    FButton healthBtn;
    FButton funeralBtn;
    FButton somethingElseBtn;
    TextView previousTxt;
    RelativeLayout previousLayout;

    /**
     * Loan state copied from the arguments and forwarded in each outgoing broadcast, so every page
     * sees the whole loan; only purposeOfMoney and the modified flag can change here.
     */
    int localLoanId;
    int serverLoanId;
    int localFarmerId;
    int serverFarmerId;
    int loanTypeId;
    double amount;
    /**
     * The flag as received; moveToNextScreen ORs in whether this page changed the purpose, so once
     * true it stays true further along the flow.
     */
    boolean isLoanModified;
    /**
     * Must be non-null, because setButtonStates and moveToNextScreen call trim on it; a
     * fixed-purpose click overwrites it before the page changes.
     */
    String purposeOfMoney;
    int periodTypeId;
    int loanPeriod;
    String products;
    String voiceSignature;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs the global handler only when one is not already the default, so re-creating the
        // fragment does not replace an existing GlobalExceptionHandler with a new one.
        if((!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))) Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));

        // Keeps this instance across configuration changes, but onCreateView re-reads the
        // arguments, so an unsent purpose choice is reset to the argument value there.
        setRetainInstance(true);

        // Obtain the shared Tracker instance
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
        ApplicationController application = (ApplicationController) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        // Tags analytics hits with the saved name and phone; with neither saved the id is just " -
        // ".
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));
        Log.d("FIBR", "Screen Name: Lend Money - Loan Purpose A");
        mTracker.setScreenName("Lend Money - Loan Purpose A");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lend_money_c, container, false);

        setHasOptionsMenu(true);

        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        application = (ApplicationController) getActivity().getApplication();

        progressDialog = new ProgressDialog(getActivity());

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        updateFarmerIdsBroadcastReceiver = new UpdateFarmerIdsBroadcastReceiver();

        // getArguments must be non-null; a missing int or double key reads as 0, a missing boolean
        // as false and a missing string as null.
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

        purposeOfMoneyTxt = (TextView) rootView.findViewById(R.id.purpose_of_money);
        farmInputsBtn = (FButton) rootView.findViewById(R.id.farm_inputs);
        schoolFeesBtn = (FButton) rootView.findViewById(R.id.school_fees);
        healthBtn = (FButton) rootView.findViewById(R.id.health);
        funeralBtn = (FButton) rootView.findViewById(R.id.funeral);
        somethingElseBtn = (FButton) rootView.findViewById(R.id.something_else);
        previousTxt = (TextView) rootView.findViewById(R.id.previous_txt);
        previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);

        // Every button starts with the plain blue colours; setButtonStates below then swaps in the
        // selected colour for at most one of them.
        farmInputsBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        farmInputsBtn.setShadowColor(getResources().getColor(R.color.button_blue_));
        schoolFeesBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        schoolFeesBtn.setShadowColor(getResources().getColor(R.color.button_blue_));
        healthBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        healthBtn.setShadowColor(getResources().getColor(R.color.button_blue_));
        funeralBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        funeralBtn.setShadowColor(getResources().getColor(R.color.button_blue_));
        somethingElseBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        somethingElseBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        farmInputsBtn.setOnClickListener(this);
        schoolFeesBtn.setOnClickListener(this);
        healthBtn.setOnClickListener(this);
        funeralBtn.setOnClickListener(this);
        somethingElseBtn.setOnClickListener(this);
        previousLayout.setOnClickListener(this);

        purposeOfMoneyTxt.setTypeface(tf);
        farmInputsBtn.setTypeface(tf, Typeface.BOLD);
        schoolFeesBtn.setTypeface(tf, Typeface.BOLD);
        healthBtn.setTypeface(tf, Typeface.BOLD);
        funeralBtn.setTypeface(tf, Typeface.BOLD);
        somethingElseBtn.setTypeface(tf, Typeface.BOLD);
        previousTxt.setTypeface(tf, Typeface.BOLD);

        // Has to run after the findViewById calls above, since it writes to the button fields.
        setButtonStates();

        // Coming from the preview, moveToNextScreen sends the user back to the preview page, so
        // the back control is hidden.
        if(getArguments().getBoolean("from_preview")) previousLayout.setVisibility(View.GONE);
        else previousLayout.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The permission argument means only broadcasters holding C2D_MESSAGE can deliver to this
        // receiver. It is paired with the unregister in onPause, so updates arrive only while the
        // page is resumed.
        getActivity().registerReceiver(updateFarmerIdsBroadcastReceiver, new IntentFilter("org.altaria.fibr.UPDATE_FARMER_IDS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onPause() {
        // Must match the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(updateFarmerIdsBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each fixed purpose stores its localised resource string, which is what
            // setButtonStates compares against when the page is shown again, and then goes to page
            // 5.
            case R.id.farm_inputs:
                purposeOfMoney = getActivity().getResources().getString(R.string.farm_inputs);
                moveToNextScreen(5);
                break;
            case R.id.school_fees:
                purposeOfMoney = getActivity().getResources().getString(R.string.school_fees);
                moveToNextScreen(5);
                break;
            case R.id.health:
                purposeOfMoney = getActivity().getResources().getString(R.string.health);
                moveToNextScreen(5);
                break;
            case R.id.funeral:
                purposeOfMoney = getActivity().getResources().getString(R.string.funeral);
                moveToNextScreen(5);
                break;
            // Leaves purposeOfMoney as it is and goes to page 4, so an earlier value (for example
            // "Health" or a custom text) travels forward to that page.
            case R.id.something_else:
                moveToNextScreen(4);
                break;
            case R.id.previous_layout:
                moveToPreviousScreen();
                break;
        }
    }

    public void setButtonStates() {
        // Branch order sets the highlight. Empty or blank text selects nothing; an exact match
        // (after trim, case-sensitive) with one of the four resource strings selects that button;
        // any other text selects Something else. Example: "Cattle" highlights Something else, and
        // "health" in lower case also falls to that branch if the resource reads "Health".
        if(purposeOfMoney.trim().isEmpty()) {
            farmInputsBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            schoolFeesBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            healthBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            funeralBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            somethingElseBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
        }
        else if(purposeOfMoney.trim().contentEquals(getActivity().getResources().getString(R.string.farm_inputs))) {
            farmInputsBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue_selected));
            schoolFeesBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            healthBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            funeralBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            somethingElseBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
        }
        else if(purposeOfMoney.trim().contentEquals(getActivity().getResources().getString(R.string.school_fees))) {
            farmInputsBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            schoolFeesBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue_selected));
            healthBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            funeralBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            somethingElseBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
        }
        else if(purposeOfMoney.trim().contentEquals(getActivity().getResources().getString(R.string.health))) {
            farmInputsBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            schoolFeesBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            healthBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue_selected));
            funeralBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            somethingElseBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
        }
        else if(purposeOfMoney.trim().contentEquals(getActivity().getResources().getString(R.string.funeral))) {
            farmInputsBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            schoolFeesBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            healthBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            funeralBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue_selected));
            somethingElseBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
        }
        else {
            farmInputsBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            schoolFeesBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            healthBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            funeralBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
            somethingElseBtn.setButtonColor(getActivity().getResources().getColor(R.color.button_blue_selected));
        }
    }

    /**
     * Returns to page 2 with the loan fields unchanged, including the received modified flag;
     * from_preview is not sent because this control is hidden in preview mode.
     */
    public void moveToPreviousScreen() {
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        intent.putExtra("page", 2);
        intent.putExtra("local_loan_id", localLoanId);
        intent.putExtra("server_loan_id", serverLoanId);
        intent.putExtra("local_farmer_id", localFarmerId);
        intent.putExtra("server_farmer_id", serverFarmerId);
        intent.putExtra("loan_type_id", loanTypeId);
        intent.putExtra("amount", amount);
        intent.putExtra("is_loan_modified", isLoanModified);
        intent.putExtra("purpose_of_money", purposeOfMoney);
        intent.putExtra("period_type_id", periodTypeId);
        intent.putExtra("loan_period", loanPeriod);
        intent.putExtra("products", products);
        intent.putExtra("voice_signature", voiceSignature);
        // Limits delivery of the broadcast to receivers in this app's own package.
        intent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intent);
    }

    public void moveToNextScreen(int page) {
        // Compares the trimmed current purpose with the original argument, ignoring case. Example:
        // the argument is "Health" and Health is clicked, so it is false; the argument is empty
        // and Funeral is clicked, so it is true.
        boolean isPurposeModified = (!(purposeOfMoney.trim().equalsIgnoreCase(getArguments().getString("purpose_of_money"))));

        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");

        // From the preview, a fixed-purpose choice (page 5) goes straight to page 9 instead, while
        // Something else (page 4) is kept so the user can still enter custom text. Example:
        // from_preview true and page 5 sends 9; from_preview true and page 4 sends 4.
        if(getArguments().getBoolean("from_preview") && page != 4) intent.putExtra("page", 9);
        else intent.putExtra("page", page);
        // The purpose page goes back to the preview too.
        intent.putExtra("from_preview", getArguments().getBoolean("from_preview"));

        intent.putExtra("local_loan_id", localLoanId);
        intent.putExtra("server_loan_id", serverLoanId);
        intent.putExtra("local_farmer_id", localFarmerId);
        intent.putExtra("server_farmer_id", serverFarmerId);
        intent.putExtra("loan_type_id", loanTypeId);
        intent.putExtra("amount", amount);
        // Sends true if the loan was already modified before this page or the purpose changed
        // here.
        intent.putExtra("is_loan_modified", isLoanModified || isPurposeModified);
        intent.putExtra("purpose_of_money", purposeOfMoney);
        intent.putExtra("period_type_id", periodTypeId);
        intent.putExtra("loan_period", loanPeriod);
        intent.putExtra("products", products);
        intent.putExtra("voice_signature", voiceSignature);
        intent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intent);
    }

    /**
     * Keeps the farmer ids current when the matching farmer record gets a server id while this
     * page is open. The updated serverFarmerId is forwarded by the next page-change broadcast.
     */
    private class UpdateFarmerIdsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on updates for this page's local farmer; a missing extra reads as 0, so it
            // also matches when localFarmerId is 0. Example: localFarmerId 7 and an intent with 7
            // and server id 42 set serverFarmerId to 42.
            if(localFarmerId == intent.getIntExtra("local_farmer_id", 0)) {
                localFarmerId = intent.getIntExtra("local_farmer_id", 0);
                serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
            }
        }
    }
}

/*
 * Shows a read-only loan summary built entirely from the fragment's arguments: the loan amount,
 * its interest and the total, plus a product-and-quantity row when a product id or quantity was
 * passed in. Interest and total come from StaticUtils using loan type, period type, period and
 * amount. In the product branch, loan types 3 and 4 are shown with zero interest and a total equal
 * to the amount. Both buttons send an in-app LOAD_FRAGMENT_BROADCAST carrying a page number:
 * "modify" echoes every argument back under the same keys so they round-trip unchanged, while
 * "done" sends page 0 only.
 */
package org.altaria.fibr.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Input;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentInterestCalculatorF extends Fragment implements View.OnClickListener {
    View rootView;
    InputMethodManager inputMethodManager;
    Typeface tf;
    ApplicationController application;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    Database db;
    int loanTypeId;
    double amount;
    boolean isLoanModified;
    int periodTypeId;
    int loanPeriod;
    int inputId;
    int quantity;
    boolean isModify;

    TextView summary, productQtyLabel, productQtyTxt, loanAmountLabel, loanAmountTxt, interestLabel, interestTxt, totalLoanLabel, totalLoanTxt;
    FButton modifyLoan, done;

    RelativeLayout inputMain;

    Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs GlobalExceptionHandler as the process-wide default only when the current
        // default isn't already one, so creating this fragment again doesn't wrap or replace it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }
        // A retained fragment keeps its fields across configuration changes and doesn't rerun
        // onCreate then, so the screen-view hit below is sent once per instance rather than on
        // every rotation.
        setRetainInstance(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        // Obtain the shared Tracker instance.
        ApplicationController application = (ApplicationController) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        // The analytics user id joins the stored name and phone with " - "; with neither stored it
        // is just " - ".
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));
        Log.d("FIBR", "Screen Name: Lend Money - Loan Preview");
        mTracker.setScreenName("Lend Money - Loan Preview");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_interest_calculator_f, container, false);
        setHasOptionsMenu(true);
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        application = (ApplicationController) getActivity().getApplication();
        progressDialog = new ProgressDialog(getActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
        db = new Database(getActivity());

        // getArguments() is read without a null check, so the caller must attach a Bundle; keys
        // that are absent read as false, 0 or 0.0.
        isModify = getArguments().getBoolean("is_modify");
        loanTypeId = getArguments().getInt("loan_type_id");
        amount = getArguments().getDouble("amount");
        isLoanModified = getArguments().getBoolean("is_loan_modified");
        periodTypeId = getArguments().getInt("period_type_id");
        loanPeriod = getArguments().getInt("loan_period");
        inputId = getArguments().getInt("product_id");
        quantity = getArguments().getInt("quantity");

        Log.d("FIBR", "Intent Is Modify: "+isModify);
        Log.d("FIBR", "Intent Loan Type Id: "+loanTypeId);
        Log.d("FIBR", "Intent Amount: "+amount);
        Log.d("FIBR", "Intent Is Loan Modified: "+isLoanModified);
        Log.d("FIBR", "Intent Period Type Id: "+periodTypeId);
        Log.d("FIBR", "Intent Loan Period: "+loanPeriod);
        Log.d("FIBR", "Intent Product Id: "+inputId);
        Log.d("FIBR", "Intent Quantity: "+quantity);
        Log.d("FIBR", "--------------------------------------------------");

        inputMain = (RelativeLayout) rootView.findViewById(R.id.input_main);

        summary = (TextView) rootView.findViewById(R.id.summary);
        productQtyLabel = (TextView) rootView.findViewById(R.id.product_qty_label);
        productQtyTxt = (TextView) rootView.findViewById(R.id.product_qty_txt);
        loanAmountLabel = (TextView) rootView.findViewById(R.id.loan_amount_label);
        loanAmountTxt = (TextView) rootView.findViewById(R.id.loan_amount_txt);
        interestLabel = (TextView) rootView.findViewById(R.id.interest_label);
        interestTxt = (TextView) rootView.findViewById(R.id.interest_txt);
        totalLoanLabel = (TextView) rootView.findViewById(R.id.total_amount_label);
        totalLoanTxt = (TextView) rootView.findViewById(R.id.total_amount_txt);

        modifyLoan = (FButton) rootView.findViewById(R.id.modify_loan);
        done = (FButton) rootView.findViewById(R.id.done);

        modifyLoan.setButtonColor(getResources().getColor(R.color.button_blue));
        modifyLoan.setShadowColor(getResources().getColor(R.color.button_blue_));
        done.setButtonColor(getResources().getColor(R.color.button_blue));
        done.setShadowColor(getResources().getColor(R.color.button_blue_));

        // The product row is hidden only when both values are zero. This branch computes interest
        // for every loan type, including 3 and 4, which the other branch forces to zero.
        if(inputId == 0 && quantity == 0) {
            inputMain.setVisibility(View.GONE);
            // Concatenating a double uses Java's default formatting, so an amount of 500 shows as
            // "GHS 500.0".
            loanAmountTxt.setText("GHS " + amount);
            interestTxt.setText("GHS " + StaticUtils.getLoanInterest(getActivity(), loanTypeId, periodTypeId, loanPeriod, amount));
            totalLoanTxt.setText("GHS " + StaticUtils.getLoanAndInterest(getActivity(), loanTypeId, periodTypeId, loanPeriod, amount));
        } else {
            inputMain.setVisibility(View.VISIBLE);

            // The database is opened just for this one lookup and closed straight after, on the UI
            // thread.
            db.open();
            Input input = db.getInput(inputId);
            db.close();

            // With a product named Maize and quantity 10, this reads "Maize (10)".
            productQtyTxt.setText(input.getName()+" ("+quantity+")");

            loanAmountTxt.setText("GHS " + amount);

            // loan types 3 and 4 carry no interest
            if(loanTypeId == 3 || loanTypeId == 4) {
                interestTxt.setText("GHS " + 0);
                totalLoanTxt.setText("GHS " + amount);
            } else {
                // The interest is computed here and the total by a second StaticUtils call with
                // the same five arguments.
                double interest = StaticUtils.getLoanInterest(getActivity(), loanTypeId, periodTypeId, loanPeriod, amount);

                interestTxt.setText("GHS " + interest);
                totalLoanTxt.setText("GHS " + StaticUtils.getLoanAndInterest(getActivity(), loanTypeId, periodTypeId, loanPeriod, amount));
            }
        }

        summary.setTypeface(tf, Typeface.BOLD);
        productQtyLabel.setTypeface(tf);
        productQtyTxt.setTypeface(tf);
        loanAmountLabel.setTypeface(tf);
        loanAmountTxt.setTypeface(tf);
        interestLabel.setTypeface(tf);
        interestTxt.setTypeface(tf);
        totalLoanLabel.setTypeface(tf, Typeface.BOLD);
        totalLoanTxt.setTypeface(tf, Typeface.BOLD);
        modifyLoan.setTypeface(tf, Typeface.BOLD);
        done.setTypeface(tf, Typeface.BOLD);

        modifyLoan.setOnClickListener(this);
        done.setOnClickListener(this);

        return rootView;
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
        // setPackage limits delivery to receivers inside this app, and those receivers use the
        // "page" extra to decide what to load.
        Intent broadcastIntent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        broadcastIntent.setPackage(getActivity().getPackageName());

        switch(v.getId()) {
            case R.id.modify_loan:
                // These are the same keys onCreateView reads, so the receiving screen gets back
                // exactly the values this summary was built from.
                broadcastIntent.putExtra("page", 1);
                broadcastIntent.putExtra("is_modify", isModify);
                broadcastIntent.putExtra("loan_type_id", loanTypeId);
                broadcastIntent.putExtra("amount", amount);
                broadcastIntent.putExtra("is_loan_modified", isLoanModified);
                broadcastIntent.putExtra("period_type_id", periodTypeId);
                broadcastIntent.putExtra("loan_period", loanPeriod);
                broadcastIntent.putExtra("product_id", inputId);
                broadcastIntent.putExtra("quantity", quantity);

                getActivity().sendBroadcast(broadcastIntent);
                break;
            case R.id.done:
                // Finishing sends no loan data, only page 0.
                broadcastIntent.putExtra("page", 0);

                getActivity().sendBroadcast(broadcastIntent);
                break;
        }
    }
}

/*
 * Lists one farmer's records with loan_type_id 3 or 4, in an unpaid group followed by a paid
 * group, using the same layout as the loan-type 1 and 2 screen. onCreateView reads the farmer ids
 * from the arguments, relabels the empty text and the button with the sales strings, binds the
 * views and calls setData. setData opens the database, resolves the farmer, builds one list with a
 * marker entry before each group and gives it to LoanHistoryAdapter. The button stays visible and
 * opens LendMoneyActivity for the same farmer ids.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

import org.altaria.fibr.R;
import org.altaria.fibr.activity.LendMoneyActivity;
import org.altaria.fibr.adapter.LoanHistoryAdapter;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentLoanHistorySales extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    ApplicationController application;
    ProgressDialog progressDialog;
    InputMethodManager inputMethodManager;
    SwipeRefreshLayout swipeRefreshLayout;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    Typeface tf;
    View rootView;

    RelativeLayout emptyLayout;
    ListView listView;
    TextView emptyTxt;
    Database db;
    FButton giveLoan;
    /**
     * Filled by setData. A server farmer id of 0 on this record sends the queries to
     * local_farmer_id.
     */
    Farmer farmer;

    /**
     * Rebuilt on each setData call and replaced by the list each Database query method returns.
     */
    ArrayList<Loan> loans;
    Loan loan;

    /**
     * Read from the arguments, with 0 when a key is absent. A server id of 0 selects the
     * local-farmer lookup.
     */
    int localFarmerId;
    int serverFarmerId;

    public FragmentLoanHistorySales(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The global handler is set only when none of that type is installed yet.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // onCreateView still reruns after activity recreation, so setData rebuilds the list each
        // time.
        setRetainInstance(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_loan_history_loans, container, false);

        setHasOptionsMenu(true);

        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        application = (ApplicationController) getActivity().getApplication();
        progressDialog = new ProgressDialog(getActivity());

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        db = new Database(getActivity());

        loans = new ArrayList<Loan>();

        // Requires a non-null arguments bundle.
        localFarmerId = getArguments().getInt("local_farmer_id");
        serverFarmerId = getArguments().getInt("server_farmer_id");

        Log.d("FIBR", "Intent Local Farmer Id: " + localFarmerId);
        Log.d("FIBR", "Intent Server Farmer Id: " + serverFarmerId);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Disabled, so the empty onRefresh is not reached by the pull gesture.
        swipeRefreshLayout.setEnabled(false);

        listView = (ListView) rootView.findViewById(R.id.list);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.empty_layout);
        emptyTxt = (TextView) rootView.findViewById(R.id.empty_txt);

        // The shared layout is reused, so the empty-state text and the button label are
        // overwritten here.
        emptyTxt.setText(getResources().getString(R.string.no_sales_orders));

        giveLoan = (FButton) rootView.findViewById(R.id.give_a_loan);
        giveLoan.setText(getResources().getString(R.string.record_sale));
        // Made visible on creation, and setData never hides it, so it shows whether the list is
        // empty or not.
        giveLoan.setVisibility(View.VISIBLE);
        giveLoan.setButtonColor(getResources().getColor(R.color.button_blue));
        giveLoan.setShadowColor(getResources().getColor(R.color.button_blue_));
        giveLoan.setTypeface(tf);
        giveLoan.setOnClickListener(this);


        // Called last, once emptyLayout and listView are bound.
        setData();

        return rootView;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.give_a_loan:

                Intent intent = new Intent(getActivity(), LendMoneyActivity.class);
                intent.putExtra("local_farmer_id", localFarmerId);
                intent.putExtra("server_farmer_id", serverFarmerId);
                startActivity(intent);
                // Called after startActivity, once LendMoneyActivity has been requested.
                getActivity().onBackPressed();

                break;

            default:
                break;
        }
    }

    /**
     * Works like the loan-type 1 and 2 version, but matches loan_type_id 3 or 4. For example,
     * arguments local 8 and server 0 load local farmer 8. If its server id is 0, both queries
     * filter "local_farmer_id = 8".
     */
    public void setData(){

        db.open();

        // The argument id picks the lookup, while the loaded farmer's server id picks the query
        // column.
        if(serverFarmerId == 0){
            farmer = db.getLocalFarmer(localFarmerId);
        } else {
            farmer = db.getServerFarmer(serverFarmerId);
        }

        // Cleared so that repeated calls start with only the first marker.
        loans.clear();

        // Marker entry placed before the unpaid sales
        loans.add(new Loan(111, 0, 0, 0, 0, 0, 0.0, 0.0, 0.0, "", 0, 0, "", 0, 0, "", "", "", 0, 0, "", 0, 0, 0, 0, "", StaticUtils.getDeviceId(getActivity())));

        if(farmer.getServerFarmerId() == 0) {

            String unPaidLoanCondition = "local_farmer_id = " + localFarmerId +
                    " AND payment_status = 0 AND (loan_type_id == 3 OR loan_type_id == 4) AND loan_state_id != 7 AND is_deleted = 0";

            // The returned list replaces loans, which keeps the order marker, unpaid rows, marker,
            // paid rows.
            loans = db.getUnPaidLoansByLocalFarmerId(loans, unPaidLoanCondition);

        }

        else {

            String unPaidLoanCondition = "server_farmer_id = " + farmer.getServerFarmerId() +
                    " AND payment_status = 0 AND (loan_type_id == 3 OR loan_type_id == 4) AND loan_state_id != 7 AND is_deleted = 0";

            loans = db.getUnPaidLoansByServerFarmerId(loans, unPaidLoanCondition);
        }

        // Marker entry placed before the paid sales
        loans.add(new Loan(222, 0, 0, 0, 0, 0, 0.0, 0.0, 0.0, "", 0, 0, "", 0, 0, "", "", "", 0, 0, "", 0, 0, 0, 0, "", StaticUtils.getDeviceId(getActivity())));

        // Mirrors the unpaid branch, but with payment_status = 1.
        if(farmer.getServerFarmerId() == 0) {

            String paidLoanCondition = "local_farmer_id = " + localFarmerId +
                    " AND payment_status = 1 AND (loan_type_id == 3 OR loan_type_id == 4) AND loan_state_id != 7 AND is_deleted = 0";

            loans = db.getPaidLoansByLocalFarmerId(loans, paidLoanCondition);

        }

        else {

            String paidLoanCondition = "server_farmer_id = " + farmer.getServerFarmerId() +
                    " AND payment_status = 1 AND (loan_type_id == 3 OR loan_type_id == 4) AND loan_state_id != 7 AND is_deleted = 0";

            loans = db.getPaidLoansByServerFarmerId(loans, paidLoanCondition);
        }

        // Closed before any view is touched.
        db.close();

       // Only the list size decides the empty state here; the loan field is not consulted.
       if(loans.size() == 0){
            emptyLayout.setVisibility(View.VISIBLE);
        }
        else {

            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Passes true as the adapter's third argument, where the loan-type 1 and 2 screen
            // passes false.
            listView.setAdapter(new LoanHistoryAdapter(getActivity(), loans, true));
        }

    }
}

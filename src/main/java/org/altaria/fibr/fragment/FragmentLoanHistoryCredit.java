/*
 * Lists one farmer's records with loan_type_id 1 or 2, in an unpaid group followed by a paid
 * group. onCreateView reads the local and server farmer ids from the fragment arguments, binds the
 * views and then calls setData. setData opens the database, resolves the farmer, builds a single
 * list with a marker entry ahead of each group, and hands that list to LoanHistoryAdapter. When
 * the list is empty, an empty-state layout and the give-a-loan button are shown instead, and the
 * button opens LendMoneyActivity for the same farmer ids.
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
import org.altaria.fibr.activity.LoanHistorySubActivity;
import org.altaria.fibr.adapter.LoanHistoryAdapter;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentLoanHistoryCredit extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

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
     * Filled by setData. A server farmer id of 0 on this record makes the queries filter by
     * local_farmer_id instead of server_farmer_id.
     */
    Farmer farmer;

    /**
     * setData rebuilds this list on every call and replaces it with whatever the Database query
     * methods return.
     */
    ArrayList<Loan> loans;
    /**
     * Read by the emptiness check in setData and passed as the "loan" extra when the ongoing-loans
     * view is clicked.
     */
    Loan loan;

    /**
     * Both ids come from the fragment arguments. Bundle.getInt yields 0 for a missing key, and a
     * server id of 0 selects the local-farmer lookup.
     */
    int localFarmerId;
    int serverFarmerId;

    public FragmentLoanHistoryCredit(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is installed only when the current default is not already a
        // GlobalExceptionHandler, so creating the fragment again does not replace it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // With the instance retained, onCreate is skipped when the activity is recreated, but
        // onCreateView still runs, so the views are rebound and setData runs again.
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

        // getArguments() must be non-null here, or this line throws before any view is set up.
        localFarmerId = getArguments().getInt("local_farmer_id");
        serverFarmerId = getArguments().getInt("server_farmer_id");

        Log.d("FIBR", "Intent Local Farmer Id: " + localFarmerId);
        Log.d("FIBR", "Intent Server Farmer Id: " + serverFarmerId);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);
        // With refreshing disabled, the pull gesture does not reach the empty onRefresh.
        swipeRefreshLayout.setEnabled(false);

        listView = (ListView) rootView.findViewById(R.id.list);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.empty_layout);
        emptyTxt = (TextView) rootView.findViewById(R.id.empty_txt);

        giveLoan = (FButton) rootView.findViewById(R.id.give_a_loan);
        giveLoan.setButtonColor(getResources().getColor(R.color.button_blue));
        giveLoan.setShadowColor(getResources().getColor(R.color.button_blue_));
        giveLoan.setTypeface(tf);
        giveLoan.setOnClickListener(this);

        // Must come after every view lookup, because setData toggles emptyLayout, giveLoan and
        // listView.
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
                // Runs after startActivity, so LendMoneyActivity is already requested before the
                // host activity handles the back action.
                getActivity().onBackPressed();

                break;

            default:
                break;
        }
    }

    /**
     * The result depends on the ids it resolves. For example, with arguments local 5 and server 0,
     * it loads local farmer 5. If that record has a server id of 0, both queries use
     * "local_farmer_id = 5". If the record carries server id 42, they use "server_farmer_id = 42"
     * instead.
     */
    public void setData(){

        db.open();

        // The lookup is chosen by the argument id, but the query column below is chosen by the
        // loaded farmer's own server id, so the two checks can pick different branches.
        if(serverFarmerId == 0){
            farmer = db.getLocalFarmer(localFarmerId);
        } else {
            farmer = db.getServerFarmer(serverFarmerId);
        }

        // Emptied before the first marker so that a second call does not append to an earlier
        // result.
        loans.clear();

        // Marker entry placed before the unpaid loans
        loans.add(new Loan(111, 0, 0, 0, 0, 0, 0.0, 0.0, 0.0, "", 0, 0, "", 0, 0, "", "", "", 0, 0, "", 0, 0, 0, 0, "", StaticUtils.getDeviceId(getActivity())));

        if(farmer.getServerFarmerId() == 0) {

            String unPaidLoanCondition = "local_farmer_id = " + localFarmerId +
                    " AND payment_status = 0 AND (loan_type_id == 1 OR loan_type_id == 2) AND loan_state_id != 7 AND is_deleted = 0";

            // The Database method receives the list, which already holds the marker, and returns
            // the list kept from here on. This keeps the order: marker, unpaid rows, marker, paid
            // rows.
            loans = db.getUnPaidLoansByLocalFarmerId(loans, unPaidLoanCondition);

        }

        else {

            String unPaidLoanCondition = "server_farmer_id = " + farmer.getServerFarmerId() +
                    " AND payment_status = 0 AND (loan_type_id == 1 OR loan_type_id == 2) AND loan_state_id != 7 AND is_deleted = 0";

            loans = db.getUnPaidLoansByServerFarmerId(loans, unPaidLoanCondition);
        }

        // Marker entry placed before the paid loans
        loans.add(new Loan(222, 0, 0, 0, 0, 0, 0.0, 0.0, 0.0, "", 0, 0, "", 0, 0, "", "", "", 0, 0, "", 0, 0, 0, 0, "", StaticUtils.getDeviceId(getActivity())));

        // Same branch as the unpaid query, but it selects payment_status = 1 rows.
        if(farmer.getServerFarmerId() == 0) {

            String paidLoanCondition = "local_farmer_id = " + localFarmerId +
                    " AND payment_status = 1 AND (loan_type_id == 1 OR loan_type_id == 2) AND loan_state_id != 7 AND is_deleted = 0";

            loans = db.getPaidLoansByLocalFarmerId(loans, paidLoanCondition);

        }

        else {

            String paidLoanCondition = "server_farmer_id = " + farmer.getServerFarmerId() +
                    " AND payment_status = 1 AND (loan_type_id == 1 OR loan_type_id == 2) AND loan_state_id != 7 AND is_deleted = 0";

            loans = db.getPaidLoansByServerFarmerId(loans, paidLoanCondition);
        }

        // Closed before any view work; all database reads in setData happen between open and
        // close.
        db.close();

        // Inflated with no parent view. Typefaces and a click listener are then applied to its
        // children.
        View listHeader = getActivity().getLayoutInflater().inflate(R.layout.loan_history_listview_header, null);

        TextView ongoingLoansHeader = (TextView) listHeader.findViewById(R.id.ongoing_loans_header);
        TextView paidLoansHeader = (TextView) listHeader.findViewById(R.id.paid_loans_header);
        TextView totalAmountLabel = (TextView) listHeader.findViewById(R.id.total_amount_label);
        TextView totalAmountTxt = (TextView) listHeader.findViewById(R.id.total_amount_txt);
        TextView interestLabel = (TextView) listHeader.findViewById(R.id.interest_label);
        TextView interestTxt = (TextView) listHeader.findViewById(R.id.interest_txt);
        TextView issuedLoanOnLabel = (TextView) listHeader.findViewById(R.id.issued_loan_on_label);
        TextView issuedLoanOnTxt = (TextView) listHeader.findViewById(R.id.issued_loan_on_txt);

        RelativeLayout ongoingLoansView = (RelativeLayout) listHeader.findViewById(R.id.ongoing_loans_view);

        totalAmountLabel.setTypeface(tf, Typeface.BOLD);
        totalAmountTxt.setTypeface(tf, Typeface.BOLD);

        issuedLoanOnLabel.setTypeface(tf);
        issuedLoanOnTxt.setTypeface(tf);

        // Each marker is removed again when its section has no rows, so an empty list has no
        // credit entries.
        if(loan == null && loans.size() == 0){
            // Both the empty-state layout and the give-a-loan button appear only in this branch;
            // the other branch hides both.
            emptyLayout.setVisibility(View.VISIBLE);
            giveLoan.setVisibility(View.VISIBLE);
        }
        else {

            emptyLayout.setVisibility(View.GONE);
            giveLoan.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter receives the assembled list with false as its third argument; the sales
            // fragment passes true.
            listView.setAdapter(new LoanHistoryAdapter(getActivity(), loans, false));
        }

        ongoingLoansView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens LoanHistorySubActivity with the loan field serialized, is_ongoing set to
                // true and is_repayment set to false.
                Intent intent = new Intent(getActivity(), LoanHistorySubActivity.class);

                Bundle bundle = new Bundle();
                bundle.putSerializable("loan", loan);
                bundle.putBoolean("is_ongoing", true);
                bundle.putBoolean("is_repayment",false);
                intent.putExtras(bundle);

                startActivity(intent);

            }
        });

    }
}

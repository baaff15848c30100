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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.adapter.LoanHistorySubAdapter;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.model.Repayment;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Shows the header of one Loan, passed in the "loan" extra, with that Loan's repayments listed
 * beneath it. The extra must be present: onCreate reads it without a null check.
 */
public class SalesHistoryActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{

	Toolbar toolbar;
	TextView titleTxt;

	ListView listView;
	LoanHistorySubAdapter mainAdapter;

	Database db;
	Loan loan;
	int localFarmerId, serverFarmerId; //store the local farmer ID and server farmer ID of this Loan's Farmer
	int localLoanId, serverLoanId; //local loan ID and server ID from the farmer_loans table
	boolean isRepayment = false;
	boolean isOngoing = false;

	InputMethodManager inputMethodManager;
	ProgressDialog progressDialog;
	ApplicationController application;
	Typeface tf;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;

	RefreshDataBroadcastReceiver refreshDataBroadcastReceiver;//broadcast receiver for updating data from an external service like a Service

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Set up the global exception handler for all Activities
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));

		setContentView(R.layout.activity_sales_history);

		//Setup the Universal Fonts
		tf= Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		application = (ApplicationController) getApplication();
		progressDialog = new ProgressDialog(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		edit = prefs.edit();
		refreshDataBroadcastReceiver = new RefreshDataBroadcastReceiver();

		db = new Database(this);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		Drawable upArrow = getResources().getDrawable(R.drawable.ic_close_white);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);

		//get the intent data
		loan = (Loan) getIntent().getSerializableExtra("loan");
		// Both flags default to false when the caller leaves them out. Nothing shown here reads
		// them after this.
		isOngoing = getIntent().getBooleanExtra("is_ongoing", false);
		isRepayment = getIntent().getBooleanExtra("is_repayment", false);

		//get the needed for querying from DB
		localFarmerId = loan.getLocalFarmerId(); //get the local farmer ID of this Loan's Farmer
		serverFarmerId = loan.getServerFarmerId(); //get the server farmer ID of this Loan's Farmer
		// Repayments are queried by the server IDs (see setData), so the local IDs only travel on
		// to LoanRepaymentActivity.
		localLoanId = loan.getId();
		serverLoanId = loan.getLoanId();

		//initialize views
		listView = (ListView) findViewById(R.id.sub_list);
		titleTxt = (TextView) findViewById(R.id.title);

		titleTxt.setText(getResources().getString(R.string.sales_history));
		titleTxt.setTypeface(tf, Typeface.BOLD);

		//set data
		setData();
	}


	@Override
	protected void onResume() {
		super.onResume();

		// mainAdapter is built in setData during onCreate, so it exists by the first onResume.
		// This only redraws the list built there; repayments are not read again from the database.
		mainAdapter.notifyDataSetChanged();

		//register receiver for refreshing data from an external source like a Service
		registerReceiver(refreshDataBroadcastReceiver, new IntentFilter("org.altaria.fibr.REFRESH_DATA_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
	}


	/**
	 * Registered in onResume and unregistered here, so broadcasts arrive only while in the
	 * foreground. Unregistering a receiver that is not registered throws IllegalArgumentException,
	 * so the two calls must stay paired.
	 */
	@Override
	protected void onPause() {
		//unregister receiver from refreshing data from an external source like a Service
		unregisterReceiver(refreshDataBroadcastReceiver);

		super.onPause();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Create the Options Menu for this Activity
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);

		//hide the some menu items
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.action_refresh).setVisible(false);
		menu.findItem(R.id.action_overflow).setVisible(false);

		return true;
	}



	/**
	 * Handles the options menu clicks
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				// The home button shows a close icon, and finish() returns to whatever screen
				// started this one.
				finish(); //go back
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}


	//Handles all click events on the activity
	@Override
	public void onClick(View v) {
		switch (v.getId()){

			default:
				break;

		}
	}


	//Fetches the Loan History and set all the data for the Activity
	public void setData(){

		//=================== Prepare the Header data ======================
		View header = getLayoutInflater().inflate(R.layout.loan_history_listview_sub_header, null);

		// The header is inflated without a parent, so layout_* attributes on its root element are
		// not applied; ListView gives it default header params.
		TextView dateTxt = (TextView) header.findViewById(R.id.date_txt);
		TextView loanAmountLabel = (TextView) header.findViewById(R.id.loan_amount_label);
		TextView loanAmountTxt = (TextView) header.findViewById(R.id.loan_amount_txt);
		TextView interestLabel = (TextView) header.findViewById(R.id.interest_label);
		TextView interestTxt = (TextView) header.findViewById(R.id.interest_txt);
		TextView totalAmountLabel = (TextView) header.findViewById(R.id.total_amount_label);
		TextView totalAmountTxt = (TextView) header.findViewById(R.id.total_amount_txt);
		TextView paymentHistoryTxt = (TextView) header.findViewById(R.id.loan_payment_history);
		FButton createViewLoanAppraisalBtn = (FButton) header.findViewById(R.id.create_view_loan_appraisal);
		FButton recordPaymentBtn= (FButton) header.findViewById(R.id.record_payment);

		FButton listenRequestBtn = (FButton) header.findViewById(R.id.listen_request);
		FButton listenApprovalBtn = (FButton) header.findViewById(R.id.listen_approval);

		createViewLoanAppraisalBtn.setButtonColor(getResources().getColor(R.color.button_blue));
		createViewLoanAppraisalBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

		recordPaymentBtn.setButtonColor(getResources().getColor(R.color.button_blue));
		recordPaymentBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

		listenRequestBtn.setButtonColor(getResources().getColor(R.color.button_blue));
		listenRequestBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

		listenApprovalBtn.setButtonColor(getResources().getColor(R.color.button_blue));
		listenApprovalBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

		//hide the View Loan Appraisal Button
		createViewLoanAppraisalBtn.setVisibility(View.GONE);

		//by default, hide the listen buttons
		listenRequestBtn.setVisibility(View.GONE);
		listenApprovalBtn.setVisibility(View.GONE);

		//show or hide the Record Payment Button - Button only shows for a this Farmer if : The Payment Status is Active(0) i.e. The Repayment for the farmer is not as yet fully paid
		Log.d("FIBR", "Loan Payment Status: "+loan.getPaymentStatus());
		if(loan.getPaymentStatus()==0){
			recordPaymentBtn.setVisibility(View.VISIBLE);
		}else{
			recordPaymentBtn.setVisibility(View.GONE);
		}

		loanAmountLabel.setText(getResources().getString(R.string.amount));
		interestLabel.setText(getResources().getString(R.string.interest));
		paymentHistoryTxt.setText(getResources().getString(R.string.payment_history));

		dateTxt.setTypeface(tf);
		loanAmountLabel.setTypeface(tf);
		loanAmountTxt.setTypeface(tf);
		interestLabel.setTypeface(tf);
		interestTxt.setTypeface(tf);
		totalAmountLabel.setTypeface(tf, Typeface.BOLD);
		totalAmountTxt.setTypeface(tf, Typeface.BOLD);
		paymentHistoryTxt.setTypeface(tf, Typeface.BOLD);

		// Opened and closed around a single query. The returned list is kept by the adapter after
		// the connection closes.
		db.open();
		ArrayList<Repayment> repayments = db.getRepayments(localLoanId, serverLoanId, serverFarmerId); //get all Repayments for this Loan of the Farmer
		db.close();

		// Principal plus cumulative interest, e.g. 500.0 + 75.0 = 575.0, shown as "GHS 575.0".
		// Amounts are concatenated unformatted, so a sum like 0.1 + 0.2 prints as
		// 0.30000000000000004.
		double totalAmount = loan.getPrincipal()+loan.getCummulativeInterest();
		// The due date is derived from the loan's period type and length, not read from a stored
		// date.
		dateTxt.setText(getResources().getString(R.string.due_date_for_payment)+" "+StaticUtils.getFormattedDateWithDayAndTimeString(StaticUtils.getPaymentDateFromPeriod(SalesHistoryActivity.this, loan.getPeriodTypeId(), loan.getLoanPeriod()), true, false));
		loanAmountTxt.setText("GHS "+loan.getPrincipal());
		interestTxt.setText("GHS "+loan.getCummulativeInterest());
		totalAmountTxt.setText("GHS "+totalAmount);

		//listen to the click of the recordPaymentBtn - starts the Activity for Recording the Payment
		recordPaymentBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// These extra keys must match the ones LoanRepaymentActivity reads. The local loan
				// ID sent is loan.getId(), the same value held in localLoanId.
				Intent intent = new Intent(SalesHistoryActivity.this, LoanRepaymentActivity.class);
				intent.putExtra("local_farmer_id", localFarmerId);
				intent.putExtra("server_farmer_id", serverFarmerId);
				intent.putExtra("local_loan_id", loan.getId());
				intent.putExtra("server_loan_id", loan.getLoanId());
				startActivity(intent);
			}
		});

		//===================== Set up the listview data ===================
		mainAdapter = new LoanHistorySubAdapter(this, repayments, totalAmount, localFarmerId, serverFarmerId);
		// The header is added before setAdapter, because older ListView versions throw
		// IllegalStateException when a header is added after an adapter is set. Each call adds
		// another header, so setData must run only once.
		listView.addHeaderView(header);
		listView.setAdapter(mainAdapter);
	}


	/**
	 * Refresh the Views of the Activity when triggered by the BroadcastReceiver
	 */
	private class RefreshDataBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			//re-query the repayments and rebuild the adapter with the new data
			db.open();
			ArrayList<Repayment> repayments = db.getRepayments(localLoanId, serverLoanId, serverFarmerId);
			db.close();
			mainAdapter = new LoanHistorySubAdapter(SalesHistoryActivity.this, repayments, loan.getPrincipal()+loan.getCummulativeInterest(), localFarmerId, serverFarmerId);
			listView.setAdapter(mainAdapter);
		}
	}


	@Override
	public void onRefresh() {

	}
}//end of class

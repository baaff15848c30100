/*
 * Runs the mode-of-payment step of a loan repayment flow. It reads the farmer and loan ids, the
 * part/full flags, a kind flag and an amount from its arguments, then offers part or full payment
 * buttons followed by a cash-or-kind dialog. A full payment's amount is computed from the database
 * as the balance still owed, while a part payment forwards the amount it was given. Moving back or
 * forward is done by broadcasting an in-package intent that carries the same keys plus a page
 * number, so each step hands its state to the next.
 */
package org.altaria.fibr.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.model.Repayment;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentLoanRepaymentA extends Fragment implements View.OnClickListener{

	TextView modeOfPayment;
	FButton makePartPayment, makeFullPayment;

	TextView previousTxt;
	RelativeLayout previousLayout;

	View rootView;

	InputMethodManager inputMethodManager;
	Typeface tf;

	ProgressDialog progressDialog;
	ApplicationController application;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	Tracker mTracker;

	Database db;

	/**
	 * Server ids of 0 mean the farmer or loan exists only locally; getRequiredAmount branches on
	 * that to pick the local or server lookup.
	 */
	int serverFarmerId;
	int localFarmerId;
	int serverLoanId;
	int localLoanId;

	boolean isPartPayment;
	boolean isFullPayment;
	/**
	 * Amount received through the arguments; it is forwarded unchanged for a part payment and sent
	 * back when returning to the previous page.
	 */
	double amount;
	/**
	 * Payment kind as used by the dialog highlighting: -1 none chosen, 0 cash, 1 in kind.
	 */
	int isKind;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is only installed when the current default is not already a
		// GlobalExceptionHandler, so re-creating the fragment does not replace it again.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {			  
			Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
		}

		// Retaining the instance keeps the fields below across configuration changes instead of
		// rebuilding the fragment.
		setRetainInstance(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();

		mTracker = ((ApplicationController) getActivity().getApplication())
				.getDefaultTracker();
		// The analytics user id is built from the stored name and phone preferences joined by " -
		// ".
		mTracker.set("&uid", prefs.getString("pc_name", "") + " - "
				+ prefs.getString("pc_phone", ""));

		Log.d("FIBR", "Screen Name: " + "Loan Repayment - Mode of Payment");

		mTracker.setScreenName("Loan Repayment - Mode of Payment");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_loan_repayment_a, container, false);

		setHasOptionsMenu(true);

		tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf"); 
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		application = (ApplicationController) getActivity().getApplication();

		progressDialog = new ProgressDialog(getActivity());

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();

		db = new Database(getActivity());

		// getArguments() must be non-null here; absent keys read as 0, false or 0.0, so a missing
		// is_kind behaves as cash (0) in the dialog.
		localFarmerId = getArguments().getInt("local_farmer_id");
		serverFarmerId = getArguments().getInt("server_farmer_id");

		localLoanId = getArguments().getInt("local_loan_id");
		serverLoanId = getArguments().getInt("server_loan_id");

		isPartPayment = getArguments().getBoolean("is_part_payment");
		isFullPayment = getArguments().getBoolean("is_full_payment");

		isKind = getArguments().getInt("is_kind");
		amount = getArguments().getDouble("amount");

		previousTxt = (TextView) rootView.findViewById(R.id.previous_txt);  
		previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);

		Log.d("FIBR", "Intent Local Farmer Id: " + localFarmerId);	
		Log.d("FIBR", "Intent Server Farmer Id: " + serverFarmerId);	
		Log.d("FIBR", "Intent Local Loan Id: " + localLoanId);
		Log.d("FIBR", "Intent Server Loan Id: " + serverLoanId);
		Log.d("FIBR", "Intent Is Part Payment: " + isPartPayment);
		Log.d("FIBR", "Intent Is Full Payment: " + isFullPayment);
		Log.d("FIBR", "Intent Is Kind: " + isKind);
		Log.d("FIBR", "Intent Amount: " + amount);
		Log.d("FIBR", "--------------------------------------------------");

		modeOfPayment = (TextView) rootView.findViewById(R.id.mode_of_payment);
		makePartPayment = (FButton) rootView.findViewById(R.id.make_part_payment);
		makeFullPayment = (FButton) rootView.findViewById(R.id.make_full_payment);

		makeFullPayment.setButtonColor(getResources().getColor(R.color.button_blue));
		makeFullPayment.setShadowColor(getResources().getColor(R.color.button_blue_));

		makePartPayment.setButtonColor(getResources().getColor(R.color.button_blue));
		makePartPayment.setShadowColor(getResources().getColor(R.color.button_blue_));

		modeOfPayment.setTypeface(tf);
		makePartPayment.setTypeface(tf, Typeface.BOLD);
		makeFullPayment.setTypeface(tf, Typeface.BOLD);

		previousTxt.setTypeface(tf, Typeface.BOLD);

		makePartPayment.setOnClickListener(this);
		makeFullPayment.setOnClickListener(this);
		previousLayout.setOnClickListener(this);

		// Highlights the button matching the incoming flags, so returning from the next page with
		// is_part_payment true shows part payment as selected.
		setButtonStates();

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
		switch (v.getId()) {
		case R.id.make_part_payment:
			// The flags are set before the dialog opens because moveToNextScreen copies them into
			// the outgoing intent.
			isPartPayment = true;
			isFullPayment = false;
			showPaymentTypeDialog(amount);
			break;

		case R.id.make_full_payment:
			isPartPayment = false;
			isFullPayment = true;
			// Full payment ignores the passed-in amount and uses the outstanding balance read from
			// the database.
			showPaymentTypeDialog(getRequiredAmount());
			break;

		case R.id.previous_layout:
			moveToPreviousScreen();
			break;
		}
	}

	/**
	 * Called from onCreateView only. When both flags are false neither button is selected; if both
	 * were true, the part branch wins because it is checked first.
	 */
	public void setButtonStates() {
		if(isPartPayment == false && isFullPayment == false) {
			makePartPayment.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
			makeFullPayment.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
		}
		else {
			if(isPartPayment == true) {
				makePartPayment.setButtonColor(getActivity().getResources().getColor(R.color.button_blue_selected));
				makeFullPayment.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
			}
			else {
				makePartPayment.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
				makeFullPayment.setButtonColor(getActivity().getResources().getColor(R.color.button_blue_selected));
			}
		}
	}

	/**
	 * Opens the database, loads the loan by server id when one is set and otherwise by local id,
	 * fetches its repayments, and closes the database before doing the arithmetic on the loaded
	 * objects.
	 */
	public double getRequiredAmount() {
		db.open();

		if(serverFarmerId == 0) {
			db.getLocalFarmer(localFarmerId);
		}
		else {
			db.getServerFarmer(serverFarmerId);
		}

		Loan loan;
		if(serverLoanId == 0) {
			loan = db.getLocalLoan(localLoanId);
		}
		else {
			loan = db.getServerLoan(serverLoanId);
		}

		// Repayments are queried with both loan ids and the server farmer id, so locally created
		// and synced records can be matched.
		ArrayList<Repayment> repayments = db.getRepayments(localLoanId, serverLoanId, serverFarmerId);

		db.close();

		// Example: principal 1000 plus cumulative interest 150 gives 1150; with 400 already repaid
		// the method returns 750. The result is not bounded below zero.
		double amountBorrowed = loan.getPrincipal() + loan.getCummulativeInterest();
		double TotalAmountPaid = StaticUtils.getLoanAmountPaid(repayments);
		double amountRemaining = amountBorrowed - TotalAmountPaid;

		Log.d("FIBR", "Amount Borrowed: " + amountBorrowed);
		Log.d("FIBR", "Amount Already Paid: " + TotalAmountPaid);
		Log.d("FIBR", "Amount Remaining: " + amountRemaining);

		return amountRemaining;
	}

	/**
	 * The parameter shadows the amount field; the cash and kind listeners forward this parameter,
	 * so full payment passes the computed balance.
	 */
	public void showPaymentTypeDialog(final double amount) {
		LayoutInflater li = getActivity().getLayoutInflater();
		View promptsView = li.inflate(R.layout.dialog_payment_type, null);

		RelativeLayout dialogLayout = (RelativeLayout) promptsView.findViewById(R.id.main_layout);

		final FButton paymentByCash = (FButton) promptsView.findViewById(R.id.payment_by_cash);
		final FButton paymentByKind = (FButton) promptsView.findViewById(R.id.payment_by_kind);

		paymentByCash.setTypeface(tf);
		paymentByKind.setTypeface(tf);

		paymentByCash.setButtonColor(getResources().getColor(R.color.button_blue));
		paymentByCash.setShadowColor(getResources().getColor(R.color.button_blue_));

		// Values of isKind other than -1, 0 or 1 leave the cash button blue and the kind button at
		// its layout default.
		if(isKind == -1) {
			paymentByCash.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
			paymentByKind.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
		}
		else if(isKind == 0) {
			paymentByCash.setButtonColor(getActivity().getResources().getColor(R.color.button_blue_selected));
			paymentByKind.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
		}
		else if(isKind == 1) {
			paymentByCash.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));
			paymentByKind.setButtonColor(getActivity().getResources().getColor(R.color.button_blue_selected));
		}

		// Initialize a new dialog
		final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);

		dialog.setContentView(promptsView);

		// Back cannot cancel the dialog, so it closes only through the two payment buttons or a
		// tap on the surrounding layout.
		dialog.setCancelable(false);
		// The window fills the screen and is anchored to the bottom, so a tap outside the content
		// still lands on main_layout.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();

		paymentByCash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// 0 marks a cash payment for the next page.
				moveToNextScreen(0, amount);
			}
		});

		paymentByKind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// 1 marks a payment in kind.
				moveToNextScreen(1, amount);
			}
		});

		dialogLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				// Closing here does not navigate, but the part/full flags set in onClick stay
				// changed.
				dialog.dismiss();
			}
		});
	}

	/**
	 * Page -1 asks for the previous step; the current state is sent along so that step can be
	 * restored.
	 */
	public void moveToPreviousScreen() {
		Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
		// Setting the package limits delivery of the broadcast to receivers inside this app.
		intent.setPackage(getActivity().getPackageName());

		intent.putExtra("page", -1);
		intent.putExtra("local_farmer_id", localFarmerId);
		intent.putExtra("server_farmer_id", serverFarmerId);
		intent.putExtra("local_loan_id", localLoanId);
		intent.putExtra("server_loan_id", serverLoanId);
		intent.putExtra("is_part_payment", isPartPayment);
		intent.putExtra("is_full_payment", isFullPayment);
		intent.putExtra("is_kind", isKind);
		intent.putExtra("amount", amount);

		getActivity().sendBroadcast(intent);
	}	

	/**
	 * The isKind parameter shadows the field, so the chosen kind travels only in the intent and
	 * the field keeps its earlier value. Page 2 asks for the following step.
	 */
	public void moveToNextScreen(int isKind, double amount) {
		Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
		intent.setPackage(getActivity().getPackageName());

		intent.putExtra("page", 2);
		intent.putExtra("local_farmer_id", localFarmerId);
		intent.putExtra("server_farmer_id", serverFarmerId);
		intent.putExtra("local_loan_id", localLoanId);
		intent.putExtra("server_loan_id", serverLoanId);
		intent.putExtra("is_part_payment", isPartPayment);
		intent.putExtra("is_full_payment", isFullPayment);
		intent.putExtra("is_kind", isKind);
		intent.putExtra("amount", amount);

		getActivity().sendBroadcast(intent);
	}	
}

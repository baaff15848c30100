/*
 * The first step of a loan flow. It lists the loan types from the database as buttons and
 * highlights the one whose id arrived in the arguments. Every loan value arrives in the arguments,
 * is copied into fields and is forwarded unchanged by moveToNextScreen. The only exceptions are
 * loan_type_id, which the tapped button replaces, and is_loan_modified, which turns true if the
 * type changed. A tap broadcasts the next page: type 1 goes to page 2, types 2 and 3 go to page 4.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import info.hoang8f.widget.FButton;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.LoanType;
import org.altaria.fibr.utility.GlobalExceptionHandler;

public class FragmentInterestCalculatorA extends Fragment implements OnClickListener {
	/* Root View */
	View rootView;

	/* Labels */
	TextView title;

	/* Container */
	LinearLayout containerLayout;

	/* Auxiliary Variables */
	InputMethodManager inputMethodManager;
	Typeface tf;
	ProgressDialog progressDialog;
	ApplicationController application;
	Database db;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	// Added for Google Analytics
	Tracker mTracker;
	
	/**
	 * isLoanModified holds whether an earlier step already changed the loan. The other fields
	 * mirror the arguments of the same names; inputId holds "product_id".
	 */
	boolean isModify, isLoanModified;
	int loanTypeId, periodTypeId, loanPeriod, inputId, quantity;
	double amount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
		}

		setRetainInstance(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();
		// Created in onCreate rather than onCreateView. Because the instance is retained, onCreate
		// does not run again, so this one object serves every setButtons call.
		db = new Database(getActivity());
		
		// start google analytics.
		ApplicationController application = (ApplicationController) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		String phoneNumber = prefs.getString("pc_phone", "");
		String pcName = prefs.getString("pc_name", "");
		mTracker.set("&uid", pcName + " - " + phoneNumber);		
		
		String screenName = "Lend Money - Loan Origin";
		Log.d("FIBR", "Screen Name: " + screenName);

		// Set screen name.
		mTracker.setScreenName(screenName);

		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// end google analytics
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_lend_money_a, container, false);

		/* Hook up fragment to the action bar context. */
		setHasOptionsMenu(true);

		/* Auxiliary Variables */
		tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		application = (ApplicationController) getActivity().getApplication();
		progressDialog = new ProgressDialog(getActivity());
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();
		
		/* Intent Variables */
		isModify = getArguments().getBoolean("is_modify");
		loanTypeId = getArguments().getInt("loan_type_id");
		amount = getArguments().getDouble("amount");
		isLoanModified = getArguments().getBoolean("is_loan_modified");
		periodTypeId = getArguments().getInt("period_type_id");
		loanPeriod = getArguments().getInt("loan_period");
		inputId = getArguments().getInt("product_id");
		quantity = getArguments().getInt("quantity");
		
		Log.d("FIBR", "Intent Is Modify: " + isModify);
		Log.d("FIBR", "Intent Loan Type Id: " + loanTypeId);
		Log.d("FIBR", "Intent Amount: " + amount);
		Log.d("FIBR", "Intent Is Loan Modified: " + isLoanModified);
		Log.d("FIBR", "Intent Period Type Id: " + periodTypeId);
		Log.d("FIBR", "Intent Loan Period: " + loanPeriod);
		Log.d("FIBR", "Intent Product Id: " + inputId);
		Log.d("FIBR", "Intent Quantity: " + quantity);

		Log.d("FIBR", "--------------------------------------------------");

		/* Labels */
		title = (TextView) rootView.findViewById(R.id.title);

		/* Container */
		containerLayout = (LinearLayout) rootView.findViewById(R.id.container);
		
		title.setTypeface(tf);

		// Must run after containerLayout is found, because it inflates buttons into that layout.
		setButtons();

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
		}
	}

	public void setButtons() {
		db.open();

		// onCreateView can run again on the retained instance, so earlier buttons are cleared
		// first to avoid duplicates.
		if (containerLayout.getChildCount() > 0)
			containerLayout.removeAllViews();

		int index = 0;

		// Buttons appear in the order getLoanTypes returns them. index tracks each new button's
		// position, so each one is added at the end.
		for (final LoanType loanType : db.getLoanTypes()) {
			View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_lend_money_a_item, null);

			final FButton button = (FButton) layout.findViewById(R.id.button);

			button.setText(loanType.getName());

			// Highlights the type that matches loanTypeId, so the type chosen earlier is visible
			// on return. Every other button gets the plain colour.
			if (this.loanTypeId == loanType.getLoanTypeId())
				button.setButtonColor(getActivity().getResources().getColor(R.color.button_blue_selected));
			else
				button.setButtonColor(getActivity().getResources().getColor(R.color.button_blue));

			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Overwrites the field before navigating, so moveToNextScreen sees the tapped
					// type. loanType is final so each listener keeps its own entry.
					loanTypeId = loanType.getLoanTypeId();
					moveToNextScreen();
				}
			});

			containerLayout.addView(layout, index);

			db.close();

			index++;
		}
	}
	
	public void moveToNextScreen() {
		boolean isLoanTypeModified = false;
		
		// Compares against the original argument, not the previous tap. Arriving with 1 and
		// tapping 2 sets the flag; tapping 1 again does not.
		if (this.loanTypeId != getArguments().getInt("loan_type_id"))
			isLoanTypeModified = true;
		
		Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
		intent.setPackage(getActivity().getPackageName());
		
		// An id other than 1, 2 or 3 puts no "page" extra on the intent.
		switch (this.loanTypeId) {
			case 1: intent.putExtra("page", 2); break;
			case 2: intent.putExtra("page", 4); break;
			case 3: intent.putExtra("page", 4); break;
		}
		
		intent.putExtra("is_modify", isModify);
		intent.putExtra("loan_type_id", loanTypeId);
		intent.putExtra("amount", amount);
		// The OR makes the flag sticky. Once an earlier step set it, choosing the same type here
		// does not clear it.
		intent.putExtra("is_loan_modified", isLoanModified || isLoanTypeModified);
		intent.putExtra("period_type_id", periodTypeId);
		intent.putExtra("loan_period", loanPeriod);
		intent.putExtra("product_id", inputId);
		intent.putExtra("quantity", quantity);
		
		getActivity().sendBroadcast(intent);
	}
}

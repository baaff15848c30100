/*
 * Shows one step of a loan-entry flow that collects the purpose of the money, within a fragment
 * whose loan state arrives entirely in its arguments bundle. onCreateView copies that state into
 * fields and pre-fills the text box. The previous and continue buttons both send an in-package
 * LOAD_FRAGMENT_BROADCAST that carries the whole state to another page. Continue first requires
 * non-blank text, then marks the loan modified if the purpose changed. Two receivers, live only
 * between onResume and onPause, update the farmer ids and restore the keyboard after a
 * notification pop-up closes.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentLendMoneyD extends Fragment implements View.OnClickListener {
	Tracker mTracker;
	Typeface tf;
	InputMethodManager inputMethodManager;
	ApplicationController application;
	ProgressDialog progressDialog;
	View rootView;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	TextView purposeOfMoneyLabel, previousTxt, continueTxt;
	EditText purposeOfMoneyTxt;
	RelativeLayout previousLayout, continueLayout;
	UpdateFarmerIdsBroadcastReceiver updateFarmerIdsBroadcastReceiver;
	NotificationPopUpDismissBroadcastReceiver notificationPopUpDismissBroadcastReceiver;
	/**
	 * Loan state taken from the arguments and re-sent, key for key, with every navigation
	 * broadcast; a key missing from the bundle leaves 0, 0.0, false or null here.
	 */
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Installs the handler only when a different one is active, so re-creating this fragment
		// does not replace an already installed GlobalExceptionHandler.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
		}

		// A retained instance keeps these fields across configuration changes, and onCreate is not
		// run again for it then.
		setRetainInstance(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();

		mTracker = ((ApplicationController) getActivity().getApplication()).getDefaultTracker();
		// Missing name or phone preferences default to empty strings, giving a user id of just " -
		// ".
		mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));
		Log.d("FIBR", "Screen Name: " + "Lend Money - Loan Purpose B");
		mTracker.setScreenName("Lend Money - Loan Purpose B");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_lend_money_d, container, false);
		setHasOptionsMenu(true);

		tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		application = (ApplicationController) getActivity().getApplication();
		progressDialog = new ProgressDialog(getActivity());
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();

		notificationPopUpDismissBroadcastReceiver = new NotificationPopUpDismissBroadcastReceiver();
		updateFarmerIdsBroadcastReceiver = new UpdateFarmerIdsBroadcastReceiver();

		// getArguments() must be non-null here or every read below fails; the caller supplies all
		// these keys.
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

		purposeOfMoneyLabel = (TextView) rootView.findViewById(R.id.purpose_of_money_label);
		purposeOfMoneyTxt = (EditText) rootView.findViewById(R.id.purpose_of_money_txt);
		previousTxt = (TextView) rootView.findViewById(R.id.previous_txt);
		continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);
		previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);
		continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);

		previousLayout.setOnClickListener(this);
		continueLayout.setOnClickListener(this);

		purposeOfMoneyTxt.setText(purposeOfMoney);

		showKeyboard();
		purposeOfMoneyLabel.setTypeface(tf);
		purposeOfMoneyTxt.setTypeface(tf);
		previousTxt.setTypeface(tf, Typeface.BOLD);
		continueTxt.setTypeface(tf, Typeface.BOLD);

		// Opened from the preview there is no back step, because continuing returns to the preview
		// page instead.
		if (getArguments().getBoolean("from_preview")) {
			previousLayout.setVisibility(View.GONE);
		} else {
			previousLayout.setVisibility(View.VISIBLE);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		showKeyboard();
		// Keeps the soft keyboard up whenever this window has focus and resizes the layout around
		// it.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Only broadcasts from senders holding the C2D_MESSAGE permission are delivered; each
		// registration here is matched by an unregister in onPause, so the pair stays balanced
		// across pause/resume cycles.
		getActivity().registerReceiver(notificationPopUpDismissBroadcastReceiver, new IntentFilter("org.altaria.fibr.NOTIFICATION_POP_UP_DISMISS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
		getActivity().registerReceiver(updateFarmerIdsBroadcastReceiver, new IntentFilter("org.altaria.fibr.UPDATE_FARMER_IDS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
	}

	@Override
	public void onPause() {
		hideKeyboard();
		getActivity().unregisterReceiver(notificationPopUpDismissBroadcastReceiver);
		getActivity().unregisterReceiver(updateFarmerIdsBroadcastReceiver);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Both branches hide the keyboard before navigating or showing the pop-up.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
			case R.id.previous_layout:
				hideKeyboard();
				moveToPreviousScreen();
			break;

			case R.id.continue_layout:
				// Text made only of spaces counts as empty and shows the error pop-up instead of
				// moving on.
				if (purposeOfMoneyTxt.getText().toString().trim().isEmpty()) {
					hideKeyboard();
					StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.purpose_of_money_error), true);
				} else {
					hideKeyboard();
					moveToNextScreen();
				}
			break;
		}
	}

	/**
	 * Sends the purpose as it arrived, not the edited text, so typing done on this screen is
	 * dropped when going back to page 3.
	 */
	public void moveToPreviousScreen() {
		Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
		intent.setPackage(getActivity().getPackageName());
		intent.putExtra("page", 3);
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
		getActivity().sendBroadcast(intent);
	}

	public void moveToNextScreen() {
		// Compares trimmed text ignoring case: "Seeds " against "seeds" counts as unchanged. If
		// the argument was null, equalsIgnoreCase(null) returns false and the purpose counts as
		// changed.
		boolean purposeOfMoneyChanged = !purposeOfMoneyTxt.getText().toString().trim().equalsIgnoreCase(purposeOfMoney);

		Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
		intent.setPackage(getActivity().getPackageName());

		// Page 9 returns to the preview, page 5 is the next step of the normal flow.
		if (getArguments().getBoolean("from_preview")) {
			intent.putExtra("page", 9);
		} else {
			intent.putExtra("page", 5);
		}

		intent.putExtra("local_loan_id", localLoanId);
		intent.putExtra("server_loan_id", serverLoanId);
		intent.putExtra("local_farmer_id", localFarmerId);
		intent.putExtra("server_farmer_id", serverFarmerId);
		intent.putExtra("loan_type_id", loanTypeId);
		intent.putExtra("amount", amount);
		// The flag only ever turns on: a loan already marked modified stays modified even if the
		// purpose is unchanged.
		intent.putExtra("is_loan_modified", isLoanModified || purposeOfMoneyChanged);
		// The trimmed text is what travels on, matching the value used in the change check above.
		intent.putExtra("purpose_of_money", purposeOfMoneyTxt.getText().toString().trim());
		intent.putExtra("period_type_id", periodTypeId);
		intent.putExtra("loan_period", loanPeriod);
		intent.putExtra("products", products);
		intent.putExtra("voice_signature", voiceSignature);
		getActivity().sendBroadcast(intent);
	}

	public void showKeyboard() {
		// SHOW_FORCED keeps the keyboard open until it is hidden explicitly, as hideKeyboard does.
		inputMethodManager.showSoftInput(purposeOfMoneyTxt, InputMethodManager.SHOW_FORCED);
		purposeOfMoneyTxt.requestFocus();
	}

	public void hideKeyboard() {
		// Uses the currently focused view's window token; if nothing has focus, the keyboard is
		// left as it is.
		View view = getActivity().getCurrentFocus();

		if (view != null) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Keeps the farmer ids current while this screen is shown, so the next broadcast carries the
	 * server id assigned meanwhile.
	 */
	private class UpdateFarmerIdsBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only for the farmer this loan belongs to; a missing extra reads as 0 and
			// matches only when localFarmerId is 0 too.
			if (localFarmerId == intent.getIntExtra("local_farmer_id", 0)) {
				localFarmerId = intent.getIntExtra("local_farmer_id", 0);
				// A broadcast without server_farmer_id sets the server id to 0.
				serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
			}
		}
	}

	/**
	 * The continue handler hides the keyboard before showing its error pop-up; this brings the
	 * keyboard back once that pop-up is dismissed.
	 */
	private class NotificationPopUpDismissBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			showKeyboard();
		}
	}
}

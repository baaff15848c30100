/*
 * The loan-amount step. It uses a custom on-screen keypad with the system keyboard kept hidden,
 * and typed characters go in at the cursor of amountTxt. onCreateView copies the loan arguments
 * into fields and calls initViews, which binds the keypad to onClick. onResume focuses the field
 * so the cursor is there for addNumber. Continue accepts text that is non-empty, parses to a
 * nonzero number and is at most 1000. It then broadcasts page 3, forwarding every argument with
 * the new amount, and sets is_loan_modified when the amount differs from the one received.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentInterestCalculatorB extends Fragment implements OnClickListener {
	/* Root View */
	View rootView;

	/* Labels */
	TextView howMuchMoney, currencyTxt, continueTxt;
	TextView one, two, three, four, five, six, seven, eight, nine, zero, dot;
	
	/* Values */
	EditText amountTxt;
	
	/* Buttons */
	RelativeLayout continueBtn, continueLayout, dotLayout;

	/* Images */
	ImageView backspace;

	/* Auxiliary Variables */
	InputMethodManager inputMethodManager;
	Typeface tf;
	ProgressDialog progressDialog;
	ApplicationController application;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	// Added for Google Analytics
	Tracker mTracker;
	
	/**
	 * These mirror the incoming arguments and are forwarded unchanged on Continue, except amount,
	 * which only decides whether the loan counts as modified.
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

		// start google analytics.
		ApplicationController application = (ApplicationController) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		String phoneNumber = prefs.getString("pc_phone", "");
		String pcName = prefs.getString("pc_name", "");
		mTracker.set("&uid", pcName + " - " + phoneNumber);

		String screenName = "Lend Money - Loan Amount";
		Log.d("FIBR", "Screen Name: " + screenName);

		// Set screen name.
		mTracker.setScreenName(screenName);

		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// end google analytics
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_lend_money_b, container, false);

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

		initViews();
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Focus puts the cursor in the field, so addNumber has a selection position. The
		// soft-input mode keeps the system keyboard from appearing.
		amountTxt.requestFocus();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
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
		// entered is used only for validation, and temp is the value actually sent.
		double temp;
		double entered;
		// Built on every click, including digit taps, but sent only from the Continue branch.
		Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
		intent.setPackage(getActivity().getPackageName());
		
		switch (v.getId()) {
			case R.id.one:
				addNumber("1");
				break;
			case R.id.two:
				addNumber("2");
				break;
			case R.id.three:
				addNumber("3");
				break;
			case R.id.four:
				addNumber("4");
				break;
			case R.id.five:
				addNumber("5");
				break;
			case R.id.six:
				addNumber("6");
				break;
			case R.id.seven:
				addNumber("7");
				break;
			case R.id.eight:
				addNumber("8");
				break;
			case R.id.nine:
				addNumber("9");
				break;
			case R.id.zero:
				addNumber("0");
				break;
			case R.id.dot_layout:
				addNumber(".");
				break;
			case R.id.back_space:
				removeNumber();
				break;
			// Both the Continue layout and the button inside it trigger the same validation and
			// broadcast.
			case R.id.continue_layout:
			case R.id.continue_btn:
				// Whitespace-only text counts as empty. Each failed check shows a popup and breaks
				// out without sending a broadcast.
				if (amountTxt.getText().toString().trim().isEmpty()) {
					StaticUtils.showNotificationPopUp(getActivity(),
							getActivity().getLayoutInflater(),
							getActivity().getResources().getString(R.string.please_enter_amount), true);
					
					break;
				}
				
				// Input such as "." or "1.2." is not a number and is treated as invalid
				try {
					entered = Double.parseDouble(amountTxt.getText().toString().trim());
				} catch (NumberFormatException e) {
					entered = 0;
				}
				
				// "0", "00" and "0.0" all parse to zero and are rejected here.
				if (entered == 0) {
					StaticUtils.showNotificationPopUp(getActivity(),
							getActivity().getLayoutInflater(),
							getActivity().getResources().getString(R.string.please_enter_valid_amount), true);
					
					break;
				}
				
				// The limit is inclusive: 1000 and 1000.0 pass, while 1000.5 is rejected.
				if (entered > 1000.0) {
					StaticUtils.showNotificationPopUp(getActivity(),
							getActivity().getLayoutInflater(),
							getActivity().getResources().getString(R.string.loan_amount_exceed), true);
					
					break;
				}
				
				// The text has already parsed successfully by now, and Double.parseDouble ignores
				// surrounding whitespace, so temp equals entered.
				temp = amountTxt.getText().toString().trim().isEmpty() ? 0 : Double.parseDouble(amountTxt.getText().toString());
				
				// This is an exact comparison of doubles. If 500.0 arrived, typing "500" leaves
				// the flag false and typing "500.5" sets it.
				boolean isAmountModified = temp != amount;
				
				intent.putExtra("page", 3);
				intent.putExtra("is_modify", isModify);
				intent.putExtra("loan_type_id", loanTypeId);
				intent.putExtra("amount", temp);
				// The OR keeps a change made on an earlier step flagged even when the amount is
				// unchanged.
				intent.putExtra("is_loan_modified", isLoanModified || isAmountModified);
				intent.putExtra("period_type_id", periodTypeId);
				intent.putExtra("loan_period", loanPeriod);
				intent.putExtra("product_id", inputId);
				intent.putExtra("quantity", quantity);
				
				getActivity().sendBroadcast(intent);
				
				break;
		}
	}

	public void initViews () {
		/* Labels */
		howMuchMoney = (TextView) rootView.findViewById(R.id.how_much_money);
		currencyTxt = (TextView) rootView.findViewById(R.id.currency);
		amountTxt = (EditText) rootView.findViewById(R.id.amount);
		
		amountTxt.setTextIsSelectable(true);
		// Keep the cursor working while the system keyboard stays hidden
		amountTxt.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    // The event is passed to the field itself so a tap still moves the cursor. Any
			    // keyboard that tap raised is then hidden, and returning true consumes the event.
			    v.onTouchEvent(event);
			    
			    if (inputMethodManager != null) 
			    	inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			    
			    return true;
			}
		});
		
		one = (TextView) rootView.findViewById(R.id.one);
		two = (TextView) rootView.findViewById(R.id.two);
		three = (TextView) rootView.findViewById(R.id.three);
		four = (TextView) rootView.findViewById(R.id.four);
		five = (TextView) rootView.findViewById(R.id.five);
		six = (TextView) rootView.findViewById(R.id.six);
		seven = (TextView) rootView.findViewById(R.id.seven);
		eight = (TextView) rootView.findViewById(R.id.eight);
		nine = (TextView) rootView.findViewById(R.id.nine);
		zero = (TextView) rootView.findViewById(R.id.zero);
		dot = (TextView) rootView.findViewById(R.id.dot);
		continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);
		
		/* Buttons */
		continueBtn = (RelativeLayout) rootView.findViewById(R.id.continue_btn);
		continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);
		dotLayout = (RelativeLayout) rootView.findViewById(R.id.dot_layout);
		// The dot key is shown, so decimal amounts can be entered.
		dotLayout.setVisibility(View.VISIBLE);
		
		/* Images */
		backspace = (ImageView) rootView.findViewById(R.id.back_space);
		
		// A zero amount shows as an empty field. Otherwise the double is concatenated, so 250
		// appears as "250.0".
		amountTxt.setText(amount == 0 ? "" : "" + amount);
		
		howMuchMoney.setTypeface(tf);
		currencyTxt.setTypeface(tf, Typeface.BOLD);
		amountTxt.setTypeface(tf);
		one.setTypeface(tf, Typeface.BOLD);
		two.setTypeface(tf, Typeface.BOLD);
		three.setTypeface(tf, Typeface.BOLD);
		four.setTypeface(tf, Typeface.BOLD);
		five.setTypeface(tf, Typeface.BOLD);
		six.setTypeface(tf, Typeface.BOLD);
		seven.setTypeface(tf, Typeface.BOLD);
		eight.setTypeface(tf, Typeface.BOLD);
		nine.setTypeface(tf, Typeface.BOLD);
		zero.setTypeface(tf, Typeface.BOLD);
		dot.setTypeface(tf, Typeface.BOLD);
		continueTxt.setTypeface(tf, Typeface.BOLD);
		
		one.setOnClickListener(this);
		two.setOnClickListener(this);
		three.setOnClickListener(this);
		four.setOnClickListener(this);
		five.setOnClickListener(this);
		six.setOnClickListener(this);
		seven.setOnClickListener(this);
		eight.setOnClickListener(this);
		nine.setOnClickListener(this);
		zero.setOnClickListener(this);
		backspace.setOnClickListener(this);
		dotLayout.setOnClickListener(this);
		continueBtn.setOnClickListener(this);
		continueLayout.setOnClickListener(this);
	}

	/**
	 * Inserts at the cursor when it lies inside the text and appends otherwise. For example, "15"
	 * with the cursor at 1 becomes "105" after "0". A position of -1 (no selection) or one equal
	 * to the length also appends.
	 */
	public void addNumber (String number) {
		int start = amountTxt.getSelectionStart();
    	
    	if (start >= 0 && start < amountTxt.getText().length())
    		amountTxt.getEditableText().insert(start, number);
		else
			amountTxt.append(number);
	}
	
	public void removeNumber () {
		// Sends a single key-down DEL event so the field deletes just as a hardware backspace
		// would, before the cursor. No key-up event is sent.
		amountTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	}
}

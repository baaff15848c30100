/*
 * Collects a loan duration through an on-screen digit keypad, checks it against limits for each
 * period unit, confirms it in a bottom dialog and passes the result on by broadcast. onCreateView
 * reads the loan values passed as fragment arguments, then initViews binds the keypad to onClick,
 * which sends digit taps to addNumber or removeNumber and sends the continue tap through
 * validation into showConfirmationDialog. The period type and loan period are shared fields:
 * initViews replaces the passed period type with the one the database returns for id 3, and the
 * continue handler stores the parsed duration before the dialog reads it.
 */
package org.altaria.fibr.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import info.hoang8f.widget.FButton;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.PeriodType;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentInterestCalculatorC extends Fragment implements View.OnClickListener {
	View rootView;
	/**
	 * The digit TextViews act as a custom keypad, so the system soft keyboard is kept hidden while
	 * the duration is typed.
	 */
	TextView title, unit, one, two, three, four, five, six, seven, eight, nine, zero, continueTxt;
	EditText period;
	ImageView backspace;
	RelativeLayout continueBtn, continueLayout;
	ProgressDialog progressDialog;
	ApplicationController application;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	Database db;
	Tracker mTracker;
	Typeface tf;
	/**
	 * Used by the touch listener on the period field to hide the soft keyboard after every touch.
	 */
	InputMethodManager inputMethodManager;


	//Intent Variables
	boolean isModify, isLoanModified;
	/**
	 * periodTypeId and loanPeriod start from the arguments but are reassigned: periodTypeId in
	 * initViews, loanPeriod when continue passes validation. The arguments keep the original
	 * values, which the yes handler compares against. inputId holds the "product_id" argument.
	 */
	int loanTypeId, periodTypeId, loanPeriod, inputId, quantity;
	double amount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs the global handler only when the current default is not already one, so
		// recreating the fragment does not replace it again.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
		}
		// Retaining the instance keeps the field values across configuration changes instead of
		// rebuilding them.
		setRetainInstance(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();

		//Get a Tracker; set user and screen name.
		mTracker = ((ApplicationController) getActivity().getApplication()).getDefaultTracker();
		// The analytics user id joins two stored preferences with " - "; missing preferences
		// become empty strings.
		mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));
		Log.d("FIBR", "Screen Name: Lend Money - Loan Period");
		mTracker.setScreenName("Lend Money - Loan Period");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_lend_money_e, container, false);
		setHasOptionsMenu(true);

		//Get Custom Font and the input method manager
		tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		//Get Application instance and progress dialog
		application = (ApplicationController) getActivity().getApplication();
		progressDialog = new ProgressDialog(getActivity());

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();
		db = new Database(getActivity());

		//Get Intent Values
		isModify = getArguments().getBoolean("is_modify");
		loanTypeId = getArguments().getInt("loan_type_id"); //Loan type id
		amount = getArguments().getDouble("amount");//Amount of loan
		isLoanModified = getArguments().getBoolean("is_loan_modified"); //Determines if the loan will have been modified
		periodTypeId = getArguments().getInt("period_type_id"); //Period type id
		loanPeriod = getArguments().getInt("loan_period"); //Loan period
		inputId = getArguments().getInt("product_id"); //Product Id
		quantity = getArguments().getInt("quantity"); //Quantity of product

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
		// Focusing the field while the keyboard stays hidden keeps the cursor visible, so only the
		// on-screen keypad edits it.
		period.requestFocus();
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
		switch (v.getId()) {
			case R.id.continue_layout:
				// Rules run top to bottom and each failure shows a popup and breaks out, so later
				// parseInt calls only see non-empty text. Period type 4 skips every check. Other
				// types must be nonzero; type 1 must be 14 to 180, type 2 at most 24, type 3 at
				// most 6. Example: type 3 with "7" shows the months message, while "6" passes.
				if(period.getText().toString().trim().isEmpty() && periodTypeId != 4) {
					StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
							getActivity().getResources().getString(R.string.please_enter_duration), true);
					break;
				} else if(periodTypeId != 4 && Integer.parseInt(period.getText().toString().trim()) == 0) {
					StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
							getActivity().getResources().getString(R.string.please_enter_valid_duration), true);
					break;
				} else if(periodTypeId == 1 && Integer.parseInt(period.getText().toString().trim()) < 14) {
					StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
							getActivity().getResources().getString(R.string.period_less_than_error_msg), true);
					break;
				} else if(periodTypeId == 1 && Integer.parseInt(period.getText().toString().trim()) > 180) {
					StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
							getActivity().getResources().getString(R.string.days_exceeded), true);
					break;
				} else if(periodTypeId == 2 && Integer.parseInt(period.getText().toString().trim()) > 24) {
					StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
							getActivity().getResources().getString(R.string.weeks_exceeded), true);
					break;
				} else if(periodTypeId == 3 && Integer.parseInt(period.getText().toString().trim()) > 6) {
					StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
							getActivity().getResources().getString(R.string.months_exceeded), true);
					break;
				}

				// Stored before the dialog opens because showConfirmationDialog and its yes
				// handler read loanPeriod; type 4 always records 0.
				loanPeriod = periodTypeId == 4 ? 0 : Integer.parseInt(period.getText().toString().trim());
				showConfirmationDialog();
				break;

			// Each digit key forwards its character to addNumber, which places it at the cursor.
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

			// Backspace deletes through a synthetic key event rather than editing the text
			// directly.
			case R.id.back_space:
				removeNumber();
				break;
		}
	}

	/**
	 * Initializes all the views on this fragment
	 */
	public void initViews() {
		title = (TextView) rootView.findViewById(R.id.title);
		period = (EditText) rootView.findViewById(R.id.period);
		unit = (TextView) rootView.findViewById(R.id.unit);
		unit.setText("");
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
		continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);
		continueBtn = (RelativeLayout) rootView.findViewById(R.id.continue_btn);
		continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);
		backspace = (ImageView) rootView.findViewById(R.id.back_space);

		// Selectable text keeps the cursor usable for positioning even though all edits come from
		// the keypad.
		period.setTextIsSelectable(true);
		period.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Passing the event on lets taps still move the cursor, then any keyboard the
				// touch raised is hidden; returning true consumes the event.
				v.onTouchEvent(event);
				if (inputMethodManager != null)
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return true;
			}
		});

		// Period type 3 is loaded here whatever period_type_id was passed; its name labels the
		// unit and its id overwrites periodTypeId, so validation and the dialog use that type.
		db.open();
		PeriodType periodType = db.getPeriodType(3);
		db.close();

		unit.setText(periodType.getName());
		// A period of 0 is shown as an empty field so the user starts from blank.
		period.setText(loanPeriod == 0 ? "" : "" + loanPeriod);
		periodTypeId = periodType.getPeriodTypeId();

		period.setTypeface(tf);
		unit.setTypeface(tf);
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
		continueBtn.setOnClickListener(this);
		continueLayout.setOnClickListener(this);
	}

	/**
	 * Inserts a digit into a cursor position or appends
	 *
	 * @param number the digit to insert
	 */
	public void addNumber(String number) {
		// Example: text "12" with the cursor at 1 inserts "3" to give "132"; with the cursor at
		// the end (start 2 equals length 2) or no selection (-1), "3" is appended to give "123".
		int start = period.getSelectionStart();
		if (start >= 0 && start < period.getText().length()) {
			period.getEditableText().insert(start, number);
		} else {
			period.append(number);
		}
	}

	/**
	 * Removes the previous character
	 */
	public void removeNumber() {
		// Only a key-down is sent; the EditText handles it like a hardware backspace and removes
		// the character before the cursor.
		period.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	}

	/**
	 * Shows dialog to confirm duration
	 */
	public void showConfirmationDialog() {
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm, null);
		TextView question = (TextView) v.findViewById(R.id.question);
		TextView value = (TextView) v.findViewById(R.id.value);
		final FButton no = (FButton) v.findViewById(R.id.no_btn);
		FButton yes = (FButton) v.findViewById(R.id.yes_btn);
		no.setButtonColor(getResources().getColor(R.color.button_blue));
		no.setShadowColor(getResources().getColor(R.color.button_blue_));
		yes.setButtonColor(getResources().getColor(R.color.button_blue));
		yes.setShadowColor(getResources().getColor(R.color.button_blue_));

		Log.d("FIBR", "Lend Money: Period Type Id: " + periodTypeId);
		Log.d("FIBR", "Lend Money: Loan Period: " + loanPeriod);

		db.open();
		// Looks up the current periodTypeId, which initViews set, so the label matches the type
		// that was validated.
		PeriodType periodType = db.getPeriodType(periodTypeId);
		db.close();

		// Type 4 shows the type name alone; otherwise the period comes first, so loanPeriod 6
		// gives "6 " followed by the name. The line below adds, in parentheses, the payment date
		// computed from the type and period.
		String periodStr = periodTypeId == 4 ? periodType.getName() : loanPeriod + " " + periodType.getName();
		question.setText(getActivity().getResources().getString(R.string.is_payment_duration_correct));
		value.setText(periodStr + "\n(" + StaticUtils.getFormattedDateWithDayAndTimeString(StaticUtils.getPaymentDateFromPeriod(getActivity(), periodTypeId, loanPeriod), true, false) + ")");
		question.setTypeface(tf);
		value.setTypeface(tf);
		yes.setTypeface(tf);
		no.setTypeface(tf);

		final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
		dialog.setContentView(v);
		dialog.setCancelable(true);
		// The dialog fills the screen and sits at the bottom; being cancelable, back or an outside
		// tap closes it without sending anything.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();

		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the field makes the user re-enter the duration; loanPeriod keeps its
				// last value until the next successful continue.
				dialog.dismiss();
				period.setText("");
			}
		});

		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				//The loan is modified if period type or period differ from the passed arguments
				int passedPeriodTypeId = getArguments().getInt("period_type_id");
				int enteredPeriodTypeId = periodTypeId;
				int enteredLoanPeriod = loanPeriod;
				int passedLoanPeriod = getArguments().getInt("loan_period");

				// Example: arguments with period type 3 and period 4, confirmed with period 6,
				// give isPeriodChanged true. Combined with OR below, a loan already marked
				// modified stays modified.
				boolean isPeriodChanged = passedPeriodTypeId != enteredPeriodTypeId || enteredLoanPeriod != passedLoanPeriod;
				// The broadcast is limited to this app's package and asks for page 6, carrying
				// every passed value plus the confirmed period type and period.
				Intent broadcastIntent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
				broadcastIntent.setPackage(getActivity().getPackageName());
				broadcastIntent.putExtra("page", 6);
				broadcastIntent.putExtra("is_modify", isModify);
				broadcastIntent.putExtra("loan_type_id", loanTypeId);
				broadcastIntent.putExtra("amount", amount);
				broadcastIntent.putExtra("is_loan_modified", isLoanModified || isPeriodChanged);
				broadcastIntent.putExtra("period_type_id", periodTypeId);
				broadcastIntent.putExtra("loan_period", loanPeriod);
				broadcastIntent.putExtra("product_id", inputId);
				broadcastIntent.putExtra("quantity", quantity);
				getActivity().sendBroadcast(broadcastIntent);
			}
		});
	}

	/**
	 * Sets the unit label to the name of the given period type
	 */
	public void setUnit(int periodTypeId) {
		// Opens and closes the database around a single lookup, as initViews and the dialog do;
		// only the label changes, periodTypeId is left as it was.
		db.open();
		PeriodType periodType = db.getPeriodType(periodTypeId);
		db.close();
		unit.setText(periodType.getName());
	}
}

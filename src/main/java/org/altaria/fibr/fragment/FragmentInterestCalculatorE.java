/*
 * Collects a quantity through an on-screen digit pad instead of the soft keyboard. On continue it
 * sets the loan amount to the chosen input's unit price times that quantity and broadcasts the
 * loan values to load page 3. The loan values arrive in the fragment arguments and are kept in
 * fields. They are sent on with a new amount, quantity and modified flag. initViews wires every
 * pad view to onClick, which sends digits to addNumber, backspace to removeNumber, and continue to
 * validation and the broadcast. onResume and the field's touch listener both keep the soft
 * keyboard hidden.
 */
package org.altaria.fibr.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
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

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentInterestCalculatorE extends Fragment implements View.OnClickListener
{
    /* Intent data variables */
    boolean isModify;
    int loanTypeId;
    double amount;
    boolean isLoanModified;
    int periodTypeId;
    int loanPeriod;
    int inputId;
    int quantity;

    Tracker mTracker;
    View rootView;
    Typeface tf;
    ProgressDialog progressDialog;
    ApplicationController application;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    Database db;
    InputMethodManager inputMethodManager;
    Vibrator vibrator;

    TextView titleTxt;
    EditText quantityTxt;
    TextView one;
    TextView two;
    TextView three;
    TextView four;
    TextView five;
    TextView six;
    TextView seven;
    TextView eight;
    TextView nine;
    TextView zero;
    TextView continueTxt;
    RelativeLayout continueBtn;
    RelativeLayout continueLayout;
    ImageView backspace;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Because of setRetainInstance(true), this setup and the screen view below happen once
        // across configuration changes.
        super.onCreate(savedInstanceState);

        /* Setup global exception handler if not done before */
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));

        /* Retain instance of fragment */
        setRetainInstance(true);

        /* Initialising shared preference */
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        // Get tracker.
        mTracker = ((ApplicationController) getActivity().getApplication()).getDefaultTracker();

        /* Set unique user identifier */
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));

        // The screen view is tracked under this label, with the user id built from the saved name
        // and phone.
        Log.d("FIBR", "Screen Name: " + "Farmer Registration - Phone Number");
        // Set screen name.
        mTracker.setScreenName("Farmer Registration - Phone Number");

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        /* Setting layout for fragment */
        rootView = inflater.inflate(R.layout.fragment_lend_money_h, container, false);

        /* Tell the system that this fragment has a menu */
        setHasOptionsMenu(true);

        /* Getting the typeface to be used throughout the fragment */
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        /* Setting the input method manager */
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        /* Initialising variables */
        application = (ApplicationController) getActivity().getApplication();
        progressDialog = new ProgressDialog(getActivity());

        db = new Database(getActivity());
        // Looked up here alongside the other system services; the result may be null on devices
        // without a vibrator.
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        /* Getting data from previous fragment */
        isModify = getArguments().getBoolean("is_modify");
        loanTypeId = getArguments().getInt("loan_type_id");
        amount = getArguments().getDouble("amount");
        isLoanModified = getArguments().getBoolean("is_loan_modified");
        periodTypeId = getArguments().getInt("period_type_id");
        loanPeriod = getArguments().getInt("loan_period");
        // The "product_id" argument names the input whose unit price sets the amount on continue.
        inputId = getArguments().getInt("product_id");
        // The incoming quantity prefills the field and is the base for deciding whether the
        // quantity changed.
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

        /* Initialising all fragment views */
        initViews();

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Focus gives the field a cursor for addNumber to insert at. The window flag keeps the
        // soft keyboard from opening, since the pad is the only input.
        quantityTxt.requestFocus();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.zero:
                addNumber("0");
                break;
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
            case R.id.back_space:
                removeNumber();
                break;
            case R.id.continue_layout:
            case R.id.continue_btn:
                // Both an empty field and a value of 0 show the same "enter quantity" popup and
                // stop there. Digits beyond int range make Integer.parseInt throw a
                // NumberFormatException.
                if (quantityTxt.getText().toString().trim().isEmpty())
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.enter_quantity_here), true);
                else if (Integer.parseInt(quantityTxt.getText().toString().trim()) == 0)
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.enter_quantity_here), true);
                else
                {
                    // Compared with the "quantity" argument, e.g. argument 3 and entry 3 counts as
                    // unchanged.
                    boolean isSelectedQuantityChanged = Integer.parseInt(quantityTxt.getText().toString().trim()) != quantity;

                    // The local amount hides the field: unit price times quantity, e.g. price
                    // 250.0 times 4 gives 1000.0. db.open() returns the database object, so
                    // getInput is chained onto it.
                    double amount = db.open().getInput(inputId).getPrice() * Integer.parseInt(quantityTxt.getText().toString().trim());
                    db.close();

                    Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
                    intent.setPackage(getActivity().getPackageName());
                    // Page 3 is loaded next; setPackage above keeps the broadcast inside this app.
                    intent.putExtra("page", 3);
                    intent.putExtra("is_modify", isModify);
                    intent.putExtra("loan_type_id", loanTypeId);
                    intent.putExtra("amount", amount);
                    // Once the loan is marked modified it stays so; otherwise it is set only by a
                    // new quantity.
                    intent.putExtra("is_loan_modified", isLoanModified || isSelectedQuantityChanged);
                    intent.putExtra("period_type_id", periodTypeId);
                    intent.putExtra("loan_period", loanPeriod);
                    intent.putExtra("product_id", inputId);
                    // The entered quantity replaces the incoming one, so a return to this screen
                    // prefills the new value.
                    intent.putExtra("quantity", Integer.parseInt(quantityTxt.getText().toString().trim()));
                    getActivity().sendBroadcast(intent);
                }
                break;
            default:
                break;
        }
    }

    /* Method to initialize views */
    public void initViews()
    {
        titleTxt = (TextView) rootView.findViewById(R.id.title);
        quantityTxt = (EditText) rootView.findViewById(R.id.quantity);
        // Keeps the text selectable, so the field has a cursor position for addNumber.
        quantityTxt.setTextIsSelectable(true);
        quantityTxt.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The event goes to the view first so a tap still moves the cursor; the keyboard
                // is then hidden, and returning true consumes the event.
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
        continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);
        continueBtn = (RelativeLayout) rootView.findViewById(R.id.continue_btn);
        continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);
        backspace = (ImageView) rootView.findViewById(R.id.back_space);

        // A quantity of 0, which is also the default when the argument is absent, is shown as an
        // empty field.
        quantityTxt.setText(quantity == 0 ? "" : quantity + "");
        quantityTxt.requestFocus();

        titleTxt.setTypeface(tf);
        quantityTxt.setTypeface(tf);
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

        // Every pad view shares this fragment as listener; onClick tells them apart by view id.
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

    /* Method to add number */
    public void addNumber(String number)
    {
        // Inserts at the cursor when it lies inside the text and appends otherwise. This also
        // covers a missing cursor (-1) or one at the end. For example, "15" with the cursor at 1
        // and digit 2 gives "125"; with the cursor at 2 it gives "152".
        int cursorPosition = quantityTxt.getSelectionStart();
        if (cursorPosition >= 0 && cursorPosition < quantityTxt.getText().length())
            quantityTxt.getEditableText().insert(cursorPosition, number);
        else
            quantityTxt.append(number);

    }

    /* Method to remove number */
    public void removeNumber()
    {
        // Sends a delete key-down to the field, so it removes the character before the cursor, as
        // a keyboard backspace would.
        quantityTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }
}

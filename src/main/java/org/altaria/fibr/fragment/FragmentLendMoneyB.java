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

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Fragment for How Much Money Do You Need?
 */
public class FragmentLendMoneyB extends Fragment implements
        View.OnClickListener {

    //Initialize the variable
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    ProgressDialog progressDialog;
    ApplicationController application;
    InputMethodManager inputMethodManager;

    //Initialize the UpdateFarmerIdsBroadcastReceiver for update the farmer id in fragment
    UpdateFarmerIdsBroadcastReceiver updateFarmerIdsBroadcastReceiver;

    //Initialize the local and server loan id
    int localLoanId, serverLoanId;

    //Initialize the loan is modified after from preview,the variable for checking
    //the details are modified or not
    boolean isLoanModified;

    //Initialize the local and server farmer id
    int localFarmerId, serverFarmerId;

    //Initialize the loan type id
    int loanTypeId;

    //Initialize the amount
    double amount;

    //Initialize the purpose of money
    String purposeOfMoney;

    //Initialize the period type id
    int periodTypeId;

    //Initialize the loan period
    int loanPeriod;

    //Initialize the selected products
    String products;

    //Initialize the voice signature
    String voiceSignature;

    // Obtain the shared Tracker instance.
    Tracker mTracker;

    TextView howMuchMoney, currencyTxt;

    EditText amountTxt;

    //Initialize the number key
    TextView one, two, three, four, five, six, seven, eight, nine, zero, dot;

    //Initialize the previous and continue self name text view
    TextView previousTxt, continueTxt;

    //Initialize the previous and continue layout
    RelativeLayout previousLayout, continueLayout, dotLayout;

    //Initialize the back space layout
    ImageView backspace;

    //Initialize the root view
    View rootView;

    Typeface tf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Uncaught exception handler is used for when FIBR app get crashed
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            // Setup handler for uncaught exceptions.
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        //Retaining fragment across Activity,using setRetainInstance(true)
        setRetainInstance(true);

        //Load the default shared preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        //Obtain the google analytics
        // Obtain the shared Tracker instance.
        ApplicationController application = (ApplicationController) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        //Load PC name and PC Phone number from shared preference
        String pcName = prefs.getString("pc_name", "");
        //Load PC Phone number from shared preference
        String pcPhoneNumber = prefs.getString("pc_phone", "");
        //Send the UID for the google analytics
        mTracker.set("&uid", pcName + " - " + pcPhoneNumber);

        //Send the screen name to the google analytics
        Log.d("FIBR", "Screen Name: Lend Money - Loan Amount");
        mTracker.setScreenName("Lend Money - Loan Amount");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //Root view and inflating the layout or resource from  custom class
        rootView = inflater.inflate(R.layout.fragment_lend_money_b, container, false);

        //Enable the option menu
        setHasOptionsMenu(true);

        //Create the instance for typeface class
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        //Get the input method manager
        inputMethodManager = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

        //Initialize the application controller
        application = (ApplicationController) getActivity().getApplication();

        //Initialize the progress dialog
        progressDialog = new ProgressDialog(getActivity());

        //Initialize the UpdateFarmerIdsBroadcastReceiver for update the farmer id in fragment
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
        updateFarmerIdsBroadcastReceiver = new UpdateFarmerIdsBroadcastReceiver();

        //Initialize the local and server loan id
        localLoanId = getArguments().getInt("local_loan_id");
        serverLoanId = getArguments().getInt("server_loan_id");

        //Initialize the local and server farmer id
        localFarmerId = getArguments().getInt("local_farmer_id");
        serverFarmerId = getArguments().getInt("server_farmer_id");

        //Initialize the loan type id
        loanTypeId = getArguments().getInt("loan_type_id");

        //Initialize the amount
        amount = getArguments().getDouble("amount");

        isLoanModified = getArguments().getBoolean("is_loan_modified");

        purposeOfMoney = getArguments().getString("purpose_of_money");
        //Initialize the loan period and period type id
        loanPeriod  = getArguments().getInt("loan_period");
        periodTypeId = getArguments().getInt("period_type_id");
        //Initialize the products to lend money
        products  = getArguments().getString("products");
        //Initialize the voice signature
        voiceSignature = getArguments().getString("voice_signature");

        //Log the intent values,for checking the corresponding value is getting here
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

        //Call the initViews method init the views
        initViews();

        //returned inflater object is passed using rootView
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Request the focus for the amount edit text
        amountTxt.requestFocus();

        //Disable the soft input for EditText
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Register for UpdateFarmerIdsBroadcastReceiver Broadcast Receiver
        getActivity().registerReceiver(
                updateFarmerIdsBroadcastReceiver,
                new IntentFilter("org.altaria.fibr.UPDATE_FARMER_IDS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onPause() {
        //Unregister the UpdateFarmerIdsBroadcastReceiver when onPause executes
        getActivity().unregisterReceiver(updateFarmerIdsBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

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

            case R.id.back_space:
                removeNumber();
                break;

            case R.id.dot_layout:
                addNumber(".");
                break;

            case R.id.previous_layout:
                moveToPreviousScreen();
                break;

            case R.id.continue_layout:
                /*if consumer amount is empty means then
                * Showing the notification pop up message 'Please Enter Amount'*/
                if (amountTxt.getText().toString().trim().isEmpty()) {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                            getActivity().getResources().getString(R.string.please_enter_amount), true);
                }
                /*new consumer amount value is equal to 0 means then
                * Showing the notification pop up message 'Please Enter Valid Amount'*/
                else if (parseAmount(amountTxt.getText().toString().trim()) == 0) {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                            getActivity().getResources().getString(
                                    R.string.please_enter_valid_amount), true);
                }
                /*new consumer amount value is greater than 1000 (max loan amount) means then
                * Showing the notification pop up message for the exceeded loan amount*/
                else if (Double.parseDouble(amountTxt.getText().toString().trim()) > 1000) {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                            getActivity().getResources().getString(
                                    R.string.loan_amount_exceed), true);
                } else {
                    moveToNextScreen();
                }
                break;
        }
    }

    //Initialize the views for FragmentLendMoneyB layout
    public void initViews() {

        howMuchMoney = (TextView) rootView.findViewById(R.id.how_much_money);
        currencyTxt = (TextView) rootView.findViewById(R.id.currency);
        amountTxt = (EditText) rootView.findViewById(R.id.amount);

        amountTxt.setTextIsSelectable(true);

        amountTxt.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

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


        previousTxt = (TextView) rootView.findViewById(R.id.previous_txt);
        continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);

        previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);
        continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);
        dotLayout = (RelativeLayout) rootView.findViewById(R.id.dot_layout);
        dotLayout.setVisibility(View.VISIBLE);

        backspace = (ImageView) rootView.findViewById(R.id.back_space);

        amountTxt.setText(amount == 0 ? "" : amount + "");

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
        previousTxt.setTypeface(tf, Typeface.BOLD);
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
        previousLayout.setOnClickListener(this);
        continueLayout.setOnClickListener(this);

        //Hide the previous option when coming from the preview
        if(getArguments().getBoolean("from_preview")) {
            previousLayout.setVisibility(View.GONE);
        } else {
            previousLayout.setVisibility(View.VISIBLE);
        }
    }

    //Move to previous screen
    public void moveToPreviousScreen() {

        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("page", 1);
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

    //Move to next screen
    public void moveToNextScreen() {

        double amount = amountTxt.getText().toString().trim().isEmpty() ?
                0 : Double.parseDouble(amountTxt.getText().toString());
        boolean isLoanModified = amount != this.amount;

        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        intent.setPackage(getActivity().getPackageName());

        if(getArguments().getBoolean("from_preview")) {
            intent.putExtra("page", 6);
            intent.putExtra("from_preview", getArguments().getBoolean("from_preview"));
        } else {
            intent.putExtra("page", 3);
        }

        intent.putExtra("local_loan_id", localLoanId);
        intent.putExtra("server_loan_id", serverLoanId);
        intent.putExtra("local_farmer_id", localFarmerId);
        intent.putExtra("server_farmer_id", serverFarmerId);
        intent.putExtra("loan_type_id", loanTypeId);
        intent.putExtra("amount", amount);
        intent.putExtra("is_loan_modified", this.isLoanModified || isLoanModified);
        intent.putExtra("purpose_of_money", purposeOfMoney);
        intent.putExtra("period_type_id", periodTypeId);
        intent.putExtra("loan_period", loanPeriod);
        intent.putExtra("products", products);
        intent.putExtra("voice_signature", voiceSignature);
        getActivity().sendBroadcast(intent);
    }

    /*adds the number to the edit text when the user touch particular
    * number*/
    public void addNumber(String number) {

        int cursorPosition = amountTxt.getSelectionStart();

        if (cursorPosition >= 0 && cursorPosition < amountTxt.getText().length()) {
            amountTxt.getEditableText().insert(cursorPosition, number);
        } else {
            amountTxt.append(number);
        }
    }

    //Parse the entered amount, treating a malformed amount as 0
    private double parseAmount(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    //Remove the number in the edit text
    public void removeNumber() {
        amountTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    //The broadcast receiver for getting the value from receiver
    private class UpdateFarmerIdsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            //Update the farmer ids
            if (localFarmerId == intent.getIntExtra("local_farmer_id", 0)) {
                localFarmerId = intent.getIntExtra("local_farmer_id", 0);
                serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
            }
        }
    }
}

/*
 * Collects a loan repayment amount from an on-screen numeric keypad and hands it on by broadcast.
 * onCreateView reads the farmer and loan ids, payment flags and any prefilled amount from the
 * fragment arguments, then builds the keypad in initViews and shows a verification dialog. Keypad
 * clicks go through onClick to addNumber or removeNumber. Continue runs isValidated, which caps
 * the amount with getRequiredAmount (read from the database), before moveToNextScreen broadcasts
 * page 3. Previous broadcasts page 1. Both broadcasts carry the same extra keys the fragment read,
 * so the receiver and this fragment must agree on those names.
 */
package org.altaria.fibr.fragment;

import android.app.Dialog;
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

import java.util.ArrayList;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.model.Repayment;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * The fragment is its own click listener for every keypad key and for the Previous and Continue
 * areas, so one switch in onClick handles all input.
 */
public class FragmentLoanRepaymentB extends Fragment implements View.OnClickListener{

    Vibrator vibrator;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    View rootView;

    ApplicationController application;
    InputMethodManager inputMethodManager;
    Database db;
    Tracker mTracker;



    // layouts
    RelativeLayout previousLayout, continueLayout,  dotLayout;

    // text views
    TextView howMuchMoney, currencyTxt, previousTxt, continueTxt;
    TextView one, two, three, four, five, six, seven, eight, nine, dot, zero;
    EditText amountTxt;
    ImageView backspace;

    // Fonts
    Typeface tf;

    // Variables & Values
    int localFarmerId, serverFarmerId, localLoanId, serverLoanId, isKind;
    /**
     * When isFullPayment is true, isValidated skips the check that the entered amount is no more
     * than the amount still owed; isPartPayment is only passed through to the broadcasts.
     */
    boolean isPartPayment, isFullPayment;

    /**
     * Holds the prefilled amount from the arguments, which defaults to 0.0 when absent. A value of
     * 0 leaves the field empty instead of showing "0.0". moveToPreviousScreen sends this original
     * value back, not the typed text.
     */
    double amount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instanceof check installs GlobalExceptionHandler only when it is not already the
        // default, so a recreated fragment does not replace an existing handler with a new one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)){
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // retain fragment
        setRetainInstance(true);

        // Get Preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        // Analytics
        // Get tracker.
        mTracker = ((ApplicationController) getActivity().getApplication()).getDefaultTracker();
        // set user id
        mTracker.set("&uid", prefs.getString("pc_name", "")+" - "+prefs.getString("pc_phone", ""));

        // screen view hit
        Log.d("FIBR", "Screen Name: Loan Repayment - Payment Amount");
        // setRetainInstance(true) keeps this instance across configuration changes, so onCreate
        // and this screen-view hit run once per fragment instance, not on each rotation.
        mTracker.setScreenName("Loan Repayment - Payment Amount");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_loan_repayment_b, container, false);
        setHasOptionsMenu(true);

        // tf must be loaded before initViews and showPaymentVerificationDialog, since both apply
        // it to their views.
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        application = (ApplicationController) getActivity().getApplication();
        progressDialog = new ProgressDialog(getActivity());

        // Get Preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        // Database
        db = new Database(getActivity());

        // services
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // getArguments() must be non-null here. Missing int keys read as 0, and a server id of 0
        // makes getRequiredAmount look the record up by its local id instead.
        localFarmerId = getArguments().getInt("local_farmer_id");
        serverFarmerId = getArguments().getInt("server_farmer_id");

        localLoanId = getArguments().getInt("local_loan_id");
        serverLoanId = getArguments().getInt("server_loan_id");

        isPartPayment = getArguments().getBoolean("is_part_payment");
        isFullPayment = getArguments().getBoolean("is_full_payment");

        isKind = getArguments().getInt("is_kind");

        amount = getArguments().getDouble("amount");

        Log.d("FIBR", "Intent Local Farmer Id: "+localFarmerId);
        Log.d("FIBR", "Intent Server Farmer Id: "+serverFarmerId);
        Log.d("FIBR", "Intent Local Loan Id: "+localLoanId);
        Log.d("FIBR", "Intent Server Loan Id: "+serverLoanId);
        Log.d("FIBR", "Intent Is Part Payment: "+isPartPayment);
        Log.d("FIBR", "Intent Is Full Payment: "+isFullPayment);
        Log.d("FIBR", "Intent Is Kind: "+isKind);
        Log.d("FIBR", "Intent Amount: "+amount);
        Log.d("FIBR", "--------------------------------------------------");

        // initViews must run after the arguments are read, because it prefills the amount field
        // from amount.
        initViews();

        // The dialog is shown on every view creation, which for a retained fragment includes each
        // time the view is rebuilt.
        showPaymentVerificationDialog();

        return rootView;
    }

    /*************************************************************************************
     ************************** fragment lifecycle ***************************************
     *************************************************************************************/
    @Override
    public void onResume() {
        super.onResume();

        // Focus the amount field and keep the soft keyboard hidden
        amountTxt.requestFocus();
        // With SOFT_INPUT_STATE_ALWAYS_HIDDEN the system keyboard stays away, so digits can only
        // come from the on-screen keypad.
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

    /*************************************************************************************
     ************************** Listeners ************************************************
     *************************************************************************************/
    // on view click listener
    @Override
    public void onClick(View v) {
        // The "." key is wired through dot_layout, not the dot TextView, so the whole cell is the
        // click target.
        switch (v.getId()){
            case R.id.one:                addNumber("1");                 break;
            case R.id.two:                addNumber("2");                 break;
            case R.id.three:              addNumber("3");                 break;
            case R.id.four:               addNumber("4");                 break;
            case R.id.five:               addNumber("5");                 break;
            case R.id.six:                addNumber("6");                 break;
            case R.id.seven:              addNumber("7");                 break;
            case R.id.eight:              addNumber("8");                 break;
            case R.id.nine:               addNumber("9");                 break;
            case R.id.zero:               addNumber("0");                 break;
            case R.id.dot_layout:         addNumber(".");                 break;
            case R.id.previous_layout:    moveToPreviousScreen();         break;
            // Navigation happens only when validation passes; on failure isValidated has already
            // shown its own popup and the screen stays put.
            case R.id.continue_layout:    if(isValidated())  moveToNextScreen(); break;
            case R.id.back_space:         removeNumber();                 break;
        }
    }

    /*************************************************************************************
     ************************** Methods ************************************************
     *************************************************************************************/
    public void initViews(){
        // Views
        howMuchMoney = (TextView) rootView.findViewById(R.id.how_much_money);
        currencyTxt = (TextView) rootView.findViewById(R.id.currency);
        amountTxt = (EditText) rootView.findViewById(R.id.amount);
        // Making the text selectable lets the user place the cursor by touch, which addNumber then
        // uses as the insertion point.
        amountTxt.setTextIsSelectable(true);

        // make sure the soft keyboard doesn't show if area is touched
        amountTxt.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Let the EditText get the touch event to get the focus
                v.onTouchEvent(event);
                // Hide the Softkeyboard if it is showing
                if(inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Returning true consumes the touch after it was forwarded to onTouchEvent by
                // hand, so the default handling does not run a second time and reopen the
                // keyboard.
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
        // Showing the dot cell allows decimal amounts. addNumber does not limit the number of
        // dots; isValidated rejects malformed text later.
        dotLayout.setVisibility(View.VISIBLE);

        backspace = (ImageView) rootView.findViewById(R.id.back_space);

        // values
        amountTxt.setText(amount==0? "" : ""+amount);

        // Fonts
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

        // listeners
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

    }

    /**
     * Inserts at the cursor when it sits inside the text, otherwise appends. For example, with
     * "125" and the cursor at 1, pressing "0" gives "1025". A cursor at the end (pos equal to
     * length) or no selection (-1) falls to append. There is no length limit here.
     */
    public void addNumber(String number){

        int pos = amountTxt.getSelectionStart();
        if (pos >= 0 && pos < amountTxt.getText().length()) {
            amountTxt.getEditableText().insert(pos, number);
        }else{
            amountTxt.append(number);
        }
    }

    public void removeNumber(){
        // Only a DEL key-down is dispatched, which makes the EditText delete as a hardware
        // backspace would, removing the character before the cursor or the selected text; on empty
        // text nothing changes.
        amountTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each showing a popup and
     * returning false: empty text, text that does not parse, a value of zero, and then (unless
     * isFullPayment) a value above the amount still owed. For example, "0.0" parses but fails the
     * zero check.
     */
    public boolean isValidated(){

        if(amountTxt.getText().toString().trim().isEmpty()){
            StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.please_enter_amount), true);
            return false;
        }

        // reject input that is not a number, e.g. a lone "." or several dots
        try {
            Double.parseDouble(amountTxt.getText().toString().trim());
        } catch (NumberFormatException e) {
            StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.please_enter_valid_amount), true);
            return false;
        }

        if(Double.parseDouble(amountTxt.getText().toString().trim())==0){
            StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.please_enter_valid_amount), true);
            return false;
        }else{
            // verify whether amount entered is more than the amount required
            if(!isFullPayment && Double.parseDouble(amountTxt.getText().toString()) > getRequiredAmount()) {
                String insufficientFunds = getActivity().getResources().getString(R.string.amount_exceed) +"\n"+ getActivity().getResources().getString(R.string.amount_required_should_not_be_more_than) +
                        " GHC " + getRequiredAmount();

                StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), insufficientFunds, true);
                return false;
            }else{
                return true;
            }
        }

    }

    /**
     * Returns what is still owed on the loan: principal plus cumulative interest minus the total
     * of its recorded repayments. The result can be negative if repayments exceed that sum.
     */
    public double getRequiredAmount(){

        db.open();

        Loan loan = null;

        // farmer
        if(serverFarmerId==0){
            db.getLocalFarmer(localFarmerId);
        }else{
            db.getServerFarmer(serverFarmerId);
        }

        // loan
        if(serverLoanId==0){
            // A server loan id of 0 means the loan is looked up by its local id; otherwise the
            // server id is used.
            loan = db.getLocalLoan(localLoanId);
        }else{
            loan = db.getServerLoan(serverLoanId);
        }

        // Repayments are looked up as the loan was: by its local id while it has no server id.
        ArrayList<Repayment> paidRepayments = db.getRepayments(localLoanId, serverLoanId, serverFarmerId);

        // The database is closed here; the loan and repayment list are already in memory, so the
        // final arithmetic needs no open connection.
        db.close();

        // return amount due from farmer
        return loan.getPrincipal()+loan.getCummulativeInterest() - StaticUtils.getLoanAmountPaid(paidRepayments);
    }

    /**
     * Shows a full-screen dialog anchored to the bottom that asks the user to verify the amount,
     * while the device vibrates for 400 ms.
     */
    public void showPaymentVerificationDialog(){

        // Inflate view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_verify_payment, null);

        // Views
        TextView msgView = (TextView) view.findViewById(R.id.msg);
        FButton okBtn = (FButton) view.findViewById(R.id.ok_btn);

        // vibrate
        vibrator.vibrate(400);

        // Button colors
        okBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        okBtn.setShadowColor(getResources().getColor(R.color.button_blue_));


        // Fonts
        msgView.setTypeface(tf);
        okBtn.setTypeface(tf, Typeface.BOLD);

        // Set Text
        msgView.setText(getActivity().getResources().getString(R.string.verify_amount));

        // Initialize Dialog
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
        dialog.setContentView(view);
        // Being cancelable, the dialog can also be closed by back or an outside touch without the
        // OK handler running; the vibration then just runs out its 400 ms.
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        // On Click Listeners
        // OK button closes the dialog and stops vibrating
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // Cancelling the vibrator stops any vibration still running when OK is pressed
                // before the 400 ms end.
                vibrator.cancel();
            }
        });

    }

    /**
     * Asks for page 1 by broadcast and sends back the arguments this fragment received unchanged,
     * so any amount typed here is discarded.
     */
    public void moveToPreviousScreen(){
        Intent i = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        // setPackage limits delivery of the broadcast to receivers in this app's own package.
        i.setPackage(getActivity().getPackageName());
        i.putExtra("page", 1);

        i.putExtra("local_farmer_id", localFarmerId);
        i.putExtra("server_farmer_id", serverFarmerId);


        i.putExtra("local_loan_id", localLoanId);
        i.putExtra("server_loan_id", serverLoanId);

        i.putExtra("is_part_payment", isPartPayment);
        i.putExtra("is_full_payment", isFullPayment);

        i.putExtra("is_kind", isKind);
        i.putExtra("amount", amount);

        getActivity().sendBroadcast(i);
    }

    /**
     * Forwards the typed amount to page 3 with the same ids and flags. The empty-text fallback to
     * 0 is a guard only, since onClick calls this after isValidated has rejected empty or
     * unparseable text.
     */
    public void moveToNextScreen(){

        Double amountValue = amountTxt.getText().toString().trim().isEmpty() ? 0 : Double.parseDouble(amountTxt.getText().toString());

        Intent i = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        i.setPackage(getActivity().getPackageName());
        i.putExtra("page", 3);

        i.putExtra("local_farmer_id", localFarmerId);
        i.putExtra("server_farmer_id", serverFarmerId);

        i.putExtra("local_loan_id", localLoanId);
        i.putExtra("server_loan_id", serverLoanId);

        i.putExtra("is_part_payment", isPartPayment);
        i.putExtra("is_full_payment", isFullPayment);

        i.putExtra("is_kind", isKind);
        i.putExtra("amount", amountValue);

        getActivity().sendBroadcast(i);

    }

}

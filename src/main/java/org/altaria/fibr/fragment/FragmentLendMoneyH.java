/*
 * Shows a keypad screen where the user types the requested quantity for one product in a loan's
 * product list, then passes the edited loan state on by broadcast. onCreateView reads the loan
 * state from the fragment arguments, parses the products JSON into a list and picks the entry at
 * position for editing. Digit buttons write into the quantity field while the soft keyboard stays
 * hidden. Continue rejects an empty or zero entry and, for loan type 4, a quantity above the stock
 * held in the database; it then stores the quantity in that entry, re-serializes the list and asks
 * for page 7. Previous sends the same request without the edit, and a receiver registered while
 * resumed keeps the server farmer id current.
 */
package org.altaria.fibr.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Input;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentLendMoneyH extends Fragment implements View.OnClickListener{

    /**
     * Loan state read from the arguments in onCreateView and forwarded in both navigation
     * broadcasts; serverFarmerId can change in between through the receiver, and position indexes
     * the products list.
     */
    int loanTypeId, periodTypeId, loanPeriod, position, localLoanId, serverLoanId, localFarmerId, serverFarmerId;
    double amount;
    boolean isLoanModified;
    /**
     * products is the JSON array of Input entries; moveToNextScreen overwrites it with the edited
     * list before forwarding it.
     */
    String purposeOfMoney, products, voiceSignature;

    View rootView;
    Typeface tf;
    RelativeLayout previousLayout, continueLayout;
    EditText quantityTxt;
    TextView titleTxt, one, two, three, four, five, six, seven, eight, nine, zero, previousTxt, continueTxt;
    ImageView backspace;

    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    Vibrator vibrator;
    ProgressDialog progressDialog;
    Database db;
    ApplicationController application;
    InputMethodManager inputMethodManager;
    Input input;
    Tracker mTracker;

    /**
     * inputs is parsed from products, and input is the element at position, so changes made
     * through input are also seen in the list.
     */
    ArrayList<Input> inputs;

    /**
     * Registered in onResume and unregistered in onPause, so id updates arrive only while this
     * screen is resumed.
     */
    UpdateFarmerIdsBroadcastReceiver updateFarmerIdsBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //Unhandled Exception Handler
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)){
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // Retained instances keep their fields across configuration changes, but onCreateView
        // still reloads every value from the arguments.
        setRetainInstance(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        /**
         * Google Analytics Setup
         */
        ApplicationController application = (ApplicationController) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        // The user id joins two preference strings; when either is missing, its empty default
        // still leaves the " - " separator.
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));
        Log.d("FIBR", "Screen Name: Farmer Registration - Phone Number");
        mTracker.setScreenName("Farmer Registration - Phone Number");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_lend_money_h, container, false);
        setHasOptionsMenu(true);

        //Initialize class variables
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        application = (ApplicationController) getActivity().getApplication();
        progressDialog = new ProgressDialog(getActivity());
        db = new Database(getActivity());
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        /**
         * Update Farmer Ids Broadcast Receiver
         */
        updateFarmerIdsBroadcastReceiver = new UpdateFarmerIdsBroadcastReceiver();

        // getArguments() must be non-null here; a missing int or double key reads as 0, a missing
        // boolean as false and a missing string as null.
        localLoanId = getArguments().getInt("local_loan_id");
        serverLoanId = getArguments().getInt("server_loan_id");
        localFarmerId = getArguments().getInt("local_farmer_id");
        serverFarmerId = getArguments().getInt("server_farmer_id");
        loanTypeId = getArguments().getInt("loan_type_id");
        position = getArguments().getInt("position");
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
        Log.d("FIBR", "Intent Position: " + position);
        Log.d("FIBR", "Intent Amount: " + amount);
        Log.d("FIBR", "Intent Is Loan Modified: " + isLoanModified);
        Log.d("FIBR", "Intent Purpose of Money: " + purposeOfMoney);
        Log.d("FIBR", "Intent Period Type Id: " + periodTypeId);
        Log.d("FIBR", "Intent Loan Period: " + loanPeriod);
        Log.d("FIBR", "Intent Products: " + products);
        Log.d("FIBR", "Intent Voice Signature: " + voiceSignature);
        Log.d("FIBR", "--------------------------------------------------");

        //JSON Array -> List<Input>
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Input>>(){}.getType();
        // products must be a JSON array with an element at position, or the next line cannot pick
        // the entry to edit.
        inputs = gson.fromJson(products, listType);
        input = inputs.get(position);

        initViews();

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Focus puts the caret in the quantity field so addNumber can insert at it, while the
        // window mode keeps the system keyboard hidden because the on-screen keypad replaces it.
        quantityTxt.requestFocus();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Passing C2D_MESSAGE as broadcastPermission means only senders holding that permission
        // can deliver this action to the receiver.
        getActivity().registerReceiver(updateFarmerIdsBroadcastReceiver, new IntentFilter("org.altaria.fibr.UPDATE_FARMER_IDS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onPause(){
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws, so both calls must stay in these two callbacks.
        getActivity().unregisterReceiver(updateFarmerIdsBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.previous_layout:
                moveToPreviousScreen();
                break;
            case R.id.continue_layout:

                // The database stays open for every outcome of this branch and is closed after it,
                // whichever popup or navigation happened.
                db.open();

                // An empty entry and an entry that parses to zero, such as "00", both show the
                // same prompt and leave the user on this screen.
                if (quantityTxt.getText().toString().trim().isEmpty()) {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                            getActivity().getResources().getString(R.string.enter_quantity_here), true);
                } else if (Integer.parseInt(quantityTxt.getText().toString().trim()) == 0) {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                            getActivity().getResources().getString(R.string.enter_quantity_here), true);
                } else {
                    /**
                     * Validating Quantity Requested
                     */
                    if (loanTypeId == 4) {

                        //Checking if quantity is greater than available stock
                        if (Integer.parseInt(quantityTxt.getText().toString().trim()) > db.getInput(input.getInputId()).getCurrentStock()) {
                            StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                                    getActivity().getResources().getString(R.string.quantity_exceeds), true);
                        } else {
                            moveToNextScreen();
                        }

                    } else {
                        moveToNextScreen();
                    }
                }

                db.close();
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
            case R.id.zero:
                addNumber("0");
                break;
            case R.id.back_space:
                removeNumber();
                break;

            default:
                break;
        }
    }

    public void initViews(){

        titleTxt = (TextView) rootView.findViewById(R.id.title);
        quantityTxt = (EditText) rootView.findViewById(R.id.quantity);
        // Keeping the text selectable lets the caret and selection move even though no keyboard is
        // shown.
        quantityTxt.setTextIsSelectable(true);
        // The touch is passed to the view first so the caret still moves, then the keyboard is
        // hidden; returning true consumes the event so no other handler opens the keyboard.
        quantityTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                view.onTouchEvent(motionEvent);

                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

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
        previousTxt = (TextView) rootView.findViewById(R.id.previous_txt);
        continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);
        previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);
        continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);
        backspace = (ImageView) rootView.findViewById(R.id.back_space);

        // A stored quantity of 0 shows as a blank field, so the user starts empty; a stored 5
        // shows as "5".
        quantityTxt.setText(((input.getQuantityRequested() == 0)? "" : ("" + input.getQuantityRequested())));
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
        previousTxt.setTypeface(tf, Typeface.BOLD);
        continueTxt.setTypeface(tf, Typeface.BOLD);

        // Every keypad key and both navigation layouts send their clicks to this fragment's
        // onClick, which dispatches on the view id.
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
        previousLayout.setOnClickListener(this);
        continueLayout.setOnClickListener(this);
    }

    /**
     * This method handles backward navigation in this screen
     */
    public void moveToPreviousScreen(){

        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        intent.setPackage(getActivity().getPackageName());

        // from_preview is added only when true; when false it is left out, and a reader falls back
        // to its default.
        if (getArguments().getBoolean("from_preview"))
            intent.putExtra("from_preview", getArguments().getBoolean("from_preview"));

        // The products JSON goes out exactly as received, so any quantity typed on this screen is
        // not carried back, and position is not included in this direction.
        intent.putExtra("page", 7);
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

    /**
     * This method handles forward navigation in this screen
     */
    public void moveToNextScreen(){

        // setQuantityRequested reports through its boolean result; on false a dialog shows the
        // Input's current stock, nothing is broadcast and the user stays on this screen.
        if (!input.setQuantityRequested(Integer.parseInt(quantityTxt.getText().toString().trim()))) {

            AlertDialog.Builder builder;

            // The Material alert theme is only requested on Lollipop and later, where it exists;
            // older versions use the default dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(getContext());

            builder.setTitle("Insufficient stock!")
                    .setMessage("You do not have enough " + input.getName() + " in stock.\n" + "You cannot sell more than " + input.getCurrentStock())
                    .setPositiveButton("Go back", new DialogInterface.OnClickListener() {
                        // The listener is empty, so the button only closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        } else {
            // Writing the edited Input back at position and re-serializing the whole list is how
            // the new quantity reaches the next screen inside products.
            inputs.set(position, input);
            products = new Gson().toJson(inputs);

            Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
            intent.setPackage(getActivity().getPackageName());
            intent.putExtra("page", 7);

            if (getArguments().getBoolean("from_preview"))
                intent.putExtra("from_preview", getArguments().getBoolean("from_preview"));

            intent.putExtra("local_loan_id", localLoanId);
            intent.putExtra("server_loan_id", serverLoanId);
            intent.putExtra("local_farmer_id", localFarmerId);
            intent.putExtra("server_farmer_id", serverFarmerId);
            intent.putExtra("loan_type_id", loanTypeId);
            // Unlike the backward request, this one carries position, so the receiver knows which
            // product entry was edited.
            intent.putExtra("position", position);
            intent.putExtra("amount", amount);
            intent.putExtra("is_loan_modified", isLoanModified);
            intent.putExtra("purpose_of_money", purposeOfMoney);
            intent.putExtra("period_type_id", periodTypeId);
            intent.putExtra("loan_period", loanPeriod);
            intent.putExtra("products", products);
            intent.putExtra("voice_signature", voiceSignature);

            getActivity().sendBroadcast(intent);
        }
    }

    public void addNumber(String number){
        // getSelectionStart() returns -1 when there is no caret; that case and a caret at the end
        // both append. Otherwise the digit goes in at the caret: text "15" with the caret at 1,
        // pressing 2, gives "125".
        int start = quantityTxt.getSelectionStart();

        if ((start < 0) || (start >= quantityTxt.getText().length()))
            quantityTxt.append(number);
        else
            quantityTxt.getEditableText().insert(start, number);
    }

    public void removeNumber(){
        // Only a key-down DEL event is dispatched; the EditText handles it like a hardware
        // backspace, deleting the character before the caret or the selected text.
        quantityTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    /**
     * Update Farmer Ids Broadcast Receiver
     */
    private class UpdateFarmerIdsBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The ids change only when the broadcast's local farmer id equals this screen's; a
            // missing extra reads as 0. Example: local id 3 and a broadcast carrying local 3 and
            // server 41 set serverFarmerId to 41, which later navigation then forwards.
            if (localFarmerId == intent.getIntExtra("local_farmer_id", 0)) {
                localFarmerId = intent.getIntExtra("local_farmer_id", 0);
                serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
            }
        }
    }
}

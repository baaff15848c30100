/*
 * Shows a read-only preview of a loan being set up for a farmer, built from the values passed in
 * the fragment arguments. It lets the user jump back to any step of the loan flow or save the
 * loan. onCreateView reads the arguments, hides rows that do not apply to the loan type, and
 * setData fills the views from the Database. Every navigation broadcasts LOAD_FRAGMENT_BROADCAST
 * with a page number and the full set of loan fields. Saving inserts loan rows, one per requested
 * input for input loans, and lowers each input's stock. One shared MediaPlayer plays the recorded
 * voice signature in a dialog, and a Handler drives its on-screen timer.
 */
package org.altaria.fibr.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import info.hoang8f.widget.FButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Input;
import org.altaria.fibr.receiver.ConnectivityReceiver;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.PlayerUtil;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Fields are filled once in onCreateView from the arguments, then read by setData, the save
 * methods and moveToNextScreen, which forwards them so the next page can rebuild the same loan.
 */
public class FragmentLendMoneyI extends Fragment implements View.OnClickListener{

    View rootView;

    CircleImageView circleImageView;

    TextView nameTxt, phoneTxt, dateTxt, loanTypeLabel, loanTypeTxt, inputsSelectedLabel, loanAmountLabel,
            loanAmountTxt, loanPurposeLabel, loanPurposeTxt, loanPeriodLabel, loanPeriodTxt,
            voiceSignatureLabel;

    ImageView loanAmountImg, voiceSignatureImg;

    RelativeLayout loanTypeLayout, inputsSelectedLayout, loanAmountLayout, loanPurposeLayout,
            loanPeriodLayout, voiceSignatureLayout;

    LinearLayout productsLayout;

    FButton save;

    // Database Object
    Database db;

    // Application Controller Object
    ApplicationController application;

    // SharedPreferences Object and Editor
    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    // Typeface Object
    Typeface tf;

    // InputMethodManager Object
    InputMethodManager inputMethodManager;

    // ProgressDialog Object
    ProgressDialog progressDialog;

    // Google Analytics
    Tracker mTracker;

    /**
     * All of these come from the arguments, and a missing int key reads as 0. A serverFarmerId of
     * 0 makes setData look the farmer up by its local id instead. The broadcast receiver can later
     * replace serverFarmerId.
     */
    int localLoanId, serverLoanId, localFarmerId, serverFarmerId, loanTypeId, periodTypeId, loanPeriod;

    boolean isLoanModified;

    /**
     * products holds a JSON array of Input objects. In saveInputLoan a blank string means no
     * inputs, and a single loan row is written without an input id.
     */
    String purposeOfMoney, products, voiceSignature;

    /**
     * cummulativeInterest is recomputed in both setData and saveInputLoan. It is forced to 0 for
     * loan types 3 and 4.
     */
    double amount, cummulativeInterest = 0;

    // UpdateFarmerIdsBroadcastReceiver Object
    UpdateFarmerIdsBroadcastReceiver updateFarmerIdsBroadcastReceiver;

    /**
     * One player serves every dialog opened by showPlayer, and onPause and onDestroy stop it.
     * onDestroy releases it, so it cannot be used after that.
     */
    MediaPlayer mediaPlayer;

    File fibrRecordings;

    Handler handler;

    /**
     * These drawables are created and tinted anew on each showPlayer call. playRecording and the
     * completion listener use them to switch the button icon.
     */
    Drawable playImage, stopImage;

    /**
     * Points at the play button of the most recent player dialog so onPause and onDestroy can
     * reset its icon. It is set only in showPlayer, which is also the only path that starts
     * playback.
     */
    ImageView playPauseMain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instanceof check installs GlobalExceptionHandler only once per process, so
        // recreating this fragment does not replace a handler that is already set.
        super.onCreate(savedInstanceState);

        // Check if another Unhandled Exception Handler is Set
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            // Set the Handler for the Current Unhandled Exception
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // Retain State on Rotation
        setRetainInstance(true);

        // Assign SharedPreferences Object and Editor
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        // Obtain the Tracker Object through which other log events can be sent to Google Analytics
        mTracker = ((ApplicationController)getActivity().getApplication()).getDefaultTracker();

        // Set userId for Current User
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));

        // Screen view
        Log.d("FIBR", "Screen Name: Lend Money - Loan Preview");
        // Because the instance is retained, onCreate is not called again on rotation, so this
        // screen view hit is sent once per real creation of the fragment.
        mTracker.setScreenName("Lend Money - Loan Preview");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_lend_money_i, container, false);

        // Report that this fragment has an options menu
        setHasOptionsMenu(true);

        // Assign Typeface Object
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        // Assign InputMethodManager Object
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Assign ApplicationController Object
        application = (ApplicationController) getActivity().getApplication();

        // Assign ProgressDialog Object
        progressDialog = new ProgressDialog(getActivity());

        // Assign SharedPreferences Object and Editor
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        // Intialize Database Object
        db = new Database(getActivity());

        updateFarmerIdsBroadcastReceiver = new UpdateFarmerIdsBroadcastReceiver();

        // A retained instance keeps its fields across view recreation, so an existing player is
        // reused rather than replaced.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        handler = new Handler();

        // playRecording opens the voice signature file by name inside this directory, so the
        // directory must exist before playback is attempted.
        fibrRecordings = new File(Environment.getExternalStorageDirectory()+"/FIBR/Recordings");
        // Check if Path is Exists, otherwise create it
        if(!fibrRecordings.exists()) { fibrRecordings.mkdirs(); }

        // getArguments() must be non-null here. Every loan field is read from it, and the same
        // keys are written back out by moveToNextScreen and saveInputLoan.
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

        Log.d("FIBR", "Intent Local Loan Id: "+localLoanId);
        Log.d("FIBR", "Intent Server Loan Id: "+serverLoanId);
        Log.d("FIBR", "Intent Local Farmer Id: "+localFarmerId);
        Log.d("FIBR", "Intent Server Farmer Id: "+serverFarmerId);
        Log.d("FIBR", "Intent Loan Type Id: "+loanTypeId);
        Log.d("FIBR", "Intent Amount: "+amount);
        Log.d("FIBR", "Intent Is Loan Modified: "+isLoanModified);
        Log.d("FIBR", "Intent Purpose of Money: "+purposeOfMoney);
        Log.d("FIBR", "Intent Period Type Id: "+periodTypeId);
        Log.d("FIBR", "Intent Loan Period: "+loanPeriod);
        Log.d("FIBR", "Intent Products: "+products);
        Log.d("FIBR", "Intent Voice Signature: "+voiceSignature);
        Log.d("FIBR", "--------------------------------------------------");

        circleImageView = rootView.findViewById(R.id.image);
        nameTxt = rootView.findViewById(R.id.name);
        phoneTxt = rootView.findViewById(R.id.phone);

        dateTxt = rootView.findViewById(R.id.date_txt);
        loanTypeLabel = rootView.findViewById(R.id.loan_type_label);
        loanTypeTxt = rootView.findViewById(R.id.loan_type);
        inputsSelectedLabel = rootView.findViewById(R.id.inputs_selected_label);
        loanAmountLabel = rootView.findViewById(R.id.amount_label);
        loanAmountTxt = rootView.findViewById(R.id.amount);
        loanAmountImg = rootView.findViewById(R.id.icon3);
        loanPurposeLabel = rootView.findViewById(R.id.loan_purpose_label);
        loanPurposeTxt = rootView.findViewById(R.id.loan_purpose);
        loanPeriodLabel = rootView.findViewById(R.id.loan_period_label);
        loanPeriodTxt = rootView.findViewById(R.id.loan_period);
        voiceSignatureLabel = rootView.findViewById(R.id.voice_signature_label);
        voiceSignatureImg = rootView.findViewById(R.id.voice_signature);

        loanTypeLayout = rootView.findViewById(R.id.loan_type_layout);
        inputsSelectedLayout = rootView.findViewById(R.id.inputs_selected_layout);
        loanAmountLayout = rootView.findViewById(R.id.amount_layout);
        loanPurposeLayout = rootView.findViewById(R.id.loan_purpose_layout);
        loanPeriodLayout = rootView.findViewById(R.id.loan_period_layout);
        voiceSignatureLayout = rootView.findViewById(R.id.voice_signature_layout);

        productsLayout = rootView.findViewById(R.id.products_table);

        save = rootView.findViewById(R.id.save);
        save.setButtonColor(getResources().getColor(R.color.button_blue));
        save.setShadowColor(getResources().getColor(R.color.button_blue_));

        Log.d("Farmer", "Farmer Local Id: "+localFarmerId);
        Log.d("Farmer", "Farmer Server Id: "+serverFarmerId);

        // Row visibility depends on the loan type. Type 1 hides only the inputs table row. Type 2
        // hides the amount icon, purpose and period. Types 3 and 4 also hide the voice signature.
        // Any other id leaves every row visible.
        switch (loanTypeId) {
            case 1 :
                // Hide Inputs Selected Layout
                inputsSelectedLayout.setVisibility(View.GONE);
                break;
            case 2 :
                // Hide Amount Icon, Loan Purpose and Loan Period Layouts
                loanAmountImg.setVisibility(View.GONE);
                loanPurposeLayout.setVisibility(View.GONE);
                loanPeriodLayout.setVisibility(View.GONE);
                break;
            case 3 :
            case 4 :
                // Hide Amount Icon, Loan Purpose, Loan Period and Voice Signature Layouts
                loanAmountImg.setVisibility(View.GONE);
                loanPurposeLayout.setVisibility(View.GONE);
                loanPeriodLayout.setVisibility(View.GONE);
                voiceSignatureLayout.setVisibility(View.GONE);
                break;
        }

        // Set Fonts to the Profile UI Elements
        nameTxt.setTypeface(tf);
        phoneTxt.setTypeface(tf);
        loanTypeLabel.setTypeface(tf);
        loanTypeTxt.setTypeface(tf, Typeface.BOLD);
        inputsSelectedLabel.setTypeface(tf);
        loanAmountLabel.setTypeface(tf);
        loanAmountTxt.setTypeface(tf, Typeface.BOLD);
        loanPurposeLabel.setTypeface(tf);
        loanPurposeTxt.setTypeface(tf, Typeface.BOLD);
        loanPeriodLabel.setTypeface(tf);
        loanPeriodTxt.setTypeface(tf, Typeface.BOLD);
        voiceSignatureLabel.setTypeface(tf);
        save.setTypeface(tf, Typeface.BOLD);

        // Attach click listeners to UI Elements
        loanTypeLayout.setOnClickListener(this);
        inputsSelectedLayout.setOnClickListener(this);
        loanAmountLayout.setOnClickListener(this);
        loanPurposeLayout.setOnClickListener(this);
        loanPeriodLayout.setOnClickListener(this);
        voiceSignatureLayout.setOnClickListener(this);
        voiceSignatureImg.setOnClickListener(this);
        save.setOnClickListener(this);

        // setData must run after the views are bound and the arguments are read, because it writes
        // into those views using those fields.
        setData();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register Update Farmer IDs Broadcast Receiver
        getActivity().registerReceiver(updateFarmerIdsBroadcastReceiver, new IntentFilter("org.altaria.fibr.UPDATE_FARMER_IDS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onPause() {
        // Playback is stopped and the icon reset when the fragment leaves the foreground. Any
        // exception, including one from the player's state, is logged instead of thrown.
        try {
            // Stop player if open
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();

                // Set button image to play
                playPauseMain.setImageDrawable(playImage);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Save Error Logs
            StaticUtils.saveErrorLogs(e);
        }

        // Unregister Update Farmer IDs Broadcast Receiver
        getActivity().unregisterReceiver(updateFarmerIdsBroadcastReceiver);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            // Stop player if open
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();

                // Set button image to play
                playPauseMain.setImageDrawable(playImage);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Save Error Logs
            StaticUtils.saveErrorLogs(e);
        }

        // Release player
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each row sends the page number of the matching step of the loan flow, with fromPreview
        // set so that step knows it was opened from this preview.
        switch (v.getId()) {
            case R.id.loan_type_layout :
                moveToNextScreen(1, true, isLoanModified);
                break;
            case R.id.inputs_selected_layout :
                moveToNextScreen(7, true, isLoanModified);
                break;
            case R.id.amount_layout :
                // Only a cash loan's amount is typed; an input loan's comes from its inputs
                if (loanTypeId == 1) moveToNextScreen(2, true, isLoanModified);
                break;
            case R.id.loan_purpose_layout :
                moveToNextScreen(3, true, isLoanModified);
                break;
            case R.id.loan_period_layout :
                moveToNextScreen(5, true, isLoanModified);
                break;
            case R.id.voice_signature_layout :
                // The voice signature step is opened with isLoanModified false, whatever the field
                // holds.
                moveToNextScreen(6, true, false);
                break;
            case R.id.voice_signature :
                showPlayer();
                break;
            case R.id.save :
                // Only type 1 is saved as a cash loan. Types 2, 3, 4 and any other id take the
                // input loan path.
                if (loanTypeId == 1) {
                    // Save Cash Loan
                    saveCashLoan();
                } else {
                    // Save Input Loan
                    saveInputLoan();
                }

                // Move to Last Screen
                if (loanTypeId == 1) moveToNextScreen(11, false, isLoanModified);
                break;
        }
    }

    // Method to Set Data on the UI Elements
    public void setData() {
        db.open();

        Farmer farmer = null;
        // A server id of 0 means the farmer is only stored locally, so it is looked up by its
        // local id.
        if (serverFarmerId == 0) {
            farmer = db.getLocalFarmer(localFarmerId);
        } else {
            farmer = db.getServerFarmer(serverFarmerId);
        }

        // Set Profile Picture
        application.setCircleImageViewWithPicasso(farmer.getImage(), circleImageView);

        // Set Farmer Profile
        nameTxt.setText(farmer.getName());
        phoneTxt.setText(farmer.getPhone());
        // The due date is derived from the period type and period length passed in, not read from
        // any stored loan.
        dateTxt.setText(getActivity().getResources().getString(R.string.due_date_for_payment)+" "+StaticUtils.getFormattedDateWithDayAndTimeString(StaticUtils.getPaymentDateFromPeriod(getActivity(), periodTypeId, loanPeriod), true, false));

        // Set Loan Type
        loanTypeTxt.setText(db.getLoanType(loanTypeId).getName());

        // The text joins the amount and the computed interest. For example, an amount of 100.0
        // with interest 5.0 shows "Ghs 100.0 + (Ghs 5.0)".
        if (loanTypeId == 1) {
            double interest = StaticUtils.getLoanInterest(getActivity(), loanTypeId, periodTypeId, loanPeriod, amount);

            // Set Amount
            loanAmountTxt.setText("Ghs "+amount+" + (Ghs "+interest+")");

            // Set Loan Purpose
            loanPurposeTxt.setText(purposeOfMoney);

            // Set Loan Period
            loanPeriodTxt.setText(loanPeriod+" "+db.getPeriodType(periodTypeId).getName());
        } else {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<Input>>() {}.getType();
            // The products JSON is parsed into Input objects only to list each name and requested
            // quantity in the table.
            List<Input> listProducts = gson.fromJson(products, listType);

            int rowIndex = 0;
            // Populate Table
            for (Input input : listProducts) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_lend_money_i_table_item, null);

                TextView productTxt = view.findViewById(R.id.product);
                TextView qtyTxt = view.findViewById(R.id.qty);

                productTxt.setText(input.getName());
                qtyTxt.setText(""+input.getQuantityRequested());

                // Add to Layout
                productsLayout.addView(view, rowIndex);

                rowIndex++;
            }

            // Types 3 and 4 show the bare amount with no interest and no period text. Type 2 shows
            // the amount, its interest and the period.
            if (loanTypeId == 3 || loanTypeId == 4) {
                cummulativeInterest = 0;
                // Set Amount
                loanAmountTxt.setText("Ghs "+amount);
            } else {
                cummulativeInterest = StaticUtils.getLoanInterest(getActivity(), loanTypeId, periodTypeId, loanPeriod, amount);

                // Set Amount
                loanAmountTxt.setText("Ghs "+amount+" + (Ghs "+cummulativeInterest+")");

                // Set Loan Period
                loanPeriodTxt.setText(loanPeriod+" "+db.getPeriodType(periodTypeId).getName());
            }
        }

        // The database is opened and closed within each method here, so no connection is held
        // between calls.
        db.close();
    }

    // Method to Save Cash Loan
    public void saveCashLoan() {
        Log.d("FIBR", "Save Local Loan Id: "+localLoanId);
        Log.d("FIBR", "Save Server Loan Id: "+serverLoanId);
        Log.d("FIBR", "Save Local Farmer Id: "+localFarmerId);
        Log.d("FIBR", "Save Server Farmer Id: "+serverFarmerId);
        Log.d("FIBR", "Save Loan Type Id: "+loanTypeId);
        Log.d("FIBR", "Save Amount: "+amount);
        Log.d("FIBR", "Save Is Loan Modified: "+isLoanModified);
        Log.d("FIBR", "Save Purpose of Money: "+purposeOfMoney);
        Log.d("FIBR", "Save Period Type Id: "+periodTypeId);
        Log.d("FIBR", "Save Loan Period: "+loanPeriod);
        Log.d("FIBR", "Save Products: "+products);
        Log.d("FIBR", "Save Voice Signature: "+voiceSignature);
        Log.d("FIBR", "--------------------------------------------------");

        db.open();

        // The interest is recalculated from the current fields rather than reused from what
        // setData displayed.
        double interest = StaticUtils.getLoanInterest(getActivity(), loanTypeId, periodTypeId, loanPeriod, amount);

        String paidDate = "";

        // Types 3 and 4 get a paid date of now, and other types get an empty string. onClick only
        // calls this method for type 1, so on that path the paid date stays empty.
        if (loanTypeId == 3 || loanTypeId == 4) {
            paidDate = StaticUtils.getCurrentTimeStamp();
        }

        // Insert Loan
        db.insertLoan(localFarmerId, serverFarmerId, prefs.getInt("pc_id", 0),
                loanTypeId, amount, interest, amount, purposeOfMoney, periodTypeId, loanPeriod, paidDate,
                StaticUtils.getCurrentTimeStamp(), 0, 0, voiceSignature, "", getArguments().getBoolean("from_pocket") ? 2 : 1, 1, "", "", StaticUtils.getDeviceId(getActivity()), 0, 0);

        db.close();
    }

    // Method to Save Input Loan
    public void saveInputLoan() {
        // Print Results
        Log.d("FIBR", "Save Local Loan Id: "+localLoanId);
        Log.d("FIBR", "Save Server Loan Id: "+serverLoanId);
        Log.d("FIBR", "Save Local Farmer Id: "+localFarmerId);
        Log.d("FIBR", "Save Server Farmer Id: "+serverFarmerId);
        Log.d("FIBR", "Save Loan Type Id: "+loanTypeId);
        Log.d("FIBR", "Save Amount: "+amount);
        Log.d("FIBR", "Save Is Loan Modified: "+isLoanModified);
        Log.d("FIBR", "Save Purpose of Money: "+purposeOfMoney);
        Log.d("FIBR", "Save Period Type Id: "+periodTypeId);
        Log.d("FIBR", "Save Loan Period: "+loanPeriod);
        Log.d("FIBR", "Save Products: "+products);
        Log.d("FIBR", "Save Voice Signature: "+voiceSignature);
        Log.d("FIBR", "--------------------------------------------------");

        db.open();

        // Types 3 and 4 carry no interest. Every other input loan type uses the interest on the
        // total amount for the single-row case.
        if (loanTypeId == 3 || loanTypeId == 4) {
            cummulativeInterest = 0;
        } else {
            cummulativeInterest = StaticUtils.getLoanInterest(getActivity(), loanTypeId, periodTypeId, loanPeriod, amount);
        }

        Log.d("FIBR", "Cummulative Interest: "+cummulativeInterest);

        String paidDate = "";

        if (loanTypeId == 3 || loanTypeId == 4) {
            paidDate = StaticUtils.getCurrentTimeStamp();
        }

        // Type 3 is always stored with period type 4. This adjusted id is also what the page-11
        // broadcast forwards.
        int loanPeriodTypeId = periodTypeId;
        if (loanTypeId == 3) {
            loanPeriodTypeId = 4;
        }

        // Types 3 and 4 are saved with status 9, and all other input loan types with status 1.
        int loanStatus = 1;
        if (loanTypeId == 3 || loanTypeId == 4) {
            loanStatus = 9;
        }
        // Only type 3 sets this flag, which is written to each row as 1 or 0.
        boolean isFibrForBusiness = false;
        if (loanTypeId == 3) {
            isFibrForBusiness = true;
        }
        int status = 0;

        // One timestamp is shared, so every row from a single save carries the same creation time.
        String timestamp = StaticUtils.getCurrentTimeStamp();

        // Check if Product ArrayList is Empty, Else Update Product Stock Accordingly
        if (products.trim().isEmpty()) {
            // Insert Loan
            db.insertLoan(localFarmerId, serverFarmerId, prefs.getInt("pc_id", 0),
                    loanTypeId, amount, cummulativeInterest, amount, purposeOfMoney, loanPeriodTypeId, loanPeriod, paidDate,
                    timestamp, 0, 0, voiceSignature, "", loanStatus, 1, "", "", StaticUtils.getDeviceId(getActivity()), isFibrForBusiness ? 1 : 0, status);
        } else {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<Input>>() {}.getType();
            ArrayList<Input> listProducts = gson.fromJson(products, listType);

            // Types 3 and 4 clear the voice signature before the rows are written. The cleared
            // value is also the one sent on to page 11.
            if (loanTypeId == 3 || loanTypeId == 4) {
                voiceSignature = "";
            }

            // Reduce Stock and Save Loans For Each Input
            for (Input input : listProducts) {
                // Each input becomes its own loan row priced as price times quantity. For example,
                // price 12.5 with quantity 4 gives 50.0, and the interest is computed on that row
                // amount using the adjusted period type.
                double loanAmount = input.getPrice() * input.getQuantityRequested();
                double interest = StaticUtils.getLoanInterest(getActivity(), loanTypeId, loanPeriodTypeId, loanPeriod, loanAmount);

                Log.d("FIBR", "Loan Row Id: "+db.insertLoan(localFarmerId, serverFarmerId, prefs.getInt("pc_id", 0),
                        loanTypeId, loanAmount, interest, loanAmount, purposeOfMoney, loanPeriodTypeId, loanPeriod, paidDate,
                        timestamp, input.getInputId(), input.getQuantityRequested(), voiceSignature, "", loanStatus, 1, "", "", StaticUtils.getDeviceId(getActivity()), isFibrForBusiness ? 1 : 0, status));

                Log.d("FIBR", "Loan Type Id: "+loanTypeId);

                // Stock is read, reduced by the requested quantity, and written back for each
                // input, one at a time. For example, a stock of 10 with 4 requested stores 6.
                int oldInputQuantity = db.getInput(input.getInputId()).getCurrentStock();

                int newInputQuantity = oldInputQuantity - input.getQuantityRequested();

                db.updateInputStock(input.getInputId(), newInputQuantity);
                Log.d("FIBR", "Input Current Stock Before: " + db.getInput(input.getInputId()).getCurrentStock());
                Log.d("FIBR", "Input Current Stock After: " + newInputQuantity);
            }
        }

        // The database is closed before the broadcast, so the next page does not run against an
        // open connection from here.
        db.close();

        // Move Method to Load Next Fragment
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("page", 11);
        intent.putExtra("local_loan_id", localLoanId);
        intent.putExtra("server_loan_id", serverLoanId);
        intent.putExtra("local_farmer_id", localFarmerId);
        intent.putExtra("server_farmer_id", serverFarmerId);
        intent.putExtra("loan_type_id", loanTypeId);
        intent.putExtra("amount", amount);
        intent.putExtra("is_loan_modified", isLoanModified);
        intent.putExtra("purpose_of_money", purposeOfMoney);
        intent.putExtra("period_type_id", loanPeriodTypeId);
        intent.putExtra("loan_period", loanPeriod);
        intent.putExtra("products", products);
        intent.putExtra("voice_signature", voiceSignature);
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        // The online flag records the connectivity state at send time, so the receiving page can
        // tell whether the device was connected.
        if (ConnectivityReceiver.isConnected()) {
            intent.putExtra("online", true);
        } else {
            intent.putExtra("online", false);
        }
        getActivity().sendBroadcast(intent);
    }

    // Method to Move to Next Screen (From Preview)
    public void moveToNextScreen(int pageNumber, boolean fromPreview, boolean isLoanModified) {
        // Move Method to Load Next Fragment
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("page", pageNumber);
        intent.putExtra("from_preview", fromPreview);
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
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        if (ConnectivityReceiver.isConnected()) {
            intent.putExtra("online", true);
        } else {
            intent.putExtra("online", false);
        }
        getActivity().sendBroadcast(intent);
    }

    /**
     * Each call opens a new full-screen dialog and starts playback right away. A tap on the play
     * control toggles playback, and dismissing the dialog stops it.
     */
    public void showPlayer() {
        playImage = getResources().getDrawable(R.drawable.play);
        stopImage = getResources().getDrawable(R.drawable.pause);

        // Set Button Color
        playImage.setColorFilter(getActivity().getResources().getColor(R.color.button_blue), PorterDuff.Mode.SRC_ATOP);
        stopImage.setColorFilter(getActivity().getResources().getColor(R.color.button_blue), PorterDuff.Mode.SRC_ATOP);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_player, null);

        RelativeLayout main = view.findViewById(R.id.main);
        RelativeLayout playPauseLayout = view.findViewById(R.id.play_pause_layout);
        final ImageView playPause = view.findViewById(R.id.play_pause);
        ImageView micImage = view.findViewById(R.id.microphone);
        final TextView timer = view.findViewById(R.id.timer);
        RelativeLayout tap = view.findViewById(R.id.tap);
        TextView tapTxt = view.findViewById(R.id.tap_txt);

        tapTxt.setTypeface(tf, Typeface.BOLD);

        // The button is kept in a field so lifecycle methods outside this dialog can reset its
        // icon.
        playPauseMain = playPause;

        Drawable microphoneImage = getResources().getDrawable(R.drawable.microphone);
        microphoneImage.setColorFilter(getActivity().getResources().getColor(R.color.mic_dormant), PorterDuff.Mode.SRC_ATOP);
        micImage.setImageDrawable(microphoneImage);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        // Playback starts as soon as the dialog is shown, with no extra tap needed.
        playRecording(playPause, timer, playImage, stopImage);

        // Click Listener for 'Tap Anywhere to Cancel' Button
        tap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss Dialog
                dialog.dismiss();
            }
        });

        // Click Listener for the Dialog Background
        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss Dialog
                dialog.dismiss();
            }
        });

        // Each tap calls playRecording again, which stops the player if it is playing or restarts
        // it from the beginning if it is not.
        playPauseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playRecording(playPause, timer, playImage, stopImage);
            }
        });

        // Stopping here also ends the timer loop, since timerUpdater reschedules itself only while
        // the player is playing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // Stop player if open
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // Save Error Logs
                    StaticUtils.saveErrorLogs(e);
                }
            }
        });
    }

    /**
     * Works as a toggle. A playing player is stopped. Otherwise it is reset to idle so a new data
     * source can be set, loaded from the voice signature file, prepared synchronously and started.
     * An IOException returns early, leaving the icon unchanged and setting no completion listener.
     */
    public void playRecording(final ImageView playPause, final TextView timer, final Drawable playImage, Drawable stopImage) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();

            // Set button image to play
            playPause.setImageDrawable(playImage);
        } else {
            mediaPlayer.reset();

            FileInputStream fis = null;
            try {
                // Set data source of player
                fis = new FileInputStream(fibrRecordings.getPath()+"/"+voiceSignature);
                mediaPlayer.setDataSource(fis.getFD());
                // Set audio stream
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Prepare player
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();

                // Save Error Logs
                StaticUtils.saveErrorLogs(e);
                return;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();

                        // Save Error Logs
                        StaticUtils.saveErrorLogs(e);
                    }
                }
            }

            // Start player
            mediaPlayer.start();

            // Set button image to stop
            playPause.setImageDrawable(stopImage);

            // The timer loop is scheduled only if start actually left the player playing.
            if (mediaPlayer.isPlaying()) {
                // Set Handler for Timer
                Runnable updateTimer = new Runnable() {
                    @Override
                    public void run() {
                        timerUpdater(timer, mediaPlayer, handler);
                    }
                };
                handler.postDelayed(updateTimer,10);
            }
        }

        // The listener is replaced on each call, so completion resets the icon of the button
        // passed in most recently.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Set button image to play
                playPause.setImageDrawable(playImage);
            }
        });
    }

    /**
     * Re-posts itself every 10 ms while the player is playing. Each run schedules the next one
     * first, then shows the current position formatted by PlayerUtil. The first check that finds
     * playback stopped ends the loop.
     */
    public void timerUpdater(final TextView timer, final MediaPlayer mediaPlayer, final Handler handler) {
        if (mediaPlayer.isPlaying()) {
            // Recursive call of Handler Post Delayed every 10 milliseconds
            handler.postDelayed(new Runnable() {
                public void run() {
                    timerUpdater(timer, mediaPlayer, handler);

                    mediaPlayer.getDuration();
                    long currentDuration = mediaPlayer.getCurrentPosition();

                    // Displaying time completed playing
                    timer.setText(""+ PlayerUtil.milliSecondsToTimer(currentDuration));
                }
            },10);
        }
    }

    // UpdateFarmerIdsBroadcastReceiver Class
    private class UpdateFarmerIdsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (localFarmerId == intent.getIntExtra("local_farmer_id", 0)) {
                localFarmerId = intent.getIntExtra("local_farmer_id", 0);
                serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
            }
        }
    }
}

/*
 * Collects how long a farmer has to repay a loan, as one screen in a chain of loan-entry screens
 * that pass the loan's state along with each screen change. onCreateView reads that state from the
 * fragment arguments and loads the farmer from the local database. It then wires a custom digit
 * keypad to the period field in place of the system keyboard. Continue checks the entered number
 * against a limit for the period type and asks for confirmation. A confirmed period, or the
 * Previous button, sends a package-local LOAD_FRAGMENT_BROADCAST carrying a page number and every
 * loan value. While resumed, a receiver keeps the farmer ids current.
 */
package org.altaria.fibr.fragment;

import android.app.Dialog;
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

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.PeriodType;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentLendMoneyE extends Fragment implements View.OnClickListener {
    /**
     * Analytics tracker; onCreate tags it with a user id built from the stored name and phone,
     * then records one screen view.
     */
    Tracker mTracker;

    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    View rootView;
    Typeface tf;
    ApplicationController application;
    ProgressDialog progressDialog;
    InputMethodManager inputMethodManager;
    /**
     * Registered in onResume and unregistered in onPause, so farmer id updates arrive only while
     * the screen is in the foreground.
     */
    UpdateFarmerIdsBroadcastReceiver updateFarmerIdsBroadcastReceiver;

    Database db;

    TextView title;
    EditText period;
    TextView unit;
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

    RelativeLayout previousLayout;
    TextView previousTxt;
    RelativeLayout continueLayout;
    TextView continueTxt;
    ImageView backspace;

    /**
     * Loan state from the arguments. Most of it is sent on unchanged by both navigation methods;
     * periodTypeId and loanPeriod are changed on this screen.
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

    Farmer farmer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instanceof check installs the global handler only once, so each new fragment does
        // not replace an existing GlobalExceptionHandler.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler) {
            // Already set
        } else {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // A retained instance keeps these fields across configuration changes, so a typed period
        // and the loaded farmer survive a rotation.
        setRetainInstance(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        ApplicationController application = (ApplicationController) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // With either preference missing, the id degrades to the separator alone instead of
        // failing.
        String userId = prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", "");
        mTracker.set("&uid", userId);
        Log.d("FIBR", "Screen Name: Lend Money - Loan Period");
        mTracker.setScreenName("Lend Money - Loan Period");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lend_money_e, container, false);
        this.setHasOptionsMenu(true);

        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        application = (ApplicationController) getActivity().getApplication();
        progressDialog = new ProgressDialog(getActivity());

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        db = new Database(getActivity());
        updateFarmerIdsBroadcastReceiver = new UpdateFarmerIdsBroadcastReceiver();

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

        db.open();
        // A server farmer id of zero selects the lookup by local id; otherwise the server id is
        // used. The database is opened just for this read and closed again.
        if (serverFarmerId == 0) farmer = db.getLocalFarmer(localFarmerId);
        else farmer = db.getServerFarmer(serverFarmerId);
        db.close();

        initViews();

        return rootView;
    }

    @Override public void onResume() {
        super.onResume();

        period.requestFocus();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Passing C2D_MESSAGE as the broadcaster permission means only senders holding that
        // permission reach the receiver.
        getActivity().registerReceiver(updateFarmerIdsBroadcastReceiver, new IntentFilter("org.altaria.fibr.UPDATE_FARMER_IDS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override public void onPause() {
        // Matches the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay paired.
        getActivity().unregisterReceiver(updateFarmerIdsBroadcastReceiver);
        super.onPause();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.previous_layout:
                moveToPreviousScreen();
                break;

            case R.id.continue_layout:
                // Validation runs top to bottom and stops at the first failure. Type 4 skips every
                // numeric check, and short-circuiting keeps parseInt from running on an empty
                // field. Type 3 with "7" shows months_exceeded; type 3 with "6" sets loanPeriod to
                // 6 and opens the confirmation.
                if(period.getText().toString().trim().isEmpty() && periodTypeId != 4) {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.please_enter_duration), true);
                } else if((periodTypeId != 4) && (Integer.parseInt(period.getText().toString().trim()) == 0)) {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.please_enter_valid_duration), true);
                } else if(periodTypeId == 1 && Integer.parseInt(period.getText().toString().trim()) > 180) {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.days_exceeded), true);
                } else if(periodTypeId == 2 && Integer.parseInt(period.getText().toString().trim()) > 24) {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.weeks_exceeded), true);
                } else if(periodTypeId == 3 && Integer.parseInt(period.getText().toString().trim()) > 6) {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.months_exceeded), true);
                } else {
                    // For type 4 any typed text is ignored and the period is stored as zero.
                    loanPeriod = (periodTypeId == 4) ? 0 : Integer.parseInt(period.getText().toString().trim());
                    showConfirmationDialog();
                }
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
        }
    }

    public void initViews() {
        title = (TextView) rootView.findViewById(R.id.title);

        period = (EditText) rootView.findViewById(R.id.period);
        unit = (TextView) rootView.findViewById(R.id.unit);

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

        // Keep the field selectable but suppress the system keyboard; input comes from the on-screen keypad
        period.setTextIsSelectable(true);
        period.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        });

        db.open();
        // Always loads period type 3. periodTypeId is then overwritten with that record's id, so
        // the validation, the dialog and the change check all use it rather than the value passed
        // in the arguments.
        PeriodType periodType = db.getPeriodType(3);
        db.close();

        title.setText("When do you expect " + farmer.getName() + " to finish paying?");
        unit.setText(periodType.getName());
        // A period of zero, whether unset or a type 4 value, shows as an empty field, so the
        // empty-field check applies on continue.
        period.setText((loanPeriod == 0) ? "" : loanPeriod + "");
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
        previousLayout.setOnClickListener(this);
        continueLayout.setOnClickListener(this);

        boolean is_preview = getArguments().getBoolean("from_preview");
        // When the screen was opened from the preview, Previous is hidden, and moveToNextScreen
        // sends the user back to the preview page.
        if(is_preview) {
            previousLayout.setVisibility(View.GONE);
        } else {
            previousLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inserts at the cursor, or appends when there is no selection or the cursor is at the end.
     * With "12" and the cursor after "1", pressing 5 gives "152".
     */
    public void addNumber(String number) {
        int index = period.getSelectionStart();
        if (index < 0 || index >= period.getText().length()) period.append(number);
        else period.getEditableText().insert(index, number);
    }

    public void removeNumber() {
        // Sends a delete key-down to the field, so the character before the cursor is removed just
        // as a hardware backspace would remove it.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        period.dispatchKeyEvent(event);
    }

    public void showConfirmationDialog() {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView question = (TextView) dialogView.findViewById(R.id.question);
        TextView value = (TextView) dialogView.findViewById(R.id.value);

        FButton noBtn = (FButton) dialogView.findViewById(R.id.no_btn);
        FButton yesBtn = (FButton) dialogView.findViewById(R.id.yes_btn);

        noBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        noBtn.setShadowColor(getResources().getColor(R.color.button_blue_));
        yesBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        yesBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        Log.d("FIBR", "Lend Money: Period Type Id: " + periodTypeId);
        Log.d("FIBR", "Lend Money: Loan Period: " + loanPeriod);

        // The period type is looked up again so the dialog can show its name next to the number.
        db.open();
        PeriodType periodType = db.getPeriodType(periodTypeId);
        db.close();

        // Type 4 shows only the type's name. Other types show the number, a space and the name.
        String duration = (periodTypeId == 4) ? periodType.getName() : loanPeriod + " " + periodType.getName();

        question.setText(getActivity().getResources().getString(R.string.is_payment_duration_correct));
        // Below the duration, in parentheses, is the payment date computed from the type and
        // period, formatted by StaticUtils.
        value.setText(duration + "\n(" + StaticUtils.getFormattedDateWithDayAndTimeString(StaticUtils.getPaymentDateFromPeriod(getActivity(), periodTypeId, loanPeriod), true, false) + ")");

        question.setTypeface(tf);
        value.setTypeface(tf);
        yesBtn.setTypeface(tf);
        noBtn.setTypeface(tf);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
        dialog.setContentView(dialogView);
        // Cancelling with back or an outside touch closes the dialog but keeps the typed period,
        // unlike the No button.
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Clearing the field makes the user enter a new value before continuing again.
                period.setText("");
            }
        });

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Navigation happens only after the dialog is dismissed, so the dialog is not left
                // attached to a screen being replaced.
                moveToNextScreen();
            }
        });
    }

    public void moveToPreviousScreen() {
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");

        // Loan type 1 returns to page 3 and every other type to page 7. The current periodTypeId
        // and loanPeriod go along, so the entered values are restored if the user comes back.
        if (loanTypeId == 1) intent.putExtra("page", 3);
        else intent.putExtra("page", 7);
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
        // Limiting the broadcast to this app's package means only the app's own receivers can load
        // the next fragment.
        intent.setPackage(getActivity().getPackageName());

        getActivity().sendBroadcast(intent);
    }

    public void moveToNextScreen() {
        // Compares the confirmed values with those this screen received. Arguments with type 3 and
        // period 4 and a confirmed 6 count as changed, so is_loan_modified is sent as true even if
        // it was false before.
        int existingPeriodTypeId = getArguments().getInt("period_type_id");
        int existingLoanPeriod = getArguments().getInt("loan_period");
        boolean isPeriodChanged = existingPeriodTypeId != periodTypeId || loanPeriod != existingLoanPeriod;

        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        boolean is_preview = getArguments().getBoolean("from_preview");
        // From the preview the next page is always 6 and the from_preview flag is passed on.
        // Otherwise loan types 3 and 4 go to page 9 and the rest go to page 6.
        if(is_preview) {
            intent.putExtra("page", 6);
            intent.putExtra("from_preview", getArguments().getBoolean("from_preview"));
        }else {

            if(loanTypeId == 3 || loanTypeId == 4) {
                intent.putExtra("page", 9);
            } else {
                intent.putExtra("page", 6);
            }
        }
        intent.putExtra("local_loan_id", localLoanId);
        intent.putExtra("server_loan_id", serverLoanId);
        intent.putExtra("local_farmer_id", localFarmerId);
        intent.putExtra("server_farmer_id", serverFarmerId);
        intent.putExtra("loan_type_id", loanTypeId);
        intent.putExtra("amount", amount);
        // Once set, the modified flag stays true for the rest of the chain: it is only ever ORed
        // with this screen's change.
        intent.putExtra("is_loan_modified", isLoanModified || isPeriodChanged);
        intent.putExtra("purpose_of_money", purposeOfMoney);
        intent.putExtra("period_type_id", periodTypeId);
        intent.putExtra("loan_period", loanPeriod);
        intent.putExtra("products", products);
        intent.putExtra("voice_signature", voiceSignature);
        intent.setPackage(getActivity().getPackageName());

        getActivity().sendBroadcast(intent);
    }

    private class UpdateFarmerIdsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on updates for the farmer this screen holds, and then takes the server id,
            // or zero if the extra is missing. Only the id fields change; the Farmer object loaded
            // in onCreateView is not reloaded.
            if (localFarmerId == intent.getIntExtra("local_farmer_id", 0)) {
                localFarmerId = intent.getIntExtra("local_farmer_id", 0);
                serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
            }
        }
    }
}

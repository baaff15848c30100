/*
 * Lists the pending repayments from the local database and lets the user pay the selected total
 * through a mobile network. setData fills the list through RepaymentAdapter. The amount, selected
 * ids, sync flag and last repayment date arrive later through
 * GetRepaymentsAmountBroadcastReceiver, which is registered only between onResume and onPause and
 * writes the fields that onClick reads. Pressing make payment opens the network selector only when
 * the last broadcast reported synced data and a positive amount; the selector's continue button
 * hands amount, phone, network and ids to StaticUtils for confirmation. The phone number can be
 * replaced through PhoneNumberInputActivity, whose result returns through onActivityResult.
 */
package org.altaria.fibr.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.adapter.RepaymentAdapter;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.NetworkType;
import org.altaria.fibr.model.Repayment;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class RepaymentActivity extends AppCompatActivity implements View.OnClickListener {

    Database db;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    ProgressDialog progressDialog;
    InputMethodManager inputMethodManager;
    Typeface tf;
    ApplicationController application;
    Toolbar toolbar;
    TextView titleTxt, makePayment,lastRepaymentDateTxt, repaymentsAmountTxt, repaymentsAmountLabel;
    ListView listView;
    RepaymentAdapter adapter;
    ArrayList<Repayment> repayments;
    /**
     * phone starts from the stored pc_phone preference and network starts empty; both are
     * overwritten from the dialogs and kept for the next time the selector opens.
     */
    String phone, network;
    /**
     * Holds the phone view of the most recently built network selector dialog, so onActivityResult
     * can update the number shown there; it stays null until that dialog is first built.
     */
    TextView phoneTxt;

    /**
     * repaymentIds, isSynced and repaymentsAmount are written only by the broadcast receiver;
     * until the first broadcast arrives, isSynced is false and the amount is 0, so make payment
     * shows the sync warning.
     */
    String repaymentIds;
    /**
     * Read from the launching intent, each defaulting to 0 when the extra is absent.
     */
    int localFarmerId, serverFarmerId, localLoanId, serverLoanId;
    GetRepaymentsAmountBroadcastReceiver getRepaymentsAmountBroadcastReceiver;
    boolean isSynced;
    double repaymentsAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the app-wide crash handler only if one of its type is not already set, so
        // opening this screen again does not stack a new handler over the old one.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)){
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(RepaymentActivity.this));
        }
        setContentView(R.layout.activity_repayment);
        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        getRepaymentsAmountBroadcastReceiver = new GetRepaymentsAmountBroadcastReceiver();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        application = (ApplicationController)getApplication();
        progressDialog = new ProgressDialog(RepaymentActivity.this);
        prefs = PreferenceManager.getDefaultSharedPreferences(RepaymentActivity.this);
        edit = prefs.edit();
        db = new Database(RepaymentActivity.this);

        repayments = new ArrayList<>();

        localFarmerId = getIntent().getIntExtra("local_farmer_id", 0);
        serverFarmerId = getIntent().getIntExtra("server_farmer_id", 0);
        localLoanId = getIntent().getIntExtra("local_loan_id", 0);
        serverLoanId = getIntent().getIntExtra("server_loan_id", 0);

        phone = prefs.getString("pc_phone", "");
        network = "";

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The close icon takes the place of the back arrow; pressing it goes through
        // onOptionsItemSelected to the close confirmation instead of finishing at once.
        Drawable dr = getResources().getDrawable(R.drawable.ic_close_white);
        getSupportActionBar().setHomeAsUpIndicator(dr);

        titleTxt = (TextView) findViewById(R.id.title);
        repaymentsAmountLabel = (TextView) findViewById(R.id.amount_label);
        repaymentsAmountTxt = (TextView) findViewById(R.id.amount);
        lastRepaymentDateTxt = (TextView) findViewById(R.id.last_payment_date);
        makePayment = (TextView) findViewById(R.id.make_payment);
        listView = (ListView) findViewById(R.id.list);

        titleTxt.setText(getResources().getString(R.string.action_repayments));
        titleTxt.setTypeface(tf, Typeface.BOLD);
        makePayment.setTypeface(tf, Typeface.BOLD);
        repaymentsAmountLabel.setTypeface(tf, Typeface.BOLD);
        repaymentsAmountTxt.setTypeface(tf, Typeface.BOLD);
        makePayment.setOnClickListener(this);


        // Runs last because it needs listView, repaymentsAmountTxt, makePayment and
        // lastRepaymentDateTxt already looked up.
        setData();
    }

    @Override
    protected void onPause() {
        // Must stay paired with the registration in onResume, because unregisterReceiver throws
        // for a receiver that is not registered.
        unregisterReceiver(getRepaymentsAmountBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only senders holding the app's C2D_MESSAGE permission can deliver this action; the null
        // handler makes onReceive run on the main thread, which lets it update views directly.
        registerReceiver(getRepaymentsAmountBroadcastReceiver, new IntentFilter("org.altaria.fibr.GET_REPAYMENTS_AMOUNT_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the main menu but hides search, refresh and overflow, leaving only the home
        // button active on this screen.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(false);
        MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        refreshItem.setVisible(false);

        MenuItem overflowItem = menu.findItem(R.id.action_overflow);
        overflowItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home){
            showActivityCloseConfirmationDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // Three outcomes: not synced shows the sync warning whatever the amount; synced with an
        // amount of 0 or less reports that nothing is selected; otherwise the network selector
        // opens.
        if (viewId == R.id.make_payment) {
            if (isSynced) {
                if(repaymentsAmount > 0){
                    showNetworkSelectorDialog();
                }else{
                    StaticUtils.showNotificationPopUp(RepaymentActivity.this, getLayoutInflater(), "No repayment selected", true);
                }
            } else {
                StaticUtils.showNotificationPopUp(RepaymentActivity.this, getLayoutInflater(), "Please sync data before confirming repayment", true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the phone input started from the selector dialog; a cancelled result
        // leaves the previous phone unchanged.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                phone = data.getStringExtra("phone");
                phoneTxt.setText(phone);
            }
        }
    }

    /**
     * Loads pending repayments, opening and closing the database around the single query. With at
     * least one row the adapter is attached and the summary waits for the broadcast; with none,
     * the amount reads zero and the payment button and date line are hidden.
     */
    public void setData() {
        db.open();
        repayments = db.getRepaymentsPending();
        db.close();

        if (repayments.size() > 0) {
            adapter = new RepaymentAdapter(RepaymentActivity.this, repayments);
            listView.setAdapter(adapter);

            // A Handler created on the main thread delays getSelectedRepayments until the current
            // main-thread work, including this onCreate call, has finished.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.getSelectedRepayments();
                }
            });
        }else{
            repaymentsAmountTxt.setText("Ghs 0.0");
            makePayment.setVisibility(View.GONE);
            lastRepaymentDateTxt.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a full-screen confirm dialog anchored at the bottom; yes dismisses it and finishes
     * the activity, while no or a cancel only dismisses it and leaves the screen as it was.
     */
    public void showActivityCloseConfirmationDialog(){
        View v = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        TextView questionTxt = (TextView) v.findViewById(R.id.question);
        TextView valueTxt = (TextView) v.findViewById(R.id.value);
        FButton noBtn = (FButton) v.findViewById(R.id.no_btn);
        final FButton yesBtn = (FButton) v.findViewById(R.id.yes_btn);

        noBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        noBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        yesBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        yesBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        questionTxt.setText(getResources().getString(R.string.confirm_repayment_close));
        valueTxt.setVisibility(View.GONE);

        questionTxt.setTypeface(tf);
        valueTxt.setTypeface(tf);
        yesBtn.setTypeface(tf);
        noBtn.setTypeface(tf);

        final Dialog dialog = new Dialog(RepaymentActivity.this, R.style.MaterialSearch);
        dialog.setContentView(v);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Builds a bottom-anchored dialog listing four networks as radio buttons and showing the
     * current phone. The buttons are added in list order at indexes 0 to 3, which lets the check
     * listener map a child index straight back to networkTypes.
     */
    public void showNetworkSelectorDialog() {
        final ArrayList<NetworkType> networkTypes = new ArrayList<>();
        networkTypes.add(new NetworkType(0, "MTN"));
        networkTypes.add(new NetworkType(1, "Tigo"));
        networkTypes.add(new NetworkType(2, "Airtel"));
        networkTypes.add(new NetworkType(3, "Vodafone"));

        View v = getLayoutInflater().inflate(R.layout.dialog_network_selector, null);
        final TextView networkTxt = (TextView) v.findViewById(R.id.network);
        final RadioGroup group = (RadioGroup) v.findViewById(R.id.radio_group);
        TextView titleTxt = (TextView) v.findViewById(R.id.title);
        phoneTxt = (TextView) v.findViewById(R.id.phone);
        FButton continueBtn = (FButton) v.findViewById(R.id.continue_btn);
        FButton cancelBtn = (FButton) v.findViewById(R.id.cancel_btn);
        RelativeLayout phoneLayout = (RelativeLayout) v.findViewById(R.id.phone_layout);

        phoneLayout.setVisibility(View.VISIBLE);

        continueBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        continueBtn.setShadowColor(getResources().getColor(R.color.button_blue_));
        cancelBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        cancelBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        titleTxt.setTypeface(tf, Typeface.BOLD);
        networkTxt.setText(network.trim());
        phoneTxt.setText(phone);
        continueBtn.setText(getResources().getString(R.string.make_payment));


        // Clears any children the layout brought with it so that child indexes match list
        // positions exactly.
        group.removeAllViews();
        group.setOrientation(RadioGroup.VERTICAL);

        int index = 0;

        for (NetworkType networkType : networkTypes) {
            RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_item, null);
            radioButton.setText(networkType.getName());
            group.addView(radioButton, index++);

            // Pre-checks the button whose name equals the earlier chosen network, compared exactly
            // and case-sensitively; on the first opening network is empty, so nothing is checked
            // and networkTxt stays empty.
            if (network.contentEquals(networkType.getName())) {
                radioButton.setChecked(true);
                networkTxt.setText(networkType.getName());
            }
        }

        final Dialog dialog = new Dialog(RepaymentActivity.this, R.style.MaterialSearch);
        dialog.setContentView(v);
        dialog.setCancelable(true);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        dialog.show();

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Turns the checked id into its position in the group; checking the third button
                // gives 2, so networkTypes.get(2) supplies the name.
                int networkSelected = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
                NetworkType networkType = networkTypes.get(networkSelected);
                networkTxt.setText(networkType.getName());

                Log.d("FIBR", "Network Type Name: " + networkTxt.getText().toString().trim());
            }
        });

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // networkTxt is the only record of the choice inside the dialog; an empty value
                // means no button has been checked yet, so the dialog stays open.
                if (networkTxt.getText().toString().trim().isEmpty()) {
                    Toast.makeText(RepaymentActivity.this,
                            getResources().getString(R.string.please_select_network), Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    // Saved before the confirmation so that a reopened selector pre-checks the
                    // same network.
                    network = networkTxt.getText().toString().trim();

                    StaticUtils.showPaytimeRepaymentConfirmationDialog(RepaymentActivity.this, getLayoutInflater(), repaymentsAmount, phone, network,repaymentIds);
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current phone so the input screen can start from it; request code 1
                // routes the reply to onActivityResult.
                startActivityForResult(new Intent(RepaymentActivity.this, PhoneNumberInputActivity.class).putExtra("phone", phone), 1);
            }
        });

    }

    /**
     * Receives the total of the selected repayments with their ids, sync state and last date, and
     * refreshes the summary views from them.
     */
    private class GetRepaymentsAmountBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing is_synced extra counts as synced, and a missing amount counts as 0.0.
            isSynced = intent.getBooleanExtra("is_synced", true);
            repaymentsAmount = intent.getDoubleExtra("repayments_amount", 0.0);
            repaymentIds = intent.getStringExtra("repayment_ids");
            Log.d("FIBR", "Repayment Ids: " + repaymentIds);
            String lastRepaymentDate = intent.getStringExtra("last_repayment_date");

            // Shows the double as Java prints it: 12.5 becomes "Ghs 12.5" and 100 becomes "Ghs
            // 100.0".
            repaymentsAmountTxt.setText("Ghs " + repaymentsAmount);
            lastRepaymentDateTxt.setText("Last loan repayments day: " + StaticUtils.getFormattedDateWithDayAndTimeString(lastRepaymentDate, false, true));

            // Only an exact zero total hides the payment button and date; any other value, even a
            // negative one, shows them, though onClick still refuses totals that are not positive.
            if(repaymentsAmount == 0.0){
                makePayment.setVisibility(View.GONE);
                lastRepaymentDateTxt.setVisibility(View.INVISIBLE);
            }else{
                makePayment.setVisibility(View.VISIBLE);
                lastRepaymentDateTxt.setVisibility(View.VISIBLE);
            }
        }
    }
}

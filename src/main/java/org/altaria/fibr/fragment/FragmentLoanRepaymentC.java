/*
 * Shows a preview of one loan repayment and saves it on request. onCreateView copies the farmer
 * and loan ids, payment mode, payment type and amount from the fragment arguments into fields,
 * then setData loads the farmer, the loan and its earlier repayments from Database and fills in
 * the borrowed, already paid, being paid and remaining amounts. Tapping the mode or amount rows
 * broadcasts a request to reopen an earlier page with the same values. Save inserts the repayment,
 * marks the loan paid when StaticUtils reports status 1, and then broadcasts page 4. Each database
 * use is wrapped in its own open and close pair.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.hdodenhof.circleimageview.CircleImageView;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.receiver.ConnectivityReceiver;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentLoanRepaymentC extends Fragment implements View.OnClickListener
{
  View rootView;

  CircleImageView circleImageView;

  TextView nameTxt;
  TextView phoneTxt;
  TextView dateTxt;

  TextView modeOfPaymentLabel;
  TextView modeOfPaymentTxt;

  TextView typeOfPaymentLabel;
  TextView typeOfPaymentTxt;

  TextView amountBorrowedLabel;
  TextView amountBorrowedTxt;

  TextView amountAlreadyPaidLabel;
  TextView amountAlreadyPaidTxt;

  TextView amountBeingPaidLabel;
  TextView amountBeingPaidTxt;

  TextView amountAfterPaymentLabel;
  TextView amountAfterPaymentTxt;

  RelativeLayout modeOfPaymentLayout;
  RelativeLayout amountBeingPaidLayout;

  FButton saveBtn;

  /**
   * A server id of 0 means the record has no server copy, so setData and the save path look the
   * farmer or loan up by its local id instead.
   */
  int localFarmerId;
  int serverFarmerId;
  int localLoanId;
  int serverLoanId;
  boolean isPartPayment;
  boolean isFullPayment;
  /**
   * Only 0 is shown as cash; any other value is shown as payment in kind, and the value is passed
   * on unchanged to the insert and the broadcast.
   */
  int isKind;
  double amount;

  ProgressDialog progressDialog;
  Typeface tf;
  InputMethodManager inputMethodManager;
  ApplicationController application;

  SharedPreferences prefs;
  SharedPreferences.Editor edit;

  Database db;

  Tracker mTracker;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The handler is installed only when the current default is not already a
    // GlobalExceptionHandler, so creating this fragment again does not replace an installed
    // handler.
    if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
    {
      Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(
        getActivity()));
    }

    // Retaining the instance keeps the fields across configuration changes, and onCreate does not
    // run again for a retained fragment.
    setRetainInstance(true);

    prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    edit = prefs.edit();

    // Obtain the shared Tracker instance.
    ApplicationController application = (ApplicationController) getActivity().getApplication();
    mTracker = application.getDefaultTracker();
    // The analytics user id joins the stored pc_name and pc_phone with " - ". A missing preference
    // becomes an empty part, so with neither stored the id is just " - ".
    mTracker.set("&uid", prefs.getString("pc_name", "") + " - "
      + prefs.getString("pc_phone", ""));
    Log.d("FIBR", "Screen Name: Loan Repayment - Repayment Preview");
    mTracker.setScreenName("Loan Repayment - Repayment Preview");
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.fragment_loan_repayment_c, container, false);

    setHasOptionsMenu(true);

    tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    application = (ApplicationController) getActivity().getApplication();
    progressDialog = new ProgressDialog(getActivity());

    prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
  edit = prefs.edit();

  db = new Database(getActivity());

    // getArguments() must not be null here, or these reads throw. A missing key reads as 0, false
    // or 0.0, so a missing server id routes every lookup to the local tables.
    localFarmerId = getArguments().getInt("local_farmer_id");
    serverFarmerId = getArguments().getInt("server_farmer_id");
    localLoanId = getArguments().getInt("local_loan_id");
    serverLoanId = getArguments().getInt("server_loan_id");
    isPartPayment = getArguments().getBoolean("is_part_payment");
    isFullPayment = getArguments().getBoolean("is_full_payment");
    isKind = getArguments().getInt("is_kind");
    amount = getArguments().getDouble("amount");

    Log.d("FIBR", "Intent Local Farmer Id: " + localFarmerId);
    Log.d("FIBR", "Intent Server Farmer Id: " + serverFarmerId);
    Log.d("FIBR", "Intent Local Loan Id: " + localLoanId);
    Log.d("FIBR", "Intent Server Loan Id: " + serverLoanId);
    Log.d("FIBR", "Intent Is Part Payment: " + isPartPayment);
    Log.d("FIBR", "Intent Is Full Payment: " + isFullPayment);
    Log.d("FIBR", "Intent Is Kind: " + isKind);
    Log.d("FIBR", "Intent Amount: " + amount);
    Log.d("FIBR", "--------------------------------------------------");

    circleImageView = (CircleImageView) rootView.findViewById(R.id.image);

    nameTxt = (TextView) rootView.findViewById(R.id.name);
    phoneTxt = (TextView) rootView.findViewById(R.id.phone);
    dateTxt = (TextView) rootView.findViewById(R.id.date_txt);

    modeOfPaymentLabel = (TextView) rootView.findViewById(R.id.mode_of_payment_label);
    modeOfPaymentTxt = (TextView) rootView.findViewById(R.id.mode_of_payment);

    typeOfPaymentLabel = (TextView) rootView.findViewById(R.id.type_of_payment_label);
    typeOfPaymentTxt = (TextView) rootView.findViewById(R.id.type_of_payment);

    amountBorrowedLabel = (TextView) rootView.findViewById(R.id.loan_amount_label);
    amountBorrowedTxt = (TextView) rootView.findViewById(R.id.loan_amount);

    amountAlreadyPaidLabel = (TextView) rootView.findViewById(R.id.amount_already_paid_label);
    amountAlreadyPaidTxt = (TextView) rootView.findViewById(R.id.amount_already_paid_txt);

    amountBeingPaidLabel = (TextView) rootView.findViewById(R.id.amount_being_paid_label);
    amountBeingPaidTxt = (TextView) rootView.findViewById(R.id.amount_being_paid_txt);

    amountAfterPaymentLabel = (TextView) rootView.findViewById(R.id.amount_left_label);
    amountAfterPaymentTxt = (TextView) rootView.findViewById(R.id.amount_left_txt);

    modeOfPaymentLayout = (RelativeLayout) rootView.findViewById(R.id.mode_of_payment_layout);
    amountBeingPaidLayout = (RelativeLayout) rootView.findViewById(R.id.amount_being_paid_layout);

    saveBtn = (FButton) rootView.findViewById(R.id.save);
    saveBtn.setButtonColor(getResources().getColor(R.color.button_blue));
    saveBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

    nameTxt.setTypeface(tf);
    phoneTxt.setTypeface(tf);

    modeOfPaymentLabel.setTypeface(tf);
    modeOfPaymentTxt.setTypeface(tf, Typeface.BOLD);

    typeOfPaymentLabel.setTypeface(tf);
    typeOfPaymentTxt.setTypeface(tf, Typeface.BOLD);

    amountBorrowedLabel.setTypeface(tf);
    amountBorrowedTxt.setTypeface(tf, Typeface.BOLD);

    amountAlreadyPaidLabel.setTypeface(tf);
    amountAlreadyPaidTxt.setTypeface(tf, Typeface.BOLD);

    amountBeingPaidLabel.setTypeface(tf);
    amountBeingPaidTxt.setTypeface(tf, Typeface.BOLD);

    amountAfterPaymentLabel.setTypeface(tf);
    amountAfterPaymentTxt.setTypeface(tf, Typeface.BOLD);

    saveBtn.setTypeface(tf, Typeface.BOLD);

    modeOfPaymentLayout.setOnClickListener(this);
    amountBeingPaidLayout.setOnClickListener(this);
    saveBtn.setOnClickListener(this);

    // setData writes into the views, so it must run after every findViewById above.
    setData();

    return rootView;
  }

  @Override
  public void onResume()
  {
    super.onResume();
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
      case R.id.mode_of_payment_layout:

        // Both row taps send from_preview as true with every current value, so the earlier page
        // can reopen with the data already entered.
        moveToNextScreen(1, true);

        break;

      case R.id.amount_being_paid_layout:

        moveToNextScreen(2, true);

        break;

      case R.id.save:

        // The repayment is stored with the current timestamp. The loan is read back only after the
        // insert, so the status check runs after this payment has been written.
        db.open();

        db.insertRepayment(localFarmerId, serverFarmerId, localLoanId, serverLoanId, isFullPayment, isKind, amount, StaticUtils.getCurrentTimeStamp(), 1, "", 0);

        Loan loan;
        // The choice between server and local lookup follows the same zero-id rule as setData.
        if (serverLoanId == 0)
          loan = db.getLocalLoan(localLoanId);
        else
          loan = db.getServerLoan(serverLoanId);

        // Mark the loan as fully paid once this repayment settles it
        if (StaticUtils.getLoanPaymentStatus(getActivity(), loan) == 1)
        {
          // The paid status is written to the table that matches the id used to load the loan.
          if (serverLoanId == 0)
          {
            db.updateLocalLoanPaymentStatus(localLoanId, 1);
          }
          else
          {
            db.updateServerLoanPaymentStatus(serverLoanId, 1);
          }

          Log.d("FIBR", "Loan Payment Status: " + loan.getPaymentStatus());
        }

        db.close();

        // The database is closed before the broadcast, so the next page starts with this repayment
        // already stored.
        moveToNextScreen(4, true);

        break;
    }
  }

  public void setData()
  {
    db.open();

    Farmer farmer;
    // As with the loan, a farmer with no server id is read from its local record.
    if (serverFarmerId == 0)
    {
      farmer = db.getLocalFarmer(localFarmerId);
    }
    else
    {
      farmer = db.getServerFarmer(serverFarmerId);
    }

    //Farmer Picture And Details
    application.setCircleImageViewWithPicasso(farmer.getImage(), circleImageView);
    nameTxt.setText(farmer.getName());
    phoneTxt.setText(getResources().getString(R.string.phone_number) + " " + farmer.getPhone());

    //Loan Details
    Loan loan;
    if (serverLoanId == 0)
    {
      loan = db.getLocalLoan(localLoanId);
    }
    else
    {
      loan = db.getServerLoan(serverLoanId);
    }

    // Earlier repayments are looked up by the local loan id, the server loan id and the server
    // farmer id together. StaticUtils.getLoanAmountPaid sums them for both the already paid row
    // and the remaining balance.
    ArrayList repayments = db.getRepayments(localLoanId, serverLoanId, serverFarmerId);

    // Everything below works only on the farmer, loan and repayment objects already loaded, so the
    // database can be closed here.
    db.close();

    // The date shown is read from the clock when the preview is built. The timestamp stored on
    // Save is read again at that moment, so the two can differ.
    dateTxt.setText("Payment Date:  " + StaticUtils.getFormattedDateWithDayAndTimeString(StaticUtils.getCurrentTimeStamp(), false, false));

    modeOfPaymentTxt.setText(isPartPayment ? "Part Payment" : "Full Payment");
    typeOfPaymentTxt.setText(isKind == 0 ? "Payment in Cash" : "Payment in Kind");
    // Amount borrowed is principal plus cumulative interest, for example 1000 + 100 shown as GHS
    // 1100.0.
    amountBorrowedTxt.setText("GHS " + (loan.getPrincipal() + loan.getCummulativeInterest()));
    amountAlreadyPaidTxt.setText("GHS " + StaticUtils.getLoanAmountPaid(repayments));
    amountBeingPaidTxt.setText("GHS " + amount);
    // Remaining balance is borrowed minus already paid minus this payment, formatted with 3 passed
    // to getFormattedDecimal. For example 1100 − 300 − 200 gives 600.
    amountAfterPaymentTxt.setText("GHS " + StaticUtils.getFormattedDecimal(loan.getPrincipal() + loan.getCummulativeInterest() - StaticUtils.getLoanAmountPaid(repayments) - amount, 3));
  }

  public void moveToNextScreen(int page, boolean isFromPreview)
  {
    // setPackage limits delivery of the broadcast to receivers in this app's own package.
    Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
    intent.setPackage(getActivity().getPackageName());
    // The page number tells the receiver which screen to load. Every id, flag and amount is sent
    // with it so the next fragment can be built from the same state.
    intent.putExtra("page", page);
    intent.putExtra("from_preview", isFromPreview);
    intent.putExtra("local_farmer_id", localFarmerId);
    intent.putExtra("server_farmer_id", serverFarmerId);
    intent.putExtra("local_loan_id", localLoanId);
    intent.putExtra("server_loan_id", serverLoanId);
    intent.putExtra("is_part_payment", isPartPayment);
    intent.putExtra("is_full_payment", isFullPayment);
    intent.putExtra("is_kind", isKind);
    intent.putExtra("amount", amount);

    ProgressDialog progressDialog = new ProgressDialog(getActivity());
    progressDialog.setIndeterminate(false);
    progressDialog.setCancelable(false);

    // The online flag records connectivity as ConnectivityReceiver reports it when the broadcast
    // is sent, not when the repayment was saved.
    if (ConnectivityReceiver.isConnected())
    {
      intent.putExtra("online", true);
    }
    else
    {
      intent.putExtra("online", false);
    }

    getActivity().sendBroadcast(intent);
  }
}

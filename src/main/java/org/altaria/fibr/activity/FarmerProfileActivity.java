/*
 * Shows one farmer's profile and that farmer's current unpaid loan, read from the local database,
 * and sends the user on to loan history, lending, loan confirmation, profile editing or survey
 * deep links. onCreate reads the farmer ids and the approval flag from the launching intent, binds
 * every view, then calls setData. setData chooses one of three screens: an empty state offering a
 * new loan, an approval preview with a confirm button, or a repayment summary. While the activity
 * is resumed, an inner broadcast receiver listens for id updates for this farmer and reruns
 * setData, so the screen follows the farmer's new server id. setData and the popup open the
 * database before their reads or writes and close it afterwards.
 */
package org.altaria.fibr.activity;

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
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Input;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.model.Repayment;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Serves as the one click listener for the buttons wired in onCreate; onClick tells them apart by
 * view id.
 */
public class FarmerProfileActivity extends AppCompatActivity implements View.OnClickListener
{
    ApplicationController application;
    ProgressDialog    progressDialog;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    Typeface            tf;
    Database            db;


    //Data
    int localFarmerId;
    /**
     * setData treats zero as a farmer that exists only locally and looks it up by localFarmerId
     * instead. The receiver can overwrite this value while the activity is resumed.
     */
    int serverFarmerId;
    /**
     * Read from the is_approval extra and false when absent. When true and a loan is found,
     * setData shows a loan preview with a confirm button instead of the repayment summary.
     */
    boolean isApproval;

    //Other
    int localLoanId;
    /**
     * Both loan ids are copied from the loan that setData finds and are passed to getRepayments.
     * When no loan is found, or the loan has type 3, they keep their previous values.
     */
    int serverLoanId;

    //UI
    RelativeLayout continueLayout, continueBtn;
    TextView       continueTxt;

    /**
     * Null until setData finds a matching record; the edit button opens the popup only when this
     * is set.
     */
    Farmer farmer;
    /**
     * The unpaid loan found by setData, or null. onClick serializes it to JSON for the
     * confirmation screen.
     */
    Loan   loan;

    //UI
    Toolbar           toolbar;

    /**
     * setData switches these between the empty state, the repayment summary in mainLayout and the
     * two approval previews.
     */
    RelativeLayout       mainLayout,
                         approvalInputLayout,
                         approvalCashLayout,
                         emptyLayout;
    FloatingActionButton editFarmerFab;

    TextView   titleTxt, nameTxt, emptyTxt, dateOfLastPaymentTxt;
    TextView   phoneTxt, amountBorrowedLabel, amountBorrowedTxt;
    TextView   interestLabel, interestTxt;
    TextView   amountPaidLabel, amountPaidTxt;
    TextView   amountLeftLabel, amountLeftTxt;
    CircleImageView imageView;

    /**
     * Filled only in the cash approval branch of setData, from the loan's stored principal and
     * interest.
     */
    TextView amountBorrowedTxtCash;
    TextView amountBorrowedLabelCash;
    TextView interestLabelCash;
    TextView interestTxtCash;
    TextView totalLoanLabelCash;
    TextView totalLoanTxtCash;

    /**
     * Filled only in the input approval branch of setData, from the prices and quantities of the
     * requested products.
     */
    TextView amountBorrowedTxtInput;
    TextView amountBorrowedLabelInput;
    TextView interestLabelInput;
    TextView interestTxtInput;
    TextView productQuantityTxt;
    TextView productQuantityLabel;
    TextView totalLoanTxtInput;
    TextView totalLoanLabelInput;

    /**
     * seeAllPayments is hidden in both approval previews; giveALoan shows only in the empty state.
     */
    FButton seeAllPayments, giveALoan;

    InputMethodManager      inputMethodManager;
    /**
     * Registered in onResume and unregistered in onPause, so id updates reach this screen only
     * while it is in the foreground.
     */
    UpdateFarmerIdsBroadcastReceiver updateFarmerIdsBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The exception handler check below installs the handler only when another one is in
        // place, so reopening this screen does not wrap it again.
        super.onCreate(savedInstanceState);

        //Initialize global exception Handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(FarmerProfileActivity.this));

        // The layout has to be set before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.activity_farmer_profile);
        Log.d("FPA", "FPA called");
        // This typeface is loaded once and reused for the views here and for the popup in
        // showFarmerUpdatePopUp.
        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        inputMethodManager = (InputMethodManager) FarmerProfileActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        application = (ApplicationController) getApplication();

        progressDialog = new ProgressDialog(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(FarmerProfileActivity.this);
        edit = prefs.edit();

        // The Database object is kept for the life of the activity; each use opens and closes it.
        db = new Database(this);

        //Instantiate Broadcast Receivers
        updateFarmerIdsBroadcastReceiver = new UpdateFarmerIdsBroadcastReceiver();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected, which finishes this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Drawable upArrow = FarmerProfileActivity.this.getResources().getDrawable(R.drawable.ic_back_button);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // Get farmer profile info
        localFarmerId = getIntent().getExtras().getInt("local_farmer_id");
        // The launching intent must carry extras, or getExtras() returns null and these reads
        // throw. A missing int key reads as 0, which setData treats as "no server id".
        serverFarmerId = getIntent().getExtras().getInt("server_farmer_id");
        // Defaults to false, so callers that are not approving a loan can leave this extra out.
        isApproval = getIntent().getExtras().getBoolean("is_approval", false);
        Log.d("FIBR", "Bundle Local Farmer Id: " + localFarmerId);
        Log.d("FIBR", "Bundle Server Farmer Id: " + serverFarmerId);
        Log.d("FIBR", "Bundle Is Approval: " + isApproval);

        imageView = (CircleImageView) findViewById(R.id.image);
        nameTxt = (TextView) findViewById(R.id.name);
        phoneTxt = (TextView) findViewById(R.id.phone);
        dateOfLastPaymentTxt = (TextView) findViewById(R.id.date_txt);
        amountBorrowedLabel = (TextView) findViewById(R.id.amount_borrowed_label);
        amountBorrowedTxt = (TextView) findViewById(R.id.amount_borrowed_txt);
        // The suffixed ids belong to the cash and input approval layouts. The plain ids belong to
        // the repayment summary in mainLayout.
        amountBorrowedLabelCash = (TextView) findViewById(R.id.amount_borrowed_label_);
        amountBorrowedTxtCash = (TextView) findViewById(R.id.amount_borrowed_txt_);
        amountBorrowedLabelInput = (TextView) findViewById(R.id.amount_label);
        amountBorrowedTxtInput = (TextView) findViewById(R.id.amount_txt);
        interestLabel = (TextView) findViewById(R.id.interest_label);
        interestTxt = (TextView) findViewById(R.id.interest_txt);
        interestLabelCash = (TextView) findViewById(R.id.interest_label_a);
        interestTxtCash = (TextView) findViewById(R.id.interest_txt_a);
        interestLabelInput = (TextView) findViewById(R.id.interest_label_b);
        interestTxtInput = (TextView) findViewById(R.id.interest_txt_b);
        amountPaidLabel = (TextView) findViewById(R.id.amount_paid_label);
        amountPaidTxt = (TextView) findViewById(R.id.amount_paid_txt);
        amountLeftLabel = (TextView) findViewById(R.id.amount_left_label);
        amountLeftTxt = (TextView) findViewById(R.id.amount_left_txt);
        totalLoanLabelCash = (TextView) findViewById(R.id.total_loan_label_cash);
        totalLoanTxtCash = (TextView) findViewById(R.id.total_loan_txt_cash);
        totalLoanLabelInput = (TextView) findViewById(R.id.total_loan_label_input);
        totalLoanTxtInput = (TextView) findViewById(R.id.total_loan_txt_input);
        productQuantityLabel = (TextView) findViewById(R.id.product_qty_label);
        productQuantityTxt = (TextView) findViewById(R.id.product_qty_txt);
        emptyTxt = (TextView) findViewById(R.id.empty_txt);
        emptyLayout = (RelativeLayout) findViewById(R.id.empty_view);
        mainLayout = (RelativeLayout) findViewById(R.id.main);
        approvalCashLayout = (RelativeLayout) findViewById(R.id.approval_cash_loan);
        approvalInputLayout = (RelativeLayout) findViewById(R.id.approval_input_loan);
        seeAllPayments = (FButton) findViewById(R.id.see_all_payments);
        giveALoan = (FButton) findViewById(R.id.give_a_loan);
        editFarmerFab = (FloatingActionButton) findViewById(R.id.fab);
        titleTxt = (TextView) findViewById(R.id.title);
        continueTxt = (TextView) findViewById(R.id.continue_txt);
        continueBtn = (RelativeLayout) findViewById(R.id.continue_btn);
        continueLayout = (RelativeLayout) findViewById(R.id.continue_layout);

        // FButton draws its own fill and shadow, so both colours are set here instead of through a
        // background drawable.
        seeAllPayments.setButtonColor(getResources().getColor(R.color.button_blue));
        seeAllPayments.setShadowColor(getResources().getColor(R.color.button_blue_));

        giveALoan.setButtonColor(getResources().getColor(R.color.button_blue));
        giveALoan.setShadowColor(getResources().getColor(R.color.button_blue_));

        //Attach Event Listeners
        seeAllPayments.setOnClickListener(this);
        giveALoan.setOnClickListener(this);
        editFarmerFab.setOnClickListener(this);

        // The button and the layout around it go to the same case in onClick, so a tap on either
        // one confirms the loan.
        continueBtn.setOnClickListener(this);
        continueLayout.setOnClickListener(this);

        // Set Fonts
        nameTxt.setTypeface(tf, Typeface.BOLD);
        phoneTxt.setTypeface(tf, Typeface.BOLD);
        emptyTxt.setTypeface(tf, Typeface.BOLD);
        dateOfLastPaymentTxt.setTypeface(tf);
        amountBorrowedLabel.setTypeface(tf);
        amountBorrowedTxt.setTypeface(tf);
        amountBorrowedLabelCash.setTypeface(tf);
        amountBorrowedTxtCash.setTypeface(tf);
        interestLabel.setTypeface(tf);
        interestTxt.setTypeface(tf);
        amountPaidLabel.setTypeface(tf);
        amountPaidTxt.setTypeface(tf);
        // The balance and the loan totals are drawn in bold to stand apart from the other amounts.
        amountLeftLabel.setTypeface(tf, Typeface.BOLD);
        amountLeftTxt.setTypeface(tf, Typeface.BOLD);
        totalLoanLabelCash.setTypeface(tf, Typeface.BOLD);
        totalLoanTxtCash.setTypeface(tf, Typeface.BOLD);
        totalLoanLabelInput.setTypeface(tf, Typeface.BOLD);
        totalLoanTxtInput.setTypeface(tf, Typeface.BOLD);
        seeAllPayments.setTypeface(tf, Typeface.BOLD);
        giveALoan.setTypeface(tf, Typeface.BOLD);
        titleTxt.setTypeface(tf, Typeface.BOLD);

        // Runs last, because it needs the ids read from the intent and every view bound above.
        setData();
    }

    @Override
    protected void onPause()
    {
        //Unregister Broadcast Receivers
        unregisterReceiver(updateFarmerIdsBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Only senders holding the C2D_MESSAGE permission can deliver this action. With a null
        // handler, onReceive runs on the main thread, so setData can update views directly.
        registerReceiver(updateFarmerIdsBroadcastReceiver, new IntentFilter("org.altaria.fibr.UPDATE_FARMER_IDS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        //Hide search action
        menu.findItem(R.id.action_search).setVisible(false);
        //Hide Refresh Option
        menu.findItem(R.id.action_refresh).setVisible(false);
        //Hide action overflow
        menu.findItem(R.id.action_overflow).setVisible(false);

        // Returning true shows the menu with the search, refresh and overflow items hidden.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow closes this screen instead of navigating to a parent
            // activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.continue_btn:
            case R.id.continue_layout:
                // Confirmation receives both farmer ids and the current loan. The loan travels as
                // a JSON string because Loan is passed as a string extra here rather than as a
                // Parcelable.
                Intent intent = new Intent(this, LoanConfirmationActivity.class);
                intent.putExtra("local_farmer_id",localFarmerId);
                intent.putExtra("server_farmer_id",serverFarmerId);
                Gson gson = new Gson();
                String jsonLoan = gson.toJson(loan);
                intent.putExtra("loan", jsonLoan);
                startActivity(intent);
                break;
            case R.id.see_all_payments:
                // History and lending screens receive only the two farmer ids and load the rest
                // themselves.
                Intent historyIntent = new Intent(this, LoanHistoryActivity.class);
                historyIntent.putExtra("local_farmer_id",localFarmerId);
                historyIntent.putExtra("server_farmer_id",serverFarmerId);
                startActivity(historyIntent);
                break;
            case R.id.give_a_loan:
                Intent lendIntent = new Intent(this, LendMoneyActivity.class);
                lendIntent.putExtra("local_farmer_id",localFarmerId);
                lendIntent.putExtra("server_farmer_id",serverFarmerId);
                startActivity(lendIntent);
                break;
            case R.id.fab:
                // farmer is null when setData found no record, and the popup reads fields from it,
                // so the tap is ignored in that case.
                if (farmer != null)
                    showFarmerUpdatePopUp();
                break;
        }
    }

    /**
     * Reloads the farmer and the loan on every call, so the receiver can call it again after the
     * ids change. Visibility is set explicitly in each branch, so a second call replaces the
     * screen the first call chose.
     */
    public void setData()
    {
        //Get data from DB and bind to UI elements
        db.open();

        //Get Farmer
        if (serverFarmerId == 0)
            farmer = db.getLocalFarmer(localFarmerId);
        else
            farmer = db.getServerFarmer(serverFarmerId);

        //Can't proceed if there's no farmer
        if (farmer == null)
        {
            // Closes before the early return so the database is not left open; the views keep
            // whatever state the layout gave them.
            db.close();
            return;
        }

        // Image loading is delegated to the application object's Picasso helper.
        application.setCircleImageViewWithPicasso(farmer.getImage(), imageView);
        nameTxt.setText(farmer.getName());
        // The phone number is prefixed with the localized tel string and a space.
        phoneTxt.setText(getResources().getString(R.string.tel) + " " + farmer.getPhone());

        //Get Farmer Loan
        String whereClause;
        if (serverFarmerId == 0)
        {
            // Selects an unpaid loan (payment_status 0) of type 1 or 2, with a state other than 7
            // and not deleted. The int id is concatenated straight into the SQL text.
            whereClause = "local_farmer_id = " + localFarmerId +
                          " AND payment_status = 0 AND (loan_type_id == 1 OR loan_type_id == 2) AND loan_state_id != 7" +
                          " AND is_deleted = 0";
            loan = db.getUnPaidLoanByLocalFarmerId(whereClause);
        }
        else
        {
            // For a synced farmer the filter uses the server id stored on the loaded record.
            whereClause = "server_farmer_id = " + farmer.getServerFarmerId() +
                          " AND payment_status = 0 AND (loan_type_id == 1 OR loan_type_id == 2) AND loan_state_id != 7" +
                          " AND is_deleted = 0";
            loan = db.getUnPaidLoanByServerFarmerId(whereClause);
        }


        // A found loan leads to a preview or a summary. No loan leads to the empty state in the
        // else branch at the end.
        if (loan != null)
        {
            // Type 3 gets the same empty state as having no loan at all, with the give-a-loan
            // button visible.
            if (loan.getLoanTypeId() == 3)
            {
                emptyLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
                approvalCashLayout.setVisibility(View.GONE);
                approvalInputLayout.setVisibility(View.GONE);
                giveALoan.setVisibility(View.VISIBLE);
            }
            else
            {
                //Check how many loan preview details exist
                localLoanId = loan.getId();
                serverLoanId = loan.getLoanId();

                // Selects every row with the same farmer ids and created_at as this loan. Each row
                // carries its own product id and quantity, which the loops below read.
                whereClause = "local_farmer_id = " + loan.getLocalFarmerId() + " AND " +
                              "server_farmer_id = " + loan.getServerFarmerId() + " AND " +
                              "created_at = '" + loan.getCreatedAt() + "'";

                ArrayList<Loan> previewDetails = db.getLoans(whereClause);

                Log.d("FIBR", "--------------------------------LOAN DETAILS--------------------------------");
                Log.d("FIBR", "Preview Local Loan Id: " + loan.getId());
                Log.d("FIBR", "Preview Server Loan Id: " + loan.getLoanId());
                Log.d("FIBR", "Preview Local Farmer Id: " + loan.getLocalFarmerId());
                Log.d("FIBR", "Preview Server Farmer Id: " + loan.getServerFarmerId());
                Log.d("FIBR", "Preview Loan Type Id: " + loan.getLoanTypeId());

                //Check if its farmer approval
                if (isApproval)
                {
                    // A count above one takes the input preview. A single row takes the cash
                    // preview, built from this loan's own principal and interest.
                    if (previewDetails.size() > 1)
                    {
                        //Get Inputs
                        editFarmerFab.setVisibility(View.INVISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                        seeAllPayments.setVisibility(View.GONE);
                        giveALoan.setVisibility(View.GONE);
                        approvalCashLayout.setVisibility(View.GONE);
                        approvalInputLayout.setVisibility(View.VISIBLE);
                        continueBtn.setVisibility(View.VISIBLE);
                        continueLayout.setVisibility(View.VISIBLE);
                        continueTxt.setText(getResources().getString(R.string.confirm_loan));
                        ArrayList<Input> inputs = new ArrayList<>();
                        // These totals start at zero and build up over the rows: qty counts units,
                        // and value sums price times quantity.
                        int qty = 0;
                        double value = 0;
                        // The loop variable shadows the loan field: inside the loop it is the
                        // current row, and after the loop the field is used again.
                        for (Loan loan: previewDetails)
                        {
                            Input input = db.getInput(loan.getProductId());
                            input.setQuantityRequested(loan.getQuantity());
                            inputs.add(input);
                            qty += input.getQuantityRequested();
                            // Example: a row priced 20 with quantity 3 and a row priced 50 with
                            // quantity 1 give qty 4 and value 20*3 + 50*1 = 110.
                            value += input.getPrice() * input.getQuantityRequested();
                        }

                        // Interest on the summed input value uses the first loan's type, period
                        // type and period. The total shown is value plus that interest.
                        double interest = StaticUtils.getLoanInterest(this, loan.getLoanTypeId(), loan.getPeriodTypeId(), loan.getLoanPeriod(), value);
                        productQuantityTxt.setText(qty + "");
                        // Amounts are printed with Java's default double formatting, so a value of
                        // 110 shows as "GHS 110.0".
                        amountBorrowedTxtInput.setText("GHS " + value);
                        interestTxtInput.setText("GHS " + (interest));
                        totalLoanTxtInput.setText("GHS " + (value + interest));
                    }
                    else
                    {
                        //Cash Preview
                        editFarmerFab.setVisibility(View.INVISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                        seeAllPayments.setVisibility(View.GONE);
                        giveALoan.setVisibility(View.GONE);
                        approvalCashLayout.setVisibility(View.VISIBLE);
                        approvalInputLayout.setVisibility(View.GONE);
                        continueBtn.setVisibility(View.VISIBLE);
                        continueLayout.setVisibility(View.VISIBLE);
                        continueTxt.setText(getResources().getString(R.string.confirm_loan));
                        // The cash preview uses the stored figures directly: a principal of 500
                        // with interest of 50 shows a total of GHS 550.0.
                        amountBorrowedTxtCash.setText("GHS " + loan.getPrincipal());
                        interestTxtCash.setText("GHS " + (loan.getCummulativeInterest()));
                        totalLoanTxtCash.setText("GHS " + (loan.getPrincipal() + loan.getCummulativeInterest()));

                    }
                }
                else
                {
                    // Repayment summary for a loan that is not being approved. The give-a-loan
                    // button is hidden because a loan is already open.
                    giveALoan.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);
                    approvalCashLayout.setVisibility(View.GONE);
                    approvalInputLayout.setVisibility(View.GONE);

                    //Payment Status
                    Log.d("FIBR", "Loan Payment Status: " + loan.getPaymentStatus());

                    //Do Loan Calculations
                    double amountBorrowed = 0;
                    double cummulativeInterest = 0;
                    double totalAmountDue = 0;
                    // Type 1 uses the stored principal and interest. Any other type recomputes the
                    // amount from the product rows, the same way the input preview does.
                    if (loan.getLoanTypeId() == 1)
                    {
                        amountBorrowed = loan.getPrincipal();
                        cummulativeInterest = loan.getCummulativeInterest();
                        totalAmountDue = loan.getPrincipal() + loan.getCummulativeInterest();
                    }
                    else
                    {
                        // The same shadowing applies here: loan means the current row only inside
                        // this loop.
                        for (Loan loan: previewDetails)
                        {
                            Input input = db.getInput(loan.getProductId());
                            input.setQuantityRequested(loan.getQuantity());
                            amountBorrowed += input.getPrice() * input.getQuantityRequested();
                        }

                        // Interest is computed on the summed input value, so the total due is that
                        // value plus the interest.
                        cummulativeInterest = StaticUtils.getLoanInterest(this, loan.getLoanTypeId(), loan.getPeriodTypeId(), loan.getLoanPeriod(), amountBorrowed);
                        totalAmountDue = amountBorrowed + cummulativeInterest;
                    }

                    // Repayments are looked up by server loan id and server farmer id, or by the
                    // local loan id while the loan has no server id. Both ids are set from this loan above.
                    ArrayList<Repayment> repayments = db.getRepayments(localLoanId, serverLoanId, serverFarmerId);
                    // An empty repayment list gives paymentsMade false, which drives the
                    // last-payment text below.
                    boolean paymentsMade = repayments.size() > 0;
                    // getLoanAmountPaid reduces the repayment list to a single paid total.
                    double amountPaid = StaticUtils.getLoanAmountPaid(repayments);

                    // Example: 550 due with 200 paid leaves 350. The result is not clamped at
                    // zero.
                    double leftToPay = totalAmountDue - amountPaid;

                    //Bind data to UI
                    if (paymentsMade)
                        dateOfLastPaymentTxt.setText("");
                    else
                        dateOfLastPaymentTxt.setText(getResources().getString(R.string.date_of_last_payment_) + " " + getResources().getString(R.string.no_payments_made));

                    // Only the balance goes through getFormattedDecimal; the other amounts use
                    // default double formatting.
                    amountBorrowedTxt.setText("GHS " + amountBorrowed);
                    interestTxt.setText("GHS " + cummulativeInterest);
                    amountPaidTxt.setText("GHS " + amountPaid);
                    amountLeftTxt.setText("GHS " + StaticUtils.getFormattedDecimal(leftToPay, 3));
                }
            }
        }
        else
        {
            // No unpaid loan matched, so the screen offers a new loan instead of a summary.
            emptyLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
            approvalCashLayout.setVisibility(View.GONE);
            approvalInputLayout.setVisibility(View.GONE);
            giveALoan.setVisibility(View.VISIBLE);
        }

        //Close db
        db.close();
    }

    /**
     * Precondition: farmer is non-null, which onClick checks before calling. Builds a full-screen
     * dialog with an update option and, depending on the farmer's generated id status, either a
     * create option or a view option.
     */
    public void showFarmerUpdatePopUp()
    {
        // Inflated without a parent because the view becomes the dialog's content below.
        View popUpView = getLayoutInflater().inflate(R.layout.dialog_farmer_profile_update, null);

        TextView    title          = (TextView) popUpView.findViewById(R.id.title);
        FButton     updateButton   = (FButton) popUpView.findViewById(R.id.update_basic_details);
        FButton     createButton   = (FButton) popUpView.findViewById(R.id.create_additional_details);
        FButton     viewButton     = (FButton) popUpView.findViewById(R.id.view_additional_details);
        // This local mainLayout hides the field of the same name. It is the dialog's backdrop, and
        // tapping it dismisses the dialog.
        RelativeLayout mainLayout = (RelativeLayout) popUpView.findViewById(R.id.main_layout);

        updateButton.setButtonColor(getResources().getColor(R.color.button_blue));
        updateButton.setShadowColor(getResources().getColor(R.color.button_blue_));
        createButton.setButtonColor(getResources().getColor(R.color.button_blue));
        createButton.setShadowColor(getResources().getColor(R.color.button_blue_));
        viewButton.setButtonColor(getResources().getColor(R.color.button_blue));
        viewButton.setShadowColor(getResources().getColor(R.color.button_blue_));

        // Apply fonts
        title.setTypeface(tf, Typeface.BOLD);
        updateButton.setTypeface(tf, Typeface.BOLD);
        createButton.setTypeface(tf, Typeface.BOLD);
        viewButton.setTypeface(tf, Typeface.BOLD);

        db.open();
        // A status of 0 offers only the create button; any other value offers only the view
        // button.
        if (farmer.getGeneratedIdStatus() == 0)
        {
            createButton.setVisibility(View.VISIBLE);
            viewButton.setVisibility(View.GONE);
        }
        else
        {
            createButton.setVisibility(View.GONE);
            viewButton.setVisibility(View.VISIBLE);
        }
        db.close();

        // Cancelable, so the back key also closes the dialog, alongside a tap on the backdrop.
        final Dialog dialog = new Dialog(this, R.style.MaterialSearch);
        dialog.setContentView(popUpView);
        dialog.setCancelable(true);
        // The window fills the screen and its gravity is set to the bottom.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        dialog.show();

        // The listeners are attached after show, which still works because taps arrive only after
        // this method returns.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            dialog.dismiss();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the registration screen in update mode with both farmer ids, after
                // dismissing the popup.
                dialog.dismiss();
                Intent intent = new Intent(FarmerProfileActivity.this, FarmerRegistrationActivity.class);
                intent.putExtra("local_farmer_id", localFarmerId);
                intent.putExtra("server_farmer_id",serverFarmerId);
                intent.putExtra("is_update", true);
                startActivity(intent);
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Both survey constants must parse as integers, or parseInt throws
                // NumberFormatException before any record is changed.
                int surveyId = Integer.parseInt(db.open().getConstant("farmer_profile_survey").getValue());
                int surveyGeneratedId = Integer.parseInt(db.open().getConstant("farmer_profile_survey_generated_id").getValue());
                // A new generated id is made here for the profile_create case and is stored on the
                // farmer before the survey opens.
                String generatedId = StaticUtils.getGeneratedId(FarmerProfileActivity.this, "profile_create");

                db.open();
                // A farmer without a server id is updated by local id, any other by server id. The
                // two calls pass different status values, 0 and 2.
                if (farmer.getServerFarmerId() == 0)
                    db.updateLocalFarmer(farmer.getId(), generatedId, 0, 0);
                else
                    db.updateServerFarmer(farmer.getServerFarmerId(), generatedId, 2, 0);
                db.close();

                // Opens the survey in create mode with the survey ids and the id just stored on
                // the farmer.
                StaticUtils.initiateDeepLinking(FarmerProfileActivity.this, "create", surveyId, surveyGeneratedId, generatedId);
            }
        });

        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                db.open();
                // Reads the same two survey constants as the create path; the database is closed
                // before the deep link starts.
                int surveyId = Integer.parseInt(db.getConstant("farmer_profile_survey").getValue());
                int surveyGeneratedId = Integer.parseInt(db.getConstant("farmer_profile_survey_generated_id").getValue());
                db.close();

                // Viewing passes the generated id already stored on the loaded farmer record
                // instead of making a new one.
                StaticUtils.initiateDeepLinking(FarmerProfileActivity.this, "view", surveyId, surveyGeneratedId, farmer.getGeneratedId());
            }
        });
    }

    /**
     * Being an inner class, the receiver reads and writes the activity's id fields directly.
     */
    private class UpdateFarmerIdsBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Acts only on broadcasts for the farmer on screen. A broadcast without the extra
            // reads as 0.
            if (localFarmerId == intent.getIntExtra("local_farmer_id", 0))
            {
                localFarmerId  = intent.getIntExtra("local_farmer_id", 0);
                // Takes the server id from the broadcast; once it is nonzero, setData looks the
                // farmer and the loan up by server id.
                serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
                setData();
            }
        }
    }
}

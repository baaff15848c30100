/*
 * Shows a purchasing clerk's loan repayment progress from the local database. onCreate reads the
 * clerk id from the launching intent, binds and styles the views, then calls setData. setData
 * loads the clerk and their loans. Only when loans exist does it call getValues, which sums
 * amounts borrowed and repaid and fills the percentages, and then setPieChart, which turns those
 * percentages into a two-slice chart. The database is opened before these reads and closed after
 * them. With no loans, an empty layout replaces the content.
 */
package org.altaria.fibr.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.model.PurchasingClerk;
import org.altaria.fibr.model.Repayment;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Serves as its own click listener and pie chart selection listener; the selection callbacks only
 * log.
 */
public class FarmerPCProgressActivity extends AppCompatActivity implements View.OnClickListener,
        OnChartValueSelectedListener {

    InputMethodManager inputMethodManager;

    ApplicationController application;

    ProgressDialog progressDialog;

    /**
     * Read from the "purchasing_clerk_id" intent extra in onCreate and passed to every database
     * query on this screen.
     */
    int purchasingClerkId;

    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    PieChart pieChart;

    CircleImageView imageView;
    TextView nameTxt;
    TextView phoneTxt;
    TextView titleTxt;

    TextView amountRepaidLabel;
    TextView amountRepaidTxt;

    TextView amountOwingLabel;
    TextView amountOwingTxt;

    TextView amountBorrowedLabel;
    TextView amountBorrowedTxt;

    TextView dueDateLabel;
    TextView dueDateTxt;

    TextView owingPercentageTxt;
    TextView repaidPercentageTxt;

    TextView emptyTxt;

    RelativeLayout emptyLayout;
    LinearLayout contentLayout;

    Database db;
    ArrayList<Loan> loanArrayList;

    /**
     * Running totals in currency units, filled by getValues. They start at zero here and are only
     * ever added to, so each value reflects a single pass over loanArrayList.
     */
    double totalLoansAmount = 0.0;
    double totalLoansOwed = 0.0;
    double totalLoansRepaid = 0.0;

    /**
     * Whole-number percentages derived from the totals. Repaid is computed as the remainder, so
     * the pair always sums to 100, and they become the two pie slices.
     */
    int loanPercentageOwed = 0;
    int loanPercentageRepaid = 0;

    Typeface tf;

    Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs the app-wide crash handler only when the current default is not already of that
        // type, so reopening the screen does not replace it with a new instance.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        }

        setContentView(R.layout.activity_pc_progress);

        // One typeface loaded from assets is reused for every text view and for the chart's center
        // text.
        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        application = (ApplicationController) getApplication();

        progressDialog = new ProgressDialog(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();

        db = new Database(this);

        loanArrayList = new ArrayList<>();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_back_button);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        // Must be set before setData runs, since every query in setData and getValues filters by
        // this id.
        purchasingClerkId = getIntent().getExtras().getInt("purchasing_clerk_id");

        Log.d("FIBR", "Purchasing Clerk Id: " + purchasingClerkId);

        imageView = findViewById(R.id.image);

        nameTxt = findViewById(R.id.name);
        phoneTxt = findViewById(R.id.phone);
        titleTxt = findViewById(R.id.title);

        repaidPercentageTxt = findViewById(R.id.repaid_percentage);
        owingPercentageTxt = findViewById(R.id.owing_percentage);

        amountRepaidLabel = findViewById(R.id.amount_paid_label);
        amountRepaidTxt = findViewById(R.id.amount_paid_txt);

        amountOwingLabel = findViewById(R.id.amount_owing_label);
        amountOwingTxt = findViewById(R.id.amount_owing_txt);

        amountBorrowedLabel = findViewById(R.id.amount_borrowed_label);
        amountBorrowedTxt = findViewById(R.id.amount_borrowed_txt);

        dueDateLabel = findViewById(R.id.due_date_for_loan_payment_label);
        dueDateTxt = findViewById(R.id.due_date_for_loan_payment_txt);

        emptyTxt = findViewById(R.id.empty_txt);

        emptyLayout = findViewById(R.id.empty_layout);
        contentLayout = findViewById(R.id.content_layout);

        nameTxt.setTypeface(tf, Typeface.BOLD);
        phoneTxt.setTypeface(tf, Typeface.BOLD);
        titleTxt.setTypeface(tf, Typeface.BOLD);

        owingPercentageTxt.setTypeface(tf);
        repaidPercentageTxt.setTypeface(tf);

        amountRepaidLabel.setTypeface(tf, Typeface.BOLD);
        amountRepaidTxt.setTypeface(tf, Typeface.BOLD);
        amountOwingLabel.setTypeface(tf, Typeface.BOLD);
        amountOwingTxt.setTypeface(tf, Typeface.BOLD);
        amountBorrowedLabel.setTypeface(tf, Typeface.BOLD);
        amountBorrowedTxt.setTypeface(tf, Typeface.BOLD);
        dueDateLabel.setTypeface(tf, Typeface.BOLD);
        dueDateTxt.setTypeface(tf, Typeface.BOLD);

        emptyTxt.setTypeface(tf, Typeface.BOLD);

        // Runs last because it writes into the views bound above.
        setData();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the shared main menu and hides its search, refresh and overflow items, so only
        // the home arrow stays usable.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_overflow).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            // The back arrow set in onCreate arrives as the home item and closes this screen.
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

        // The chart can report a null entry; there is nothing to log then.
        if (e == null) {
            return;
        }

        Log.i("VAL SELECTED", "Value: " + e.getY() + ", index: " + h.getX() + ", DataSet index: " + h.getDataSetIndex());
    }

    @Override
    public void onNothingSelected() {
        Log.i("PieChart", "nothing selected");
    }

    /**
     * Keeps the database open across getValues, because that method also queries repayments and
     * due dates; it is closed only after all reads finish.
     */
    public void setData() {

        db.open();

        loanArrayList = db.getLoans(purchasingClerkId);

        PurchasingClerk purchasingClerk = db.getPurchasingClerk(purchasingClerkId);

        nameTxt.setText(purchasingClerk.getName());
        phoneTxt.setText(getResources().getString(R.string.tel) + " " + purchasingClerk.getPhone());

        // With no loans, getValues and the chart are skipped, so the totals and percentages keep
        // their zero values and only the empty layout is visible.
        if (loanArrayList.size() > 0) {

            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);

            // Order matters: getValues fills the percentage fields that setPieChart turns into
            // slices.
            getValues();
            setPieChart();

            // Amounts are concatenated as raw doubles, so 1250 prints as "GHC 1250.0".
            amountRepaidTxt.setText("GHC " + totalLoansRepaid);
            amountOwingTxt.setText("GHC " + totalLoansOwed);
            amountBorrowedTxt.setText("GHC " + totalLoansAmount);

        } else {

            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);

        }

        db.close();

    }

    /**
     * Adds each loan's principal plus cumulative interest to the amount borrowed, and each of its
     * repayments to the amount repaid, then derives the amount owed and the percentages. Example:
     * loans of 600 and 400 with repayments totalling 250 give 1000 borrowed, 750 owed, 75% owing
     * and 25% repaid.
     */
    public void getValues() {

        for (Loan loan : loanArrayList) {
            totalLoansAmount += loan.getPrincipal() + loan.getCummulativeInterest();

            // Repayments are looked up by the loan's id, loan id and server farmer id together.
            ArrayList<Repayment> repayments = db.getRepayments(loan.getId(), loan.getLoanId(), loan.getServerFarmerId());

            for (Repayment repayment : repayments) {
                totalLoansRepaid += repayment.getAmount();
            }
        }

        totalLoansOwed = totalLoansAmount - totalLoansRepaid;

        Log.d("FIBR", "Total Loans Amount: " + totalLoansAmount);
        Log.d("FIBR", "Total Loans Repaid: " + totalLoansRepaid);
        Log.d("FIBR", "Total Loans Owed: " + totalLoansOwed);

        // The cast truncates, and repaid takes the remainder, so an owed share of 2/3 shows 66%
        // owing and 34% repaid. With a total of zero, 0/0 is NaN, which casts to 0 and shows 0%
        // owing and 100% repaid.
        loanPercentageOwed = (int) ((totalLoansOwed/totalLoansAmount) * 100);
        loanPercentageRepaid = 100 - loanPercentageOwed;

        owingPercentageTxt.setText(loanPercentageOwed + "%");
        repaidPercentageTxt.setText(loanPercentageRepaid + "%");

        // Uses the date from the descending query; the ascending one below is only logged.
        String dueDate = db.getLastDueDateOfPaymentDesc(purchasingClerkId);

        // only the date part before the first space is formatted; no due date shows none
        String[] dateSplit = (dueDate == null ? "" : dueDate).split(" ");

        dueDateTxt.setText(StaticUtils.getFormattedDateString(dateSplit[0]));

        Log.d("FIBR", "Loan Percentage Owed: " + loanPercentageOwed);
        Log.d("FIBR", "Loan Percentage Repaid: " + loanPercentageRepaid);
        // Both due date queries run again here purely to produce debug output.
        Log.d("FIBR", "Last Due Date Of Payment Asc: " + db.getLastDueDateOfPaymentAsc(purchasingClerkId));
        Log.d("FIBR", "Last Due Date Of Payment Desc: " + db.getLastDueDateOfPaymentDesc(purchasingClerkId));

    }

    /**
     * Configures the chart, loads its two slices and starts the animation. It is called only when
     * loans exist, after getValues has set the percentages.
     */
    public void setPieChart() {

        pieChart = (PieChart) findViewById(R.id.chart1);
        // Slices are drawn as shares of their sum. Since the two entries always total 100, this
        // matches the percentages shown in the text views.
        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);
        pieChart.setExtraOffsets(5, 10, 5, 5);

        pieChart.setDragDecelerationFrictionCoef(0.95f);

        pieChart.setCenterTextTypeface(tf);
        pieChart.setCenterText("");

        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.WHITE);

        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);

        // The transparent circle is 3 units wider than the hole, which draws a faint ring around
        // it.
        pieChart.setHoleRadius(58f);
        pieChart.setTransparentCircleRadius(61f);

        pieChart.setDrawCenterText(true);

        // 270 degrees starts the first slice, the owing share, at the top of the circle.
        pieChart.setRotationAngle(270);
        // rotation of the chart by touch is disabled
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(true);

        // Tapping a slice highlights it and reports it to onValueSelected.
        pieChart.setOnChartValueSelectedListener(this);

        setPieChartData();

        // Animates after the data is set, so the slices sweep in over one second.
        pieChart.animateY(1000, Easing.EasingOption.EaseInOutQuad);

        // Legend, entry labels and values are all hidden; the percentage text views describe the
        // slices instead.
        pieChart.getLegend().setEnabled(false);

        pieChart.setDrawEntryLabels(false);
    }

    /**
     * Builds the two-slice dataset. Entry order and color order must match, so the first slice
     * (owing) is orange and the second slice (repaid) is blue.
     */
    public void setPieChartData() {

        ArrayList<PieEntry> entries = new ArrayList<>();

        entries.add(new PieEntry(loanPercentageOwed));
        entries.add(new PieEntry(loanPercentageRepaid));

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<Integer>();

        colors.add(getResources().getColor(R.color.pie_chart_orange));
        colors.add(getResources().getColor(R.color.pie_chart_blue));

        dataSet.setColors(colors);
        dataSet.setDrawValues(false);

        PieData data = new PieData(dataSet);
        data.setDrawValues(false);

        pieChart.setData(data);

        // undo all highlights
        pieChart.highlightValues(null);

        // Setting data does not redraw the chart by itself; invalidate forces it to render the new
        // slices.
        pieChart.invalidate();

    }

}

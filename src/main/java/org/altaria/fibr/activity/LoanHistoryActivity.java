/*
 * Shows one farmer's loan history as two fragments, one in each container. Both fragments get the
 * same two farmer ids, read from the launching intent. The toolbar shows a close icon in place of
 * the up arrow. The action bar title is hidden, so the activity sets a bold title on its own
 * TextView.
 */
package org.altaria.fibr.activity;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.altaria.fibr.R;
import org.altaria.fibr.fragment.FragmentLoanHistoryCredit;
import org.altaria.fibr.fragment.FragmentLoanHistorySales;
import org.altaria.fibr.utility.GlobalExceptionHandler;

/**
 * A farmer's loans (credit, loan types 1 and 2) above his sales (types 3 and 4). Back closes it.
 */
public class LoanHistoryActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextView titleTxt;
    Typeface tf;

    /**
     * Both ids default to 0 when the intent lacks the extra. They are passed on unchanged, so the
     * fragments then see 0 as well.
     */
    int localFarmerId, serverFarmerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default handler is process-wide. This check keeps a GlobalExceptionHandler installed
        // by an earlier activity instead of replacing it on every launch.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        }

        setContentView(R.layout.activity_loan_history);

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        localFarmerId = getIntent().getIntExtra("local_farmer_id", 0);
        serverFarmerId = getIntent().getIntExtra("server_farmer_id", 0);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_close_white);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        titleTxt = (TextView) findViewById(R.id.title);
        titleTxt.setText(getResources().getString(R.string.loan_history));
        titleTxt.setTypeface(tf, Typeface.BOLD);

        // On recreation the fragment manager restores both fragments with their saved arguments,
        // so adding them again would stack duplicates in the containers.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("local_farmer_id", localFarmerId);
            bundle.putInt("server_farmer_id", serverFarmerId);

            Fragment credit = new FragmentLoanHistoryCredit();
            credit.setArguments(bundle);
            Fragment sales = new FragmentLoanHistorySales();
            sales.setArguments(bundle);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.credit_container, credit)
                    .replace(R.id.sales_container, sales)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The close icon is reported as the home item. finish returns to the previous screen
            // with no confirmation, unlike the repayment screen.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

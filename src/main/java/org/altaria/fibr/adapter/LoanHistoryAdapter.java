/*
 * Shows a loan history list in which some entries are section headers rather than loans. An id of
 * 111 or 222 renders only a title row with the ongoing or fully paid heading, and any other id
 * renders a loan summary. For each loan row, getView opens the local Database, reads the loan's
 * repayments, loan type and product input, then closes it before filling in the type, the total
 * owed and a payment date. Tapping a loan row opens one of two detail screens, chosen by isSales,
 * with the loan passed in a Bundle.
 */
package org.altaria.fibr.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.altaria.fibr.R;
import org.altaria.fibr.activity.LoanHistorySubActivity;
import org.altaria.fibr.activity.SalesHistoryActivity;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Input;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.model.LoanType;
import org.altaria.fibr.model.Repayment;
import org.altaria.fibr.utility.StaticUtils;

public class LoanHistoryAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<Loan> loans;
    /**
     * Picks the screen a tap opens: SalesHistoryActivity when true, LoanHistorySubActivity
     * otherwise.
     */
    boolean isSales;
    Typeface tf;

    public LoanHistoryAdapter(Context context, ArrayList<Loan> loans, boolean isSales) {
        this.context = context;
        this.loans = loans;
        this.isSales = isSales;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
    }

    @Override
    public int getCount() {
        return this.loans.size();
    }

    @Override
    public Object getItem(int i) {
        return this.loans.get(i);
    }

    @Override
    public long getItemId(int i) {
        return this.loans.get(i).getId();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.loan_history_item_main, null);
        }

        final Loan loan = (Loan) getItem(i);

        final TextView title = (TextView) rowView.findViewById(R.id.title);
        RelativeLayout main = (RelativeLayout) rowView.findViewById(R.id.main);
        // The listener is cleared first because header rows set none below; otherwise a header
        // could keep a listener from a recycled loan row.
        rowView.setOnClickListener(null);

        // Both title and main visibility are set in every branch, since one row view can be reused
        // for a header and then for a loan.
        if (loan.getId() == 111) {
            title.setVisibility(View.VISIBLE);
            main.setVisibility(View.GONE);

            title.setText(context.getResources().getString(R.string.ongoing_loan_payments));
        }
        else if (loan.getId() == 222) {
            title.setVisibility(View.VISIBLE);
            main.setVisibility(View.GONE);

            title.setText(context.getResources().getString(R.string.fully_paid_loans));
        }
        else {
            title.setVisibility(View.GONE);
            main.setVisibility(View.VISIBLE);

            final TextView loanType = (TextView) rowView.findViewById(R.id.loan_type);
            TextView totalAmountLabel = (TextView) rowView.findViewById(R.id.total_amount_label);
            final TextView totalAmountTxt = (TextView) rowView.findViewById(R.id.total_amount_txt);
            TextView interestLabel = (TextView) rowView.findViewById(R.id.interest_label);
            TextView interestTxt = (TextView) rowView.findViewById(R.id.interest_txt);
            TextView finishedDateLabel = (TextView) rowView.findViewById(R.id.finished_date_label);
            TextView finishedDateTxt = (TextView) rowView.findViewById(R.id.finished_date_txt);

            loanType.setTypeface(tf, Typeface.BOLD);
            totalAmountLabel.setTypeface(tf, Typeface.BOLD);
            totalAmountTxt.setTypeface(tf, Typeface.BOLD);
            finishedDateLabel.setTypeface(tf);
            finishedDateTxt.setTypeface(tf);

            interestLabel.setVisibility(View.GONE);
            interestTxt.setVisibility(View.GONE);

            Database database = new Database(context);
            database.open();
            // All three lookups finish before close; repayments are matched by the local id, the
            // server loan id and the server farmer id together.
            ArrayList<Repayment> repayments = database.getRepayments(loan.getId(), loan.getLoanId(), loan.getServerFarmerId());
            LoanType currentLoanType = database.getLoanType(loan.getLoanTypeId());
            Input input = database.getInput(loan.getProductId());

            database.close();

            // The parentheses make principal and cumulative interest add as numbers before the
            // string join; for example, 100.0 and 12.5 give "GHS 112.5".
            String totalAmount = "GHS " + (loan.getPrincipal() + loan.getCummulativeInterest());
            totalAmountTxt.setText(totalAmount);

            // Loan type id 1 shows the type name alone; any other type appends the product name
            // and quantity, as in "Type - Product (Qty 3)".
            if (loan.getLoanTypeId() == 1) {
                loanType.setText(currentLoanType.getName());
            }
            else {
                // include the product
                loanType.setText(currentLoanType.getName() + " - " + input.getName() + " (Qty " + loan.getQuantity() + ")");
            }

            // A payment status of 1 labels the date as the finish date. Both branches show the
            // created date of the first repayment in the list, and the other branch shows empty
            // text when there are no repayments.
            if (StaticUtils.getLoanPaymentStatus(context, loan) == 1) {
                finishedDateLabel.setText(context.getResources().getString(R.string.finished_paying_on));
                finishedDateTxt.setText(StaticUtils.getFormattedDateWithDayAndTimeString(repayments.get(0).getCreatedAt(), false, true));
            }
            else {
                finishedDateLabel.setText(context.getResources().getString(R.string.last_payment_date));
                if (repayments.size() > 0) {
                    finishedDateTxt.setText(StaticUtils.getFormattedDateWithDayAndTimeString(repayments.get(0).getCreatedAt(), false, true));
                }
                else {
                    finishedDateTxt.setText("");
                }
            }

            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The cast means the adapter must be built with an activity context for a tap
                    // to open a screen.
                    final AppCompatActivity context = (AppCompatActivity) LoanHistoryAdapter.this.context;

                    Intent i;
                    if (isSales) {
                        i = new Intent(LoanHistoryAdapter.this.context, SalesHistoryActivity.class);
                    }
                    else {
                        i = new Intent(LoanHistoryAdapter.this.context, LoanHistorySubActivity.class);
                    }

                    // Rows in this list always send is_ongoing and is_repayment as false.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("loan", loan);
                    bundle.putBoolean("is_ongoing", false);
                    bundle.putBoolean("is_repayment", false);
                    i.putExtras(bundle);
                    context.startActivity(i);
                }
            });
        }

        return rowView;
    }
}

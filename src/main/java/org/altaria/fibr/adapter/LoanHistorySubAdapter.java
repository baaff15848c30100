/*
 * Lists the repayments of one loan, each row showing the amount, the debt left after that payment
 * and its date, plus a check mark and overlay for completed payments. The remaining debt is
 * computed per row: the loan is read from the local Database by server loan id, and the sum of
 * this repayment and every one after it in the list is subtracted from principal plus interest.
 * Tapping a row shows a pop-up for statuses 4 and 5 and does nothing for any other status.
 */
package org.altaria.fibr.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.altaria.fibr.R;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.model.Repayment;
import org.altaria.fibr.utility.StaticUtils;

public class LoanHistorySubAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<Repayment> repayments;
    double totalAmount;
    int localFarmerId;
    int serverFarmerId;
    Typeface tf;

    public LoanHistorySubAdapter(Context context, ArrayList<Repayment> repayments, double totalAmount, int localFarmerId, int serverFarmerId) {
        this.context = context;
        this.repayments = repayments;
        this.totalAmount = totalAmount;
        this.localFarmerId = localFarmerId;
        this.serverFarmerId = serverFarmerId;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
    }

    @Override
    public int getCount() {
        return this.repayments.size();
    }

    @Override
    public Object getItem(int i) {
        return this.repayments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return this.repayments.get(i).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.loan_history_sub_item, null);
        }

        final Repayment repayment = (Repayment) getItem(position);

        TextView paymentOfLabel = (TextView) rowView.findViewById(R.id.payment_of_label);
        TextView paymentOfTxt = (TextView) rowView.findViewById(R.id.payment_of_txt);
        TextView remainingDebtLabel = (TextView) rowView.findViewById(R.id.remaining_debt_label);
        TextView remainingDebtTxt = (TextView) rowView.findViewById(R.id.remaining_debt_txt);
        TextView dateLabel = (TextView) rowView.findViewById(R.id.date_label);
        TextView dateTxt = (TextView) rowView.findViewById(R.id.date_txt);
        final ImageView check = (ImageView) rowView.findViewById(R.id.check);
        final View overlay = rowView.findViewById(R.id.overlay);

        paymentOfLabel.setTypeface(tf, Typeface.BOLD);
        paymentOfTxt.setTypeface(tf, Typeface.BOLD);
        dateLabel.setTypeface(tf);
        dateTxt.setTypeface(tf);

        Database database = new Database(context);
        database.open();
        // The loan is looked up again for each bound row, opening and closing the database each
        // time.
        Loan loan = database.getServerLoan(repayment.getServerLoanId());
        database.close();

        // calculate remaining debt
        double totalPaid = 0;
        // Sums from the last item back to the current position inclusive. For example, amounts
        // [50, 30, 20] at position 1 give totalPaid 30 + 20 = 50, and a loan of 120 in principal
        // plus interest then shows 70. Position 0 counts every repayment.
        for (int i = repayments.size() - 1; i >= position; i--) {
            totalPaid += repayments.get(i).getAmount();
        }

        double remainingDebt = (loan.getPrincipal() + loan.getCummulativeInterest()) - totalPaid;

        paymentOfTxt.setText("GHS " + repayment.getAmount());
        // The remaining debt goes through getFormattedDecimal with 3, while the payment amount
        // above is printed as the raw double.
        remainingDebtTxt.setText("GHS " + StaticUtils.getFormattedDecimal(remainingDebt, 3));
        dateTxt.setText(StaticUtils.getFormattedDateWithDayAndTimeString(repayment.getCreatedAt(), false, true));

        // status 5: repayment complete
        if (repayment.getPaytimeStatusId() == 5) {
            // Both views are set in either branch, so a recycled row does not keep the completed
            // look.
            check.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.VISIBLE);
        }
        else {
            check.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cast gives access to the activity's layout inflater for the pop-up, so this
                // needs an activity context when the row is tapped.
                AppCompatActivity context = (AppCompatActivity) LoanHistorySubAdapter.this.context;

                String message = "";

                // Status 4 shows an in-progress notice and status 5 a success notice with the
                // amount; both pass false to the pop-up.
                switch (repayment.getPaytimeStatusId()) {
                    case 4:
                        message = "Repayment process has been initiated. Please wait.";
                        StaticUtils.showNotificationPopUp(LoanHistorySubAdapter.this.context, context.getLayoutInflater(), message, false);
                        break;
                    case 5:
                        message = "Repayment for this installment has been made successfully. \nAmount is " + repayment.getAmount();
                        StaticUtils.showNotificationPopUp(LoanHistorySubAdapter.this.context, context.getLayoutInflater(), message, false);
                        break;
                    default:
                        break;
                }
            }
        });

        return rowView;
    }
}

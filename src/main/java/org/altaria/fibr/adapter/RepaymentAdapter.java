/*
 * Shows a list of repayments, each row with its farmer's name, its amount and a mark for whether
 * it is selected. Tapping a row flips that repayment's selection flag, redraws the list and then
 * gathers the selected repayments. Their total, latest creation date, sync state and joined ids go
 * out as a broadcast. Selection is stored on the Repayment objects in the list the caller passed
 * in, so the caller sees the same flags.
 */
package org.altaria.fibr.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.altaria.fibr.R;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Repayment;
import org.altaria.fibr.utility.StaticUtils;

public class RepaymentAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    /**
     * Backing list for positions and ids; getSelectedRepayments also reads its first element as a
     * starting date.
     */
    ArrayList<Repayment> itemArrayList;
    Typeface tf;

    public RepaymentAdapter(Context context, ArrayList<Repayment> itemArrayList) {
        this.context = context;
        this.itemArrayList = itemArrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
    }

    @Override
    public int getCount() {
        return itemArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the repayment's own id, not its position.
        return itemArrayList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are recycled, so every view below is rewritten on each call, the icon included.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_repayment_item, null);
        }

        final Repayment repayment = (Repayment) getItem(position);

        // The farmer is read from the database on every row bind, with the database opened and
        // closed around this single lookup.
        Database db = new Database(context);
        db.open();
        Farmer farmer;
        // A zero server farmer id selects the lookup by local farmer id instead.
        if (repayment.getServerFarmerId() == 0) {
            farmer = db.getLocalFarmer(repayment.getLocalFarmerId());
        } else {
            farmer = db.getServerFarmer(repayment.getServerFarmerId());
        }

        db.close();

        RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView amount = (TextView) convertView.findViewById(R.id.amount);

        name.setText(farmer.getName());
        // The amount is shown right after a Ghs prefix, with no space between them.
        amount.setText("Ghs" + repayment.getAmount());
        name.setTypeface(tf, Typeface.BOLD);
        amount.setTypeface(tf);

        if (repayment.isSelected()) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.repayment_check));
        } else {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ring));
        }

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flips the flag, then notifyDataSetChanged redraws every row so the icons match.
                // The broadcast sent from getSelectedRepayments reports the new selection; the
                // returned list is not used here.
                if (repayment.isSelected()) {
                    repayment.setSelected(false);
                } else {
                    repayment.setSelected(true);
                }
                notifyDataSetChanged();
                getSelectedRepayments();
            }
        });


        return convertView;
    }

    /**
     * Collects the selected repayments in list order and broadcasts their summary. The first item
     * is read before the loop, so the list must not be empty. With nothing selected, the total is
     * 0, the ids are empty, is_synced stays true and the date is the first item's.
     */
    public ArrayList<Repayment> getSelectedRepayments() {
        ArrayList<Repayment> selectedRepayments = new ArrayList<>();
        boolean isSynced = true;
        long lastRepaymentTimeInMillis = StaticUtils.getDateTimeInMilliSeconds(itemArrayList.get(0).getCreatedAt());
        double totalAmount = 0;
        String repaymentIds = "";
        for (Repayment repayment : itemArrayList) {
            if (repayment.isSelected()) {
                // A repayment id of 0 marks one with no server id, so a single such selection
                // makes the whole set unsynced.
                if (repayment.getRepaymentId() == 0) {
                    isSynced = false;
                }
                selectedRepayments.add(repayment);
                totalAmount += repayment.getAmount();
                repaymentIds += repayment.getRepaymentId() + ",";
                // Keeps the latest creation time. The start value is the first item's time even
                // when that item is unselected, so a first item newer than every selection still
                // wins.
                if (lastRepaymentTimeInMillis <= StaticUtils.getDateTimeInMilliSeconds(repayment.getCreatedAt())) {
                    lastRepaymentTimeInMillis = StaticUtils.getDateTimeInMilliSeconds(repayment.getCreatedAt());
                }
            }
        }
        // The trailing comma is cut from the ids: repayment ids 5 and 7 build "5,7," and send
        // "5,7".
        Intent repaymentAmountIntent = new Intent("org.altaria.fibr.GET_REPAYMENTS_AMOUNT_BROADCAST")
                .putExtra("is_synced", isSynced)
                .putExtra("repayments_amount", totalAmount)
                .putExtra("last_repayment_date", StaticUtils.getDateFromMilliSeconds(lastRepaymentTimeInMillis))
                .putExtra("repayment_ids", !repaymentIds.isEmpty() ? repaymentIds.substring(0, repaymentIds.length() - 1) : repaymentIds);
        context.sendBroadcast(repaymentAmountIntent);

        return selectedRepayments;

    }
}

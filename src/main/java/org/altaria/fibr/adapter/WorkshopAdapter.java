/*
 * Shows workshop attendees as list rows, with two reserved ids drawn as section header rows.
 * Regular rows show the farmer's name and a picture loaded through the ApplicationController from
 * its image folder. They are coloured by the farmer's sync status and open a picture popup when
 * tapped. The loan, approval and overdue parts of the shared row layout are always hidden here.
 */
package org.altaria.fibr.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.model.WorkshopAttendance;
import org.altaria.fibr.utility.StaticUtils;

public class WorkshopAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    ArrayList<WorkshopAttendance> farmerArrayList;
    /**
     * Used to load each farmer's picture into the round image view.
     */
    ApplicationController application;
    Typeface tf;

    public WorkshopAdapter(Context context, ArrayList<WorkshopAttendance> farmerArrayList, ApplicationController application) {
        this.context = context;
        this.farmerArrayList = farmerArrayList;
        this.application = application;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
    }

    /**
     * Status -1 clears both backgrounds, so a reused row does not keep its last colours. Statuses 0 and
     * 1 swap which of the item and loan layouts gets white.
     */
    public void showSyncStatus(Context context, WorkshopAttendance farmer, RelativeLayout layout, LinearLayout loanLayout) {

        // Status values other than -1, 0 and 1 leave both backgrounds unchanged, including colours
        // left over from a recycled row.
        switch (StaticUtils.getDataSyncStatusOfFarmer(context, farmer)) {

            case -1:
                layout.setBackgroundResource(0);
                loanLayout.setBackgroundResource(0);
                break;

            case 0:
                layout.setBackgroundColor(context.getResources().getColor(R.color.e8));
                loanLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
                break;

            case 1:
                layout.setBackgroundColor(context.getResources().getColor(R.color.white));
                loanLayout.setBackgroundColor(context.getResources().getColor(R.color.eee));
                break;
        }
    }

    @Override
    public int getCount() {
        return farmerArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return farmerArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Header rows report their reserved ids 111 and 222 here as well.
        return farmerArrayList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view may have been either a header or a regular row, so each branch below
        // sets the visibility of both the header and the item layout.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_farmers_item, null);
        }

        final WorkshopAttendance farmer = (WorkshopAttendance) getItem(position);

        RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.item_layout);

        TextView header = (TextView) convertView.findViewById(R.id.header);

        // Ids 111 and 222 mark section header rows
        if (farmer.getId() == 111) {
            header.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
            header.setText(context.getResources().getString(R.string.farmers_with_loan_requests));
            header.setTypeface(tf, Typeface.BOLD);
            // Header rows use none of the record's other fields, only a resource string.
            convertView.setClickable(false);
        } else if (farmer.getId() == 222) {
            header.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
            header.setText(context.getResources().getString(R.string.farmers));
            header.setTypeface(tf, Typeface.BOLD);
            convertView.setClickable(false);
        } else {
            header.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            CircleImageView image = (CircleImageView) convertView.findViewById(R.id.image);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            ImageView overdueImg = (ImageView) convertView.findViewById(R.id.overdue_img);
            LinearLayout loanLayout = (LinearLayout) convertView.findViewById(R.id.loan_layout);
            TextView loanStatus = (TextView) convertView.findViewById(R.id.loan_status);
            LinearLayout approvalStatusLayout = (LinearLayout) convertView.findViewById(R.id.approval_status_layout);
            ImageView statusImg = (ImageView) convertView.findViewById(R.id.status_img);
            TextView statusTxt = (TextView) convertView.findViewById(R.id.status_txt);

            name.setText(farmer.getFarmerName());
            // The picture is read by the record's file name from the FIBR/Images folder under
            // external storage, skipping Picasso's memory cache.
            application.setCircleImageViewWithPicasso(farmer.getImage(), image);
            name.setTypeface(tf);
            statusTxt.setTypeface(tf);

            // Colours come from StaticUtils.getDataSyncStatusOfFarmer; a status of -1 resets both
            // layouts to no background.
            showSyncStatus(context, farmer, layout, loanLayout);

            Log.d("FIBR", farmer.getFarmerName() + " - Loan equal to null");
            // Loan, approval and overdue views are hidden for every regular row, so the loan
            // layout colour set above is never visible.
            loanLayout.setVisibility(View.GONE);
            approvalStatusLayout.setVisibility(View.GONE);
            overdueImg.setVisibility(View.GONE);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast requires the adapter's context to be an AppCompatActivity; any
                    // other context makes the tap throw ClassCastException.
                    AppCompatActivity activity = (AppCompatActivity) context;
                    StaticUtils.showFarmerImagePopup(context, activity.getLayoutInflater(), farmer.getImage(), farmer.getFarmerName());
                }
            });
        }

        return convertView;
    }

}

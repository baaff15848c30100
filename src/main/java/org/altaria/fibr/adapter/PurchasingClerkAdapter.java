/*
 * Lists purchasing clerks with each one's name and farmer count, and opens a progress screen for
 * the tapped clerk. getView binds one clerk per row and attaches a listener that starts
 * FarmerPCProgressActivity with that clerk's purchasing clerk id in a Bundle. The clerk list is
 * held by reference, so changes made to it show after notifyDataSetChanged.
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
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.altaria.fibr.R;
import org.altaria.fibr.activity.FarmerPCProgressActivity;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.PurchasingClerk;

public class PurchasingClerkAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<PurchasingClerk> purchasingClerks;
    ApplicationController application;
    Typeface tf;

    public PurchasingClerkAdapter(Context context, ArrayList<PurchasingClerk> purchasingClerks, ApplicationController application) {
        this.context = context;
        this.purchasingClerks = purchasingClerks;
        this.application = application;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
    }

    @Override
    public int getCount() {
        return this.purchasingClerks.size();
    }

    @Override
    public Object getItem(int i) {
        return this.purchasingClerks.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from the clerk's getId rather than from the position.
        return this.purchasingClerks.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_purchasing_clerks_item, null);
        }

        final PurchasingClerk purchasingClerk = (PurchasingClerk) getItem(i);

        // get the widgets
        CircleImageView image = (CircleImageView) view.findViewById(R.id.image);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView farmersCount = (TextView) view.findViewById(R.id.farmers_count);

        name.setText(purchasingClerk.getName());
        // The count is the size of the clerk's farmer list; for example, three farmers show "3
        // farmers". The list must be non-null.
        farmersCount.setText(purchasingClerk.getFarmerArrayList().size() + " farmers");

        name.setTypeface(tf);
        farmersCount.setTypeface(tf, Typeface.ITALIC);

        Database database = new Database(context);
        database.open();

        database.close();

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cast requires the adapter to be built with an activity context for the tap
                // to start the screen.
                AppCompatActivity context = (AppCompatActivity) PurchasingClerkAdapter.this.context;
                Intent intent = new Intent(PurchasingClerkAdapter.this.context, FarmerPCProgressActivity.class);


                Bundle bundle = new Bundle();
                // Only the purchasing clerk id is passed, under the key purchasing_clerk_id, not
                // the clerk object itself.
                bundle.putInt("purchasing_clerk_id", purchasingClerk.getPurchasingClerkId());
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        return view;
    }
}

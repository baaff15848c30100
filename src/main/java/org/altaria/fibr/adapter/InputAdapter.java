/*
 * Binds a list of Input items to list rows showing each item's image, name, price, stock and any
 * requested quantity, and turns a row tap into app-wide broadcasts. On a tap, getView first
 * broadcasts a request to hide the keyboard and then a request to move to the next screen,
 * carrying the tapped position and the whole list. When applyStock is set, an item with zero stock
 * shows a pop-up instead. The list is held by reference, so getRequestedProducts sees quantities
 * set on the same Input objects elsewhere.
 */
package org.altaria.fibr.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.model.Input;
import org.altaria.fibr.utility.StaticUtils;

public class InputAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<Input> arrayList;
    /**
     * When true, tapping a row whose stock is zero shows the out-of-stock pop-up and sends no
     * broadcasts; when false, every row tap sends both broadcasts.
     */
    boolean applyStock;
    ApplicationController application;
    /**
     * Loaded once from assets in the constructor and reused for every row, so binding a row never
     * reads the font file again.
     */
    Typeface tf;

    public InputAdapter(Context context, ApplicationController application, ArrayList<Input> arrayList, boolean applyStock) {
        this.context = context;
        this.arrayList = arrayList;
        this.applyStock = applyStock;
        this.application = application;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
    }

    /**
     * Gets Input Array List
     */
    public ArrayList<Input> getArrayList() {
        return arrayList;
    }

    @Override
    public int getCount() {
        return this.arrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return this.arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from Input.getId rather than the position, so an id stays tied to its item.
        return this.arrayList.get(i).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A recycled row is reused as it is, so every widget below is set on each call in both
        // branches; otherwise a reused row would keep the previous item's background, visibility
        // or text.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.fragment_lend_money_g_item, null);
        }

        final Input input = (Input) getItem(position);

        ImageView image = (ImageView) rowView.findViewById(R.id.image);
        TextView name = (TextView) rowView.findViewById(R.id.name);
        TextView priceLabel = (TextView) rowView.findViewById(R.id.price_label);
        TextView price = (TextView) rowView.findViewById(R.id.price);
        TextView currentStock = (TextView) rowView.findViewById(R.id.current_stock);
        final TextView quantity = (TextView) rowView.findViewById(R.id.quantity);
        RelativeLayout detailsLayout = (RelativeLayout) rowView.findViewById(R.id.details_layout);
        LinearLayout mainLayout = (LinearLayout) rowView.findViewById(R.id.main_layout);

        name.setTypeface(tf, Typeface.BOLD);
        priceLabel.setTypeface(tf, Typeface.BOLD);
        currentStock.setTypeface(tf);
        quantity.setTypeface(tf, Typeface.BOLD);

        application.setImageViewWithPicasso(input.getImage(), image);

        Log.d("FIBR", "Input Id: " + input.getInputId());
        Log.d("FIBR", "Input Image: " + input.getImage());

        name.setText(input.getName());
        price.setText("GHS" + input.getPrice());

        if (applyStock) {
            currentStock.setVisibility(View.VISIBLE);
        } else {
            currentStock.setVisibility(View.VISIBLE);
        }

        // A positive requested quantity shows the quantity line on the f5 background; zero or a
        // negative value hides the line and resets the background to white.
        if (input.getQuantityRequested() > 0) {
            quantity.setVisibility(View.VISIBLE);
            quantity.setText("Quantity Requested: " + input.getQuantityRequested());
            mainLayout.setBackgroundColor(context.getResources().getColor(R.color.f5));
        } else {
            quantity.setVisibility(View.GONE);
            mainLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // Only a stock of exactly zero shows the red out-of-stock badge; any other value, negative
        // included, shows "Current Stock: n". setBackground(null) clears a badge left behind by a
        // recycled row.
        if (input.getCurrentStock() == 0) {
            currentStock.setBackground(context.getResources().getDrawable(R.drawable.bg_red));
            currentStock.setTextColor(context.getResources().getColor(R.color.white));
            currentStock.setText(context.getResources().getString(R.string.out_of_stock));
        } else {
            currentStock.setBackground(null);
            currentStock.setTextColor(context.getResources().getColor(R.color.sevens));
            currentStock.setText("Current Stock: " + input.getCurrentStock());
        }

        // A new listener replaces the old one on each bind, so a recycled row always acts on the
        // current position and input.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (applyStock) {
                    if (input.getCurrentStock() == 0) {
                        StaticUtils.showNotificationPopUp(context, inflater, context.getResources().getString(R.string.input_is_out_of_stock), true);
                    } else {
                        // dismiss keyboard
                        context.sendBroadcast(new Intent("org.altaria.fibr.HIDE_INPUT_METHOD_MANAGER_BROADCAST"));

                        // The receiver gets the tapped position and the full list as a
                        // Serializable extra, so it can read the item as inputs.get(position).
                        Intent i = new Intent("org.altaria.fibr.MOVE_TO_NEXT_SCREEN_BROADCAST");
                        i.putExtra("position", position);
                        i.putExtra("inputs", arrayList);
                        context.sendBroadcast(i);
                    }
                } else {
                    // dismiss keyboard
                    context.sendBroadcast(new Intent("org.altaria.fibr.HIDE_INPUT_METHOD_MANAGER_BROADCAST"));

                    Intent i = new Intent("org.altaria.fibr.MOVE_TO_NEXT_SCREEN_BROADCAST");
                    i.putExtra("position", position);
                    i.putExtra("inputs", arrayList);
                    context.sendBroadcast(i);
                }
            }
        });

        return rowView;
    }

    /**
     * Gets the inputs that have a quantity requested
     * @return list of inputs with a requested quantity above zero
     */
    public ArrayList<Input> getRequestedProducts() {
        // Keeps the order of the source list; for example, quantities [0, 3, 0, 2] return the
        // second and fourth items. An empty source gives an empty list, never null.
        ArrayList<Input> products = new ArrayList<>();
        for (Input input: arrayList) {
            if (input.getQuantityRequested() > 0) {
                products.add(input);
            }
        }
        return products;
    }
}

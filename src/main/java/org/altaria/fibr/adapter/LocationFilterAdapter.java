/*
 * Shows Location names from filteredLocations rather than from the list handed to the superclass.
 * The row count and each row's text come only from filteredLocations, which starts empty. The
 * passed-in locations back the superclass and the locations field.
 */
package org.altaria.fibr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.altaria.fibr.model.Location;

public class LocationFilterAdapter extends ArrayAdapter<Location> {
    private final List <Location> locations;
    private List<Location> filteredLocations;
    Context context;
    LayoutInflater inflater;

    public LocationFilterAdapter(Context context, List<Location> locations) {
        super(context, 0, locations);

        this.filteredLocations = new ArrayList<>();
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.locations = locations;
    }

    @Override
    public int getCount() {
        return filteredLocations.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Location location = filteredLocations.get(position);
        // A fresh row is inflated on every call and convertView is ignored, so no stale state from
        // a recycled view can carry over.
        View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView nameView = (TextView) view.findViewById(android.R.id.text1);
        nameView.setText(location.getName());
        return view;
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}

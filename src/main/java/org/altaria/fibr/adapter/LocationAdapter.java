/*
 * Supplies Location names to a list or auto-complete view and filters them by name. Because mList
 * is the list the superclass holds, clear and add in publishResults rewrite it in place, and
 * getCount and getView then see only the filtered entries; the caller's list changes too. Each
 * filter pass searches mListAll, the snapshot taken at construction, so narrowing and widening the
 * text never loses entries.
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

public class LocationAdapter extends ArrayAdapter<Location> {
    Context context;
    int textViewResourceId;
    List<Location> mList;
    List<Location> mListAll;

    public LocationAdapter(Context context, int textViewResourceId, List<Location> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.textViewResourceId = textViewResourceId;
        this.mList = objects;
        // mList refers to the list object passed in, which is also the list the superclass holds;
        // mListAll is a copy of it.
        this.mListAll = new ArrayList<>(objects);
    }

    @Override
    public Location getItem(int position) {
        // An empty list returns null instead of indexing into it.
        return mList.size() == 0 ? null : mList.get(position);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // The name set here on a new view is set again below on every call, so recycled views also
        // show the current location.
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            ((TextView)view.findViewById(android.R.id.text1)).setText(mList.get(position).getName());
        }

        Location location = mList.get(position);
        if (location != null) {
            TextView lblName = (TextView) view.findViewById(android.R.id.text1);
            if (lblName != null) {
                lblName.setText(location.getName());
            }
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }
    Filter nameFilter = new Filter() {
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Location> values = (List<Location>) results.values;

            // With matches, the adapter's list is replaced by them and views refresh; with no
            // matches, the list is left as it was and the view is told the data is invalid.
            if (results != null && results.count > 0) {
                clear();
                for (Location location : values) {
                    add(location);
                }
                notifyDataSetChanged();
            }
            else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null constraint leaves the results empty with a count of zero, which
            // publishResults treats as no matches.
            if (constraint != null) {
                List<Location> filteredLocations = new ArrayList<>();

                for (Location location : mListAll) {
                    // Matching is a case-sensitive substring test; for example, "Kum" matches
                    // "Kumasi" but "kum" does not.
                    if (location.getName().contains(constraint)) {
                        filteredLocations.add(location);
                    }
                }

                results.values = filteredLocations;
                results.count = filteredLocations.size();
            }

            return results;
        }
    };
}

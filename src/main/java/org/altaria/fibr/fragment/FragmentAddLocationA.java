/*
 * First step of an add-location flow: the user types a location name, an auto-complete list is
 * refiltered from the local database on each edit, and picking a suggestion resolves it to a
 * location id. The id, latitude and longitude arrive in the fragment arguments and leave in a
 * LOAD_FRAGMENT_BROADCAST asking the host for page 2, which the continue button sends only once
 * locationId is nonzero. Two receivers, registered in onResume and unregistered in onPause, let
 * outside broadcasts set the id and hide the keyboard, or bring the keyboard back after a
 * notification pop-up is dismissed.
 */
package org.altaria.fibr.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.adapter.LocationAdapter;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Location;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentAddLocationA extends Fragment implements View.OnClickListener
{

    View rootView;
    Typeface tf;
    Tracker mTracker;
    ProgressDialog progressDialog;
    InputMethodManager inputMethodManager;
    ApplicationController application;

    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    /**
     * Id of the chosen location, where 0 means none is chosen and onClick refuses to continue. It
     * is set from the arguments, from a suggestion click, or from a broadcast.
     */
    int locationId;
    /**
     * Coordinates taken from the arguments and forwarded unchanged to the next page; nothing here
     * edits them.
     */
    String latitude, longitude;

    TextView titleTxt;
    RelativeLayout continueBtn, continueLayout;
    TextView continueTxt;
    LocationAdapter adapter;

    GetLocationIdBroadcastReceiver getLocationIdBroadcastReceiver;
    NotificationPopUpDismissBroadcastReceiver notificationPopUpDismissBroadcastReceiver;

    Database db;
    AutoCompleteTextView locationTxt;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // Installs the app's crash handler only if the current default is not already one, so
        // repeated fragment creation does not stack handlers.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
        {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // Keeps this fragment instance across configuration changes, so a chosen locationId
        // survives a rotation.
        setRetainInstance(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        // Obtain the shared Tracker instance.
        ApplicationController application = (ApplicationController) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        // Tags analytics hits with a user id built from two stored preferences; when neither is
        // stored, the id is just " - ".
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));

        Log.d("FIBR", "Screen Name: " + "Farmer Edit - Full Name");
        mTracker.setScreenName("Farmer Edit - Full Name");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        rootView = inflater.inflate(R.layout.fragment_add_location_a, container, false);
        setHasOptionsMenu(true);

        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        application = (ApplicationController) getActivity().getApplication();
        progressDialog = new ProgressDialog(getActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
        getLocationIdBroadcastReceiver = new GetLocationIdBroadcastReceiver();
        notificationPopUpDismissBroadcastReceiver = new NotificationPopUpDismissBroadcastReceiver();

        db = new Database(getActivity());
        // A missing location_id key reads as 0, the same value used for nothing chosen.
        locationId = getArguments().getInt("location_id");
        latitude = getArguments().getString("latitude");
        longitude = getArguments().getString("longitude");

        Log.d("FIBR", "Intent Location Id: " + locationId);
        Log.d("FIBR", "Intent Latitude: " + latitude);
        Log.d("FIBR", "Intent Longitude: " + longitude);
        Log.d("FIBR", "--------------------------------------------------");

        titleTxt = (TextView) rootView.findViewById(R.id.title);
        locationTxt = (AutoCompleteTextView) rootView.findViewById(R.id.location);
        // A threshold of 1 lets suggestions appear after a single typed character.
        locationTxt.setThreshold(1);
        continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);
        continueBtn = (RelativeLayout) rootView.findViewById(R.id.continue_btn);
        continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);

        continueBtn.setOnClickListener(this);
        continueLayout.setOnClickListener(this);

        // Pre-fills the field with the stored name for the incoming id; if the lookup returns
        // null, the field starts empty.
        Location location = db.open().getLocation(locationId);
        db.close();

        locationTxt.setText(location == null ? "" : location.getName());

        // Opens the keyboard as soon as the view is built, so the user can type straight away.
        showKeyboard();

        // listening to location filter input text change
        locationTxt.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
            {
                Log.d("FIBR", "Location Filter Text On: " + cs.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3)
            {
                Log.d("FIBR", "Location Filter Text Before: " + s.toString());
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                Log.d("FIBR", "Location Filter Text Afterrx: " + s.toString());

                db.open();
                // Rebuilds the adapter on every edit from the names matching the whole current
                // text, opening the database only for this query and closing it right after.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, db.getFilteredLocationNames(s.toString()));
                locationTxt.setAdapter(adapter);
                db.close();

                Log.d("FIBR", "Location Size: " + adapter.getCount());
            }
        });

        locationTxt.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // the adapter has already been refiltered by the completed text, so the picked item is first
                String locationName = parent.getAdapter().getItem(0).toString();
                Log.d("po", "POSITION Name: " + position);
                db.open();
                // Resolves the picked name back to an id through the database; typing alone never
                // changes locationId.
                locationId = db.getLocationId(locationName);
                Log.d("LOC", "Location ID: " + locationId);
                db.close();
            }
        });

        titleTxt.setTypeface(tf);
        locationTxt.setTypeface(tf);
        continueTxt.setTypeface(tf, Typeface.BOLD);

        return rootView;

    }

    @Override
    public void onResume()
    {
        super.onResume();
        showKeyboard();
        // Keeps the soft keyboard visible and resizes the layout around it while this page is
        // showing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Both receivers accept broadcasts only from senders holding the C2D_MESSAGE permission;
        // each registration here is paired with an unregister in onPause.
        getActivity().registerReceiver(notificationPopUpDismissBroadcastReceiver, new IntentFilter("org.altaria.fibr.NOTIFICATION_POP_UP_DISMISS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
        getActivity().registerReceiver(getLocationIdBroadcastReceiver, new IntentFilter("org.altaria.fibr.HIDE_INPUT_METHOD_MANAGER_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);

    }

    @Override
    public void onPause()
    {
        hideKeyboard();
        getActivity().unregisterReceiver(notificationPopUpDismissBroadcastReceiver);
        getActivity().unregisterReceiver(getLocationIdBroadcastReceiver);
        super.onPause();

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        if (id == R.id.continue_btn || id == R.id.continue_layout)
        {
            // Blocks continuing while no id is chosen. For example, on a fresh add with id 0,
            // typing a name without tapping a suggestion still shows the please-select pop-up.
            if (locationId == 0)
            {
                // The keyboard is hidden before the pop-up appears; the dismiss receiver reopens
                // it afterwards.
                hideKeyboard();
                StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.please_select_location), true);
            }
            else
            {
                hideKeyboard();
                // Asks the host, limited to this app's package, to load page 2, passing the chosen
                // id and the unchanged coordinates.
                Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
                intent.setPackage(getActivity().getPackageName());
                intent.putExtra("page", 2);
                intent.putExtra("location_id", locationId);
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                getActivity().sendBroadcast(intent);
            }
        }
    }

    /**
     * Show keyboard
     */
    public void showKeyboard()
    {
        // SHOW_FORCED opens the keyboard even without an explicit user request, and focus then
        // moves to the location field.
        inputMethodManager.showSoftInput(locationTxt, InputMethodManager.SHOW_FORCED);
        locationTxt.requestFocus();
    }

    /**
     * Hide keyboard
     */
    public void hideKeyboard()
    {
        // Takes the window token from whichever view holds focus in the activity; with no focused
        // view, nothing is hidden.
        View view = getActivity().getCurrentFocus();
        if (view != null)
        {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Receives a location id and hides the keyboard
     */
    private class GetLocationIdBroadcastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Falls back to the current id when the broadcast has no location_id extra, so a bare
            // broadcast only hides the keyboard.
            locationId = intent.getIntExtra("location_id", locationId);

            if (inputMethodManager != null)
            { // hide keyboard if its already showing
                inputMethodManager.hideSoftInputFromWindow(locationTxt.getWindowToken(), 0);
            }

        }
    }

    /**
     * Notification pop-up dismiss broadcast
     */
    private class NotificationPopUpDismissBroadcastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reopens the keyboard when a notification pop-up reports being dismissed, undoing the
            // hide that onClick does before showing one.
            showKeyboard();
        }
    }

}

/*
 * Runs one step of the farmer registration flow, the step that collects the farmer's location.
 * onCreateView copies every earlier answer from the fragment arguments into fields. The user types
 * a location with autocomplete suggestions that are re-queried from the local Database on each
 * edit. Continue and Previous each send a package-restricted LOAD_FRAGMENT_BROADCAST that carries
 * all fields and a target page number, which lets a receiver elsewhere swap the screen. The soft
 * keyboard is forced open on create and resume, and a receiver that is registered only between
 * onResume and onPause reopens it when a pop-up dismiss broadcast arrives.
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Both bottom layouts share this fragment as their click listener, so onClick tells them apart by
 * view id.
 */
public class FragmentRegistrationF extends Fragment implements View.OnClickListener{

    /**
     * The user id set on this tracker in onCreate joins the stored pc_name and pc_phone
     * preferences with " - ".
     */
    Tracker mTracker;
    // Android Layout
    View rootView;

    // Android Variables
    InputMethodManager inputMethodManager;
    ProgressDialog progressDialog;
    ApplicationController application;
    Database db;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    ArrayAdapter<String> adapter;
    Typeface tf;

    // Page Layout
    TextView titleTxt, previousTxt, continueTxt;
    AutoCompleteTextView locationTxt;
    RelativeLayout previousLayout, continueLayout;

    // Page Variables
    boolean isUpdate;
    int localFarmerId, serverFarmerId, age, gender, cropId;
    /**
     * location keeps the argument value and is never updated from the text field; only
     * moveToNextScreen reads the edited text.
     */
    String name, language, yearOfBirth, phone, cropName, otherCrop, location, image, imageOld, voterId, voterImage, voterImageOld;

    // Broadcast Receiver
    NotificationPopUpDismissBroadcastReceiver notificationPopUpDismissBroadcastReceiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The check means a new GlobalExceptionHandler is installed only when the current default
        // handler is not already one, so it is not replaced each time this fragment is created.
        super.onCreate(savedInstanceState);

        // Global Exception Handler
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)){
            // The handler is built with the current activity.
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }
        // Set Retain Instance
        setRetainInstance(true);

        // Get Default Shared Preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The editor is obtained here but nothing in this fragment writes through it.
        edit = prefs.edit();

        // Google Analytics
        ApplicationController application = (ApplicationController) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        // Each preference defaults to "" when absent, so the separator is always present.
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));

        // Log
        Log.d("FIBR", "Screen Name: Farmer Registration - Location");
        // Because the instance is retained, onCreate does not run again on a configuration change,
        // so this screen hit is not resent on rotation, while onCreateView still runs and rereads
        // the arguments.
        mTracker.setScreenName("Farmer Registration - Location");
        // Send Screen View Hit
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_farmer_registration_f, container, false);
        setHasOptionsMenu(true);

        // Create Font
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        // Initialize Input Method Manager
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Initialize Application
        application = (ApplicationController) getActivity().getApplication();
        // Initialize Progress Dialog
        progressDialog = new ProgressDialog(getActivity());
        // Initialize Broadcast Receivers
        // Notification Pop Up Dismiss Broadcast Receiver
        notificationPopUpDismissBroadcastReceiver = new NotificationPopUpDismissBroadcastReceiver();

        // Initialize Database
        db = new Database(getActivity());

        // Intent
        isUpdate = getArguments().getBoolean("is_update");
        // getArguments() must be non-null here. For keys absent from the Bundle, the int reads
        // give 0, the boolean reads give false and the string reads give null, and those defaults
        // are later forwarded unchanged in both broadcasts.
        localFarmerId = getArguments().getInt("local_farmer_id");
        serverFarmerId = getArguments().getInt("server_farmer_id");
        name = getArguments().getString("name");
        language = getArguments().getString("language");
        age = getArguments().getInt("age");
        yearOfBirth = getArguments().getString("year_of_birth");
        phone = getArguments().getString("phone");
        gender = getArguments().getInt("gender");
        cropId = getArguments().getInt("crop_id");
        cropName = getArguments().getString("crop_name");
        otherCrop = getArguments().getString("other_crop");
        location = getArguments().getString("location");
        image = getArguments().getString("image");
        imageOld = getArguments().getString("image_old");
        voterId = getArguments().getString("voter_id");
        voterImage = getArguments().getString("voter_image");
        voterImageOld = getArguments().getString("voter_image_old");
        // Every received value is logged under the FIBR tag, ending with a separator line.
        Log.d("FIBR", "Intent Is Update: " + isUpdate);
        Log.d("FIBR", "Intent Local Farmer Id: " + localFarmerId);
        Log.d("FIBR", "Intent Server Farmer Id: " + serverFarmerId);
        Log.d("FIBR", "Intent Name: "+name);
        Log.d("FIBR", "Intent Language: "+language);
        Log.d("FIBR", "Intent Age: "+age);
        Log.d("FIBR", "Intent Year Of Birth: "+yearOfBirth);
        Log.d("FIBR", "Intent Phone: "+phone);
        Log.d("FIBR", "Intent Gender: "+gender);
        Log.d("FIBR", "Intent Crop Id: "+cropId);
        Log.d("FIBR", "Intent Crop Name: "+cropName);
        Log.d("FIBR", "Intent Other Crop: "+otherCrop);
        Log.d("FIBR", "Intent Location: "+location);
        Log.d("FIBR", "Intent Image: " + image);
        Log.d("FIBR", "Intent Image Old: " + imageOld);
        Log.d("FIBR", "Intent Voter's Id: "+voterId);
        Log.d("FIBR", "Intent Voter's Image: "+voterImage);
        Log.d("FIBR", "Intent Voter's Image Old: "+voterImageOld);
        Log.d("FIBR", "--------------------------------------------------");

        // Initialize Layout Variables
        titleTxt = (TextView) rootView.findViewById(R.id.title);
        // The field is prefilled with the location argument before the watcher is attached, so
        // prefilling does not trigger a database lookup.
        locationTxt = (AutoCompleteTextView) rootView.findViewById(R.id.location);
        previousTxt = (TextView) rootView.findViewById(R.id.previous_txt);
        continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);
        previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);
        continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);

        // OnClick Listeners
        previousLayout.setOnClickListener(this);
        // Both layouts are routed to onClick below.
        continueLayout.setOnClickListener(this);

        // Set Values
        locationTxt.setText(location);

        // Open Keyboard
        showKeyboard();

        // Add Text Change Listener to location Filter
        locationTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("FIBR", "Location Filter Text Before: " + s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("FIBR", "Location Filter Text On: " + s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including a deletion, rebuilds the suggestions from the whole
                // current text.
                Log.d("FIBR", "Location Filter Text After: "+s.toString());
                // Initialize Adapter
                // Get Database Open
                db.open();
                // The database is opened and closed around each query, so the adapter must be
                // built before db.close(). A new adapter replaces the previous one on every
                // keystroke.
                adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, db.getLocations(s.toString()));
                locationTxt.setAdapter(adapter);
                // Close Database
                db.close();
                // The count is read after close because the adapter already holds the returned
                // list.
                Log.d("FIBR", "Location Size: "+ adapter.getCount());
            }
        });

        // Set Fonts
        titleTxt.setTypeface(tf);
        locationTxt.setTypeface(tf);
        // Only the two button labels are bold; the title and location field use the regular face.
        previousTxt.setTypeface(tf, Typeface.BOLD);
        continueTxt.setTypeface(tf, Typeface.BOLD);

        // Show Previous Page
        if(getArguments().getBoolean("from_preview")){
            // When the screen is reached from the preview, Previous is hidden, and
            // moveToNextScreen sends page 11 instead of 8.
            previousLayout.setVisibility(View.GONE);
        } else {
            previousLayout.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    // Resume
    @Override
    public void onResume() {
        super.onResume();
        // Besides forcing the keyboard, resume sets the window to keep the keyboard visible and
        // resize around it. It also registers the dismiss receiver, which accepts only senders
        // holding the app's C2D_MESSAGE permission. That registration pairs with the unregister in
        // onPause.
        showKeyboard();

        // Set Soft Keyboard To Always Visible And Adjust Resize Mode
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Register Pop Up Dismiss Broadcast Receiver
        getActivity().registerReceiver(notificationPopUpDismissBroadcastReceiver, new IntentFilter("org.altaria.fibr.NOTIFICATION_POP_UP_DISMISS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    // Pause
    @Override
    public void onPause() {
        // The keyboard is hidden while the activity still has focus. The receiver is then
        // unregistered, matching its registration in onResume.
        hideKeyboard();

        // Unregister Pop Up Dismiss Broadcast Receiver
        getActivity().unregisterReceiver(notificationPopUpDismissBroadcastReceiver);
        // super.onPause() is called last, after the fragment's own cleanup.
        super.onPause();
    }

    // Destroy
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    //--------------------------------------------
    //------------------ CLICK -------------------
    //--------------------------------------------

    @Override
    public void onClick(View v) {
        // Ids other than the two bottom layouts fall through with no action.
        switch (v.getId()){

            case R.id.previous_layout:
                moveToPreviousScreen();
                break;

            // Validation trims first, so whitespace-only input such as "   " becomes "" and counts
            // as empty. In that case the keyboard is hidden so the warning pop-up is visible, and
            // a later dismiss broadcast reaches the receiver, which reopens it.
            case R.id.continue_layout:
                // Check Location Field
                if(locationTxt.getText().toString().trim().isEmpty()){
                    // Hide Keyboard
                    hideKeyboard();
                    // Show Location Invalid Popup
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.please_enter_farmer_location), true);
                    // Returning here keeps the user on this screen, so no broadcast is sent.
                    return;
                }
                // Only a non-blank location reaches navigation.
                moveToNextScreen();
                break;
        }
    }


    //--------------------------------------------
    //---------- ANDROID OPEN/CLOSE GUI ----------
    //--------------------------------------------

    public void showKeyboard(){
        // Show Soft Keyboard
        inputMethodManager.showSoftInput(locationTxt, InputMethodManager.SHOW_FORCED);
        // SHOW_FORCED opens the keyboard even without an explicit user request, and the field then
        // takes focus so typing goes into the location.
        locationTxt.requestFocus();
    }

    /**
     * The window token comes from whichever view currently has focus. When nothing is focused, the
     * call is skipped and the keyboard is left as it is.
     */
    public void hideKeyboard(){
        // Get Activity Current Focus
        View currentFocus = getActivity().getCurrentFocus();
        // Check If View is Not Empty
        if(currentFocus != null){
            // Hide Soft Keyboard
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }


    //--------------------------------------------
    //----------- FRAGMENT TRANSACTIONS ----------
    //--------------------------------------------

    public void moveToPreviousScreen(){
        // Hide Keyboard
        hideKeyboard();
        // Create Intent
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getActivity().getPackageName());
        // Previous always targets page 6, whatever the from_preview flag is.
        intent.putExtra("page", 6);
        intent.putExtra("is_update", isUpdate);
        intent.putExtra("local_farmer_id", localFarmerId);
        intent.putExtra("server_farmer_id", serverFarmerId);
        intent.putExtra("name", name);
        intent.putExtra("language", language);
        intent.putExtra("age", age);
        intent.putExtra("year_of_birth", yearOfBirth);
        intent.putExtra("phone", phone);
        intent.putExtra("gender", gender);
        // The original argument value is sent back, so a location typed on this screen is
        // discarded when going back.
        intent.putExtra("location", location);
        intent.putExtra("crop_id", cropId);
        intent.putExtra("crop_name", cropName);
        intent.putExtra("other_crop", otherCrop);
        intent.putExtra("image", image);
        intent.putExtra("image_old", imageOld);
        intent.putExtra("voter_id", voterId);
        intent.putExtra("voter_image", voterImage);
        intent.putExtra("voter_image_old", voterImageOld);
        // The broadcast only asks for navigation; this fragment does not remove itself.
        getActivity().sendBroadcast(intent);
    }

    /**
     * Builds the forward broadcast with the same extras as going back, except for the page number
     * and the location value.
     */
    public void moveToNextScreen(){
        // Hide Keyboard
        hideKeyboard();
        // Create Intent
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        intent.setPackage(getActivity().getPackageName());
        // The page depends on the same from_preview flag that hid the Previous button.
        if(getArguments().getBoolean("from_preview")){
            intent.putExtra("page", 11);
        } else{
            intent.putExtra("page", 8);
        }
        intent.putExtra("is_update", isUpdate);
        intent.putExtra("local_farmer_id", localFarmerId);
        intent.putExtra("server_farmer_id", serverFarmerId);
        intent.putExtra("name", name);
        intent.putExtra("language", language);
        intent.putExtra("age", age);
        intent.putExtra("year_of_birth", yearOfBirth);
        intent.putExtra("phone", phone);
        intent.putExtra("gender", gender);
        intent.putExtra("crop_id", cropId);
        intent.putExtra("crop_name", cropName);
        intent.putExtra("other_crop", otherCrop);
        // The trimmed field text is forwarded, so "  North Field " is sent as "North Field".
        intent.putExtra("location", locationTxt.getText().toString().trim());
        intent.putExtra("image", image);
        intent.putExtra("image_old", imageOld);
        intent.putExtra("voter_id", voterId);
        intent.putExtra("voter_image", voterImage);
        intent.putExtra("voter_image_old", voterImageOld);
        // Everything the following screens need travels in these extras; nothing is saved to the
        // database here.
        getActivity().sendBroadcast(intent);
    }


    //--------------------------------------------
    //------------ BROADCAST RECEIVERS -----------
    //--------------------------------------------

    // Notification Pop Up Dismiss Broadcast Receiver
    private class NotificationPopUpDismissBroadcastReceiver extends BroadcastReceiver {
        /**
         * Reopens the keyboard after a pop-up is dismissed. It is only active while the fragment
         * is resumed, so it never touches a paused screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Show Keyboard
            showKeyboard();
        }
    }


}

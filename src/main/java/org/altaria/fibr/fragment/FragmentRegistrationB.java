/*
 * Runs the full-name step of a multi-screen farmer registration. onCreateView copies the
 * registration record out of the fragment arguments into fields, puts the stored name in the name
 * box and forces the soft keyboard open. The continue button checks that the name is not blank and
 * then broadcasts a load-fragment intent carrying every field, with the trimmed name in place of
 * the old one. The previous button broadcasts the record as it was received. The only incoming
 * signal is a popup-dismiss broadcast, registered between onResume and onPause, which shows the
 * keyboard again.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Implements OnClickListener itself so both navigation layouts share one onClick that dispatches
 * on view id.
 */
public class FragmentRegistrationB extends Fragment implements View.OnClickListener {

    View rootView;

    //UI Components
    TextView titleTxt, previousTxt, continueTxt;
    EditText nameTxt;
    RelativeLayout previousLayout, continueLayout;

    //Data Components
    boolean isUpdate;
    /**
     * Registration record fields: each is read from the fragment arguments in onCreateView and
     * sent back under the same key in both outgoing broadcasts; only name is replaced, by the
     * edited text, and only on the forward path.
     */
    int localFarmerId, serverFarmerId, age, gender, cropId;
    String name, language, yearOfBirth, phone, cropName, otherCrop, location, image, imageOld, voterId, voterImage,
            voterImageOld;

    //Utility Components
    Typeface tf;
    InputMethodManager inputMethodManager;
    ApplicationController application;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    Tracker mTracker;
    ProgressDialog progressDialog;
    /**
     * Created in onCreateView and registered only while resumed; onResume and onPause must use
     * this same instance, because unregisterReceiver throws IllegalArgumentException for a
     * receiver that isn't registered.
     */
    NotificationPopUpDismissBroadcastReceiver notificationPopUpDismissBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instanceof check installs the app-wide crash handler only when the current default
        // handler is not already a GlobalExceptionHandler, so re-creating the fragment does not
        // replace it.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // Keeps this fragment object across configuration changes, so onCreate runs once per
        // instance; onCreateView still runs for each new view and reads every argument again.
        setRetainInstance(true);

        //Initialize Shared Preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        //Log Screen Name In Google Analytics
        mTracker = ((ApplicationController) getActivity().getApplication()).getDefaultTracker();
        // Tags analytics hits with a user id made from two stored preferences joined by " - "; a
        // missing preference adds an empty string.
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));
        Log.d("FIBR", "Screen Name: " + "Farmer Registration - Full Name");
        mTracker.setScreenName("Farmer Registration - Full Name");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_farmer_registration_b, container, false);
        setHasOptionsMenu(true);

        //Initialize Typeface
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        //Initialize Input Method Manager
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        //Initialize Application Manager
        application = (ApplicationController) getActivity().getApplication();

        //Initialize Progress Dialog
        progressDialog = new ProgressDialog(getActivity());

        //Initialize Notification Pop Up Dismiss Broadcast Receiver
        notificationPopUpDismissBroadcastReceiver = new NotificationPopUpDismissBroadcastReceiver();

        //Get Fragment Arguments
        isUpdate = getArguments().getBoolean("is_update");
        // A missing int key reads as 0 and a missing string key as null, and those values are
        // forwarded unchanged in the outgoing broadcasts.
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

        Log.d("FIBR", "Intent Is Update: " + isUpdate);
        Log.d("FIBR", "Intent Local Farmer Id: " + localFarmerId);
        Log.d("FIBR", "Intent Server Farmer Id: " + serverFarmerId);
        Log.d("FIBR", "Intent Name: " + name);
        Log.d("FIBR", "Intent Language: " + language);
        Log.d("FIBR", "Intent Age: " + age);
        Log.d("FIBR", "Intent Year Of Birth: " + yearOfBirth);
        Log.d("FIBR", "Intent Phone: " + phone);
        Log.d("FIBR", "Intent Gender: " + gender);
        Log.d("FIBR", "Intent Crop Id: " + cropId);
        Log.d("FIBR", "Intent Crop Name: " + cropName);
        Log.d("FIBR", "Intent Other Crop: " + otherCrop);
        Log.d("FIBR", "Intent Location: " + location);
        Log.d("FIBR", "Intent Image: " + image);
        Log.d("FIBR", "Intent Image Old: " + imageOld);
        Log.d("FIBR", "Intent Voter's Id: " + voterId);
        Log.d("FIBR", "Intent Voter's Image: " + voterImage);
        Log.d("FIBR", "Intent Voter's Image Old: " + voterImageOld);

        Log.d("FIBR", "--------------------------------------------------");

        //Initialize UI Components
        titleTxt = (TextView) rootView.findViewById(R.id.title);
        nameTxt = (EditText) rootView.findViewById(R.id.name);
        previousTxt = (TextView) rootView.findViewById(R.id.previous_txt);
        continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);
        previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);
        continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);

        previousLayout.setOnClickListener(this);
        continueLayout.setOnClickListener(this);

        // Fills the box with the name carried in the record, so coming back to this step shows the
        // earlier entry; a null name leaves the box empty.
        nameTxt.setText(name);
        // Focuses the name box and forces the keyboard open; onResume does this again and also
        // sets the window's soft input mode to always visible.
        showKeyboard();

        //Set Fonts
        titleTxt.setTypeface(tf);
        nameTxt.setTypeface(tf);
        continueTxt.setTypeface(tf, Typeface.BOLD);

        // When the from_preview argument is true, the back button is hidden, and moveToNextScreen
        // reads the same flag to send page 11 instead of 3.
        if(getArguments().getBoolean("from_preview")) {
            previousLayout.setVisibility(View.GONE);
        } else {
            previousLayout.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showKeyboard();
        // ADJUST_RESIZE resizes the window to fit above the keyboard, which STATE_ALWAYS_VISIBLE
        // keeps showing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Receives the popup-dismiss action only from senders that hold the C2D_MESSAGE
        // permission; the registration is undone in onPause.
        getActivity().registerReceiver(notificationPopUpDismissBroadcastReceiver,
                new IntentFilter("org.altaria.fibr.NOTIFICATION_POP_UP_DISMISS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onPause() {
        hideKeyboard();
        getActivity().unregisterReceiver(notificationPopUpDismissBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.previous_layout:
                moveToPreviousScreen();
                break;

            case R.id.continue_layout:
                // trim() makes whitespace-only input count as empty. The keyboard is hidden before
                // the popup is shown, and the receiver shows it again when the dismiss broadcast
                // arrives.
                if(nameTxt.getText().toString().trim().isEmpty()) {
                    hideKeyboard();
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                            getActivity().getResources().getString(R.string.enter_name), true);
                } else {
                    moveToNextScreen();
                }
                break;
        }
    }

    private class NotificationPopUpDismissBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            showKeyboard();
        }
    }

    public void showKeyboard() {
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly; hideKeyboard, called
        // on pause and before each navigation broadcast, does that.
        inputMethodManager.showSoftInput(nameTxt, InputMethodManager.SHOW_FORCED);
        nameTxt.requestFocus();
    }

    public void hideKeyboard() {
        // Hides the keyboard through whichever view has focus in the activity; with no focused
        // view there is no window token, so nothing is hidden.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Goes back by broadcasting page 1 with the record exactly as it was received, so text typed
     * in the name box is not carried back.
     */
    public void moveToPreviousScreen() {
        hideKeyboard();

        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        // Limiting the broadcast to this app's package means only receivers inside the app get the
        // record.
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("page", 1);
        intent.putExtra("is_update", isUpdate);
        intent.putExtra("local_farmer_id", localFarmerId);
        intent.putExtra("server_farmer_id", serverFarmerId);
        intent.putExtra("name", name);
        intent.putExtra("language", language);
        intent.putExtra("age", age);
        intent.putExtra("year_of_birth", yearOfBirth);
        intent.putExtra("phone", phone);
        intent.putExtra("gender", gender);
        intent.putExtra("location", location);
        intent.putExtra("crop_id", cropId);
        intent.putExtra("crop_name", cropName);
        intent.putExtra("other_crop", otherCrop);
        intent.putExtra("image", image);
        intent.putExtra("image_old", imageOld);
        intent.putExtra("voter_id", voterId);
        intent.putExtra("voter_image", voterImage);
        intent.putExtra("voter_image_old", voterImageOld);
        getActivity().sendBroadcast(intent);
    }

    public void moveToNextScreen() {
        hideKeyboard();

        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        intent.setPackage(getActivity().getPackageName());

        // Sends page 11 when from_preview is set and page 3 otherwise; the record is forwarded
        // with the trimmed name, so "  ab " becomes "ab".
        if(getArguments().getBoolean("from_preview")) {
            intent.putExtra("page", 11);
        } else {
            intent.putExtra("page", 3);
        }

        intent.putExtra("is_update", isUpdate);
        intent.putExtra("local_farmer_id", localFarmerId);
        intent.putExtra("server_farmer_id", serverFarmerId);
        intent.putExtra("name", nameTxt.getText().toString().trim());
        intent.putExtra("language", language);
        intent.putExtra("age", age);
        intent.putExtra("year_of_birth", yearOfBirth);
        intent.putExtra("phone", phone);
        intent.putExtra("gender", gender);
        intent.putExtra("crop_id", cropId);
        intent.putExtra("crop_name", cropName);
        intent.putExtra("other_crop", otherCrop);
        intent.putExtra("location", location);
        intent.putExtra("image", image);
        intent.putExtra("image_old", imageOld);
        intent.putExtra("voter_id", voterId);
        intent.putExtra("voter_image", voterImage);
        intent.putExtra("voter_image_old", voterImageOld);
        getActivity().sendBroadcast(intent);
    }

}

/*
 * Runs one step of a farmer registration flow, where the user picks the farmer's gender (1 for
 * male, 2 for female) and every other field received from the previous step is passed along
 * unchanged. onCreate installs the global exception handler and reports a screen view to
 * analytics. onCreateView reads all fields from the fragment arguments, restores the selection
 * highlight and wires the click listeners. onClick then updates the gender or navigates by
 * broadcasting an Intent that carries a target "page" number plus every field.
 */
package org.altaria.fibr.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * One onClick method serves all four clickable layouts, telling them apart by view id.
 */
public class FragmentRegistrationD extends Fragment implements View.OnClickListener {

    View rootView;
    TextView farmerGenderTxt, maleTxt, femaleTxt, previousTxt, continueTxt;
    RelativeLayout maleLayout, femaleLayout, previousLayout, continueLayout;
    Typeface tf;
    ImageView maleBg, femaleBg;
    View maleClick, femaleClick;

    Vibrator vibrator;

    // Variables to hold data on the next screen to be passed
    boolean isUpdate;
    /**
     * Each of these fields is copied from the arguments in onCreateView and put into the outgoing
     * broadcast; of them, only gender is changed here.
     */
    int localFarmerId;
    int serverFarmerId;
    String name;
    String language;
    int age;
    String yearOfBirth;
    String phone;
    /**
     * 0 means nothing chosen yet, 1 male, 2 female; Continue stays blocked while it is 0.
     */
    int gender;
    int cropId;
    String cropName, otherCrop;
    String location;
    String image;
    String imageOld;
    String voterId;
    String voterImage;
    String voterImageOld;

    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    ApplicationController application;
    ProgressDialog progressDialog;

    // GoogleAnalytics
    Tracker mTracker;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is installed only if the current default is not already a
        // GlobalExceptionHandler, so creating this fragment again does not replace an installed
        // handler with a new instance.
        if ( !(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler) ) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }


        // The retained instance keeps its fields, including a gender already picked, across
        // configuration changes such as rotation, while the view is rebuilt in onCreateView.
        setRetainInstance(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        // GoogleAnalytics
        mTracker = ((ApplicationController) getActivity().getApplication()).getDefaultTracker();
        // The analytics user id joins the "pc_name" and "pc_phone" preferences with " - ", each
        // falling back to an empty string when unset.
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));
        Log.d("FIBR", "Screen Name: Farmer Registration - Gender");
        mTracker.setScreenName("Farmer Registration - Gender");
        // A screen view hit is sent once per onCreate, not on every onCreateView.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_farmer_registration_d, container, false);
        setHasOptionsMenu(true);

        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        application = ((ApplicationController) getActivity().getApplication());

        progressDialog = new ProgressDialog(getActivity());
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        //Get data from previous screen
        isUpdate = getArguments().getBoolean("is_update");
        localFarmerId = getArguments().getInt("local_farmer_id");
        serverFarmerId = getArguments().getInt("server_farmer_id");
        name = getArguments().getString("name");
        language = getArguments().getString("language");
        age = getArguments().getInt("age");
        yearOfBirth = getArguments().getString("year_of_birth");
        phone = getArguments().getString("phone");
        // Gender is read from the arguments only while the field is still 0, so a choice made on a
        // retained instance survives a rebuilt view. Example: the arguments carry 0, the user taps
        // female (gender = 2), the screen rotates, and gender stays 2 with female highlighted
        // again.
        if (gender == 0) {
            gender = getArguments().getInt("gender");
        }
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

        farmerGenderTxt = (TextView) rootView.findViewById(R.id.farmer_gender_title);
        maleLayout = (RelativeLayout) rootView.findViewById(R.id.male_layout);
        femaleLayout = (RelativeLayout) rootView.findViewById(R.id.female_layout);
        maleTxt = (TextView) rootView.findViewById(R.id.male_txt);
        femaleTxt = (TextView) rootView.findViewById(R.id.female_txt);
        maleBg = (ImageView) rootView.findViewById(R.id.male_background);
        femaleBg = (ImageView) rootView.findViewById(R.id.female_background);
        maleClick = rootView.findViewById(R.id.male_click);
        femaleClick = rootView.findViewById(R.id.female_click);

        previousTxt = (TextView) rootView.findViewById(R.id.previous_txt);
        continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);
        previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);
        continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);

        // Check Whether To Change The Background Png Of Male/Female
        if (gender == 1) {
            setMaleSelected();
        } else if (gender == 2) {
            setFemaleSelected();
        }

        // Set Font Style
        farmerGenderTxt.setTypeface(tf);
        maleTxt.setTypeface(tf, Typeface.BOLD);
        femaleTxt.setTypeface(tf, Typeface.BOLD);
        previousTxt.setTypeface(tf, Typeface.BOLD);
        continueTxt.setTypeface(tf, Typeface.BOLD);

        // Set Click Listeners
        maleLayout.setOnClickListener(this);
        femaleLayout.setOnClickListener(this);
        previousLayout.setOnClickListener(this);
        continueLayout.setOnClickListener(this);

        // If Preview, Hide The Previous Button
        if (getArguments().getBoolean("from_preview") == true) {
            previousLayout.setVisibility(View.GONE);
        } else {
            previousLayout.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This screen has no text input, so the soft keyboard is kept hidden each time it resumes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        // The ids match the four layouts given this listener in onCreateView; the circles and
        // labels inside them have no listener of their own.
        switch (v.getId()) {
            case R.id.male_layout:
                setMaleSelected();
                // A 100 ms vibration confirms the tap; the gender choice can be changed any number
                // of times before Continue.
                vibrator.vibrate(100);
                break;
            case R.id.female_layout:
                setFemaleSelected();
                vibrator.vibrate(100);
                break;
            case R.id.previous_layout:
                moveToPreviousScreen();
                break;
            case R.id.continue_layout:
                // With no gender chosen, a notification pop-up asks for one and nothing is
                // broadcast.
                if (gender == 0) {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.select_farmer_gender), true);
                } else {
                    moveToNextScreen();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Sets gender to 1 and swaps the circle backgrounds. It relies on maleBg and femaleBg already
     * being looked up, so it must run after the findViewById calls in onCreateView.
     */
    public void setMaleSelected() {
        gender = 1;
        Log.d("FIBR", "Gender Id: " + gender);

        maleBg.setImageResource(R.drawable.circle_color_primary);
        femaleBg.setImageResource(R.drawable.circle_grey);
    }

    /**
     * Mirror of setMaleSelected: gender becomes 2, the female circle gets the primary colour and
     * the male circle goes grey.
     */
    public void setFemaleSelected() {
        gender = 2;
        Log.d("FIBR", "Gender Id: " + gender);

        maleBg.setImageResource(R.drawable.circle_grey);
        femaleBg.setImageResource(R.drawable.circle_color_primary);
    }

    /**
     * Broadcasts page 4 with every field, including the current gender, so the previous step can
     * be shown with nothing lost. Going back needs no gender: it can carry 0.
     */
    public void moveToPreviousScreen() {
        // The action string and the "page" extra are what the navigation broadcast is addressed
        // by; keys must match the names read in onCreateView for the data to survive the round
        // trip.
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        // Setting the package limits delivery of the broadcast to receivers inside this app.
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("page", 4);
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

    /**
     * Called only from onClick once gender is 1 or 2, so the broadcast below always carries a
     * chosen gender.
     */
    public void moveToNextScreen() {
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        intent.setPackage(getActivity().getPackageName());
        // If From Preview, Go Back To The Preview Page
        if( getArguments().getBoolean("from_preview") == true ) {
            intent.putExtra("page", 11);
        } else {
            intent.putExtra("page", 6);
        }

        // All other extras are passed through exactly as they arrived, so later steps and the
        // preview receive the fields from earlier screens.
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
        intent.putExtra("location", location);
        intent.putExtra("image", image);
        intent.putExtra("image_old", imageOld);
        intent.putExtra("voter_id", voterId);
        intent.putExtra("voter_image", voterImage);
        intent.putExtra("voter_image_old", voterImageOld);
        getActivity().sendBroadcast(intent);
    }

}

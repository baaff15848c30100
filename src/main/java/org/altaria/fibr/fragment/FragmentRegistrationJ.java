/*
 * Shows a preview of a farmer's registration details and saves them to the local database. The
 * details arrive as fragment arguments, and tapping a row sends the user back to the registration
 * page for that field. onCreate sets up analytics and GPS updates, onCreateView copies the
 * arguments into fields and fills the views, and onClick either hands every field back through
 * moveToNextScreen or writes the farmer and broadcasts page 12. onLocationChanged keeps
 * coordLocation current for workshop registration, and onDestroy removes the GPS listener
 * registered in onCreate.
 */
package org.altaria.fibr.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.hdodenhof.circleimageview.CircleImageView;

import info.hoang8f.widget.FButton;

import java.io.File;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.receiver.ConnectivityReceiver;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Serves as the click listener for every row and the save button, and as the GPS listener, so
 * onClick tells them apart by view id and onLocationChanged only stores the latest fix.
 */
public class FragmentRegistrationJ extends Fragment implements
        View.OnClickListener, LocationListener {

    // Variable Declaration
    View rootView;

    /**
     * Application object whose Picasso helpers load the profile photo and the voter id card into
     * their views.
     */
    ApplicationController application;

    /**
     * Rows the user taps to go back and edit one field; each is wired to onClick and mapped to a
     * page number there.
     */
    RelativeLayout nameLayout, languageLayout, phoneLayout, ageLayout, genderLayout,
            primaryCropLayout, locationLayout, voterIdLayout,
            voterIdCardLayout, imageLayout;

    /**
     * Label and value pairs; labels get the regular Lato typeface and value views the bold one.
     */
    TextView nameTxt, nameValue, phoneTxt, phoneValue, ageTxt, ageValue, genderTxt, genderValue,
            primaryCropTxt, primaryCropValue, locationTxt, locationValue, voterIdNumberLabel,
            voterIdNumber, voterIdCardLabel, languageTxt, languageValue;

    ImageView voterIdCard;

    FButton saveBtn;

    CircleImageView imageView;

    Typeface tf;

    InputMethodManager inputMethodManager;

    SharedPreferences prefs;

    SharedPreferences.Editor edit;

    Database db;

    File fibrImages;

    Tracker mTracker;

    boolean isUpdate;

    /**
     * Filled from the fragment arguments, where missing int keys read as 0. Gender 1 shows male
     * and 2 shows female; any other value leaves the gender text empty. On save a serverFarmerId
     * of 0 takes the update path with sync status 0 and skips cached-image cleanup.
     */
    int localFarmerId, serverFarmerId, age, gender, cropId;

    /**
     * Filled from the fragment arguments, where missing keys read as null. imageOld and
     * voterImageOld are compared with image and voterImage on save to decide whether cached image
     * files for this farmer should be deleted.
     */
    String name, language, yearOfBirth, phone, cropName, otherCrop, location,
            image, voterId, voterImage, imageOld, voterImageOld;

    /**
     * Latest GPS fix as "latitude,longitude", overwritten on every fix. It stays empty until the
     * first fix and is replaced by "0.0,0.0" only when a workshop registration is written.
     */
    private String coordLocation = "";
    LocationManager mLocationManager;

    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs the handler only when the current default is not already a
        // GlobalExceptionHandler, so repeated fragment creation does not keep replacing it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            // Code to handle unhandled exceptions, if not already set by any other class
            GlobalExceptionHandler gExHandler = new GlobalExceptionHandler(getActivity());
            Thread.setDefaultUncaughtExceptionHandler(gExHandler);
        }

        // Keeps this fragment instance when the activity is recreated, so fields such as
        // coordLocation survive a configuration change.
        setRetainInstance(true);

        // Get SharedPrefererences
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        // The shared tracker from the application object is used for the user id and for the
        // screen view hit below.
        mTracker = ((ApplicationController) getActivity().getApplication()).getDefaultTracker();

        // Set User Id For this App User
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));

        Log.d("FIBR", "Screen Name: Farmer Registration - Details Preview");
        mTracker.setScreenName("Farmer Registration - Details Preview");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Registration happens only when the location service exists and fine location permission
        // is granted; otherwise coordLocation stays empty.
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A 0 ms and 0 m interval sends every GPS fix to onLocationChanged. Without the
            // location permission the call would throw SecurityException, so it is skipped.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }


    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_farmer_registration_j, container,
                false);

        // Option Menu for the Fragment
        setHasOptionsMenu(true);

        // Typeface reference for the created font file
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        // Reference to android input service
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        application = (ApplicationController) getActivity().getApplication();

        progressDialog = new ProgressDialog(getActivity());

        // Database Reference
        db = new Database(getActivity());

        // Images folder
        fibrImages = new File(Environment.getExternalStorageDirectory() + "/FIBR/Images");

        // Intent variables
        isUpdate = getArguments().getBoolean("is_update");
        // getArguments() must be non-null here, since every field is read from it without a check;
        // these keys match the extras moveToNextScreen sends.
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

        // Logs every incoming argument, including name and phone, under the FIBR tag.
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

        // Linking variables with views
        imageView = (CircleImageView) rootView.findViewById(R.id.image);
        nameTxt = (TextView) rootView.findViewById(R.id.full_name);
        nameValue = (TextView) rootView.findViewById(R.id.full_name_value);
        languageTxt = (TextView) rootView.findViewById(R.id.language);
        languageValue = (TextView) rootView.findViewById(R.id.language_value);
        phoneTxt = (TextView) rootView.findViewById(R.id.telephone);
        phoneValue = (TextView) rootView.findViewById(R.id.telephone_value);
        ageTxt = (TextView) rootView.findViewById(R.id.age);
        ageValue = (TextView) rootView.findViewById(R.id.age_value);
        genderTxt = (TextView) rootView.findViewById(R.id.gender);
        genderValue = (TextView) rootView.findViewById(R.id.gender_value);
        primaryCropTxt = (TextView) rootView.findViewById(R.id.primary_crop);
        primaryCropValue = (TextView) rootView.findViewById(R.id.primary_crop_value);
        locationTxt = (TextView) rootView.findViewById(R.id.location);
        locationValue = (TextView) rootView.findViewById(R.id.location_value);
        voterIdNumberLabel = (TextView) rootView.findViewById(R.id.voter_id_label);
        voterIdNumber = (TextView) rootView.findViewById(R.id.voter_id);
        voterIdCardLabel = (TextView) rootView.findViewById(R.id.voter_id_card_label);
        voterIdCard = (ImageView) rootView.findViewById(R.id.voter_id_card);

        nameLayout = (RelativeLayout) rootView.findViewById(R.id.name_layout);
        languageLayout = (RelativeLayout) rootView.findViewById(R.id.language_layout);
        phoneLayout = (RelativeLayout) rootView.findViewById(R.id.phone_layout);
        ageLayout = (RelativeLayout) rootView.findViewById(R.id.age_layout);
        genderLayout = (RelativeLayout) rootView.findViewById(R.id.gender_layout);
        primaryCropLayout = (RelativeLayout) rootView.findViewById(R.id.primary_crop_layout);
        locationLayout = (RelativeLayout) rootView.findViewById(R.id.location_layout);
        voterIdLayout = (RelativeLayout) rootView.findViewById(R.id.voter_id_layout);
        voterIdCardLayout = (RelativeLayout) rootView.findViewById(R.id.voter_id_card_layout);
        imageLayout = (RelativeLayout) rootView.findViewById(R.id.image_layout);

        saveBtn = (FButton) rootView.findViewById(R.id.save);
        // FButton draws its face and its shadow from separate colors, so both are set.
        saveBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        saveBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        // Setting data into views
        nameValue.setText(name);
        phoneValue.setText(phone);
        languageValue.setText(language);
        // Combines both values, for example age 34 and year of birth "1990" show as "34
        // yrs(1990)".
        ageValue.setText(age + " yrs(" + yearOfBirth + ")");

        // Only codes 1 and 2 are mapped, so any other gender value leaves the view at its layout
        // default.
        if (gender == 1) {
            genderValue.setText(getActivity().getResources().getString(R.string.male));
        } else if (gender == 2) {
            genderValue.setText(getActivity().getResources().getString(R.string.female));
        }

        // The display joins both names, for example cropName "Rice" with otherCrop "Basmati" shows
        // "Rice(Basmati)". A null or blank otherCrop shows only "Rice", which differs from what
        // save stores.
        primaryCropValue.setText(otherCrop == null || otherCrop.trim().isEmpty() ? cropName : cropName + "(" + otherCrop + ")");
        locationValue.setText(location);
        voterIdNumber.setText(voterId);
        // Both image paths go through the application's Picasso helpers, which load them into the
        // views.
        application.setCircleImageViewWithPicasso(image, imageView);
        application.setImageViewWithPicasso(voterImage, voterIdCard);

        // Set typeFace into TextViews
        nameTxt.setTypeface(tf);
        nameValue.setTypeface(tf, Typeface.BOLD);
        phoneTxt.setTypeface(tf);
        phoneValue.setTypeface(tf, Typeface.BOLD);
        genderTxt.setTypeface(tf);
        genderValue.setTypeface(tf, Typeface.BOLD);
        locationTxt.setTypeface(tf);
        locationValue.setTypeface(tf, Typeface.BOLD);
        voterIdNumberLabel.setTypeface(tf);
        voterIdNumber.setTypeface(tf, Typeface.BOLD);
        voterIdCardLabel.setTypeface(tf);
        saveBtn.setTypeface(tf);
        languageTxt.setTypeface(tf);
        languageValue.setTypeface(tf, Typeface.BOLD);

        // Add Listeners to Views
        nameLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        ageLayout.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        primaryCropLayout.setOnClickListener(this);
        locationLayout.setOnClickListener(this);
        voterIdLayout.setOnClickListener(this);
        voterIdCardLayout.setOnClickListener(this);
        imageLayout.setOnClickListener(this);
        saveBtn.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Undoes the requestLocationUpdates call from onCreate; the null check covers a missing
        // location service.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // This intent is only sent by the save case; setPackage limits delivery to receivers in
        // this app.
        Intent intent_broadcast = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        intent_broadcast.setPackage(getActivity().getPackageName());

        // Page numbers of the registration screens to go back to for editing
        switch (view.getId()) {
            // Each row reopens its registration page with fromPreview true: phone 1, name 2,
            // language 3, age 4, gender 5, crop 6, location 7, photo 8, voter id 9, id card 10.
            case R.id.name_layout:
                moveToNextScreen(2, true);
                break;

            case R.id.language_layout:
                moveToNextScreen(3, true);
                break;

            case R.id.phone_layout:
                moveToNextScreen(1, true);
                break;

            case R.id.age_layout:
                moveToNextScreen(4, true);
                break;

            case R.id.gender_layout:
                moveToNextScreen(5, true);
                break;

            case R.id.primary_crop_layout:
                moveToNextScreen(6, true);
                break;

            case R.id.location_layout:
                moveToNextScreen(7, true);
                break;

            case R.id.voter_id_layout:
                moveToNextScreen(9, true);
                break;

            case R.id.voter_id_card_layout:
                moveToNextScreen(10, true);
                break;

            case R.id.image_layout:
                moveToNextScreen(8, true);
                break;

            case R.id.save:
                // The database stays open for the whole save, including the optional workshop
                // insert, and is closed once after both branches.
                db.open();

                if (isUpdate) {
                    // Last argument is the sync status: 0 for a new farmer, 2 for an updated one
                    if (serverFarmerId == 0) {
                        // Stores a single crop value, otherCrop when it is non-blank and cropName
                        // otherwise. For example "Rice" with "Basmati" stores "Basmati", not the
                        // combined text shown on screen.
                        db.updateFarmer(localFarmerId, serverFarmerId, name, language, phone,
                                age, yearOfBirth, otherCrop == null || otherCrop.trim().isEmpty() ? cropName : otherCrop,
                                gender, image, location, voterId, voterImage, "", 0);
                    } else {
                        db.updateFarmer(localFarmerId, serverFarmerId, name, language, phone,
                                age, yearOfBirth, otherCrop == null || otherCrop.trim().isEmpty() ? cropName : otherCrop,
                                gender, image, location, voterId, voterImage, "", 2);

                        // Cached images are named by server id, for example serverFarmerId 57 maps
                        // to profile_image_57.jpg and id_image_57.jpg in FIBR/Images.
                        File profile = new File(fibrImages.getPath() + "/profile_image_" + serverFarmerId + ".jpg");
                        File id = new File(fibrImages.getPath() + "/id_image_" + serverFarmerId + ".jpg");

                        Log.d("FIBR", "Profile Image: " + profile.getName());
                        Log.d("FIBR", "Id Image: " + id.getName());

                        // A cached file is deleted only when the new path differs from the one the
                        // farmer had before editing, so an unchanged photo keeps its cached copy.
                        if (!image.contentEquals(imageOld)) {
                            // Profile Image has changed, delete old profile image
                            if (profile.exists()) {
                                Log.d("FIBR", "Profile Image Deleted: " + profile.delete());
                            }
                        }

                        if (!voterImage.contentEquals(voterImageOld)) {
                            // Id Image has changed, delete old id image
                            if (id.exists()) {
                                Log.d("FIBR", "Id Image Deleted: " + id.delete());
                            }
                        }
                    }
                } else {
                    // One timestamp is used for both the farmer row and the workshop row, so the
                    // two records carry the same time.
                    String currentTimeStamp = StaticUtils.getCurrentTimeStamp();
                    // Create A New Farmer
                    db.insertFarmer(prefs.getInt("pc_id", 0), name.trim(), language, phone, age,
                            yearOfBirth, otherCrop == null || otherCrop.trim().isEmpty() ? cropName : otherCrop, gender, image, location.trim(),
                            voterId.trim(), voterImage.trim(), "", currentTimeStamp, 0);

                    // A workshop row is added only when StaticUtils reports workshop mode 1.
                    if(StaticUtils.getWorkshopController() == 1) {
                        SharedPreferences registrationPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        registrationPrefs.edit();

                        // Missing workshop name or id preferences are stored as "na".
                        String workshopName = registrationPrefs.getString("workshop_name","na");
                        String workshopId = registrationPrefs.getString("workshop_id","na");
                        // With no GPS fix yet, "0.0,0.0" is stored instead of an empty coordinate
                        // string.
                        if (coordLocation.equals("")) {
                            coordLocation = "0.0,0.0";
                        }

                        db.registerWorkshopFarmer(image, name.trim(), currentTimeStamp, currentTimeStamp,
                                0,workshopName,workshopId,"MAN N",coordLocation, registrationPrefs.getInt("pc_id", 0));
                    }

                }

                // Closes the connection opened at the start of the save case, after either the
                // insert or the update path.
                db.close();

                // Page 12 is the screen shown after a save. Its extras carry the ids, name, phone,
                // location and the online flag.
                intent_broadcast.putExtra("page", 12);
                intent_broadcast.putExtra("is_update", isUpdate);
                intent_broadcast.putExtra("local_farmer_id", localFarmerId);
                intent_broadcast.putExtra("server_farmer_id", serverFarmerId);

                ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setIndeterminate(false);
                dialog.setCancelable(false);

                // The name, phone and location sent here are the untrimmed values, even when the
                // insert stored trimmed ones.
                intent_broadcast.putExtra("farmer_name", name);
                intent_broadcast.putExtra("farmer_phone", phone);
                intent_broadcast.putExtra("farmer_location", location);

                // The online flag reflects ConnectivityReceiver at the moment of saving, so the
                // receiving page knows whether the device was connected.
                if (ConnectivityReceiver.isConnected()) {
                    intent_broadcast.putExtra("is_online", true);
                } else {
                    intent_broadcast.putExtra("is_online", false);
                }

                // The saved record is already committed at this point, so the broadcast only
                // changes the screen.
                getActivity().sendBroadcast(intent_broadcast);

                break;

        }
    }

    /**
     * Sends every registration field along with the page number, so the target page can prefill
     * its input and return here with the full set. These extra keys mirror the argument keys read
     * in onCreateView, so adding a field means changing both places. fromPreview marks that the
     * request came from this preview.
     */
    public void moveToNextScreen(int page, boolean fromPreview) {
        Intent intent_broadcast = new Intent(
                "org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");

        intent_broadcast.putExtra("page", page);
        intent_broadcast.putExtra("from_preview", fromPreview);
        intent_broadcast.putExtra("is_update", isUpdate);
        intent_broadcast.putExtra("local_farmer_id", localFarmerId);
        intent_broadcast.putExtra("server_farmer_id", serverFarmerId);
        intent_broadcast.putExtra("name", name);
        intent_broadcast.putExtra("language", language);
        intent_broadcast.putExtra("age", age);
        intent_broadcast.putExtra("year_of_birth", yearOfBirth);
        intent_broadcast.putExtra("phone", phone);
        intent_broadcast.putExtra("gender", gender);
        intent_broadcast.putExtra("crop_id", cropId);
        intent_broadcast.putExtra("crop_name", cropName);
        intent_broadcast.putExtra("other_crop", otherCrop);
        intent_broadcast.putExtra("location", location);
        intent_broadcast.putExtra("image", image);
        intent_broadcast.putExtra("image_old", imageOld);
        intent_broadcast.putExtra("voter_id", voterId);
        intent_broadcast.putExtra("voter_image", voterImage);
        intent_broadcast.putExtra("voter_image_old", voterImageOld);

        getActivity().sendBroadcast(intent_broadcast);
    }

    /**
     * Each fix overwrites the previous one, so the save uses whichever fix arrived last before the
     * tap.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("Loc", location.getLatitude()+","+location.getLongitude());
        coordLocation = location.getLatitude()+","+location.getLongitude();
    }

    /**
     * The remaining LocationListener callbacks are required by the interface but do nothing;
     * provider changes leave coordLocation unchanged.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }
    @Override
    public void onProviderEnabled(String s) {

    }
    @Override
    public void onProviderDisabled(String s) {

    }
}

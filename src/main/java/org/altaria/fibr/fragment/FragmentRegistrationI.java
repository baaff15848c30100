/*
 * Runs one step of a farmer registration flow that takes a voter ID photo with the device camera,
 * keeps it under FIBR/Images on external storage, and hands the form data to the previous or next
 * step. The fragment arguments carry every form field; onCreateView copies them into fields, and
 * both navigation methods send them back out as extras on a broadcast limited to this app's
 * package. The camera path runs in a fixed order: startCameraIntent picks a target file and
 * launches request 1, then onActivityResult checks that the file exists, removes the previous
 * capture, and calls setSelectedImage to name, compress and show the photo. The camera target path
 * survives recreation through the saved instance state, and retained-instance fields keep the
 * current photo name.
 */
package org.altaria.fibr.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import info.hoang8f.widget.FButton;

import java.io.File;
import java.util.UUID;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.utility.GlobalExceptionHandler;

/**
 * One onClick handler serves all four clickable views and dispatches on the view id.
 */
public class FragmentRegistrationI extends Fragment implements View.OnClickListener {
    View rootView;

    Tracker mTracker;

    /* Main Views */
    TextView title;
    TextView previousTxt, continueTxt;

    /* Photo & Options */
    ImageView voterImageView;
    FButton retakePhoto;

    /* Layouts */
    RelativeLayout previousLayout;
    RelativeLayout continueLayout;
    RelativeLayout imageLayout;

    /* Shared Preferences */
    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    /* Typeface */
    Typeface tf;

    /* Application Variables */
    ApplicationController application;
    Database db;
    ProgressDialog progressDialog;
    /**
     * Built as the external storage root plus "/FIBR/Images"; startCameraIntent creates it when it
     * does not exist.
     */
    File fibrImages;

    /* Intent Variable */
    boolean isUpdate;
    int localFarmerId;
    int serverFarmerId;
    String name;
    String language;
    int age;
    String yearOfBirth;
    String phone;
    int gender;
    int cropId;
    String cropName;
    String otherCrop;
    String location;
    String image;
    String imageOld;
    String voterId;
    String voterImage;
    String voterImageOld;

    /**
     * Path of the most recently accepted capture, empty until the first one; a new capture uses it
     * to delete the old file, so only the latest photo stays.
     */
    String imagePath = "";
    /**
     * Target file handed to the camera app, then replaced by the compressed file; its path is
     * saved under "image_file" when the state is saved.
     */
    File imageFile;
    /**
     * Empty means no photo yet; seeded from the voter_image argument, replaced after each capture,
     * and sent as voter_image on continue.
     */
    String imageName = "";
    Uri imageUri;

    public FragmentRegistrationI() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs the global handler only once; the instanceof check stops a new handler from
        // replacing the existing one each time this fragment is created.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // A retained instance keeps fields such as imagePath and imageName when the activity is
        // recreated, for example on rotation while the camera app is open.
        setRetainInstance(true);

        // Restores the camera target so onActivityResult can find the file the camera wrote if the
        // fragment was rebuilt while the camera was open.
        if (savedInstanceState != null && savedInstanceState.getString("image_file") != null) {
            imageFile = new File(savedInstanceState.getString("image_file"));
        }

        /* Shared Preferences */
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        /* Google Analytic Configurations */
        ApplicationController application = (ApplicationController) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        // The analytics user id is the stored pc_name and pc_phone joined by " - "; each falls
        // back to an empty string when unset.
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));
        Log.d("FIBR", "Screen Name: Farmer Registration - Photo");
        mTracker.setScreenName("Farmer Registration - Photo");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_farmer_registration_i, container, false);
        setHasOptionsMenu(true);

        /* Typeface */
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        /* Application Variables */
        application = (ApplicationController) getActivity().getApplication();
        progressDialog = new ProgressDialog(getActivity());
        db = new Database(getActivity());
        fibrImages = new File(Environment.getExternalStorageDirectory() + "/FIBR/Images");

        /* Get Extras From Intent */
        isUpdate = getArguments().getBoolean("is_update");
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

        /* Main Views */
        title = (TextView) rootView.findViewById(R.id.title);
        previousTxt = (TextView) rootView.findViewById(R.id.previous_txt);
        continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);

        /* Photo & Options */
        voterImageView = (ImageView) rootView.findViewById(R.id.voter_image);
        retakePhoto = (FButton) rootView.findViewById(R.id.retake_photo);

        /* Layouts */
        previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);
        continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);
        imageLayout = (RelativeLayout) rootView.findViewById(R.id.image_layout);

        /* Initialize Buttons */
        retakePhoto.setButtonColor(getResources().getColor(R.color.button_blue));
        retakePhoto.setShadowColor(getResources().getColor(R.color.button_blue_));

        /* If Image Is Available ... */
        if(imageName.isEmpty()) {
            imageName = voterImage;
        }
        // The button label shows whether a photo already exists: retake when one is present, take
        // when none is.
        if(!imageName.isEmpty()) {
            application.setImageViewWithPicasso(imageName, voterImageView);
            retakePhoto.setText(getActivity().getResources().getString(R.string.retake_photo));
        } else {
            retakePhoto.setText(getActivity().getResources().getString(R.string.take_photo));
        }

        /* Apply Fonts */
        title.setTypeface(tf);
        previousTxt.setTypeface(tf, Typeface.BOLD);
        continueTxt.setTypeface(tf, Typeface.BOLD);

        /* OnClick Listeners */
        imageLayout.setOnClickListener(this);
        retakePhoto.setOnClickListener(this);
        previousLayout.setOnClickListener(this);
        continueLayout.setOnClickListener(this);

        // When the user comes back from the preview screen, the back control is hidden, so only
        // continue moves on.
        if (getArguments().getBoolean("from_preview")) {
            // If We're Coming From Preview Screen Hide The Back Button
            previousLayout.setVisibility(View.GONE);
        } else {
            previousLayout.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the soft keyboard each time this step becomes visible, since the screen has no
        // text input.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only set once a capture has started; before that, nothing is saved.
        if (imageFile != null) {
            outState.putString("image_file", imageFile.getPath());
        }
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
        switch(v.getId()) {
            // Tapping the image area and the button both open the camera.
            case R.id.image_layout:
            case R.id.retake_photo:
                startCameraIntent();
                break;

            case R.id.previous_layout:
                moveToPreviousScreen();
                break;

            case R.id.continue_layout:
                moveToNextScreen();
                break;

            default:
                break;
        }
    }

    public void startCameraIntent() {
        // Send Intent To Take A Photo
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, the method does nothing and shows no message.
        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            if(!fibrImages.exists()) {
                fibrImages.mkdirs();
            }

            // Delete Image If Exists
            String uniqueId = UUID.randomUUID().toString().replaceAll("-", "");
            File fileToDelete = new File(fibrImages + "/" + uniqueId + ".jpg");

            if(fileToDelete.exists()) {
                fileToDelete.delete();
            }

            // Save The Image To The FIBR/Images Folder As A JPG File
            imageFile = new File(fibrImages + "/" + uniqueId + ".jpg");
            // The authority string must match the FileProvider declared for the app; the camera
            // app writes the full-size photo to this content URI.
            Uri photoURI = FileProvider.getUriForFile(getActivity(), "org.altaria.fibr.provider", imageFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // Shows The Camera Screen For The Image To Be Taken
            startActivityForResult(cameraIntent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture, or any other request, goes to the else branch, which only restores
        // the button label.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if(imageFile.exists()) {
                // If A Previous Image Already Exists,
                // Delete It If Exists
                if(!imagePath.isEmpty() && new File(imagePath).exists()) {
                    new File(imagePath).delete();
                }

                imagePath = imageFile.getPath();
                // Content Uri Of The JPG Image
                imageUri = FileProvider.getUriForFile(getActivity(), "org.altaria.fibr.provider", imageFile);
                if(imageFile.exists()) {
                    setSelectedImage();
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.cannot_access), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Puts back the label that matches whether a photo was already chosen.
            if(!imageName.isEmpty()) {
                retakePhoto.setText(getActivity().getResources().getString(R.string.retake_photo));
            } else {
                retakePhoto.setText(getActivity().getResources().getString(R.string.take_photo));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setSelectedImage() {
        imageFile = new File(imagePath);
        // Joins the form fields with "and", for example name X, phone 123, gender 1, voter id V9
        // and file abc.jpg give "Xand123and1andV9andabc.jpg".
        imageName = (name + "and" + phone + "and" + gender + "and" + voterId + "and" + imageFile.getName());
        if(imageFile.exists()) {
            // The returned compressed file replaces imageFile, and the URI and path are updated to
            // match, so later deletes and saves refer to the compressed copy.
            imageFile = application.compressAndDisplayImage(imagePath, imageName, voterImageView);
            imageUri = FileProvider.getUriForFile(getActivity(), "org.altaria.fibr.provider", imageFile);
            imagePath = imageFile.getPath();
        }
        // Loads the photo by imageName, the same key used when a photo name comes in through the
        // arguments.
        application.setImageViewWithPicasso(imageName, voterImageView);
        retakePhoto.setText(getActivity().getResources().getString(R.string.retake_photo));
    }

    public void moveToPreviousScreen() {
        // Page 9 is the previous step; the extras repeat the arguments unchanged, so a photo taken
        // here is not sent back.
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        intent.putExtra("page", 9);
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
        // Limiting the broadcast to this package means only this app's receivers get the form
        // data.
        intent.setPackage(getActivity().getPackageName());

        getActivity().sendBroadcast(intent);
    }

    public void moveToNextScreen() {
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        // Page 11 is sent whether or not the user came from the preview screen.
        if (getArguments().getBoolean("from_preview")) {
            intent.putExtra("page", 11);
        } else {
            intent.putExtra("page", 11);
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
        intent.putExtra("location", location);
        intent.putExtra("image", image);
        intent.putExtra("image_old", imageOld);
        intent.putExtra("voter_id", voterId);
        // Sends imageName rather than the original argument, so the next step receives the new
        // photo's name, or the original one if no photo was taken.
        intent.putExtra("voter_image", imageName);
        intent.putExtra("voter_image_old", voterImageOld);
        intent.setPackage(getActivity().getPackageName());

        getActivity().sendBroadcast(intent);
    }

}

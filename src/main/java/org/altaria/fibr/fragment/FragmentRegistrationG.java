/*
 * Runs the photo step of a farmer registration flow: it takes the farmer's details from the
 * fragment arguments, shows the current photo or a prompt to take one, and sends everything on to
 * the previous or next page. A tap on the image checks runtime permissions, starts the camera,
 * then handles the result in onActivityResult. That result is compressed in setSelectedImage. The
 * fields imagePath, imageName and imageUri hold the photo state across these calls. Continue is
 * refused until imageName is non-empty. Page changes are app-scoped broadcasts that carry every
 * field, so the host can rebuild the next fragment.
 */
package org.altaria.fibr.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentRegistrationG extends Fragment implements View.OnClickListener {

    ApplicationController application;

    RelativeLayout previousLayout, continueLayout;

    TextView farmerPhoto, farmerPhotoHint, previousTxt, continueTxt;

    RelativeLayout imageLayout,cameraFab;
    CircleImageView imageView;

    /**
     * imagePath is empty until a photo is captured in this instance and then holds the compressed
     * file's path. imageName is the photo name sent forward, and an empty one blocks continue.
     */
    String name, language, yearOfBirth, phone, cropName, otherCrop, location, image, imageOld, voterId, voterImage, voterImageOld, imagePath = "", imageName = "";

    int localFarmerId, serverFarmerId, age, gender, cropId;

    ProgressDialog progressDialog;

    /**
     * Request code for the runtime permission request, matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS = 676;
    Tracker mTracker;

    File imageFile;
    Uri imageUri;
    View rootView;

    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    Database db;

    /**
     * Folder under the external storage root where captures are written. It is created on demand
     * in startCameraIntent.
     */
    File fibrImages = new File(Environment.getExternalStorageDirectory() + "/FIBR/Images");
    /**
     * UUID with dashes removed, so 32 hex characters, used as the capture's file name.
     */
    String randomName;

    boolean isUpdate;

    Typeface tf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instanceof check installs the global handler only when the current default is not
        // already one, instead of replacing it on every fragment creation.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // A retained instance keeps imagePath, imageName and imageUri across configuration
        // changes, which is what lets onCreateView redisplay a photo captured before a rotation.
        setRetainInstance(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        mTracker = ((ApplicationController) getActivity().getApplication()).getDefaultTracker();
        // Analytics hits are tagged with "pc_name - pc_phone" from preferences. With neither value
        // stored, the id is just " - ".
        mTracker.set("&uid", "" + prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));

        String screenName = "Farmer Registration - Photo";
        Log.d("FIBR", "Screen Name: " + screenName);
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_farmer_registration_g, container, false);

        setHasOptionsMenu(true);

        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        application = (ApplicationController) getActivity().getApplication();
        progressDialog = new ProgressDialog(getActivity());
        db = new Database(getActivity());

        // Arguments are required here, since every field of the farmer is read from them before
        // the view is populated.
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

        farmerPhoto = (TextView) rootView.findViewById(R.id.farmer_photo);
        farmerPhotoHint = (TextView) rootView.findViewById(R.id.farmer_photo_hint);

        imageLayout = (RelativeLayout) rootView.findViewById(R.id.image_layout);
        imageView = (CircleImageView) rootView.findViewById(R.id.image);

        cameraFab = (RelativeLayout) rootView.findViewById(R.id.camera_fab);


        previousTxt = (TextView) rootView.findViewById(R.id.previous_txt);
        continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);

        previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);
        continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);

        // Only when nothing was captured in this instance does the incoming image name become the
        // current one. A retained capture keeps its own imageName.
        if (imagePath.isEmpty()) {
            imageName = image;
        }

        // With an incoming image "x.jpg" and no capture, the photo loads through the application's
        // Picasso helper. After a capture followed by recreation, imagePath is set and the local
        // content URI is shown instead.
        if (!imageName.isEmpty()) {
            farmerPhotoHint.setText(getActivity().getResources().getString(R.string.tap_image_to_change_farmer_photo));
            if (imagePath.isEmpty()) {
                application.setCircleImageViewWithPicasso(image, imageView);
            } else {
                imageView.setImageURI(imageUri);
            }
            cameraFab.setVisibility(View.VISIBLE);
        } else {
            farmerPhotoHint.setText(getActivity().getResources().getString(R.string.tap_camera_to_take_farmer_photo));
           cameraFab.setVisibility(View.GONE);
        }

        farmerPhoto.setTypeface(tf);
        previousTxt.setTypeface(tf, Typeface.BOLD);
        continueTxt.setTypeface(tf, Typeface.BOLD);

        imageLayout.setOnClickListener(this);
        previousLayout.setOnClickListener(this);
        continueLayout.setOnClickListener(this);

        // When reached from the preview, going back is hidden and continue returns to the preview
        // page (11) rather than page 9.
        if(getArguments().getBoolean("from_preview")){
            previousLayout.setVisibility(View.GONE);
        }
        else {
            previousLayout.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden whenever this step comes to the front, since it has no
        // text input.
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_layout:
                startCameraIntent();
                break;
            case R.id.previous_layout:
                moveToPreviousScreen();
                break;
            case R.id.continue_layout:
                // A photo is mandatory: with no imageName the user gets a popup and stays on this
                // step.
                if (imageName.isEmpty()) {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.please_take_farmer_photo), true);
                } else {
                    moveToNextScreen();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean cameraPermission = false;
        boolean readWritePermission = false;

        if (requestCode == PERMISSIONS) {
            // The loop bound is the shorter of the two arrays, so indexing grantResults cannot
            // overrun. An interrupted request delivers empty arrays, which leaves both flags false
            // and shows the denial popup.
            int length = permissions.length;
            if (grantResults.length < length)
                length = grantResults.length;

            // Only missing permissions are requested, so one absent from this result was
            // already held.
            if (length > 0) {
                cameraPermission = !Arrays.asList(permissions).contains(android.Manifest.permission.CAMERA);
                readWritePermission = !Arrays.asList(permissions).contains(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            for (int i = 0; i < length; i++) {
                // Each flag stays true once set. The camera is launched only when both CAMERA and
                // READ_EXTERNAL_STORAGE were granted in this result or already held.
                if (cameraPermission || (permissions[i].equals(android.Manifest.permission.CAMERA) && grantResults[i] == PackageManager.PERMISSION_GRANTED))
                    cameraPermission = true;

                if (readWritePermission || (permissions[i].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED))
                    readWritePermission = true;
            }

            // For example, if only CAMERA was requested and granted, readWritePermission is true
            // because that permission was absent from the request. cameraPermission is set in the
            // loop, so the camera starts.
            if (cameraPermission && readWritePermission)
                startCameraIntent();
            else {
                Activity context = getActivity();
                if (context != null) {
                    StaticUtils.showNotificationPopUp(context, context.getLayoutInflater(), getResources().getString(R.string.some_necessary_permissions_were_denied), true);
                }
            }
        }
    }

    public void startCameraIntent() {
        final Activity context = getActivity();

        if (context != null) {
            // Runtime permission checks apply from API 23. Below that, permissions are granted at
            // install, so the intent is built directly.
            if (Build.VERSION.SDK_INT >= 23) {
                List<String> permissionsRequired = new ArrayList<>();

                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    permissionsRequired.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    permissionsRequired.add(Manifest.permission.CAMERA);

                if (permissionsRequired.size() > 0) {
                    // Returns without launching. onRequestPermissionsResult calls
                    // startCameraIntent again once both permissions are held, and that second pass
                    // finds nothing to request.
                    requestPermissions(permissionsRequired.toArray(new String[0]), PERMISSIONS);
                    return;
                }
            }

            Intent askCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // If no app can handle image capture, the tap does nothing and shows no message.
            if (askCamera.resolveActivity(context.getPackageManager()) != null) {
                if (!fibrImages.exists()) {
                    fibrImages.mkdirs();
                }

                randomName = UUID.randomUUID().toString().replaceAll("-", "");
                File file = new File(fibrImages + "/" + randomName + ".jpg");

                // A file with the same random name is removed so the camera writes into a fresh
                // file.
                if (file.exists()) {
                    file.delete();
                }

                imageFile = new File(fibrImages + "/" + randomName + ".jpg");
                // onActivityResult reads the path back from this preference key, not from
                // imageFile. commit writes it synchronously before the camera activity starts.
                edit.putString("test_path", fibrImages + "/" + randomName + ".jpg");
                edit.commit();

                // The camera app receives a content URI from the FileProvider under this authority
                // rather than a raw file path. The same authority is used wherever imageUri is
                // built.
                Uri photoURI = FileProvider.getUriForFile(getActivity(), "org.altaria.fibr.provider", imageFile);
                askCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(askCamera, 1);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a capture started by startCameraIntent (request 1) that returned RESULT_OK is
        // handled here; a cancelled capture falls to the else branch and just restores the hint
        // for whatever photo is already set.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // If the key is missing, the default "-1" names a file that does not exist, so the
            // exists check below skips all processing.
            String photoPath = prefs.getString("test_path", "-1");
            imageFile = new File(photoPath);
            Log.d("dpath", photoPath);

            if (imageFile.exists()) {
                // A retake replaces the previous capture of this session by deleting its file.
                // Since imagePath then holds the compressed file, that compressed copy is what
                // gets deleted.
                if (!imagePath.isEmpty()) {
                    File old = new File(imagePath);
                    if (old.exists()) {
                        old.delete();
                    }
                }

                // imagePath must point at the raw capture here because setSelectedImage reads it
                // to locate the file to compress.
                imagePath = imageFile.getPath();
                imageUri = FileProvider.getUriForFile(getActivity(), "org.altaria.fibr.provider", imageFile);
                Log.d("Survey camera path", imagePath);

                if (imageFile.exists()) {
                    setSelectedImage();
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.cannot_access), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (imageName.isEmpty()) {
                farmerPhotoHint.setText(getActivity().getResources().getString(R.string.tap_camera_to_take_farmer_photo));
                cameraFab.setVisibility(View.GONE);
            } else {
                farmerPhotoHint.setText(getActivity().getResources().getString(R.string.tap_image_to_change_farmer_photo));
                cameraFab.setVisibility(View.VISIBLE);
            }
        }

        // The superclass is called after the local handling, whichever branch ran.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setSelectedImage() {
        imageFile = new File(imagePath);
        // The name joins name, phone, gender and the file name with "and". For example, name "A",
        // phone "12", gender 1 and file "f3.jpg" give "Aand12and1andf3.jpg".
        imageName = name + "and" + phone + "and" + gender + "and" + imageFile.getName();

        if (imageFile.exists()) {
            // compressAndDisplayImage returns the file that is now shown. imageUri and imagePath
            // are moved to it, so later retakes and recreation refer to the compressed file, not
            // the raw capture.
            imageFile = application.compressAndDisplayImage(imagePath, imageName, imageView);
            imageUri = FileProvider.getUriForFile(getActivity(), "org.altaria.fibr.provider", imageFile);
            imagePath = imageFile.getPath();
        }

        // The hint and camera badge switch to "change photo" even if the file vanished before
        // compression, because imageName is already set.
        farmerPhotoHint.setText(getActivity().getResources().getString(R.string.tap_image_to_change_farmer_photo));
        cameraFab.setVisibility(View.VISIBLE);
    }

    /**
     * Sends page 7 with the farmer fields unchanged from the arguments, so the previous step can
     * be rebuilt with the same data.
     */
    public void moveToPreviousScreen() {
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        intent.putExtra("page", 7);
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
        // Limiting the broadcast to this app's package keeps the farmer data from reaching
        // receivers in other apps.
        intent.setPackage(getActivity().getPackageName());

        getActivity().sendBroadcast(intent);
    }

    /**
     * Same payload as going back, except the image extra carries imageName. That is the newly
     * built name after a capture, otherwise the incoming image name.
     */
    public void moveToNextScreen() {
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");

        if (getArguments().getBoolean("from_preview")) {
            intent.putExtra("page", 11);
        } else {
            intent.putExtra("page", 9);
        }

        intent.putExtra("is_update", isUpdate);
        intent.putExtra("local_farmer_id", localFarmerId);
        intent.putExtra("server_farmer_id", serverFarmerId);
        intent.putExtra("name", name);
        intent.putExtra("language", language);
        intent.putExtra("age", age);
        intent.putExtra("year_of_birth", yearOfBirth);
        intent.putExtra("phone",  phone);
        intent.putExtra("gender", gender);
        intent.putExtra("crop_id", cropId);
        intent.putExtra("crop_name", cropName);
        intent.putExtra("other_crop",  otherCrop);
        intent.putExtra("location", location);
        // Whichever page comes next receives the current photo name in place of the original image
        // argument.
        intent.putExtra("image", imageName);
        intent.putExtra("image_old", imageOld);
        intent.putExtra("voter_id", voterId);
        intent.putExtra("voter_image", voterImage);
        intent.putExtra("voter_image_old", voterImageOld);
        intent.setPackage(getActivity().getPackageName());

        getActivity().sendBroadcast(intent);
    }
}

/*
 * Collects a farmer's phone number during registration using an on-screen digit keypad instead of
 * the system keyboard. onCreate installs the global exception handler and reports a screen view to
 * analytics, and onCreateView copies the farmer details from the fragment arguments into fields
 * before initViews binds the views. Keypad clicks go through onClick to addNumber or removeNumber,
 * while Continue checks the length, looks for a farmer with the same number in the local database
 * when not updating, and then broadcasts a LOAD_FRAGMENT_BROADCAST intent so the host can load the
 * next page. Both navigation broadcasts forward every argument field; the typed number reaches
 * only the forward broadcast.
 */
package org.altaria.fibr.fragment;

import android.app.Dialog;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.hdodenhof.circleimageview.CircleImageView;

import info.hoang8f.widget.FButton;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Implements View.OnClickListener so a single onClick, switching on view id, handles the ten digit
 * keys, backspace, previous, continue and the no-phone button.
 */
public class FragmentRegistrationA extends Fragment implements View.OnClickListener {

    // Application Controller
    ApplicationController application;

    // Shared Preferences
    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    // Typeface
    Typeface tf;

    // Tracker
    Tracker mTracker;

    // Progress Dialog
    ProgressDialog progressDialog;

    // Database Helper
    Database db;

    // Input Method Manager
    InputMethodManager inputMethodManager;

    // Vibrator
    Vibrator vibrator;

    // Other Objects
    Farmer farmer;

    // Views
    View rootView;

    // Text Views
    TextView titleTxt, previousTxt, continueTxt, one, two, three, four, five, six, seven, eight, nine, zero;

    // Edit Text
    EditText phoneTxt;

    // Layouts
    RelativeLayout previousLayout, continueLayout;

    // F Button
    FButton noPhoneNumber;

    // Image View
    ImageView backspace;

    // Intent Variable
    boolean isUpdate;
    /**
     * Filled from the fragment arguments in onCreateView and only passed back out in the
     * navigation broadcasts, so values travel unchanged from screen to screen; a missing int key
     * reads as 0 and a missing string key as null.
     */
    int localFarmerId;
    int serverFarmerId;
    String name;
    String language;
    int age;
    String yearOfBirth;
    /**
     * Number from the arguments, shown as the starting text of phoneTxt; moveToPreviousScreen
     * sends this value rather than what was typed, while moveToNextScreen sends the typed number
     * through its parameter.
     */
    String phone;
    int gender;
    String location;
    int cropId;
    String cropName;
    String otherCrop;
    String image;
    String imageOld;
    String voterId;
    String voterImage;
    String voterImageOld;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Global Exception Handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            // Installed only when the current default handler is not already a
            // GlobalExceptionHandler, so creating the fragment again does not replace one that is
            // already in place.
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // Retain Instance Across Configuration Changes
        setRetainInstance(true);

        // Get SharedPreferences' instance
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Get the editor for shared preferences
        edit = prefs.edit();

        // Obtain the shared Tracker instance
        ApplicationController analyticsApplication = (ApplicationController) getActivity().getApplication();
        // The tracker comes from the application object and is shared, so the user id and screen
        // name set here stay on it for later hits.
        mTracker = analyticsApplication.getDefaultTracker();
        // The user id is the stored name and phone joined by " - "; when neither key exists both
        // default to empty, giving just " - ".
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));
        Log.d("FIBR", "Screen Name: Farmer Registration - Phone Number");
        // The screen name is set before the hit is built so the screen view sent below carries it.
        mTracker.setScreenName("Farmer Registration - Phone Number");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Connect Layout To Fragment
        rootView = inflater.inflate(R.layout.fragment_farmer_registration_a, container, false);

        // Set Options Menu
        setHasOptionsMenu(true);

        // Create Typeface
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        // Get Input Method Manager From Context
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Get Application Controller's Instance
        application = (ApplicationController) getActivity().getApplication();

        // Set Progressbar Dialog
        progressDialog = new ProgressDialog(getActivity());

        // Initialize Database Helper
        db = new Database(getActivity());

        // Initialize Vibrator
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // Get Intent Value
        isUpdate = getArguments().getBoolean("is_update");
        // getArguments() must be non-null here; every value read below is kept in a field so both
        // broadcasts can send it on.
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

        // Debug logging of each value received, useful when tracing what one registration screen
        // hands to the next.
        Log.d("FIBR", "Intent Is Update: " + isUpdate);
        Log.d("FIBR", "Intent Local Farmer Id: " + localFarmerId);
        Log.d("FIBR", "Intent Server Farmer Id: " + serverFarmerId);
        Log.d("FIBR", "Intent Name: " + name);
        Log.d("FIBR", "Intent Age: " + language);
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

        // Call To Connect Layout To Elements
        initViews();

        // initViews has run by this point, so phoneTxt and the keypad are bound before onResume
        // uses them.
        return rootView;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so focus and the hidden keyboard state are restored when the user
        // comes back to this screen.
        super.onResume();

        // Set Focus On Phone Number
        phoneTxt.requestFocus();

        // Keep The System Keyboard Hidden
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
        // Only ids given this fragment as listener in initViews reach this switch; any other id
        // falls through doing nothing.
        switch (view.getId()) {
            case R.id.one:
                addNumber("1");
                break;

            case R.id.two:
                addNumber("2");
                break;

            case R.id.three:
                addNumber("3");
                break;

            case R.id.four:
                addNumber("4");
                break;

            case R.id.five:
                addNumber("5");
                break;

            case R.id.six:
                addNumber("6");
                break;

            case R.id.seven:
                addNumber("7");
                break;

            case R.id.eight:
                addNumber("8");
                break;

            case R.id.nine:
                addNumber("9");
                break;

            case R.id.zero:
                addNumber("0");
                break;

            case R.id.back_space:
                removeNumber();
                break;

            case R.id.continue_layout:
                // Each check trims first, so leading or trailing spaces do not count; e.g. "98765"
                // fails the length check and shows the "complete" popup, an 11-digit entry shows
                // the "check" popup, and only exactly 10 characters proceed.
                if(phoneTxt.getText().toString().trim().isEmpty()){
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.enter_phone_no), true);
                } else if(phoneTxt.getText().toString().trim().length() < 10){
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.complete_phone_no), true);
                } else if(phoneTxt.getText().toString().trim().length() > 10){
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.check_phone_no), true);
                } else {
                    // The duplicate lookup runs only for a new registration; with isUpdate true, a
                    // number matching an existing record goes straight through to the next screen.
                    if(!isUpdate && doesFarmerExist()){
                        showFarmerExistsDialog();
                    } else {
                        moveToNextScreen(phoneTxt.getText().toString().trim());
                    }
                }
                break;

            case R.id.no_phone_number:
                // Sends an empty phone and skips both the length check and the duplicate lookup.
                moveToNextScreen("");
                break;

            case R.id.previous_layout:
                moveToPreviousScreen();
                break;
        }
    }

    // Call This Method To Bind Objects To Views
    public void initViews() {
        /**
         * Get All The Resource Id's
         */
        // Text Views
        titleTxt = (TextView) rootView.findViewById(R.id.title);
        // Each key is a TextView whose id matches a case in onClick, which maps it to its digit.
        one = (TextView) rootView.findViewById(R.id.one);
        two = (TextView) rootView.findViewById(R.id.two);
        three = (TextView) rootView.findViewById(R.id.three);
        four = (TextView) rootView.findViewById(R.id.four);
        five = (TextView) rootView.findViewById(R.id.five);
        six = (TextView) rootView.findViewById(R.id.six);
        seven = (TextView) rootView.findViewById(R.id.seven);
        eight = (TextView) rootView.findViewById(R.id.eight);
        nine = (TextView) rootView.findViewById(R.id.nine);
        zero = (TextView) rootView.findViewById(R.id.zero);
        previousTxt = (TextView) rootView.findViewById(R.id.previous_txt);
        continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);

        // Edit Text
        phoneTxt = (EditText) rootView.findViewById(R.id.phone);

        // Layouts
        previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);
        continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);

        // F Button
        noPhoneNumber = (FButton) rootView.findViewById(R.id.no_phone_number);

        // Image View
        backspace = (ImageView) rootView.findViewById(R.id.back_space);

        // Set F Button Background & Shadow
        noPhoneNumber.setButtonColor(getResources().getColor(R.color.button_blue));
        noPhoneNumber.setShadowColor(getResources().getColor(R.color.button_blue_));

        // Set Default Values To Phone Number
        phoneTxt.setText(phone);
        // Focus plus selectable text keep the cursor visible and movable, which addNumber relies
        // on to insert at the cursor position.
        phoneTxt.requestFocus();
        phoneTxt.setTextIsSelectable(true);
        // Replaces normal touch handling so a tap can move the cursor without opening the system
        // keyboard.
        phoneTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Passes the event to the view's own handler first so the cursor still moves to
                // the tapped spot.
                view.onTouchEvent(motionEvent);

                // Keep the system keyboard hidden; the on-screen keypad is used instead
                if(inputMethodManager != null){
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Returning true consumes the touch, so no further handling of this event opens
                // the keyboard.
                return true;
            }
        });

        /*
         * Set Texts Typefaces
         */
        titleTxt.setTypeface(tf);
        phoneTxt.setTypeface(tf);
        one.setTypeface(tf, Typeface.BOLD);
        two.setTypeface(tf, Typeface.BOLD);
        three.setTypeface(tf, Typeface.BOLD);
        four.setTypeface(tf, Typeface.BOLD);
        five.setTypeface(tf, Typeface.BOLD);
        six.setTypeface(tf, Typeface.BOLD);
        seven.setTypeface(tf, Typeface.BOLD);
        eight.setTypeface(tf, Typeface.BOLD);
        nine.setTypeface(tf, Typeface.BOLD);
        zero.setTypeface(tf, Typeface.BOLD);
        previousTxt.setTypeface(tf, Typeface.BOLD);
        continueTxt.setTypeface(tf, Typeface.BOLD);
        noPhoneNumber.setTypeface(tf, Typeface.BOLD);

        /**
         * Set OnClickListener
         */
        one.setOnClickListener(this);
        two.setOnClickListener(this);
        three.setOnClickListener(this);
        four.setOnClickListener(this);
        five.setOnClickListener(this);
        six.setOnClickListener(this);
        seven.setOnClickListener(this);
        eight.setOnClickListener(this);
        nine.setOnClickListener(this);
        zero.setOnClickListener(this);
        backspace.setOnClickListener(this);
        previousLayout.setOnClickListener(this);
        continueLayout.setOnClickListener(this);
        noPhoneNumber.setOnClickListener(this);

        // Check If We're To Show Previous Button On This Screen
        if(getArguments().getBoolean("from_preview")){
            // When reached from the preview, Previous is hidden and moveToNextScreen returns to
            // the preview page instead of the next step.
            previousLayout.setVisibility(View.GONE);
        } else {
            previousLayout.setVisibility(View.VISIBLE);
        }
    }

    // Call This Method To Add Number
    public void addNumber(String number) {
        // Get Cursor Position
        int start = phoneTxt.getSelectionStart();

        // Check To Insert Number In That Position
        if (start >= 0 && start < phoneTxt.getText().length()) {
            // Insert
            phoneTxt.getEditableText().insert(start, number);
        } else {
            // Append At End
            phoneTxt.append(number);
        }
    }

    // Call This Method To Remove Number
    public void removeNumber() {
        // Remove Number
        phoneTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    // Check If Farmer Exists
    public boolean doesFarmerExist() {
        // Stays false when the database has no farmers or none match.
        boolean exist = false;

        // Open Database
        db.open();
        // Loads every stored farmer and compares each phone, ignoring case, with the trimmed
        // input; the loop does not stop on a match, so with duplicates the last matching farmer is
        // the one kept.
        for (Farmer f : db.getFarmers()) {
            if (f.getPhone().equalsIgnoreCase(phoneTxt.getText().toString().trim())) {
                exist = true;
                // Stores the match in the farmer field, which showFarmerExistsDialog reads
                // afterwards, so this method must run before the dialog is shown.
                farmer = f;
            }
        }

        // Close Database
        db.close();

        // The database was closed above before returning, so each call opens and closes it once.
        return exist;
    }

    // Call This Method To Show Farmer Exists Dialog
    public void showFarmerExistsDialog() {
        // Tell Device To Vibrate
        vibrator.vibrate(400);

        // Inflate Layout
        View promptView = getActivity().getLayoutInflater().inflate(R.layout.dialog_farmer_exists, null);

        // Get Resource Id's
        CircleImageView image = (CircleImageView) promptView.findViewById(R.id.image);
        // These locals belong to the dialog layout and hide the fragment fields of the same names,
        // so the fragment's own title and phone views are left untouched.
        TextView titleTxt = (TextView) promptView.findViewById(R.id.title);
        TextView nameTxt = (TextView) promptView.findViewById(R.id.name);
        TextView phoneTxt = (TextView) promptView.findViewById(R.id.phone);
        FButton closeHereBtn = (FButton) promptView.findViewById(R.id.close_here);
        FButton viewFarmerBtn = (FButton) promptView.findViewById(R.id.view_farmer);

        // Button Color & Shadow Color
        closeHereBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        closeHereBtn.setShadowColor(getResources().getColor(R.color.button_blue_));
        viewFarmerBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        viewFarmerBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        // Set Farmer Data
        application.setCircleImageViewWithPicasso(farmer.getImage(), image);
        nameTxt.setText(farmer.getName());
        phoneTxt.setText(farmer.getPhone());

        // Set Typefaces
        titleTxt.setTypeface(tf);
        nameTxt.setTypeface(tf);
        phoneTxt.setTypeface(tf, Typeface.BOLD);
        closeHereBtn.setTypeface(tf);
        viewFarmerBtn.setTypeface(tf);

        // Full-size window anchored to the bottom; cancelable, so back or an outside tap can close
        // it without either button.
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
        dialog.setContentView(promptView);
        // Closing this way skips vibrator.cancel(), leaving the 400 ms vibration to finish by
        // itself.
        dialog.setCancelable(true);

        // Set Dialog Layout
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // Listeners are attached after show(); this is fine because clicks are only handled later
        // on the main thread.
        dialog.show();

        // Buttons Events
        closeHereBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the 400 ms vibration started when the dialog opened, in case it is still
                // running.
                vibrator.cancel();
                dialog.dismiss();
            }
        });

        viewFarmerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The vibration is stopped and the dialog closed before the broadcast, so the host
                // loads the new page with no dialog left on top.
                vibrator.cancel();
                dialog.dismiss();

                // Logs both ids of the matched record that are sent below.
                Log.d("FIBR", "Local Farmer Id: " + farmer.getId());
                Log.d("FIBR", "Local Server Id: " + farmer.getServerFarmerId());

                Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
                // Limits delivery to receivers in this app's own package.
                intent.setPackage(getActivity().getPackageName());
                // Page 13 opens the existing farmer. Only its local and server ids are sent, not
                // the details entered so far.
                intent.putExtra("page", 13);
                // The matched farmer's ids replace this fragment's localFarmerId and
                // serverFarmerId in this broadcast.
                intent.putExtra("local_farmer_id", farmer.getId());
                intent.putExtra("server_farmer_id", farmer.getServerFarmerId());
                getActivity().sendBroadcast(intent);
            }
        });
    }

    // Call This Method To Move To Previous Screen
    public void moveToPreviousScreen() {
        // Send Broadcast
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        // Restricted to this app's package, like the other navigation broadcasts.
        intent.setPackage(getActivity().getPackageName());
        // The page value -1 is what this method sends for going back; the other fields repeat what
        // moveToNextScreen sends.
        intent.putExtra("page", -1);
        intent.putExtra("is_update", isUpdate);
        intent.putExtra("local_farmer_id", localFarmerId);
        intent.putExtra("server_farmer_id", serverFarmerId);
        intent.putExtra("name", name);
        intent.putExtra("language", language);
        intent.putExtra("age", age);
        intent.putExtra("year_of_birth", yearOfBirth);
        // The original argument value, so digits typed on this screen are not carried back.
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
        // Sent with the same action and package as the forward broadcast, so the same receiver
        // handles both directions.
        getActivity().sendBroadcast(intent);
    }

    // Call This Method To Move To Next Screen
    public void moveToNextScreen(String phone) {
        // Send Broadcast
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        // The target package is set before the extras, as in the other broadcasts, so only this
        // app receives the details.
        intent.setPackage(getActivity().getPackageName());

        // Check If We're To Go To The Registration's Preview Page
        if (getArguments().getBoolean("from_preview")) {
            // Page 11 returns to the registration preview when this screen was opened from it;
            // otherwise page 2 continues with the next step.
            intent.putExtra("page", 11);
        } else {
            intent.putExtra("page", 2);
        }

        // Put Farmer's Details
        intent.putExtra("is_update", isUpdate);
        intent.putExtra("local_farmer_id", localFarmerId);
        intent.putExtra("server_farmer_id", serverFarmerId);
        intent.putExtra("name", name);
        intent.putExtra("language", language);
        intent.putExtra("age", age);
        intent.putExtra("year_of_birth", yearOfBirth);
        // The parameter hides the phone field, so this sends the validated typed number, or ""
        // from the no-phone button.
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
        // The host receiver decides from page which fragment to load and passes these extras on as
        // its arguments.
        getActivity().sendBroadcast(intent);
    }
}

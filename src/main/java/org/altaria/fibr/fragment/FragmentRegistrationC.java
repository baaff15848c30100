/*
 * Runs the age step of the farmer registration, where a digit keypad on the screen writes into an
 * age field and the system keyboard stays hidden. onCreateView reads the same registration record
 * from the arguments as the other steps, then initViews wires every button and shows the stored
 * age, or an empty field when that age is zero. Continue rejects an empty or zero age;
 * moveToNextScreen then parses the age, works out yearOfBirth from the current timestamp's year
 * and broadcasts the whole record. Previous broadcasts the record as it was received.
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

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * One onClick handles every digit key, the backspace and both navigation layouts, dispatching on
 * view id.
 */
public class FragmentRegistrationC extends Fragment implements View.OnClickListener {

    View rootView;

    //UI Components
    TextView titleTxt, one, two, three, four, five, six, seven, eight, nine, zero, previousTxt, continueTxt;
    EditText ageTxt;
    ImageView backspace;
    RelativeLayout previousLayout, continueLayout;

    //Data Components
    boolean isUpdate;
    /**
     * Same record as the other registration steps; age and yearOfBirth are the only fields this
     * screen replaces, and only on the forward path.
     */
    int localFarmerId, serverFarmerId, age, gender, cropId;
    String name, language, yearOfBirth, phone, cropName, otherCrop, location, image, imageOld, voterId, voterImage,
            voterImageOld;

    //Utility Components
    Typeface tf;
    InputMethodManager inputMethodManager;
    Vibrator vibrator;
    ApplicationController application;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    Tracker mTracker;
    ProgressDialog progressDialog;
    Database db;
    Farmer farmer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The crash handler is installed only when the current default handler is not already a
        // GlobalExceptionHandler.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // The fragment object survives configuration changes, but onCreateView and initViews run
        // again for each new view.
        setRetainInstance(true);

        //Initialize Shared Preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        //Log Screen Name In Google Analytics
        mTracker = ((ApplicationController) getActivity().getApplication()).getDefaultTracker();
        // The analytics user id joins two stored preferences with " - "; a missing preference adds
        // an empty string.
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));
        Log.d("FIBR", "Screen Name: " + "Farmer Registration - Phone Number");
        mTracker.setScreenName("Farmer Registration - Phone Number");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_farmer_registration_c, container, false);
        setHasOptionsMenu(true);

        //Initialize Typeface
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        //Initialize Input Method Manager
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        //Initialize Application Manager
        application = (ApplicationController) getActivity().getApplication();

        //Initialize Progress Dialog
        progressDialog = new ProgressDialog(getActivity());

        //Initialize Database Manager
        db = new Database(getActivity());

        //Initialize Vibrator Manager
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        //Get Fragment Arguments
        isUpdate = getArguments().getBoolean("is_update");
        localFarmerId = getArguments().getInt("local_farmer_id");
        serverFarmerId = getArguments().getInt("server_farmer_id");
        name = getArguments().getString("name");
        language = getArguments().getString("language");
        // A missing age reads as 0, which initViews shows as an empty field and continue rejects.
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

        // Must run after the arguments are read, because it fills the field from age and checks
        // from_preview.
        initViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus gives addNumber a caret to work from, while SOFT_INPUT_STATE_HIDDEN keeps the
        // system keyboard from opening over the custom keypad.
        ageTxt.requestFocus();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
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

            case R.id.previous_layout:
                moveToPreviousScreen();
                break;

            case R.id.continue_layout:
                // An empty field and a value that parses to zero get the same popup: "00" parses
                // to 0 and is rejected, and "007" parses to 7 and passes. The keypad only adds
                // digits, but a value above 2147483647 makes parseInt throw NumberFormatException.
                if(ageTxt.getText().toString().trim().isEmpty()) {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                            getActivity().getResources().getString(R.string.enter_age), true);
                } else {
                    if(Integer.parseInt(ageTxt.getText().toString().trim()) == 0) {
                        StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                                getActivity().getResources().getString(R.string.enter_age), true);
                    } else {
                        moveToNextScreen();
                    }
                }
                break;
        }
    }

    public void initViews() {
        //Initialize UI Components
        titleTxt = (TextView) rootView.findViewById(R.id.title);
        ageTxt = (EditText) rootView.findViewById(R.id.age);
        // Selectable text lets a touch place the caret or select digits, which addNumber and
        // removeNumber then act on.
        ageTxt.setTextIsSelectable(true);
        ageTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The event is passed to the view first so caret placement still works. The system
                // keyboard is then hidden again, and returning true stops the default touch
                // handling from running a second time.
                view.onTouchEvent(motionEvent);

                if(inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                return true;
            }
        });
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
        previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);
        continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);
        backspace = (ImageView) rootView.findViewById(R.id.back_space);

        // Zero means no age has been entered yet, so the field starts empty instead of showing 0;
        // age + "" turns 42 into "42".
        ageTxt.setText(age == 0 ? "" : age + "");
        ageTxt.requestFocus();

        //Set Fonts
        titleTxt.setTypeface(tf);
        ageTxt.setTypeface(tf);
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

        // When from_preview is true the back button is hidden, and moveToNextScreen sends page 11
        // instead of 5.
        if(getArguments().getBoolean("from_preview")) {
            previousLayout.setVisibility(View.GONE);
        } else {
            previousLayout.setVisibility(View.VISIBLE);
        }
    }

    public void addNumber(String number) {
        // getSelectionStart returns -1 when there is no caret and the text length when the caret
        // is at the end, and both cases append. For example, text "45" with the caret at 1 and
        // digit 2 gives "425", while the caret at 2 gives "452".
        int index = ageTxt.getSelectionStart();

        if(index >= 0 && index < ageTxt.getText().length()) {
            ageTxt.getEditableText().insert(index, number);
        } else {
            ageTxt.append(number);
        }
    }

    public void removeNumber() {
        // Sends a DEL key-down to the field, so it deletes as the delete key would: the character
        // before the caret, or the selected digits.
        ageTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    /**
     * Broadcasts page 3 with the record as it was received, including the age argument, so digits
     * typed on this screen are not carried back.
     */
    public void moveToPreviousScreen() {
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("page", 3);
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
        // onClick has already checked that this text is non-empty and non-zero before calling.
        age = Integer.parseInt(ageTxt.getText().toString().trim());
        // The year is the part of the current timestamp before the first space, then before the
        // first hyphen. The subtraction happens before the + "" concatenation, so a leading year Y
        // and an age of 30 give Y-30 as a string.
        yearOfBirth = Integer.parseInt(StaticUtils.getCurrentTimeStamp().split(" ")[0].split("-")[0]) - age + "";

        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        intent.setPackage(getActivity().getPackageName());

        // Sends page 11 when from_preview is set and page 5 otherwise; the forwarded record
        // carries the new age and yearOfBirth.
        if(getArguments().getBoolean("from_preview")) {
            intent.putExtra("page", 11);
        } else {
            intent.putExtra("page", 5);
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
        intent.putExtra("voter_image", voterImage);
        intent.putExtra("voter_image_old", voterImageOld);
        getActivity().sendBroadcast(intent);
    }

}

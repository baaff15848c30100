/*
 * Collects a farmer's ID card number on one step of a multi-step registration flow, using an
 * on-screen digit keypad instead of the soft keyboard. onCreateView copies every field gathered on
 * earlier steps out of the fragment arguments into instance fields, then initViews fills the input
 * with any voter ID already entered. Keypad taps all reach onClick, which edits the input through
 * addNumber and removeNumber. The previous and continue buttons send an app-local broadcast that
 * carries a target page number, the fields passed in unchanged, and the input's trimmed text as
 * the new voter ID.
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

/**
 * One View.OnClickListener (this fragment) serves all thirteen clickable views, so adding a key
 * means registering it in initViews and adding a case to onClick.
 */
public class FragmentRegistrationH extends Fragment implements View.OnClickListener {

    /**
     * Objects and Variables
     */
    View rootView;
    Farmer farmer;

    Database db;
    ApplicationController application;

    /**
     * Filled from the arguments in onCreateView and sent back unchanged in both broadcasts, so
     * fields this screen does not edit survive the round trip between pages.
     */
    int localFarmerId, serverFarmerId, gender, cropId, age;
    String name, language, phone, cropName, otherCrop, yearOfBirth;
    /**
     * voterId is only the starting text of the input; both broadcasts send the field's current
     * text instead of this value.
     */
    String image, imageOld, location, voterId, voterImage, voterImageOld;

    /**
     * Read from the arguments and passed along untouched; this screen behaves the same whether it
     * is true or false.
     */
    boolean isUpdate;

    /**
     * Used here only to build the analytics user id from the stored name and phone.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    /**
     * Application-wide tracker; onCreate tags it with a user id and screen name before sending one
     * screen-view hit.
     */
    Tracker mTracker;

    /**
     * ProgressDialog
     */
    ProgressDialog progressDialog;

    /**
     * Vibrator
     */
    Vibrator vibrator;

    /**
     * UI Elements
     */
    TextView titleTxt, one, two, three, four, five, six, seven, eight, nine, zero, previousTxt, continueTxt;

    /**
     * The only value this screen edits; addNumber and removeNumber change it, and its trimmed text
     * is sent as voter_id.
     */
    EditText idCardNumberTxt;

    /**
     * previousLayout is hidden when the screen was opened from the preview, so the only way out is
     * back to the preview.
     */
    RelativeLayout previousLayout, continueLayout;

    ImageView backspace;

    /**
     * Typeface
     */
    Typeface tf;

    /**
     * Input Method Manager
     */
    InputMethodManager inputMethodManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the exception handler, preferences and analytics once per fragment instance;
        // view setup happens later in onCreateView.
        super.onCreate(savedInstanceState);

        // The instanceof check installs the global handler only when it is not already in place,
        // so recreating this fragment does not replace it with a new instance.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // With the instance retained, the fragment object and its fields survive activity
        // recreation and onCreate is not called again, so the screen-view hit below is not resent
        // on rotation.
        setRetainInstance(true);

        /**
         * Shared Preferences
         */
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        /**
         * Initialize Google Analytics
         */
        mTracker = ((ApplicationController) getActivity().getApplication()).getDefaultTracker();

        /**
         * Set The User Id Of The Tracker
         */
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));

        /**
         * Log And Set Screen Name
         */
        Log.d("FIBR", "Screen Name: Farmer Registration - Phone Number");
        // The screen name is set before the hit is built, so the screen view sent below carries
        // it.
        mTracker.setScreenName("Farmer Registration - Phone Number");

        /**
         * Send A Screen Hit
         */
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        /**
         * Inflate The Layout For This Fragment
         */
        rootView = layoutInflater.inflate(R.layout.fragment_farmer_registration_h, viewGroup, false);

        /**
         * Set Has Option Menu
         */
        setHasOptionsMenu(true);

        // The font is loaded from assets each time the view is created, and initViews applies it
        // to every text view.
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        application = (ApplicationController) getActivity().getApplication();

        progressDialog = new ProgressDialog(getActivity());

        db = new Database(getActivity());

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        /**
         * Set data from Fragment Arguments
         */
        isUpdate = getArguments().getBoolean("is_update");

        // Bundle getInt returns 0 and getString returns null for a missing key, so an absent field
        // becomes 0 or null here and is forwarded that way.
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

        /**
         * Log Of Intent Data
         */
        Log.d("FIBR", "Intent Is Update: " + isUpdate);
        // Debug logging of every incoming argument, one line each, ending with a separator line.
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

        /**
         * Initialize The Views
         */
        initViews();

        /**
         * Return The Root View
         */
        return rootView;
    }

    @Override
    public void onResume() {
        // Focus is requested again on each resume, so the cursor sits in the input when the user
        // returns to this screen.
        super.onResume();

        /**
         * Request focus on the EditText
         */
        idCardNumberTxt.requestFocus();

        /**
         * Keep The Soft Keyboard Hidden, The On-Screen Keypad Is Used Instead
         */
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
        // Each digit view appends or inserts its single digit, the backspace deletes, and the two
        // layouts navigate; clicks from any other view are ignored.
        switch (v.getId()) {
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
                moveToNextScreen();
                break;

            default:

                break;
        }
    }

    /**
     * Initialize The Views
     */
    public void initViews() {
        /**
         * Initialize Text Views
         */
        titleTxt = (TextView) rootView.findViewById(R.id.title);

        // Sets up every view after rootView is inflated and after the arguments are copied,
        // because the input is filled from voterId below.
        idCardNumberTxt = (EditText) rootView.findViewById(R.id.id_card_number);

        // A selectable field still shows a cursor the user can place by tapping; addNumber inserts
        // at that cursor position.
        idCardNumberTxt.setTextIsSelectable(true);

        idCardNumberTxt.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The touch is first passed to the view's own handler so the tap still moves the
                // cursor; returning true then consumes it.
                v.onTouchEvent(event);

                if (inputMethodManager != null) {
                    /**
                     * Hide The keyboard To Give Room For The Fragment
                     */
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        });

        // findViewById returns null for an id missing from the layout, which would fail when the
        // font or listener is set below.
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

        /**
         * Relative Layout
         */
        previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);
        continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);

        /**
         * Image View
         */
        backspace = (ImageView) rootView.findViewById(R.id.back_space);

        /**
         * Set The Voter ID In The Edittext If Any
         */
        idCardNumberTxt.setText(voterId);

        /**
         * Request focus on the EditText
         */
        idCardNumberTxt.requestFocus();

        /**
         * Set Fonts
         */
        titleTxt.setTypeface(tf);
        // Digits and button labels use the same font in bold; the title and input use it in
        // regular weight.
        idCardNumberTxt.setTypeface(tf);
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

        /**
         * Set onClick Listener
         */
        one.setOnClickListener(this);
        // Every key and both navigation layouts report to this fragment's onClick.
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

        /**
         * Hide The Back Button If We Are Coming From The Preview
         */
        if (getArguments().getBoolean("from_preview")) {
            previousLayout.setVisibility(View.GONE);
        } else {
            previousLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Add Numbers To The Edittext When The Corresponding Button Is Clicked
     *
     * @param number
     */
    public void addNumber(String number) {
        /**
         * Get Cursor Position
         */
        int cursorPosition = idCardNumberTxt.getSelectionStart();

        // Inserts at the cursor only when it lies strictly inside the text; at the end or with no
        // cursor, the digit is appended. Example: text "1234" with the cursor at 2, pressing 9
        // gives "12934"; with the cursor at 4, the digit is appended to give "12349". With a range
        // selected, the digit goes in at the range's start and the selection is not replaced.
        if (cursorPosition >= 0 && cursorPosition < idCardNumberTxt.getText().length()) {
            /**
             * Insert Text At Cursor Position
             */
            idCardNumberTxt.getEditableText().insert(cursorPosition, number);
        } else {
            /**
             * Add Text To The Edit Text
             */
            idCardNumberTxt.append(number);
        }
    }

    /**
     * Remove Number From The Edittext
     */
    public void removeNumber() {
        // Simulates one press of the Delete key, so the EditText deletes as it would for a
        // hardware key: the character before the cursor, or the selected range. With the cursor at
        // position 0, nothing is removed. Only the key-down event is sent.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);

        idCardNumberTxt.dispatchKeyEvent(event);
    }

    /**
     * Load The Previous Screen
     */
    public void moveToPreviousScreen() {
        /**
         * Send A Broadcast, 8 is The Page To Navigate To
         */
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        // This broadcast carries voter_id as the field's current text, with surrounding spaces
        // removed.
        intent.putExtra("page", 8);

        /**
         * Pass The Intended Data
         */
        intent.putExtra("is_update", isUpdate);
        // Carries every field this screen received, so the earlier screen can show what was
        // entered before.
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
        intent.putExtra("voter_id", idCardNumberTxt.getText().toString().trim());
        intent.putExtra("voter_image", voterImage);
        intent.putExtra("voter_image_old", voterImageOld);

        // Restricting the intent to this app's package means only receivers inside this app get
        // the broadcast and its farmer data.
        intent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intent);
    }

    /**
     * Load The Next Screen
     */
    public void moveToNextScreen() {
        /**
         * Send A Broadcast With The Page To Navigate To
         */
        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");

        /**
         * Check We are coming from the preview and navigate to the appropriate screen
         */
        if (getArguments().getBoolean("from_preview")) {
            /**
             * Navigate To Preview Screen
             */
            intent.putExtra("page", 11);
        } else {
            /**
             * Navigate To The Next Screen
             */
            intent.putExtra("page", 10);
        }

        /**
         * Pass The Intended Data
         */
        intent.putExtra("is_update", isUpdate);
        // Sends the same set of fields as moveToPreviousScreen; only the page number chosen above
        // differs (11 when opened from the preview, otherwise 10).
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
        // Trimming drops surrounding spaces; an empty input is sent as an empty string, not null,
        // since no length check is made before navigating.
        intent.putExtra("voter_id", idCardNumberTxt.getText().toString().trim());
        intent.putExtra("voter_image", voterImage);
        intent.putExtra("voter_image_old", voterImageOld);

        // The broadcast is limited to this app's package, so only its own fragment-loading
        // receiver acts on the page change.
        intent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intent);
    }

}

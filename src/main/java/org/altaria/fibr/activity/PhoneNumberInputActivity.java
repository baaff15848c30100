/*
 * Collects a phone number through an on-screen digit pad instead of the system keyboard and
 * returns it to the calling activity. onCreate loads preferences, the Lato font and the analytics
 * tracker, sends one screen-view hit, then calls initViews to bind the pad and preload any number
 * passed in the "phone" extra. Each tap reaches onClick, which sends digits to addNumber at the
 * cursor and backspace to removeNumber. Continue returns the trimmed text as the "phone" extra
 * with RESULT_OK, but only when it is exactly 10 characters long.
 */
package org.altaria.fibr.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import info.hoang8f.widget.FButton;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class PhoneNumberInputActivity extends AppCompatActivity implements View.OnClickListener {
    Database db;
    Tracker mTracker;
    InputMethodManager inputMethodManager;
    SharedPreferences.Editor edit;
    Typeface tf;
    TextView previousTxt, continueTxt, one, two, three, four, five, six, seven, eight, nine, zero,
            titleTxt;
    RelativeLayout previousLayout, continueLayout;
    ImageView backspace;
    Vibrator vibrator;
    EditText phoneTxt;
    ApplicationController application;
    FButton noPhoneNumber;
    ProgressDialog progressDialog;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instanceof check installs the global handler once per process, so recreating this
        // activity does not replace an already installed GlobalExceptionHandler.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        }
        setContentView(R.layout.fragment_farmer_registration_a);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();
        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        application = (ApplicationController) getApplication();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        progressDialog = new ProgressDialog(this);
        db = new Database(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        mTracker = application.getDefaultTracker();
        // The tracker user id is "pc_name - pc_phone" from preferences; a missing key leaves that
        // side empty, giving e.g. " - " when neither is stored.
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));
        Log.d("FIBR", "Screen Name: Farmer Registration - Phone Number");
        mTracker.setScreenName("Farmer Registration - Phone Number");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // initViews reads tf and inputMethodManager, so it has to run after they are assigned
        // above.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        phoneTxt.requestFocus();
        // Focus keeps the cursor visible in phoneTxt, while ALWAYS_HIDDEN stops the soft keyboard
        // from opening, so input comes only from the pad.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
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
            case R.id.continue_btn:
            case R.id.continue_layout:
                // Empty input is checked before length, so a blank field gets the enter-number
                // message rather than the incomplete one. trim removes only leading and trailing
                // spaces: " 0123456789 " passes as 10 characters. The check counts characters and
                // does not test for digits, which matters only for text preloaded from the intent.
                if (phoneTxt.getText().toString().trim().isEmpty()) {
                    StaticUtils.showNotificationPopUp(PhoneNumberInputActivity.this, getLayoutInflater(), getResources().getString(R.string.enter_phone_no), true);
                } else if (phoneTxt.getText().toString().trim().length() != 10) {
                    StaticUtils.showNotificationPopUp(PhoneNumberInputActivity.this, getLayoutInflater(), getResources().getString(R.string.complete_phone_no), true);
                } else {
                    // The caller reads the number from the "phone" extra of this result intent.
                    Intent intent = new Intent();
                    intent.putExtra("phone", phoneTxt.getText().toString().trim());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Initialize View
     */
    public void initViews() {
        titleTxt = (TextView) findViewById(R.id.title);
        phoneTxt = (EditText) findViewById(R.id.phone);
        // Keeping the text selectable keeps a cursor and selection, and addNumber inserts at that
        // selection start.
        phoneTxt.setTextIsSelectable(true);
        phoneTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is passed on so the cursor moves to the touched spot. The keyboard is
                // then hidden, and returning true consumes the event so it is not handled a second
                // time.
                v.onTouchEvent(event);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        });
        one = (TextView) findViewById(R.id.one);
        two = (TextView) findViewById(R.id.two);
        three = (TextView) findViewById(R.id.three);
        four = (TextView) findViewById(R.id.four);
        five = (TextView) findViewById(R.id.five);
        six = (TextView) findViewById(R.id.six);
        seven = (TextView) findViewById(R.id.seven);
        eight = (TextView) findViewById(R.id.eight);
        nine = (TextView) findViewById(R.id.nine);
        zero = (TextView) findViewById(R.id.zero);
        previousTxt = (TextView) findViewById(R.id.previous_txt);
        continueTxt = (TextView) findViewById(R.id.continue_txt);
        previousLayout = (RelativeLayout) findViewById(R.id.previous_layout);
        continueLayout = (RelativeLayout) findViewById(R.id.continue_layout);
        backspace = (ImageView) findViewById(R.id.back_space);
        noPhoneNumber = (FButton) findViewById(R.id.no_phone_number);
        noPhoneNumber.setButtonColor(getResources().getColor(R.color.button_light));
        noPhoneNumber.setShadowColor(getResources().getColor(R.color.button_light));

        // Only the continue action stays visible; the no-phone button and the previous layout are
        // removed from the layout.
        noPhoneNumber.setVisibility(View.GONE);
        previousLayout.setVisibility(View.GONE);

        // A missing "phone" extra gives null here, which leaves the field empty.
        phoneTxt.setText(getIntent().getStringExtra("phone"));
        phoneTxt.requestFocus();

        /**
         * Set fonts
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
        continueTxt.setTypeface(tf, Typeface.BOLD);
        /**
         * Set Listeners
         */
        one.setOnClickListener(PhoneNumberInputActivity.this);
        two.setOnClickListener(PhoneNumberInputActivity.this);
        three.setOnClickListener(PhoneNumberInputActivity.this);
        four.setOnClickListener(PhoneNumberInputActivity.this);
        five.setOnClickListener(PhoneNumberInputActivity.this);
        six.setOnClickListener(PhoneNumberInputActivity.this);
        seven.setOnClickListener(PhoneNumberInputActivity.this);
        eight.setOnClickListener(PhoneNumberInputActivity.this);
        nine.setOnClickListener(PhoneNumberInputActivity.this);
        zero.setOnClickListener(PhoneNumberInputActivity.this);
        backspace.setOnClickListener(PhoneNumberInputActivity.this);
        continueLayout.setOnClickListener(PhoneNumberInputActivity.this);
    }

    /**
     * Update Edit Text with Number
     */
    public void addNumber(String txt) {
        // getSelectionStart is -1 when there is no cursor. Digits are inserted only when the
        // cursor is inside the text; at the end or at -1 they are appended. Example: text "123"
        // with the cursor at 1 becomes "1923" after tapping 9, and with the cursor at 3 it becomes
        // "1239".
        int index = phoneTxt.getSelectionStart();
        // insert character
        if (index >= 0 && index < phoneTxt.getText().length()) {
            phoneTxt.getEditableText().insert(index, txt);
        } else {
            phoneTxt.append(txt);
        }
    }

    /**
     * Remove Numbers from Edit Text
     */
    public void removeNumber() {
        // A synthetic DEL key-down lets the EditText's own key handling delete at the cursor, so
        // no index arithmetic is needed here.
        phoneTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }
}

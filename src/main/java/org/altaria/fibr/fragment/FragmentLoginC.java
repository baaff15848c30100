/*
 * Collects a four-digit PIN through four single-character fields and an on-screen digit pad, with
 * the system keyboard kept hidden, and passes the joined PIN to StaticUtils.verifyPinCode. The
 * field selected holds which field, 1 to 4, takes the next digit. onFocusChange keeps it in step
 * with focus, while addNumber and removeNumber write or clear that field and then move focus
 * forward or back, which in turn updates selected. The action button runs isPinCodeValidated
 * before joining the fields, and the forgot-PIN link sends a page request by broadcast. A receiver
 * registered only between onResume and onPause empties all four fields on request.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import info.hoang8f.widget.FButton;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentLoginC extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    TextView msg, forgotPin;
    /**
     * The four PIN fields in entry order; selected picks one of them by index, 1 for codeOneTxt
     * through 4 for codeFourTxt.
     */
    EditText codeOneTxt, codeTwoTxt, codeThreeTxt, codeFourTxt;
    TextView zero, one, two, three, four, five, six, seven, eight, nine;
    ImageView backspace;
    FButton actionBtn;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    ProgressDialog progressDialog;
    View rootView;
    /**
     * Used by the touch listeners to hide the soft keyboard; it is set in onCreateView before
     * initViews attaches those listeners.
     */
    InputMethodManager inputMethodManager;
    Typeface tf;
    /**
     * Index of the field that the next keypad digit or backspace acts on, from 1 to 4; any other
     * value makes addNumber and removeNumber do nothing.
     */
    int selected = 1;
    /**
     * Created in onCreateView and registered only while the fragment is resumed, so clear requests
     * arriving at other times are not handled here.
     */
    ClearEditTextBroadcastReceiver clearEditTextBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // Installs the app-wide crash handler only when one of that type is not already set, so
        // re-creating this fragment does not install a second one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));


        // The fragment instance, and with it fields such as selected, survives configuration
        // changes; the view is still rebuilt through onCreateView each time.
        setRetainInstance(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the returned view is attached by the fragment
        // manager.
        rootView = inflater.inflate(R.layout.fragment_login_b, container, false);
        setHasOptionsMenu(true);

        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        progressDialog = new ProgressDialog(getActivity());

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();


        clearEditTextBroadcastReceiver = new ClearEditTextBroadcastReceiver();

        // initViews looks up every child view from rootView, so rootView must be inflated first;
        // it also resets the fields to empty with focus on the first.
        initViews();

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Only senders holding the app's C2D_MESSAGE permission can deliver the clear request to
        // this receiver.
        getActivity().registerReceiver(clearEditTextBroadcastReceiver,
                new IntentFilter("org.altaria.fibr.CLEAR_EDITTEXT_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
        // The keypad views supply every digit, so the system keyboard is kept hidden each time the
        // fragment resumes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onPause() {
        // Balances the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay paired.
        getActivity().unregisterReceiver(clearEditTextBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Sets selected to the index of the field whose focus changed and puts that field's cursor
     * after its text. hasFocus is not checked, but Android reports the view losing focus before
     * the one gaining it, so selected ends on the newly focused field: moving from code_two to
     * code_three sets 2 and then 3.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.code_one:
                selected = 1;
                ((EditText) v).setSelection(((EditText) v).getText().length());

                break;
            case R.id.code_two:
                selected = 2;
                ((EditText) v).setSelection(((EditText) v).getText().length());

                break;

            case R.id.code_three:
                selected = 3;
                ((EditText) v).setSelection(((EditText) v).getText().length());

                break;
            case R.id.code_four:
                selected = 4;
                ((EditText) v).setSelection(((EditText) v).getText().length());

                break;

        }

    }

    /**
     * Routes each click from the keypad, backspace, action button and forgot-PIN link; digit views
     * pass themselves to addNumber, which copies their text.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_space:
                removeNumber();
                break;
            case R.id.one:
            case R.id.two:
            case R.id.three:
            case R.id.four:
            case R.id.five:
            case R.id.six:
            case R.id.seven:
            case R.id.eight:
            case R.id.nine:
            case R.id.zero:
                addNumber((TextView) v);
                break;

            case R.id.action_btn:
                // Validation stops at the first empty field, so the join below only runs when all
                // four fields hold text.
                if (isPinCodeValidated()) {
                    // Joins the trimmed fields in order; fields holding 1, 2, 3 and 4 give the
                    // string 1234.
                    String pinCode = codeOneTxt.getText().toString().trim() +
                            codeTwoTxt.getText().toString().trim() +
                            codeThreeTxt.getText().toString().trim() +
                            codeFourTxt.getText().toString().trim();
                    StaticUtils.verifyPinCode(getActivity(), getActivity().getLayoutInflater(), pinCode);
                }
                break;

            case R.id.forgot_pin:
                // setPackage keeps the broadcast inside this app; the page extra of 5 is read by
                // whatever receiver handles this action.
                Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
                intent.setPackage(getActivity().getPackageName());
                intent.putExtra("page", 5);
                getActivity().sendBroadcast(intent);

                break;
        }

    }

    /**
     * Looks up and styles every view, empties the four fields and focuses the first, and only then
     * attaches the focus and click listeners.
     */
    public void initViews() {

        msg = (TextView) rootView.findViewById(R.id.msg);
        forgotPin = (TextView) rootView.findViewById(R.id.forgot_pin);

        codeOneTxt = (EditText) rootView.findViewById(R.id.code_one);
        codeTwoTxt = (EditText) rootView.findViewById(R.id.code_two);
        codeThreeTxt = (EditText) rootView.findViewById(R.id.code_three);
        codeFourTxt = (EditText) rootView.findViewById(R.id.code_four);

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

        backspace = (ImageView) rootView.findViewById(R.id.back_space);

        actionBtn = (FButton) rootView.findViewById(R.id.action_btn);
        actionBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        actionBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        codeOneTxt.setTextIsSelectable(true);
        codeTwoTxt.setTextIsSelectable(true);
        codeThreeTxt.setTextIsSelectable(true);
        codeFourTxt.setTextIsSelectable(true);
        // Each touch listener lets the EditText process the touch itself, so a tap still places
        // the cursor and can move focus, and through onFocusChange that picks the field for the
        // next digit. It then hides the soft keyboard and returns true, so the default handling
        // that already ran is not repeated.
        codeOneTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);     //cursor have been set to required position by clicking on edit text using default part of the method.
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        });

        // Same touch handling as the first field.
        codeTwoTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);     //cursor have been set to required position by clicking on edit text using default part of the method.
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        });

        // Same touch handling as the first field.
        codeThreeTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);     //cursor have been set to required position by clicking on edit text using default part of the method.
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        });

        // Same touch handling as the first field.
        codeFourTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);     //cursor have been set to required position by clicking on edit text using default part of the method.
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        });

        msg.setText(getActivity().getResources().getString(R.string.enter_your_pin));
        forgotPin.setVisibility(View.VISIBLE);

        // Every new view starts with empty fields, whatever the retained instance held before.
        codeOneTxt.setText("");
        codeTwoTxt.setText("");
        codeThreeTxt.setText("");
        codeFourTxt.setText("");

        // The focus listeners are attached further down, so this request does not pass through
        // onFocusChange and selected is set to match here.
        codeOneTxt.requestFocus();
        selected = 1;

        msg.setTypeface(tf);
        forgotPin.setTypeface(tf);
        codeOneTxt.setTypeface(tf, Typeface.BOLD);
        codeTwoTxt.setTypeface(tf, Typeface.BOLD);
        codeThreeTxt.setTypeface(tf, Typeface.BOLD);
        codeFourTxt.setTypeface(tf, Typeface.BOLD);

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

        actionBtn.setTypeface(tf, Typeface.BOLD);

        // From here on, every focus move, including those made by addNumber, removeNumber and
        // isPinCodeValidated, updates selected.
        codeOneTxt.setOnFocusChangeListener(this);
        codeTwoTxt.setOnFocusChangeListener(this);
        codeThreeTxt.setOnFocusChangeListener(this);
        codeFourTxt.setOnFocusChangeListener(this);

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
        actionBtn.setOnClickListener(this);
        forgotPin.setOnClickListener(this);

    }


    /**
     * Replaces the content of the selected field with the tapped digit's text and moves focus to
     * the next field, which through onFocusChange advances selected. With selected at 2, a tap on
     * seven makes codeTwoTxt 7, moves focus to codeThreeTxt and sets selected to 3. At field four
     * focus stays put, so further digits overwrite the fourth field.
     */
    public void addNumber(final TextView number) {

        switch (selected) {

            case 1:
                codeOneTxt.setText(number.getText().toString());
                // Posted so the caret move runs on a later pass of the UI thread, after this click
                // has been handled; it lands at index 1, after the single digit.
                codeOneTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeOneTxt.setSelection(number.getText().toString().length());
                    }
                });
                codeTwoTxt.requestFocus();

                break;

            case 2:
                codeTwoTxt.setText(number.getText().toString());
                codeTwoTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeTwoTxt.setSelection(number.getText().toString().length());
                    }
                });
                codeThreeTxt.requestFocus();

                break;

            case 3:
                codeThreeTxt.setText(number.getText().toString());
                codeThreeTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeThreeTxt.setSelection(number.getText().toString().length());
                    }
                });
                codeFourTxt.requestFocus();

                break;

            case 4:
                codeFourTxt.setText(number.getText().toString());
                codeFourTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeFourTxt.setSelection(number.getText().toString().length());
                    }
                });
                break;
        }

    }

    /**
     * Empties the selected field and moves focus one field back, which through onFocusChange
     * lowers selected; field one is cleared in place. With 1234 entered and selected at 4, two
     * presses clear the fourth and then the third field, leaving 1 and 2 with selected at 2. The
     * field is cleared even if it is already empty, so on an empty field a press only moves focus
     * back.
     */
    public void removeNumber() {

        switch (selected) {

            case 4:
                codeFourTxt.setText("");
                // Posted caret reset to index 0, the length of the now empty text.
                codeFourTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeFourTxt.setSelection(("").length());
                    }
                });
                codeThreeTxt.requestFocus();
                break;

            case 3:
                codeThreeTxt.setText("");
                codeThreeTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeThreeTxt.setSelection(("").length());
                    }
                });
                codeTwoTxt.requestFocus();
                break;

            case 2:
                codeTwoTxt.setText("");
                codeTwoTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeTwoTxt.setSelection(("").length());
                    }
                });
                codeOneTxt.requestFocus();
                break;

            case 1:
                codeOneTxt.setText("");
                codeOneTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeOneTxt.setSelection(("").length());
                    }
                });
                break;
        }

    }

    /**
     * Checks the fields from first to fourth and stops at the first one whose trimmed text is
     * empty. It focuses that field, which sets selected to it, shows the complete-PIN popup and
     * returns false. For fields holding 1, nothing, 3, nothing, only field two is reported. It
     * returns true only when all four hold non-blank text; whether that text is a digit is not
     * checked here.
     */
    public boolean isPinCodeValidated() {

        if (codeOneTxt.getText().toString().trim().isEmpty()) {
            codeOneTxt.requestFocus();
            StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.complete_pin_code), true);
            return false;
        }

        if (codeTwoTxt.getText().toString().trim().isEmpty()) {
            codeTwoTxt.requestFocus();
            StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.complete_pin_code), true);
            return false;
        }

        if (codeThreeTxt.getText().toString().trim().isEmpty()) {
            codeThreeTxt.requestFocus();
            StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.complete_pin_code), true);
            return false;
        }

        if (codeFourTxt.getText().toString().trim().isEmpty()) {
            codeFourTxt.requestFocus();
            StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.complete_pin_code), true);
            return false;
        }

        return true;
    }

    /**
     * Handles the clear request registered in onResume. It empties all four fields and moves focus
     * back to the first, which onFocusChange turns into selected 1 when focus was on another
     * field.
     */
    private class ClearEditTextBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            codeOneTxt.setText("");
            codeTwoTxt.setText("");
            codeThreeTxt.setText("");
            codeFourTxt.setText("");
            codeOneTxt.requestFocus();

        }
    }


}

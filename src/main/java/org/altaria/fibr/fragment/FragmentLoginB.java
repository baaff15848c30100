/*
 * Shows a four-cell PIN pad that either sets a new PIN or checks an existing one, chosen by the
 * "user_type" argument. Digits come from on-screen number keys rather than the soft keyboard. The
 * shared field selected marks which cell takes the next digit; addNumber and removeNumber move
 * focus between cells, and onFocusChange updates selected to match. On the action button the cells
 * are checked, joined into one string and shown in a confirmation dialog, and confirming passes it
 * with "user_id" to StaticUtils when a connection is reported. While resumed, a broadcast receiver
 * clears the cells on request.
 */
package org.altaria.fibr.fragment;

import android.app.Dialog;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import info.hoang8f.widget.FButton;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.receiver.ConnectivityReceiver;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Handles both the pad's clicks and the cells' focus changes itself, so initViews registers this
 * instance as the listener on every key and cell.
 */
public class FragmentLoginB extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    View rootView;
    TextView msg, forgotPin, one, two, three, four, five, six, seven, eight, nine, zero;
    EditText codeOneTxt, codeTwoTxt, codeThreeTxt, codeFourTxt;
    ImageView backspace;
    FButton actionBtn;
    /**
     * Loaded from assets in onCreateView before initViews runs, because initViews applies it to
     * every text view.
     */
    Typeface tf = null;
    InputMethodManager inputMethodManager;
    ProgressDialog progressDialog;
    /**
     * selected changes in onFocusChange and is reset to 1 in initViews. Any value outside 1 to 4 makes addNumber and
     * removeNumber do nothing.
     */
    int selected = 1, userType, pcId;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    ClearEditTextBroadcastReceiver clearEditTextBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler is installed only when the current default is not already a
        // GlobalExceptionHandler, so repeated fragment creation does not wrap or replace an
        // existing one.
        super.onCreate(savedInstanceState);

        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // Keeps this instance across configuration changes, so fields such as userType and pcId
        // survive while the views are rebuilt by onCreateView.
        setRetainInstance(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String fontPath = "Lato-Regular.ttf";

        rootView = inflater.inflate(R.layout.fragment_login_b, container, false);
        setHasOptionsMenu(true);

        this.tf = Typeface.createFromAsset(getActivity().getAssets(), fontPath);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        progressDialog = new ProgressDialog(getActivity());

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        clearEditTextBroadcastReceiver = new ClearEditTextBroadcastReceiver();

        // getArguments() must be non-null here, or this line throws; a missing "user_type"
        // defaults to 1 (choose a PIN) and a missing "user_id" to 0.
        userType = this.getArguments().getInt("user_type", 1);
        pcId = this.getArguments().getInt("user_id", 0);
        Log.d("FIBR", "Intent User Type: " + userType);
        Log.d("FIBR", "Intent PC Id: " + pcId);

        // Must run after tf and userType are set, since initViews reads both to style and word the
        // screen.
        initViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only senders holding the C2D_MESSAGE permission can deliver this action, and the
        // receiver is live only between onResume and onPause, so clear requests arriving while
        // paused are not delivered.
        getActivity().registerReceiver(
                clearEditTextBroadcastReceiver,
                new IntentFilter("org.altaria.fibr.CLEAR_EDITTEXT_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);

        // Keep the soft keyboard hidden
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onPause() {
        // Unregisters the receiver registered in onResume; the two calls must stay paired, since
        // unregistering a receiver that is not registered throws.
        getActivity().unregisterReceiver(clearEditTextBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Handle current focus edittext
        switch (view.getId()) {
            case R.id.code_one:
                selected = 1;
                ((EditText) view).setSelection(((EditText) view).getText().length());
                break;
            case R.id.code_two:
                selected = 2;
                ((EditText) view).setSelection(((EditText) view).getText().length());
                break;
            case R.id.code_three:
                selected = 3;
                ((EditText) view).setSelection(((EditText) view).getText().length());
                break;
            case R.id.code_four:
                selected = 4;
                ((EditText) view).setSelection(((EditText) view).getText().length());
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Handle button clicks
        switch (view.getId()) {
            case R.id.one:
                // Each digit key passes itself, so addNumber copies the key's own label text into
                // the cell; the label, not the view id, decides the digit.
                addNumber((TextView) view);
                break;
            case R.id.two:
                addNumber((TextView) view);
                break;
            case R.id.three:
                addNumber((TextView) view);
                break;
            case R.id.four:
                addNumber((TextView) view);
                break;
            case R.id.five:
                addNumber((TextView) view);
                break;
            case R.id.six:
                addNumber((TextView) view);
                break;
            case R.id.seven:
                addNumber((TextView) view);
                break;
            case R.id.eight:
                addNumber((TextView) view);
                break;
            case R.id.nine:
                addNumber((TextView) view);
                break;
            case R.id.zero:
                addNumber((TextView) view);
                break;
            case R.id.back_space:
                removeNumber();
                break;
            case R.id.action_btn:
                if (isPinCodeValidated()) {
                    // The four trimmed cells are joined in order, e.g. cells "1", "2", "3", "4"
                    // give "1234"; validation runs first so no cell is empty.
                    showConfirmationDialog(
                            codeOneTxt.getText().toString().trim() +
                            codeTwoTxt.getText().toString().trim() +
                            codeThreeTxt.getText().toString().trim() +
                            codeFourTxt.getText().toString().trim()
                        );
                }
                break;
            case R.id.forgot_pin:
                Intent broadcastIntent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
                // Limiting the broadcast to this app's package keeps other apps from receiving it;
                // the extra "page" 5 is read by whatever receiver handles this action.
                broadcastIntent.setPackage(getActivity().getPackageName());
                broadcastIntent.putExtra("page", 5);
                getActivity().sendBroadcast(broadcastIntent);
                break;
        }
    }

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

        // Set buttons colors
        actionBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        actionBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        // Make editTexts selectable and keep the keyboard hidden when they are touched
        codeOneTxt.setTextIsSelectable(true);
        codeTwoTxt.setTextIsSelectable(true);
        codeThreeTxt.setTextIsSelectable(true);
        codeFourTxt.setTextIsSelectable(true);

        codeOneTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true below consumes the touch, so the view's own handler would not
                // run; calling onTouchEvent by hand keeps tapping to focus a cell working before
                // the keyboard is hidden.
                view.onTouchEvent(motionEvent);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return true;
            }
        });

        codeTwoTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.onTouchEvent(motionEvent);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return true;
            }
        });

        codeThreeTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.onTouchEvent(motionEvent);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return true;
            }
        });

        codeFourTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.onTouchEvent(motionEvent);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return true;
            }
        });

        // Set message: 1 = choose a new pin, 2 = enter existing pin
        if (userType == 1) {
            // userType 1 hides the forgot-PIN link because there is no PIN yet; any value other
            // than 1 or 2 leaves both views as the layout defines them.
            msg.setText(getActivity().getResources().getString(R.string.choose_a_pin));
            forgotPin.setVisibility(View.GONE);
        } else if (userType == 2) {
            msg.setText(getActivity().getResources().getString(R.string.enter_your_pin));
            forgotPin.setVisibility(View.VISIBLE);
        }

        // Clearing here matters because the instance is retained: when views are recreated, the
        // cells start empty.
        codeOneTxt.setText("");
        codeTwoTxt.setText("");
        codeThreeTxt.setText("");
        codeFourTxt.setText("");

        // This runs before the focus listeners are attached further down, so it does not call
        // onFocusChange. selected is therefore set to 1 here to match the focused cell.
        selected = 1;
        codeOneTxt.requestFocus();

        // Set Lato font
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

        // Add listeners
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
     * Writes the key's text into the cell marked by selected, replacing rather than appending,
     * then moves focus on. Example: selected 2 and key "7" set the second cell to "7" and focus
     * the third, and onFocusChange then sets selected to 3.
     */
    public void addNumber(final TextView textView) {
        switch (selected) {
            case 1:
                codeOneTxt.setText(textView.getText().toString());
                // The cursor move is posted so it runs after the new text is applied to the cell.
                codeOneTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeOneTxt.setSelection(textView.getText().toString().length());
                    }
                });
                // Focus moves after the text is set so the digit lands in the old cell before
                // selected changes.
                codeTwoTxt.requestFocus();
                break;
            case 2:
                codeTwoTxt.setText(textView.getText().toString());
                codeTwoTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeTwoTxt.setSelection(textView.getText().toString().length());
                    }
                });
                codeThreeTxt.requestFocus();
                break;
            case 3:
                codeThreeTxt.setText(textView.getText().toString());
                codeThreeTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeThreeTxt.setSelection(textView.getText().toString().length());
                    }
                });
                codeFourTxt.requestFocus();
                break;
            case 4:
                // The last cell does not move focus, so further keys overwrite its digit and
                // selected stays 4.
                codeFourTxt.setText(textView.getText().toString());
                codeFourTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeFourTxt.setSelection(textView.getText().toString().length());
                    }
                });
                break;
        }
    }

    /**
     * Clears the current cell, then steps focus back one cell. Example: with selected 3 and the
     * third cell already empty, one press clears the empty third cell and moves to the second, and
     * a second press is needed to clear the second digit.
     */
    public void removeNumber() {
        switch (selected) {
            case 1:
                // The first cell has no cell before it, so focus stays and selected remains 1.
                codeOneTxt.setText("");
                codeOneTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeOneTxt.setSelection("".length());
                    }
                });
                break;
            case 2:
                codeTwoTxt.setText("");
                codeTwoTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeTwoTxt.setSelection("".length());
                    }
                });
                codeOneTxt.requestFocus();
                break;
            case 3:
                codeThreeTxt.setText("");
                codeThreeTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeThreeTxt.setSelection("".length());
                    }
                });
                codeTwoTxt.requestFocus();
                break;
            case 4:
                codeFourTxt.setText("");
                codeFourTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        codeFourTxt.setSelection("".length());
                    }
                });
                codeThreeTxt.requestFocus();
                break;
        }
    }

    /**
     * Cells are checked in order and only the first empty one gets focus and a popup; a
     * whitespace-only cell counts as empty because of trim. Returns true only when all four hold
     * text.
     */
    public boolean isPinCodeValidated() {
        if (codeOneTxt.getText().toString().trim().isEmpty()) {
            codeOneTxt.requestFocus();
            StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.complete_pin_code), true);
            return false;
        } else if (codeTwoTxt.getText().toString().trim().isEmpty()) {
            codeTwoTxt.requestFocus();
            StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.complete_pin_code), true);
            return false;
        } else if (codeThreeTxt.getText().toString().trim().isEmpty()) {
            codeThreeTxt.requestFocus();
            StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.complete_pin_code), true);
            return false;
        } else if (codeFourTxt.getText().toString().trim().isEmpty()) {
            codeFourTxt.requestFocus();
            StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.complete_pin_code), true);
            return false;
        }

        return true;
    }

    /**
     * Shows pinCode in a bottom-anchored, full-size dialog and waits for the user. No clears the
     * pad; Yes sends the PIN; cancelling with back dismisses the dialog and leaves the cells as
     * they were.
     */
    public void showConfirmationDialog(final String pinCode) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_confirm, null);
        TextView questionTxt = (TextView) view.findViewById(R.id.question);
        final TextView valueTxt = (TextView) view.findViewById(R.id.value);
        FButton noBtn = (FButton) view.findViewById(R.id.no_btn);
        FButton yesBtn = (FButton) view.findViewById(R.id.yes_btn);

        // Set buttons colors
        noBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        noBtn.setShadowColor(getResources().getColor(R.color.button_blue_));
        yesBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        yesBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        // Set pin code text
        valueTxt.setText(pinCode);

        questionTxt.setTypeface(tf);
        valueTxt.setTypeface(tf);
        yesBtn.setTypeface(tf);
        noBtn.setTypeface(tf);

        // The dialog is created per call and captured by both button listeners, which dismiss this
        // same instance.
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        noBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Declining clears all cells and refocuses the first, so onFocusChange resets
                // selected to 1 for re-entry.
                codeOneTxt.setText("");
                codeTwoTxt.setText("");
                codeThreeTxt.setText("");
                codeFourTxt.setText("");
                codeOneTxt.requestFocus();
            }
        });

        yesBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The connection state is read when Yes is pressed, not when the dialog opened;
                // when offline only a popup is shown and the cells keep their digits.
                if (ConnectivityReceiver.isConnected()) {
                    // userType 1 stores pinCode for pcId and userType 2 checks it against pcId;
                    // any other userType sends nothing.
                    if (userType == 1) {
                        StaticUtils.updatePinCode(getActivity(), pcId, pinCode);
                    } else if (userType == 2) {
                        StaticUtils.verifyPinCode(getActivity(), getActivity().getLayoutInflater(), pcId, pinCode);
                    }
                } else {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.network_unavailable), true);
                }
            }
        });
    }

    /**
     * Non-static, so it reaches this fragment's cell fields directly; it is built in onCreateView
     * and the same instance is registered and unregistered across resume and pause.
     */
    private class ClearEditTextBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears the pad on request and refocuses the first cell, which sets selected back to
            // 1 through onFocusChange.
            codeOneTxt.setText("");
            codeTwoTxt.setText("");
            codeThreeTxt.setText("");
            codeFourTxt.setText("");
            codeOneTxt.requestFocus();
        }
    }

}

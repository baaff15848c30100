/*
 * Collects a phone number through an on-screen digit pad, asks the user to confirm it in a dialog
 * at the bottom of the screen, then makes sure a push-messaging registration ID exists before
 * passing the number to StaticUtils.verifyPhoneNumber. Every pad key, backspace and continue
 * control reports to the one onClick handler, which edits phoneTxt at its cursor or opens the
 * confirmation dialog. Confirming checks connectivity and Google Play services, then reads a
 * stored ID from default shared preferences. It either verifies at once or first runs
 * GCMRegistrationTask, which saves a new ID and then verifies. The progressDialog built in
 * onCreateView is shared by that task and the verification call.
 */
package org.altaria.fibr.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import info.hoang8f.widget.FButton;

import java.io.IOException;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.receiver.ConnectivityReceiver;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentLoginA extends Fragment implements OnClickListener {
    //Instance variables
    View rootView;
    Typeface tf;
    ApplicationController application;
    ProgressDialog progressDialog;
    InputMethodManager inputMethodManager;
    /**
     * Holds the ID read from preferences in registerGCM or the one returned by the background
     * task.
     */
    private String gcmRegId;
    /**
     * Request code given to the Play services error dialog, which uses it if that dialog starts an
     * activity for a result.
     */
    private static final int ACTION_PLAY_SERVICES_DIALOG = 100;
    /**
     * Set in registerGCM, or in doInBackground if it is still null there.
     */
    GoogleCloudMessaging gcm;

    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    TextView loginTxt, one, two, three, four, five, six, seven, eight, nine, zero,
            continueTxt;
    ImageView backspace;
    RelativeLayout continueBtn, continueLayout;
    EditText phoneTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instanceof check installs the app-wide crash handler once, so a re-created fragment
        // does not replace it with a fresh instance.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));

        // A retained instance keeps its fields across configuration changes, while onCreateView
        // still rebuilds the views each time.
        setRetainInstance(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_login_a, container, false);
        setHasOptionsMenu(true);

        // initViews and showConfirmationDialog both apply this font, so it must be loaded before
        // either runs.
        tf = Typeface.createFromAsset(getActivity().getAssets(),
                "Lato-Regular.ttf");

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        application = (ApplicationController) getActivity().getApplication();

        // The dialog cannot be cancelled, so it stays until the task or
        // StaticUtils.verifyPhoneNumber dismisses it.
        progressDialog = new ProgressDialog(getActivity());

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        progressDialog.setMessage(getActivity().getResources().getString(R.string.processing_please_wait));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);

        // initViews reads both rootView and tf, so it has to come after both are assigned.
        initViews();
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
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each view is identified by its ID. Each digit key adds one character, so ten clicks give
        // ten digits.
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
            // Both continue views fall through to the same check, so tapping either one starts the
            // confirmation.
            case R.id.continue_layout:

                // The text is trimmed first, so input made only of spaces counts as empty and
                // shows the prompt instead of the dialog.
                if (phoneTxt.getText().toString().trim().isEmpty()) {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                            getActivity().getResources().getString(R.string.enter_phone_no), true);
                } else {
                    showConfirmationDialog();
                }
                break;
        }
    }

    public void initViews() {

        loginTxt = (TextView) rootView.findViewById(R.id.login);
        phoneTxt = (EditText) rootView.findViewById(R.id.phone);
        phoneTxt.setTextIsSelectable(true);
        // The event is passed on first so a touch still places the cursor. The soft keyboard is
        // then hidden so digits come only from the on-screen pad. Returning true stops any further
        // default handling of the touch.
        phoneTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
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
        continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);

        continueBtn = (RelativeLayout) rootView.findViewById(R.id.continue_btn);
        continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);
        backspace = (ImageView) rootView.findViewById(R.id.back_space);

        loginTxt.setTypeface(tf, Typeface.BOLD);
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

        // All ten digit keys share this fragment as their listener, and onClick routes them by ID.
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
        continueBtn.setOnClickListener(this);
        continueLayout.setOnClickListener(this);
    }

    public void addNumber(String number) {

        // getSelectionStart returns -1 when the field has no cursor, which the check below sends
        // to append.
        int startSelection = phoneTxt.getSelectionStart();

        // A cursor strictly inside the text inserts the digit there. For example, with "12345" and
        // the cursor at 2, adding "9" gives "129345". A cursor at 5, the end, or at -1 appends
        // instead and gives "123459".
        if (startSelection >= 0 && startSelection < phoneTxt.getText().length()) {
            phoneTxt.getEditableText().insert(startSelection, number);
        } else {
            phoneTxt.append(number);
        }
    }

    public void removeNumber() {
        // The delete key-down is handled like a hardware backspace, so it removes the character
        // before the cursor rather than always the last one.
        phoneTxt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    public void showConfirmationDialog() {

        // The root is null because dialog.setContentView attaches the view further down.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        TextView question = (TextView) dialogView.findViewById(R.id.question);
        TextView value = (TextView) dialogView.findViewById(R.id.value);

        FButton noBtn = (FButton) dialogView.findViewById(R.id.no_btn);
        FButton yesBtn = (FButton) dialogView.findViewById(R.id.yes_btn);

        /** Set specific colors **/
        noBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        noBtn.setShadowColor(getResources().getColor(R.color.button_blue_));
        yesBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        yesBtn.setShadowColor(getResources().getColor(R.color.button_blue_));
        noBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        noBtn.setShadowColor(getResources().getColor(R.color.button_blue_));
        yesBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        yesBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        // The dialog shows the trimmed number, the same string that is later sent for
        // verification.
        value.setText(phoneTxt.getText().toString().trim());

        question.setTypeface(tf);
        value.setTypeface(tf);
        yesBtn.setTypeface(tf);
        noBtn.setTypeface(tf);

        // The window fills the screen and sits at the bottom. Being cancelable, the back key
        // closes it and leaves the entered number in place.
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        dialog.show();

        noBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Choosing "no" clears the field so the user starts the number again.
                phoneTxt.setText("");
            }
        });

        yesBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Without a connection the dialog just closes with a popup, and registerGCM is not
                // called.
                if (ConnectivityReceiver.isConnected()) {
                    registerGCM();
                } else {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                            getActivity().getResources().getString(R.string.network_unavailable), true);
                }
            }
        });

    }

    /**
     * When Play services are unavailable nothing more happens here, because isGooglePlayInstalled
     * has already shown a dialog or popup. An empty stored ID starts background registration,
     * which verifies on its own afterwards. Otherwise the number is verified straight away.
     */
    public void registerGCM() {

        if (isGooglePlayInstalled()) {
            gcm = GoogleCloudMessaging.getInstance(getActivity());
            gcmRegId = prefs.getString("PREF_GCM_REG_ID", "");
            // Trimming means a stored value made only of spaces also counts as no ID and leads to
            // a new registration.
            if (gcmRegId.trim().isEmpty()) {
                new GCMRegistrationTask().execute();
            } else {
                if (ConnectivityReceiver.isConnected()) {
                    StaticUtils.verifyPhoneNumber(getActivity(), progressDialog, phoneTxt.getText().toString().trim());
                } else {
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                            getActivity().getResources().getString(R.string.network_unavailable), true);
                }

            }
        }

    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other status shows Google's own error
     * dialog if the user can resolve it, or a plain popup if not.
     */
    private boolean isGooglePlayInstalled()
    {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (status != ConnectionResult.SUCCESS) {
            //Define Error Dialog
            if(GooglePlayServicesUtil.isUserRecoverableError(status))
                GooglePlayServicesUtil.getErrorDialog(status, getActivity(),ACTION_PLAY_SERVICES_DIALOG).show();

            //Ask for Installation
            else {
                StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                        getActivity().getResources().getString(R.string.play_services_not_installed), true);
            }

            //Return false to halt task. we need googlePlay and GCM registration
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Shows the progress dialog on the UI thread, then runs the blocking register call on a
     * background thread. Back on the UI thread, it stores the result and starts verification.
     */
    private class GCMRegistrationTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // If gcm was never set, a new instance is made here, but only after Play services pass
            // the check.
            if (gcm == null && isGooglePlayInstalled()) {
                gcm = GoogleCloudMessaging.getInstance(getActivity());
            }
            try {
                // register makes a network request and blocks, which is why it runs in
                // doInBackground. On an IOException the field keeps the value registerGCM read
                // earlier, and that value is what gets returned.
                gcmRegId = gcm.register("YOUR_GCM_SENDER_ID");
            } catch (IOException e) {
                e.printStackTrace();
                StaticUtils.saveErrorLogs(e);
            }
            return gcmRegId;
        }

        @Override
        protected void onPostExecute(String gcmRegId) {
            // This parameter hides the field of the same name, so the check and the saved value
            // use what doInBackground returned.
            if (gcmRegId != null) {
                Log.d("FIBR", "GCM registration ID received");
                edit.putString("PREF_GCM_REG_ID", gcmRegId);
                // commit writes to preferences synchronously, so the ID is stored before
                // verification starts.
                edit.commit();
                if (ConnectivityReceiver.isConnected()) {
                    StaticUtils.verifyPhoneNumber(getActivity(), progressDialog, phoneTxt.getText().toString().trim());
                } else {
                    // Verification is skipped here, so the dialog shown in onPreExecute has to be
                    // closed at this point.
                    progressDialog.dismiss();
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                            getActivity().getResources().getString(R.string.network_unavailable), true);
                }
            }
        }
    }
}

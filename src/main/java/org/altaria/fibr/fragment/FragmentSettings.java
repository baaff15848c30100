/*
 * Shows the settings screen with its own toolbar as the support action bar, and two notification
 * options backed by default shared preferences. The allow_push checkbox and the vibrate switch
 * each start from their stored value (true when unset), and each change is committed at once with
 * its status label updated. A shared Lato font styles the labels, and the options menu hides the
 * search and refresh items.
 */
package org.altaria.fibr.fragment;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.altaria.fibr.R;
import org.altaria.fibr.utility.GlobalExceptionHandler;

public class FragmentSettings extends Fragment implements View.OnClickListener {

    Typeface tf;

    View rootView;
    ActionBar actionBar;
    Toolbar toolbar;

    TextView notificationHeader, allowPushTitle, allowPushStatus, vibrateTitle, vibrateStatus, generalTitle,
            sendFeedbackTitle, helpCenterTitle, privacyPolicyTitle, version;
    CheckBox allowPushCheckBox;
    SwitchCompat vibrateSwitch;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs the global handler only when it is not already the default, so it is not
        // replaced on every creation.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // retain this fragment
        setRetainInstance(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The editor is created once and reused by both toggle listeners below.
        edit = prefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // to enable fragment options menu
        setHasOptionsMenu(true);

        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (actionBar != null) {
            // To show back arrow
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            // To show action bar title
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getActivity().getResources().getString(R.string.settings));

            actionBar.setDisplayUseLogoEnabled(false);
            // The up affordance is shown with the menu icon instead of the default back arrow.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setHomeButtonEnabled(true);
        }

        notificationHeader = (TextView) rootView.findViewById(R.id.notifications_header);
        allowPushTitle = (TextView) rootView.findViewById(R.id.allow_push_title);
        allowPushStatus = (TextView) rootView.findViewById(R.id.allow_push_status);
        vibrateTitle = (TextView) rootView.findViewById(R.id.vibrate_title);
        vibrateStatus = (TextView) rootView.findViewById(R.id.vibrate_status);
        generalTitle = (TextView) rootView.findViewById(R.id.general_header);
        sendFeedbackTitle = (TextView) rootView.findViewById(R.id.send_feedback_title);
        helpCenterTitle = (TextView) rootView.findViewById(R.id.help_center_title);
        privacyPolicyTitle = (TextView) rootView.findViewById(R.id.privacy_policy_title);
        version = (TextView) rootView.findViewById(R.id.version);

        allowPushCheckBox = (CheckBox) rootView.findViewById(R.id.allow_push_checkbox);

        // Missing preference counts as enabled, so a fresh install shows the checkbox checked and
        // the status "on".
        if (prefs.getBoolean("allow_push", true)) {
            allowPushCheckBox.setChecked(true);
            allowPushStatus.setText(getResources().getString(R.string.on));
        } else {
            allowPushCheckBox.setChecked(false);
            allowPushStatus.setText(getResources().getString(R.string.off));
        }

        // The initial setChecked above runs before this listener is attached, so loading the
        // stored value does not write it back.
        allowPushCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (buttonView.isChecked()) {
                    edit.putBoolean("allow_push", true);
                    // commit writes synchronously, so the log line below reads back the value just
                    // stored.
                    edit.commit();
                    allowPushStatus.setText(getResources().getString(R.string.on));
                } else {
                    edit.putBoolean("allow_push", false);
                    edit.commit();
                    allowPushStatus.setText(getResources().getString(R.string.off));
                }

                Log.d("Allow push", prefs.getBoolean("allow_push", true)+"");

            }
        });

        vibrateSwitch = (SwitchCompat) rootView.findViewById(R.id.vibrate_switch);

        // Same rule as allow_push: an unset vibrate preference is treated as enabled.
        if (prefs.getBoolean("vibrate", true)) {
            vibrateSwitch.setChecked(true);
            vibrateStatus.setText(getResources().getString(R.string.enabled));
        } else {
            vibrateSwitch.setChecked(false);
            vibrateStatus.setText(getResources().getString(R.string.disabled));
        }

        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Mirrors the allow_push listener with the enabled/disabled labels; the stored
                // value always matches the switch after a change.
                if (buttonView.isChecked()) {
                    edit.putBoolean("vibrate", true);
                    edit.commit();
                    vibrateStatus.setText(getResources().getString(R.string.enabled));
                } else {
                    edit.putBoolean("vibrate", false);
                    edit.commit();
                    vibrateStatus.setText(getResources().getString(R.string.disabled));
                }

                Log.d("Vibrate", prefs.getBoolean("vibrate", true)+"");

            }
        });


        notificationHeader.setTypeface(tf, Typeface.BOLD);
        allowPushTitle.setTypeface(tf);
        allowPushStatus.setTypeface(tf);
        vibrateTitle.setTypeface(tf);
        vibrateStatus.setTypeface(tf);
        generalTitle.setTypeface(tf, Typeface.BOLD);
        sendFeedbackTitle.setTypeface(tf);
        helpCenterTitle.setTypeface(tf);
        privacyPolicyTitle.setTypeface(tf);
        version.setTypeface(tf);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items that other fragments or the activity added, so only
        // menu_main's items remain, minus search and refresh.
        menu.clear();

        inflater.inflate(R.menu.menu_main, menu);

        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

}

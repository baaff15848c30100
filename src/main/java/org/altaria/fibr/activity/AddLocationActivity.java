/*
 * Hosts a multi-step add-location flow, with each step as a fragment in one container. The first
 * step gets location id 0 and empty coordinates. Later steps are opened by a broadcast whose
 * "page" extra picks the next fragment, carrying the location id and coordinates onward, or ends
 * the flow by restarting the main screen. Back presses pop one step at a time, and a close
 * confirmation dialog appears once no steps remain. The receiver is registered only between
 * onResume and onPause.
 */
package org.altaria.fibr.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.fragment.FragmentAddLocationA;
import org.altaria.fibr.fragment.FragmentAddLocationB;
import org.altaria.fibr.fragment.FragmentAddLocationC;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class AddLocationActivity extends AppCompatActivity implements View.OnClickListener {

    ApplicationController application;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    ProgressDialog progressDialog;
    InputMethodManager inputMethodManager;
    Typeface tf;
    Toolbar toolbar;
    TextView titleTxt;
    RelativeLayout containerLayout;
    Database db;
    LoadFragmentBroadcastReceiver loadFragmentBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is installed only if one of its type is not already in place, so recreating
        // the activity does not replace it each time.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        }

        setContentView(R.layout.activity_add_location);

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        loadFragmentBroadcastReceiver = new LoadFragmentBroadcastReceiver();
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        application = (ApplicationController) this.getApplication();
        progressDialog = new ProgressDialog(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();
        db = new Database(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Drawable icon = getResources().getDrawable(R.drawable.ic_close_white);
        getSupportActionBar().setHomeAsUpIndicator(icon);

        containerLayout = (RelativeLayout) findViewById(R.id.container);
        titleTxt = (TextView) findViewById(R.id.title);

        titleTxt.setText(getResources().getString(R.string.action_update_location));

        titleTxt.setTypeface(tf, Typeface.BOLD);

        // On recreation the fragment manager restores the existing fragments itself, so the first
        // step is added only on a fresh start.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("location_id", 0);
            bundle.putString("latitude", "");
            bundle.putString("longitude", "");
            Fragment fragment = new FragmentAddLocationA();
            fragment.setArguments(bundle);
            // The first step uses replace and is not put on the back stack, so with the stack
            // empty the back key goes to the close confirmation instead of leaving a blank
            // container.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        // This pairs with the registration in onResume, so step changes are handled only while the
        // activity is in the foreground and the receiver is never left registered after pause.
        unregisterReceiver(loadFragmentBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only senders that hold this permission can deliver the step-change broadcast to this
        // receiver.
        registerReceiver(loadFragmentBroadcastReceiver, new IntentFilter("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST"),
                Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The shared main menu is reused here, but search, refresh and overflow are hidden for
        // this flow.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_overflow).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The close icon asks for confirmation instead of finishing directly, because leaving
            // would drop the steps already entered.
            case android.R.id.home:
                StaticUtils.showActivityCloseConfirmationDialog(this, getLayoutInflater(), getResources().getString(R.string.confirm_close));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking repeat count 0 means that holding the key down acts only once. Each press
        // removes one step while any remain on the back stack, and the event is consumed either
        // way.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                getSupportFragmentManager().popBackStack();
                return true;
            }
            StaticUtils.showActivityCloseConfirmationDialog(this, getLayoutInflater(), getResources().getString(R.string.confirm_close));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Turns a step-change broadcast into either a new step fragment or a return to the main
     * screen.
     */
    private class LoadFragmentBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment fragment = null;
            // A missing "page" extra defaults to 0, which ends the flow. A missing latitude or
            // longitude is passed on as null.
            int page = intent.getIntExtra("page", 0);
            int locationId = intent.getIntExtra("location_id", 0);
            String latitude = intent.getStringExtra("latitude");
            String longitude = intent.getStringExtra("longitude");

            Log.d("FIBR", "Intent Location Id BR: " + locationId);
            Log.d("FIBR", "Intent Latitude BR: " + latitude);
            Log.d("FIBR", "Intent Longitude BR: " + longitude);
            Log.d("FIBR", "--------------------------------------------------");

            Bundle bundle = new Bundle();
            bundle.putInt("location_id", locationId);
            bundle.putString("latitude", latitude);
            bundle.putString("longitude", longitude);

            // Page 0 refreshes data and returns to main with the sync dialog suppressed. Pages 1
            // to 3 open steps A to C. Page 4 returns to main without a refresh broadcast. Any
            // other page does nothing.
            switch (page) {
                case 0:
                    AddLocationActivity.this.sendBroadcast(new Intent("org.altaria.fibr.REFRESH_DATA_BROADCAST"));
                    Intent mainIntent = new Intent(AddLocationActivity.this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK empties the current task, so MainActivity becomes
                    // its only activity and back cannot return to this flow.
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mainIntent.putExtra("show_sync_data_dialog", false);
                    startActivity(mainIntent);
                    finish();
                    break;
                case 1:
                    fragment = new FragmentAddLocationA();
                    fragment.setArguments(bundle);
                    break;
                case 2:
                    fragment = new FragmentAddLocationB();
                    fragment.setArguments(bundle);
                    break;
                case 3:
                    fragment = new FragmentAddLocationC();
                    fragment.setArguments(bundle);
                    break;
                case 4:
                    mainIntent = new Intent(AddLocationActivity.this, MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                    finish();
                    break;
            }
            // fragment stays null for pages 0 and 4 and for unknown pages, so no transaction runs
            // after the activity has been told to finish.
            if(fragment != null) {
                // Each step is added on top and put on the back stack, so onKeyDown can pop back
                // to the previous step.
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                        .add(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }
}

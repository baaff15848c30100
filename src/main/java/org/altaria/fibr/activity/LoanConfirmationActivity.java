/*
 * Hosts FragmentLoanConfirmation, passing it the farmer ids and the loan JSON from the launching
 * intent. While resumed, it waits for the fragment's outcome as a LOAD_FRAGMENT_BROADCAST. Page 0
 * refreshes data and closes this screen, and page 1 opens LoanConfirmationFinalActivity in a
 * cleared task. The close icon and the back key ask for confirmation before leaving, except that
 * back first pops any fragment back stack entry.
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
import android.os.Vibrator;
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
import org.altaria.fibr.fragment.FragmentLoanConfirmation;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class LoanConfirmationActivity extends AppCompatActivity implements View.OnClickListener {

    InputMethodManager inputMethodManager;
    ApplicationController application;
    SharedPreferences.Editor edit;
    SharedPreferences prefs;
    ProgressDialog progressDialog;
    Vibrator vibrator;
    LoadFragmentBroadcastReceiver loadFragmentBroadcastReceiver;

    Typeface tf;

    String loanJson;
    Toolbar toolbar;
    TextView titleTxt;
    RelativeLayout containerLayout;

    /**
     * Held only to build the fragment arguments; a missing extra gives 0.
     */
    int localFarmerId, serverFarmerId;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
        {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        }
        setContentView(R.layout.activity_lend_money);

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        application = ((ApplicationController)getApplication());
        progressDialog = new ProgressDialog(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        loadFragmentBroadcastReceiver = new LoadFragmentBroadcastReceiver();

        edit = prefs.edit();

        localFarmerId = getIntent().getIntExtra("local_farmer_id", 0);
        serverFarmerId = getIntent().getIntExtra("server_farmer_id", 0);
        loanJson = getIntent().getStringExtra("loan");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Replaces the up arrow with a close icon. Its press arrives as android.R.id.home in
        // onOptionsItemSelected.
        final Drawable drawable = getResources().getDrawable(R.drawable.ic_close_white);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        containerLayout = (RelativeLayout) findViewById(R.id.container);

        titleTxt = (TextView) findViewById(R.id.title);
        titleTxt.setText(getResources().getString(R.string.lend_confirmation));

        titleTxt.setTypeface(tf, Typeface.BOLD);

        // Adds the fragment only on a fresh start. A recreated activity keeps the fragment the
        // manager restored, along with its state, instead of replacing it with a new instance.
        if (bundle == null) {
            Bundle loanBundle = new Bundle();
            loanBundle.putInt("local_farmer_id", localFarmerId);
            loanBundle.putInt("server_farmer_id", serverFarmerId);
            loanBundle.putString("loan", loanJson);

            Fragment fragment = new FragmentLoanConfirmation();
            fragment.setArguments(loanBundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onPause() {
        // Paired with the register in onResume, so page broadcasts are handled only while this
        // screen is in the foreground.
        unregisterReceiver(loadFragmentBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Delivered only from senders holding the C2D_MESSAGE permission.
        registerReceiver(loadFragmentBroadcastReceiver, new IntentFilter("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Reuses the main menu but hides search, refresh and overflow.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_overflow).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The close icon never leaves directly; StaticUtils shows a confirmation dialog
                // with this screen's message.
                StaticUtils.showActivityCloseConfirmationDialog(this, getLayoutInflater(), getResources().getString(R.string.confirm_loan_confirmation));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 handles only the first event of a held back key, so holding it does
        // not pop several entries or open several dialogs.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {

            int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
            // With fragment entries on the back stack, back steps to the previous fragment; only
            // at the root does it ask to close.
            if (backStackEntryCount != 0) {
                getSupportFragmentManager().popBackStack();
                return true;
            } else {
                StaticUtils.showActivityCloseConfirmationDialog(this, getLayoutInflater(), getResources().getString(R.string.confirm_loan_confirmation));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class LoadFragmentBroadcastReceiver extends BroadcastReceiver {

        public LoadFragmentBroadcastReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
        // page defaults to 1, so a broadcast without it opens the final screen. Values other than
        // 0 and 1 are ignored.
        int page = intent.getIntExtra("page", 1);
        int localFarmerId = intent.getIntExtra("local_farmer_id", 0);
        int serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
        boolean online = intent.getBooleanExtra("online", false);

        Log.d("FIBR", "Intent Page: " + page);
        Log.d("FIBR", "Intent Local Farmer Id: " + localFarmerId);
        Log.d("FIBR", "Intent Server Farmer Id: " + serverFarmerId);
        Log.d("FIBR", "--------------------------------------------------");

        switch (page)
        {
            case 0:
                // Page 0 asks listeners to reload data, then closes this screen without opening
                // the final one.
                sendBroadcast(new Intent("org.altaria.fibr.REFRESH_DATA_BROADCAST"));
                finish();
                break;
            case 1:
                // The ids and the online flag come from the broadcast, not from this activity's
                // fields. NEW_TASK with CLEAR_TASK makes the final screen the task's only
                // activity, so back from it cannot return into this flow.
                Intent finalIntent = new Intent(LoanConfirmationActivity.this, LoanConfirmationFinalActivity.class);
                finalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                finalIntent.putExtra("local_farmer_id", localFarmerId);
                finalIntent.putExtra("server_farmer_id", serverFarmerId);
                finalIntent.putExtra("online", online);
                startActivity(finalIntent);
                finish();
                break;
            default:
                break;
        }
        }
    }
}

package org.altaria.fibr.activity;

import android.annotation.SuppressLint;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.fragment.FragmentInterestCalculatorA;
import org.altaria.fibr.fragment.FragmentInterestCalculatorB;
import org.altaria.fibr.fragment.FragmentInterestCalculatorC;
import org.altaria.fibr.fragment.FragmentInterestCalculatorD;
import org.altaria.fibr.fragment.FragmentInterestCalculatorE;
import org.altaria.fibr.fragment.FragmentInterestCalculatorF;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * InterestCalculatorActivity.java: This class extends the Activity superclass
 * and provides behaviour for loading and displaying lend money fragments.
 */
public class InterestCalculatorActivity extends AppCompatActivity {

    ApplicationController application; //the application object
    Database db; //current SQLite database adapter object
    SharedPreferences prefs;  //this provides access to saved preferences in the app
    SharedPreferences.Editor edit; //this allows you to write to the shared preferences
    InputMethodManager inputMethodManager; //manages keyboard events
    ProgressDialog progressDialog;
    Toolbar toolbar; //toolbar at the top of the screen
    RelativeLayout containerLayout;
    TextView titleTxt;
    LoadFragmentBroadcastReceiver loadFragmentBroadcastReceiver;
    Typeface tf;

    /**
     * onCreate(): This method is called as soon as an activity is instantiated.
     * Usually, it is used to load layout resources for display.
     * @param savedInstanceState
     *      object containing bundled information
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Handle uncaught exception
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        }
        setContentView(R.layout.activity_interest_calculator);

        //retrieve the current font
        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        // One receiver instance is reused. It is registered in onResume and unregistered in
        // onPause, so page broadcasts are handled only while this screen is in the foreground.
        loadFragmentBroadcastReceiver = new LoadFragmentBroadcastReceiver();

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        application = (ApplicationController) getApplication();

        //initialize progress dialog object
        progressDialog = new ProgressDialog(this);

        //get things stored in shared preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();

        db = new Database(this);

        //initialize layout resources
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Drawable myDrawable = getResources().getDrawable(R.drawable.ic_close_white);
        getSupportActionBar().setHomeAsUpIndicator(myDrawable);
        containerLayout = (RelativeLayout) findViewById(R.id.container);

        titleTxt = (TextView) findViewById(R.id.title);
        titleTxt.setText(getResources().getString(R.string.action_interest_calculator));

        titleTxt.setTypeface(tf, Typeface.BOLD);

        // This runs only on a fresh start. After recreation, the fragment manager restores the
        // current pages and back stack, and adding page A again would stack a duplicate.
        if (savedInstanceState == null) {
            // These keys and zero defaults match the bundle that LoadFragmentBroadcastReceiver
            // builds, so page A reads the same fields on its first load as on later loads.
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_modify", false);
            bundle.putInt("loan_type_id", 0);
            bundle.putDouble("amount", 0);
            bundle.putBoolean("is_loan_modified", false);
            bundle.putInt("period_type_id", 0);
            bundle.putInt("loan_period", 0);
            bundle.putInt("product_id", 0);
            bundle.putInt("quantity", 0);

            FragmentInterestCalculatorA fragmentInterestCalculatorA = new FragmentInterestCalculatorA();
            fragmentInterestCalculatorA.setArguments(bundle);
            // Page A is put in with replace and without addToBackStack, so it is the root. A back
            // press there finds an empty stack and shows the close confirmation.
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.container, fragmentInterestCalculatorA).commit();
        }
    }

    /**
     * onPause(): This method is called when the activity goes into the background.
     */
    @Override
    protected void onPause() {
        // Unregistering must stay paired with the registerReceiver call in onResume. Unregistering
        // a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(loadFragmentBroadcastReceiver);
        super.onPause();
    }

    /**
     * onResume() This method is called after an activity is called from a paused state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Fragments must send exactly this action string for the receiver to load a page.
        registerReceiver(loadFragmentBroadcastReceiver, new IntentFilter("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    /**
     * onCreateOptionsMenu(): This method is invoked automatically and initialized
     * the contents of the Activity's standard options menu.
     * @param menu
     *        the options menu in which you place your items.
     * @return you must return true for the menu to be displayed
     *        otherwise it will not be shown
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_overflow).setVisible(false);
        return true;
    }

    /**
     * onOptionsItemSelected(): This method is invoked when a menu item is clicked.
     * @param item
     *          this is the menu item that was selected by the user
     * @return boolean indicating action determined to be true or false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement

        if (id == android.R.id.home) {

        }
        else
            return super.onOptionsItemSelected(item);

        finish();

        return true;
    }

    /**
     * onKeyDown(): This method is invoked anytime a key is pressed on the device
     * @param keyCode
     *        an integer representing the key that was pressed
     * @param event
     *        represents the key event that occurred
     * @return this returns a boolean value (true or false)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press in a sequence is handled here. Auto-repeated presses go
        // straight to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                // Each back press removes one page added by the receiver and shows the page
                // beneath it.
                getSupportFragmentManager().popBackStack();

                return true;
            }else {
                StaticUtils.showActivityCloseConfirmationDialog(InterestCalculatorActivity.this,
                        getLayoutInflater(),
                        getResources().getString(R.string.confirm_lend_money_close));

                return true;
            }
        }

        // This is reached for other keys and for repeated back presses. In those cases the
        // event is not consumed here.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * LoadFragmentBroadcastReceiver: This BroadcastReceiver class receives
     * an intent that determines which interest calculator page to load.
     */
    private class LoadFragmentBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "page" extra defaults to 1 and loads page A. The other extras default to
            // the same zero/false values used for the first load.
            int page = intent.getIntExtra("page", 1);
            boolean isModify = intent.getBooleanExtra("is_modify", false);
            int loanTypeId = intent.getIntExtra("loan_type_id", 0);
            double amount = intent.getDoubleExtra("amount", 0);
            boolean isLoanModified = intent.getBooleanExtra("is_loan_modified", false);
            int periodTypeId = intent.getIntExtra("period_type_id", 0);
            int loanPeriod = intent.getIntExtra("loan_period", 0);
            int productId = intent.getIntExtra("product_id", 0);
            int quantity = intent.getIntExtra("quantity", 0);

            Log.d("FIBR", "Intent isModify BR: " + isModify);
            Log.d("FIBR", "Intent Loan Type Id BR: " + loanTypeId);
            Log.d("FIBR", "Intent Amount BR: " + amount);
            Log.d("FIBR", "Intent Is Loan Modified BR: " + isLoanModified);
            Log.d("FIBR", "Intent Period Type Id BR: " + periodTypeId);
            Log.d("FIBR", "Intent Loan Period BR: " + loanPeriod);
            Log.d("FIBR", "Intent Product Id BR: " + productId);
            Log.d("FIBR", "Intent Quantity BR: " + quantity);

            Fragment fragment = null;
            // Every page gets the full set of values, so choices made on earlier pages are carried
            // forward even by pages that do not use them.
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_modify", isModify);
            bundle.putInt("loan_type_id", loanTypeId);
            bundle.putDouble("amount", amount);
            bundle.putBoolean("is_loan_modified", isLoanModified);
            bundle.putInt("period_type_id", periodTypeId);
            bundle.putInt("loan_period", loanPeriod);
            bundle.putInt("product_id", productId);
            bundle.putInt("quantity", quantity);

            switch (page){
                // Page 0 ends the flow: it tells listeners to refresh, then finishes this
                // activity. The fragment stays null, so no transaction runs.
                case 0:
                    sendBroadcast(new Intent("org.altaria.fibr.REFRESH_DATA_BROADCAST"));
                    finish();
                    break;

                case 1:
                    fragment = new FragmentInterestCalculatorA();
                    fragment.setArguments(bundle);
                    break;

                case 2:
                    fragment = new FragmentInterestCalculatorB();
                    fragment.setArguments(bundle);
                    break;

                case 3:
                    fragment = new FragmentInterestCalculatorC();
                    fragment.setArguments(bundle);
                    break;

                case 4:
                    fragment = new FragmentInterestCalculatorD();
                    fragment.setArguments(bundle);
                    break;

                case 5:
                    fragment = new FragmentInterestCalculatorE();
                    fragment.setArguments(bundle);
                    break;

                case 6:
                    fragment = new FragmentInterestCalculatorF();
                    fragment.setArguments(bundle);
                    // A page value outside 0 to 6 leaves the fragment null, and the broadcast is
                    // ignored.
                    break;
            }

            if (fragment != null) {
                // The page is added over the current one and pushed on the back stack with a fade.
                // Earlier pages stay underneath for onKeyDown to pop back to.
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                        .add(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }
}

package org.altaria.fibr.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.utility.GlobalExceptionHandler;

/**
 * InfoActivity.java: This class extends the Activity superclass
 * and provides behaviour for displaying information
 */
public class InfoActivity extends AppCompatActivity {

    ApplicationController application; //the application object
    Database db; //current SQLite database adapter object
    SharedPreferences prefs;  //this provides access to saved preferences in the app
    SharedPreferences.Editor edit; //this allows you to write to the shared preferences
    ProgressDialog progressDialog;
    Toolbar toolbar; //toolbar at the top of the screen
    RelativeLayout containerLayout;
    TextView titleTxt;
    TextView versionTxt;
    TextView nameLabel;
    TextView name;
    TextView phoneLabel;
    TextView phone;
    TextView genderLabel;
    TextView gender;
    TextView locationLabel;
    TextView location;
    TextView noOfFarmersLabel;
    TextView noOfFarmers;
    TextView districtManagerLabel;
    TextView districtManager;
    TextView userLevelLabel;
    TextView userLevel;
    TextView statusLabel;
    TextView status;
    Typeface tf;

    /**
     * onCreate(): This method is called as soon as an activity is instantiated.
     * Usually, it is used to load layout resources for display.
     * @param savedInstanceState
     *          object containing bundled information
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Handle uncaught exception
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            // The instanceof check installs the handler only when a GlobalExceptionHandler is not
            // already the default, so reopening activities does not replace the one already set.
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        }
        setContentView(R.layout.activity_info);

        //retrieve the current font
        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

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
        // The close icon replaces the usual up arrow, and pressing it finishes this screen instead
        // of navigating up.
        Drawable myDrawable = getResources().getDrawable(R.drawable.ic_close_white);
        getSupportActionBar().setHomeAsUpIndicator(myDrawable);
        containerLayout = (RelativeLayout) findViewById(R.id.container);
        // The container stays hidden until setPCData has filled every field. If the
        // purchasing-clerk flag is false, it is never shown and the screen holds only the toolbar.
        containerLayout.setVisibility(View.GONE);
        titleTxt = (TextView) findViewById(R.id.title);
        versionTxt = (TextView) findViewById(R.id.version);
        nameLabel = (TextView) findViewById(R.id.name_label);
        name = (TextView) findViewById(R.id.name);
        phoneLabel = (TextView) findViewById(R.id.phone_label);
        phone = (TextView) findViewById(R.id.phone);
        genderLabel = (TextView) findViewById(R.id.gender_label);
        gender = (TextView) findViewById(R.id.gender);
        locationLabel = (TextView) findViewById(R.id.location_label);
        location = (TextView) findViewById(R.id.location);
        noOfFarmersLabel = (TextView) findViewById(R.id.no_of_farmers_label);
        noOfFarmers = (TextView) findViewById(R.id.no_of_farmers);
        districtManagerLabel = (TextView) findViewById(R.id.district_manager_label);
        districtManager = (TextView) findViewById(R.id.district_manager);
        userLevelLabel = (TextView) findViewById(R.id.user_level_label);
        userLevel = (TextView) findViewById(R.id.user_level);
        statusLabel = (TextView) findViewById(R.id.status_label);
        status = (TextView) findViewById(R.id.status);

        // A missing "is_purchasing_clerk" key counts as false, so the details load only when the
        // flag was stored as true.
        if(prefs.getBoolean("is_purchasing_clerk", false))
            setPCData();
    }

    /**
     * onPause(): This method is called when the activity goes into the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * onResume() This method is called after an activity is called from a paused state.
     */
    @Override
    protected void onResume() {
        super.onResume();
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
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // menu_main is shared with other screens. Hiding these items leaves the home/close button
        // as the only action here.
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

        // This is reached only for android.R.id.home, because every other item returns through
        // super above.
        finish();

        return true;
    }

    /**
     * setPCData(): This method sets the values gotten for a purchasing
     * clerk from the database to the layout resources for display
     */
    public void setPCData(){
        Log.d("FIBR", "Location Id: "+prefs.getInt("pc_location", 0));
        // The database stays open from here until close() below. Any new lookup must sit between
        // the two calls.
        db.open();

        titleTxt.setText(getResources().getString(R.string.action_info));
        versionTxt.setText("Version: 3.5.17");
        name.setText(prefs.getString("pc_name", ""));
        phone.setText(prefs.getString("pc_phone", ""));
        // A missing "pc_gender" defaults to 1 and shows "Male". Any stored value other than 1
        // shows "Female".
        gender.setText(prefs.getInt("pc_gender", 1) == 1 ? "Male" : "Female");
        // The location is looked up twice: the first result is used only for the null test. A null
        // result shows empty text. With no stored "pc_location", id 0 is looked up.
        location.setText(db.getLocation(prefs.getInt("pc_location", 0)) == null ?
                "" : db.getLocation(prefs.getInt("pc_location", 0)).getName());
        // The count is appended to "" to turn the number into text.
        noOfFarmers.setText(db.getFarmerCount()+"");
        // A missing or empty district manager name is shown as "n/a".
        districtManager.setText(prefs.getString("pc_dm", "").isEmpty() ? "n/a" : prefs.getString("pc_dm", ""));
        status.setText(db.getStatus(prefs.getInt("status_id", 0)).getName());
        userLevel.setText(db.getPCLevel(prefs.getInt("pc_level_id", 0)).getName());

        db.close();

        // Only the rows set below get the Lato font. The user level and status rows and their
        // labels keep the layout's typeface.
        titleTxt.setTypeface(tf, Typeface.BOLD);
        nameLabel.setTypeface(tf);
        name.setTypeface(tf);
        phoneLabel.setTypeface(tf);
        phone.setTypeface(tf);
        genderLabel.setTypeface(tf);
        gender.setTypeface(tf);
        locationLabel.setTypeface(tf);
        location.setTypeface(tf);
        noOfFarmersLabel.setTypeface(tf);
        noOfFarmers.setTypeface(tf);
        districtManagerLabel.setTypeface(tf);
        districtManager.setTypeface(tf);

        // The container is made visible last, so it never shows with half-filled fields.
        containerLayout.setVisibility(View.VISIBLE);
    }
}

/*
 * Runs a multi-page farmer registration or edit form as fragments stacked in one container, with
 * page changes driven by broadcasts. onCreate reads the farmer ids and the update flag from the
 * launching intent and loads that farmer from the database. It then seeds the first fragment's
 * arguments, either from the stored record (edit, starting at FragmentRegistrationJ) or with blank
 * values (new, starting at FragmentRegistrationA). After that, each broadcast handled by
 * LoadFragmentBroadcastReceiver carries a page number plus every form value; these are copied into
 * a fresh bundle for the next fragment or passed on to another activity. The receiver is
 * registered only between onResume and onPause, so broadcasts sent while the activity is paused
 * are not handled.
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
import org.altaria.fibr.fragment.FragmentRegistrationA;
import org.altaria.fibr.fragment.FragmentRegistrationB;
import org.altaria.fibr.fragment.FragmentRegistrationC;
import org.altaria.fibr.fragment.FragmentRegistrationD;
import org.altaria.fibr.fragment.FragmentRegistrationE;
import org.altaria.fibr.fragment.FragmentRegistrationF;
import org.altaria.fibr.fragment.FragmentRegistrationG;
import org.altaria.fibr.fragment.FragmentRegistrationH;
import org.altaria.fibr.fragment.FragmentRegistrationI;
import org.altaria.fibr.fragment.FragmentRegistrationJ;
import org.altaria.fibr.fragment.FragmentRegistrationK;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FarmerRegistrationActivity extends AppCompatActivity implements View.OnClickListener{

    RelativeLayout containerLayout;
    TextView titleTxt;
    /**
     * Copied from the launching intent in onCreate and passed into the first fragment's arguments.
     * Missing id extras default to 0.
     */
    boolean isUpdate;
    int localFarmerId;
    int serverFarmerId;

    Typeface tf;
    ProgressDialog progressDialog;

    LoadFragmentBroadcastReceiver loadFragmentBroadcastReceiver;

    InputMethodManager inputMethodManager;

    ApplicationController application;

    Toolbar toolbar;

    Database db;

    SharedPreferences prefs;

    SharedPreferences.Editor edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs GlobalExceptionHandler as the process-wide default, but only if one is not
        // already installed, so each activity creation does not replace the handler with a fresh
        // instance.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)){
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(FarmerRegistrationActivity.this));
        }
        setContentView(R.layout.activity_farmer_registration);

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        loadFragmentBroadcastReceiver = new LoadFragmentBroadcastReceiver();

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        application = (ApplicationController) getApplication();

        progressDialog = new ProgressDialog(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        edit = prefs.edit();

        db = new Database(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final Drawable closeIcon = getResources().getDrawable(R.drawable.ic_close_white);

        getSupportActionBar().setHomeAsUpIndicator(closeIcon);

        containerLayout = (RelativeLayout) findViewById(R.id.container);

        titleTxt = (TextView) findViewById(R.id.title);
        titleTxt.setTypeface(tf, Typeface.BOLD);

        Farmer farmer;

        // The database is open only for this one lookup and is closed again before any fragment is
        // created.
        db.open();

        Intent intent = getIntent();
        localFarmerId = intent.getIntExtra("local_farmer_id", 0);
        serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
        isUpdate = intent.getBooleanExtra("is_update", false);

        // A server id of 0 means the farmer is looked up by its local id. If both ids are missing,
        // getLocalFarmer is called with 0.
        if (serverFarmerId == 0){
            farmer = db.getLocalFarmer(localFarmerId);
        } else {
            farmer = db.getServerFarmer(serverFarmerId);
        }

        db.close();

        // Runs only on first creation. After a rotation, the fragment manager restores the pages
        // already shown, and replacing them here would reset the form to its first page. The
        // farmer is still reloaded from the database each time.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_update", isUpdate);
            bundle.putInt("local_farmer_id", localFarmerId);
            bundle.putInt("server_farmer_id", serverFarmerId);

            Fragment fragment;

            // Update mode dereferences farmer here, so the ids passed in must match a stored
            // record. The keys set here match the ones the receiver later forwards between pages.
            if (isUpdate) {
                titleTxt.setText(getResources().getString(R.string.edit_farmer));
                fragment = new FragmentRegistrationJ();
                // Update mode opens FragmentRegistrationJ, the same fragment that receiver page 11
                // loads, with from_preview set to true. The new-farmer branch never sets
                // from_preview or language, so fragments reading those get false and null.
                bundle.putBoolean("from_preview", true);
                bundle.putString("name", farmer.getName());
                bundle.putString("language", farmer.getLanguage());
                bundle.putInt("age", farmer.getAge());
                bundle.putString("year_of_birth", farmer.getYearOfBirth());
                bundle.putString("phone", farmer.getPhone());
                bundle.putInt("gender", farmer.getGenderId());
                bundle.putInt("crop_id", farmer.getCropId());
                bundle.putString("crop_name", farmer.getCropName());
                bundle.putString("other_crop", farmer.getCropName());
                bundle.putString("location", farmer.getLocation());
                bundle.putString("image", farmer.getImage());
                // The *_old keys start equal to image and voter_image, so the stored paths are
                // still carried after later pages overwrite the editable keys.
                bundle.putString("image_old", farmer.getImage());
                bundle.putString("voter_id", farmer.getVoterId());
                bundle.putString("voter_image", farmer.getVoterImage());
                bundle.putString("voter_image_old", farmer.getVoterImage());
            } else {
                titleTxt.setText(getResources().getString(R.string.add_a_farmer));
                fragment = new FragmentRegistrationA();
                // Blank strings and zeros are stored instead of leaving the keys absent, so
                // fragments reading them get "" or 0 rather than null.
                bundle.putString("name", "");
                bundle.putInt("age", 0);
                bundle.putString("year_of_birth", "");
                bundle.putString("phone", "");
                bundle.putInt("gender", 0);
                bundle.putInt("crop_id", 0);
                bundle.putString("crop_name", "");
                bundle.putString("other_crop", "");
                bundle.putString("location", "");
                bundle.putString("image", "");
                bundle.putString("image_old", "");
                bundle.putString("voter_id", "");
                bundle.putString("voter_image", "");
                bundle.putString("voter_image_old", "");
            }

            fragment.setArguments(bundle);
            // The first page replaces the container without a back-stack entry. Later pages are
            // added on top of it by the receiver.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onPause(){
        // Paired with the registration in onResume. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, and this pairing keeps
        // it registered whenever onPause runs.
        unregisterReceiver(loadFragmentBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Only senders holding Manifest.permission.C2D_MESSAGE can deliver to this receiver. The
        // null handler makes onReceive run on the main thread, where fragment transactions are
        // allowed.
        registerReceiver(loadFragmentBroadcastReceiver, new IntentFilter("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Hides these three items of the shared menu_main on this screen.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_overflow).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The home indicator, which onCreate sets to the close icon, asks for confirmation through
        // StaticUtils instead of finishing at once.
        if (id == android.R.id.home) {
            StaticUtils.showActivityCloseConfirmationDialog(FarmerRegistrationActivity.this, getLayoutInflater(), getResources().getString(R.string.confirm_close));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        // Every id falls to default, so clicks routed here change nothing.
        switch (v.getId()) {

            default:
                break;
        }
    }

    /**
     * Turns one navigation broadcast into the next step. It reads every form field from the
     * intent, rebuilds a single bundle from them, and lets the page extra choose between loading a
     * form fragment and leaving for another activity. A missing page extra means page 1. Missing
     * string extras are stored in the bundle as null, not "".
     */
    private class LoadFragmentBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            int page = intent.getIntExtra("page", 1);
            boolean fromPreview = intent.getBooleanExtra("from_preview", false);
            boolean isUpdate = intent.getBooleanExtra("is_update", false);
            int localFarmerId = intent.getIntExtra("local_farmer_id", 0);
            int serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
            String name = intent.getStringExtra("name");
            int age = intent.getIntExtra("age", 0);
            String year_of_birth = intent.getStringExtra("year_of_birth");
            String phone = intent.getStringExtra("phone");
            String language = intent.getStringExtra("language");
            int gender= intent.getIntExtra("gender", 0);
            int cropId = intent.getIntExtra("crop_id", 0);
            String cropName = intent.getStringExtra("crop_name");
            String otherCrop = intent.getStringExtra("other_crop");
            String location = intent.getStringExtra("location");
            String image = intent.getStringExtra("image");
            String imageOld = intent.getStringExtra("image_old");
            boolean isOnline = intent.getBooleanExtra("is_online", false);
            String farmerName = intent.getStringExtra("farmer_name");
            String farmerPhone = intent.getStringExtra("farmer_phone");
            String farmerLocation = intent.getStringExtra("farmer_location");
            String voterId = intent.getStringExtra("voter_id");
            String voterImage = intent.getStringExtra("voter_image");
            String voterImageOld = intent.getStringExtra("voter_image_old");

            Log.d("FIBR", "Intent From Preview: " + fromPreview);
            Log.d("FIBR", "Intent Is Update BR: " + isUpdate);
            Log.d("FIBR", "Intent Name BR: " + name);
            Log.d("FIBR", "Intent Lnaguage BR: " + language);
            Log.d("FIBR", "Intent Age BR: " + age);
            Log.d("FIBR", "Intent Year Of Birth BR: " + year_of_birth);
            Log.d("FIBR", "Intent Phone BR: " + phone);
            Log.d("FIBR", "Intent Gender BR: " + gender);
            Log.d("FIBR", "Intent Crop Id BR: " + cropId);
            Log.d("FIBR", "Intent Crop Name BR: " + cropName);
            Log.d("FIBR", "Intent Other Crop BR: " + otherCrop);
            Log.d("FIBR", "Intent Location BR: " + location);
            Log.d("FIBR", "Intent Image BR: " + image);
            Log.d("FIBR", "Intent Image Old BR: " + imageOld);
            Log.d("FIBR", "Intent Is Online BR: " + isOnline);
            Log.d("FIBR", "Intent Farmer Name BR: " + localFarmerId);
            Log.d("FIBR", "Intent Server Farmer Id BR: " + serverFarmerId);
            Log.d("FIBR", "Intent Farmer Name BR: " + farmerName);
            Log.d("FIBR", "Intent Farmer Phone BR: " + farmerPhone);
            Log.d("FIBR", "Intent Farmer Location BR: " + farmerLocation);
            Log.d("FIBR", "Intent Farmer Voter Id BR: " + voterId);
            Log.d("FIBR", "Intent Farmer Voter Image BR: " + voterImage);
            Log.d("FIBR", "Intent Farmer Voter Image Old BR: " + voterImageOld);
            Log.d("FIBR", "--------------------------------------------------");

            // Stays null for pages -1, 0, 12, 13 and any unknown number, so no fragment
            // transaction happens for those.
            Fragment fragment = null;

            Bundle bundle = new Bundle();
            bundle.putBoolean("from_preview", fromPreview);
            bundle.putBoolean("is_update", isUpdate);
            bundle.putInt("local_farmer_id", localFarmerId);
            bundle.putInt("server_farmer_id", serverFarmerId);
            bundle.putString("name", name);
            bundle.putString("language", language);
            bundle.putInt("age", age);
            bundle.putString("year_of_birth", year_of_birth);
            bundle.putString("phone", phone);
            bundle.putInt("gender", gender);
            bundle.putInt("crop_id", cropId);
            bundle.putString("crop_name", cropName);
            bundle.putString("other_crop", otherCrop);
            bundle.putString("location", location);
            bundle.putString("image", image);
            bundle.putString("image_old", imageOld);
            bundle.putString("voter_id", voterId);
            bundle.putString("voter_image", voterImage);
            bundle.putString("voter_image_old", voterImageOld);

            switch (page) {
                // Page -1 shows the same close confirmation as the toolbar home button.
                case -1:
                    StaticUtils.showActivityCloseConfirmationDialog(FarmerRegistrationActivity.this, getLayoutInflater(), getResources().getString(R.string.confirm_close));
                    break;

                // Page 0 sends the refresh broadcast and then restarts MainActivity. NEW_TASK with
                // CLEAR_TASK removes every activity in the task, and finish() ends this one.
                case 0:
                    FarmerRegistrationActivity.this.sendBroadcast(new Intent("org.altaria.fibr.REFRESH_DATA_BROADCAST"));
                    Intent intentBack = new Intent(FarmerRegistrationActivity.this, MainActivity.class);
                    intentBack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intentBack.putExtra("show_sync_data_dialog", false);
                    startActivity(intentBack);
                    finish();
                    break;

                case 1:
                    fragment = new FragmentRegistrationA();
                    fragment.setArguments(bundle);
                    break;

                case 2:
                    fragment = new FragmentRegistrationB();
                    fragment.setArguments(bundle);
                    break;

                // The page numbers do not follow the letters. Page 3 loads K, and pages 4 to 11
                // load C through J, so for example page 7 loads F and page 11 loads J.
                case 3:
                    fragment = new FragmentRegistrationK();
                    fragment.setArguments(bundle);
                    break;

                case 4:
                    fragment = new FragmentRegistrationC();
                    fragment.setArguments(bundle);
                    break;

                case 5:
                    fragment = new FragmentRegistrationD();
                    fragment.setArguments(bundle);
                    break;

                case 6:
                    fragment = new FragmentRegistrationE();
                    fragment.setArguments(bundle);
                    break;

                case 7:
                    fragment = new FragmentRegistrationF();
                    fragment.setArguments(bundle);
                    break;

                case 8:
                    fragment = new FragmentRegistrationG();
                    fragment.setArguments(bundle);
                    break;

                case 9:
                    fragment = new FragmentRegistrationH();
                    fragment.setArguments(bundle);
                    break;

                case 10:
                    fragment = new FragmentRegistrationI();
                    fragment.setArguments(bundle);
                    break;

                case 11:
                    fragment = new FragmentRegistrationJ();
                    fragment.setArguments(bundle);
                    break;

                // Page 12 forwards only the online and update flags, the two ids, and the farmer
                // name, phone and location. FarmerRegistrationFinalActivity uses name, phone and
                // location to find a newly added farmer. The task is cleared as on page 0.
                case 12:
                    Intent finalIntent = new Intent(FarmerRegistrationActivity.this, FarmerRegistrationFinalActivity.class);
                    finalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finalIntent.putExtra("is_online", isOnline);
                    finalIntent.putExtra("is_update", isUpdate);
                    finalIntent.putExtra("local_farmer_id", localFarmerId);
                    finalIntent.putExtra("server_farmer_id", serverFarmerId);
                    finalIntent.putExtra("farmer_name", farmerName);
                    finalIntent.putExtra("farmer_phone", farmerPhone);
                    finalIntent.putExtra("farmer_location", farmerLocation);
                    startActivity(finalIntent);
                    finish();
                    break;

                // Page 13 opens the profile with both ids and finishes this activity. No task
                // flags are set, so earlier activities stay in the task.
                case 13:
                    Bundle profileBundle = new Bundle();
                    profileBundle.putInt("local_farmer_id", localFarmerId);
                    profileBundle.putInt("server_farmer_id", serverFarmerId);
                    Intent profileIntent = new Intent(FarmerRegistrationActivity.this, FarmerProfileActivity.class);
                    profileIntent.putExtras(profileBundle);
                    startActivity(profileIntent);
                    finish();
                    break;

                default:break;
            }

            if (fragment != null) {
                // The new page is added on top of the previous ones rather than replacing them,
                // with a back-stack entry and a fade. Because onBackPressed does nothing, the back
                // key never pops these entries.
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out).add(R.id.container, fragment).addToBackStack(null).commit();
            }
        }
    }

    /**
     * The back key is swallowed. Leaving happens only through the close confirmation (home button
     * or page -1) or through pages 0, 12 and 13, which finish the activity.
     */
    @Override
    public void onBackPressed() {
    }
}

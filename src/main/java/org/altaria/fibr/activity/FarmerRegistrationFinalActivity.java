/*
 * Shows the result screen after FarmerRegistrationActivity's page 12 finishes a save or update,
 * and routes the user onward. onCreate reports a screen view to the analytics tracker, reads the
 * flags and farmer identifiers from the intent, loads the matching Farmer from the database, and
 * picks texts from the update and online flags. onClick then either returns to MainActivity
 * (plainly or towards the workshop) or stamps the stored farmer with a newly generated profile id
 * and deep-links into the profile survey. The profile branch depends on the farmer loaded in
 * onCreate.
 */
package org.altaria.fibr.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import info.hoang8f.widget.FButton;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FarmerRegistrationFinalActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both come from the intent, defaulting to false. isUpdate picks the lookup and the success
     * text, and isOnline picks the message text.
     */
    boolean isUpdate;
    boolean isOnline;

    Typeface tf;
    ProgressDialog progressDialog;

    TextView successTxt;
    TextView messageTxt;
    FButton createAdditionalDetailsBtn;
    FButton finishedBtn;
    FButton backToWorkshopBtn;

    Database db;

    Farmer farmer;

    SharedPreferences prefs;

    SharedPreferences.Editor edit;

    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)){
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(FarmerRegistrationFinalActivity.this));
        }
        setContentView(R.layout.activity_registration_final);

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        progressDialog = new ProgressDialog(this);

        db = new Database(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        edit = prefs.edit();

        ApplicationController application = (ApplicationController) getApplication();
        mTracker = application.getDefaultTracker();
        // The analytics user id joins the stored pc_name and pc_phone with " - ". When both
        // preferences are absent, it is just " - ".
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));
        Log.d("FIBR", "Screen Name: Farmer Registration - Final");
        mTracker.setScreenName("Farmer Registration - Final");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Intent intent = getIntent();
        isOnline = intent.getBooleanExtra("is_online", false);
        isUpdate = intent.getBooleanExtra("is_update", false);
        int localId = intent.getIntExtra("local_farmer_id", 0);
        int serverId = intent.getIntExtra("server_farmer_id", 0);
        String name = intent.getStringExtra("farmer_name");
        String phone = intent.getStringExtra("farmer_phone");
        String location = intent.getStringExtra("farmer_location");

        Log.d("FIBR", "Intent Is Online: " + isOnline);
        Log.d("FIBR", "Intent Is Update: " + isUpdate);
        Log.d("FIBR", "Bundle Local Farmer Id: " + localId);
        Log.d("FIBR", "Bundle Server Farmer Id: " + serverId);
        Log.d("FIBR", "Intent Name: " + name);
        Log.d("FIBR", "Intent Phone: " + phone);
        Log.d("FIBR", "Intent Location: " + location);

        db.open();

        // Updates use the same rule as FarmerRegistrationActivity: a server id of 0 means look up
        // by local id. A new farmer is found by name, phone and location instead of by id.
        if (isUpdate) {
            farmer = serverId == 0 ? db.getLocalFarmer(localId) : db.getServerFarmer(serverId);
        } else {
            farmer = db.getFarmer(name, phone, location);
        }

        db.close();

        successTxt = (TextView) findViewById(R.id.success);
        messageTxt = (TextView) findViewById(R.id.message);
        createAdditionalDetailsBtn = (FButton) findViewById(R.id.create_additional_details);
        finishedBtn = (FButton) findViewById(R.id.finished_btn);
        backToWorkshopBtn = (FButton) findViewById(R.id.back_to_workshop);

        createAdditionalDetailsBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        createAdditionalDetailsBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        finishedBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        finishedBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        backToWorkshopBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        backToWorkshopBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        createAdditionalDetailsBtn.setOnClickListener(this);
        finishedBtn.setOnClickListener(this);

        // The workshop button is shown and wired only when StaticUtils.getWorkshopController() is
        // nonzero. When hidden, it also gets no listener.
        if (StaticUtils.getWorkshopController() == 0) {
            backToWorkshopBtn.setVisibility(View.GONE);
        } else {
            backToWorkshopBtn.setOnClickListener(this);
        }

        if (isUpdate) {
            successTxt.setText(getResources().getString(R.string.farmer_updated));
        } else {
            successTxt.setText(getResources().getString(R.string.farmer_saved));
        }

        if (isOnline) {
            messageTxt.setText(getResources().getString(R.string.farmer_details_sent_later));
        } else {
            messageTxt.setText(getResources().getString(R.string.offline_sent_later));
        }

        successTxt.setTypeface(tf, Typeface.BOLD);
        messageTxt.setTypeface(tf);
        createAdditionalDetailsBtn.setTypeface(tf, Typeface.BOLD);
        finishedBtn.setTypeface(tf, Typeface.BOLD);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume, so the soft keyboard stays hidden even when this screen is
        // returned to.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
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
    public void onClick(View view) {
        int id = view.getId();

        // The checks run in this order: workshop first, then anything other than
        // create_additional_details, and finally finished_btn. Ids matching none of the three do
        // nothing.
        if (id != R.id.back_to_workshop) {
            if (id != R.id.create_additional_details) {
                if (id == R.id.finished_btn) {
                    FarmerRegistrationFinalActivity.this.sendBroadcast(new Intent("org.altaria.fibr.REFRESH_DATA_BROADCAST"));
                    // Unlike page 0 of FarmerRegistrationActivity, no task flags are set, so
                    // MainActivity is started on top of the current task.
                    startActivity(new Intent(FarmerRegistrationFinalActivity.this, MainActivity.class).putExtra("show_sync_data_dialog", false));
                    finish();
                }
            } else {
                // Both survey ids are stored constants parsed with Integer.parseInt, which throws
                // NumberFormatException if a stored value is not a decimal integer.
                int profileSurveyId = Integer.parseInt(db.open().getConstant("farmer_profile_survey").getValue());
                int profileSurveyGeneratedId = Integer.parseInt(db.open().getConstant("farmer_profile_survey_generated_id").getValue());
                String profileUuid = StaticUtils.getGeneratedId(FarmerRegistrationFinalActivity.this, "profile_create");
                db.open();
                // A farmer without a server id is updated by its local row id, otherwise by its
                // server id. Either way, the new profileUuid is written to the stored record.
                if (farmer.getServerFarmerId() == 0) {
                    db.updateLocalFarmer(farmer.getId(), profileUuid, 0, 0);
                } else {
                    db.updateServerFarmer(farmer.getServerFarmerId(), profileUuid, 2, 0);
                }
                db.close();

                // The same profileUuid is passed to the survey deep link, so the record updated
                // above and the launched survey share one id.
                StaticUtils.initiateDeepLinking(FarmerRegistrationFinalActivity.this, "create", profileSurveyId, profileSurveyGeneratedId, profileUuid);
                finish();
            }
        } else {
            // Refreshes data listeners and returns to MainActivity with to_workshop set, then
            // closes this screen.
            FarmerRegistrationFinalActivity.this.sendBroadcast(new Intent("org.altaria.fibr.REFRESH_DATA_BROADCAST"));
            Intent intent = new Intent(FarmerRegistrationFinalActivity.this, MainActivity.class);
            intent.putExtra("show_sync_data_dialog", false);
            intent.putExtra("to_workshop", true);
            startActivity(intent);
            finish();
        }
    }
}

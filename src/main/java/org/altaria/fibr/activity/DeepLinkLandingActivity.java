/*
 * Landing screen reached through a deep link after a survey is completed. The survey id, question
 * id and a generated id are read from the link path. The survey id is compared with two survey ids
 * stored as database constants to choose either the farmer-profile message or the loan-appraisal
 * message, and the matching farmer or loan records are updated first. If the survey id matches
 * neither constant, neither layout is changed and no records are updated. Every exit goes through
 * finishActivity, which broadcasts a data refresh and restarts MainActivity in a fresh task. The
 * view buttons instead reopen the same survey entry in view mode.
 */
package org.altaria.fibr.activity;

import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import info.hoang8f.widget.FButton;

import java.util.List;

import org.altaria.fibr.R;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.utility.StaticUtils;

public class DeepLinkLandingActivity extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    Database db;
    Toolbar toolbar;
    TextView title, profileMsg, appraisalMsg;
    FButton viewAdditionalDetails, viewLoanAppraisal, finishProfile, finishAppraisal;
    LinearLayout profileLandingLayout, appraisalLandingLayout;
    Typeface tf;

    /**
     * Taken from the deep-link path in onCreate and reused by onClick to reopen the same survey
     * entry.
     */
    int surveyId;
    int questionId;
    String generatedId;
    Farmer farmer;
    Loan loan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link_landing);

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();
        db = new Database(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Drawable icon = getResources().getDrawable(R.drawable.ic_close_white);
        getSupportActionBar().setHomeAsUpIndicator(icon);

        title = (TextView) findViewById(R.id.title);
        profileMsg = (TextView) findViewById(R.id.profile_msg);
        appraisalMsg = (TextView) findViewById(R.id.appraisal_msg);

        viewAdditionalDetails = (FButton) findViewById(R.id.view_additional_details);
        viewLoanAppraisal = (FButton) findViewById(R.id.view_loan_appraisal);
        finishProfile = (FButton) findViewById(R.id.finish_profile);
        finishAppraisal = (FButton) findViewById(R.id.finish_appraisal);

        profileLandingLayout = (LinearLayout) findViewById(R.id.profile_landing_layout);
        appraisalLandingLayout = (LinearLayout) findViewById(R.id.appraisal_landing_layout);

        title.setTypeface(tf, Typeface.BOLD);
        profileMsg.setTypeface(tf);
        appraisalMsg.setTypeface(tf);
        viewAdditionalDetails.setTypeface(tf, Typeface.BOLD);
        viewLoanAppraisal.setTypeface(tf, Typeface.BOLD);
        finishProfile.setTypeface(tf, Typeface.BOLD);
        finishAppraisal.setTypeface(tf, Typeface.BOLD);

        viewAdditionalDetails.setOnClickListener(this);
        viewLoanAppraisal.setOnClickListener(this);
        finishProfile.setOnClickListener(this);
        finishAppraisal.setOnClickListener(this);

        Intent intent = getIntent();

        // The activity must be started with a data URI; its path needs at least three segments,
        // and the first two must be integers.
        Log.d("Survey DeepLink URI", intent.getData().toString());

        // path segments: survey id, question id, generated id
        List<String> segment = intent.getData().getPathSegments();

        Log.d("Survey DeepL Segment", segment.toString());

        // For a path /12/34/abc, surveyId is 12, questionId is 34 and generatedId is "abc". A
        // non-numeric segment makes parseInt throw NumberFormatException.
        surveyId = Integer.parseInt(segment.get(0));
        questionId = Integer.parseInt(segment.get(1));
        generatedId = segment.get(2);

        // The two survey ids are stored as string constants in the database and parsed here, so
        // each value must be an integer string.
        int farmerProfileSurveyId = Integer.parseInt(db.open().getConstant("farmer_profile_survey").getValue());
        int farmerAppraisalSurveyId = Integer.parseInt(db.open().getConstant("farmer_loan_appriasal_survey").getValue());

        Log.d("Survey DeepLink ", "Segment Survey Id: " + surveyId);
        Log.d("Survey DeepLink ", "Segment Question Id: " + questionId);
        Log.d("Survey DeepLink ", "Segment Generated Id: " + generatedId);

        db.open();

        if(surveyId == farmerProfileSurveyId) {
            profileLandingLayout.setVisibility(View.VISIBLE);
            appraisalLandingLayout.setVisibility(View.GONE);
            farmer = db.open().getFarmer(generatedId);
            // A server farmer id of 0 marks a farmer who has no server id yet. The second argument
            // to updateFarmer is 0 in that case and 2 otherwise, while the third is 1 in both.
            if(farmer.getServerFarmerId() == 0) {
                db.updateFarmer(generatedId, 0, 1);
            } else {
                db.updateFarmer(generatedId, 2, 1);
            }
            profileMsg.setText("Additional profile details created successfully for " + farmer.getName());
        } else if(surveyId == farmerAppraisalSurveyId) {
            profileLandingLayout.setVisibility(View.GONE);
            appraisalLandingLayout.setVisibility(View.VISIBLE);
            // Each loan with this generated id is updated, and the farmer is looked up by local id
            // or by server id depending on whether the loan has a server farmer id. The message
            // below names the farmer of the last loan in the list.
            List<Loan> loans = db.getLoansWithGeneratedId(generatedId);
            for (Loan loan : loans) {
                if(loan.getServerFarmerId() == 0) {
                    farmer = db.getLocalFarmer(loan.getLocalFarmerId());
                    // The update is keyed by the generated id and the device id, not by the single
                    // loan, so it repeats the same update for each loan in the list.
                    db.updateLoanByLocalFarmer(generatedId, StaticUtils.getDeviceId(DeepLinkLandingActivity.this), 0, 1);
                } else {
                    farmer = db.getServerFarmer(loan.getServerFarmerId());
                    db.updateLoanByServerFarmer(generatedId, StaticUtils.getDeviceId(DeepLinkLandingActivity.this), 0, 1);
                }
            }
            appraisalMsg.setText("Loan appraisal created successfully for " + farmer.getName());
        }

        // The several open calls above all go through this one Database object, which is closed
        // once here after all updates.
        db.close();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The close icon leaves through the same refresh-and-restart path as the finish
                // buttons.
                finishActivity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity, and finishActivity then broadcasts the refresh and starts
        // MainActivity in a cleared task.
        super.onBackPressed();
        finishActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_additional_details:
                // The profile and appraisal view buttons both reopen the linked survey entry in
                // "view" mode with the same three ids.
                StaticUtils.initiateDeepLinking(this, "view", surveyId, questionId, generatedId);
                break;
            case R.id.view_loan_appraisal:
                StaticUtils.initiateDeepLinking(this, "view", surveyId, questionId, generatedId);
                break;
            case R.id.finish_profile:
                finishActivity();
                break;
            case R.id.finish_appraisal:
                finishActivity();
                break;
        }
    }

    public void finishActivity() {
        // The refresh broadcast goes out before MainActivity starts. NEW_TASK with CLEAR_TASK
        // leaves MainActivity as the only activity, and the extra keeps its sync-data dialog from
        // appearing.
        this.sendBroadcast(new Intent("org.altaria.fibr.REFRESH_DATA_BROADCAST"));
        Intent intent = new Intent(DeepLinkLandingActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("show_sync_data_dialog", false);
        startActivity(intent);
        finish();
    }
}

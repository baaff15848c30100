/*
 * Shows one loan's amounts, due date and repayment list, and offers buttons to open a loan
 * appraisal survey, record a payment and play the loan's voice recordings. onCreate reads the Loan
 * and two flags from the launching intent and copies the loan's ids into fields. It then calls
 * setData, which builds a list header, loads repayments from Database and attaches a
 * LoanHistorySubAdapter. showPlayer, playRecording and timerUpdater share one MediaPlayer and
 * Handler, which onPause and onDestroy stop and clear. A receiver, registered only between
 * onResume and onPause, reloads the repayments when a refresh broadcast arrives.
 */
package org.altaria.fibr.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import info.hoang8f.widget.FButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.adapter.LoanHistorySubAdapter;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.model.Repayment;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.PlayerUtil;
import org.altaria.fibr.utility.StaticUtils;

public class LoanHistorySubActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    Database db;
    ListView listView;
    Typeface tf;
    LoanHistorySubAdapter mainAdapter;
    Loan loan;
    ApplicationController application;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    RefreshDataBroadcastReceiver refreshDataBroadcastReceiver;

    TextView titleTxt;

    Toolbar toolbar;

    InputMethodManager inputMethodManager;

    /**
     * One player for the whole activity, reused by every playback; it is released only in
     * onDestroy, so nothing may use it after that.
     */
    MediaPlayer mediaPlayer;

    File fibrRecordings;

    /**
     * Play/pause icon of the most recently opened player dialog, kept so onPause and onDestroy can
     * reset it to the play image.
     */
    ImageView playPauseMain;

    Handler handler;

    Drawable playImage;
    Drawable stopImage;

    /**
     * Copied from the loan in onCreate; a server id of 0 means the record has no server id yet,
     * which the appraisal and record-payment handlers check.
     */
    int localFarmerId;
    int serverFarmerId;
    int localLoanId;
    int serverLoanId;

    /**
     * Both come from intent extras and stay false when the extra is absent; isOngoing picks the
     * title suffix and isRepayment hides the listen buttons.
     */
    boolean isOngoing = false;
    boolean isRepayment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is installed only when the current default is not already one, so reopening
        // this screen does not wrap a new handler around the old one.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)){
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        }

        setContentView(R.layout.activity_loan_history_sub);

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        application = (ApplicationController) getApplication();
        progressDialog = new ProgressDialog(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();

        refreshDataBroadcastReceiver = new RefreshDataBroadcastReceiver();

        mediaPlayer = new MediaPlayer();

        // Recordings are read from this folder; playRecording appends "/" and the recording name
        // to its path.
        fibrRecordings = new File(Environment.getExternalStorageDirectory() + "/FIBR/Recordings");

        handler = new Handler();

        db = new Database(this);

        playImage = getResources().getDrawable(R.drawable.play);
        stopImage = getResources().getDrawable(R.drawable.pause);

        //Change drawable color
        playImage.setColorFilter(getResources().getColor(R.color.button_blue), PorterDuff.Mode.SRC_ATOP);
        stopImage.setColorFilter(getResources().getColor(R.color.button_blue), PorterDuff.Mode.SRC_ATOP);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Drawable upArrow=getResources().getDrawable(R.drawable.ic_close_white);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // The intent must carry a Loan under "loan"; every later step reads it, starting with the
        // id copies below.
        loan = (Loan) getIntent().getSerializableExtra("loan");

        isOngoing = getIntent().getBooleanExtra("is_ongoing", false);
        isRepayment = getIntent().getBooleanExtra("is_repayment", false);

        localFarmerId = loan.getLocalFarmerId();
        serverFarmerId = loan.getServerFarmerId();
        localLoanId = loan.getId();
        serverLoanId = loan.getLoanId();

        // The title ends with the ongoing or paid label, chosen only by the is_ongoing extra, not
        // by the loan's payment status.
        if (isOngoing) {
            getSupportActionBar().setTitle(getResources().getString(R.string.loan_history) + " - " + getResources().getString(R.string.ongoing));
        }
        else {
            getSupportActionBar().setTitle(getResources().getString(R.string.loan_history)+ " - " + getResources().getString(R.string.paid));
        }

        listView = (ListView)findViewById(R.id.sub_list);
        titleTxt = (TextView)findViewById(R.id.title);

        titleTxt.setText(getResources().getString(R.string.loan_history));
        titleTxt.setTypeface(tf, Typeface.BOLD);

        // setData runs once here; it adds the header view, so calling it again would add a second
        // header to the list.
        setData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mainAdapter is always set by setData in onCreate, so it exists here; this call only
        // redraws the current rows and makes no database query.
        mainAdapter.notifyDataSetChanged();

        // Only senders holding the C2D_MESSAGE permission can reach the receiver, and it is
        // registered only while the screen is in the foreground.
        registerReceiver(refreshDataBroadcastReceiver, new IntentFilter("org.altaria.fibr.REFRESH_DATA_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    protected void onPause() {
        // Playback is stopped whenever the screen leaves the foreground; playPauseMain is non-null
        // here because the player can only be playing after showPlayer has set it.
        try {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playPauseMain.setImageDrawable(playImage);
            }
        } catch (Exception e) {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);
        }

        // Must pair with the registration in onResume, since unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(refreshDataBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playPauseMain.setImageDrawable(playImage);
            }
        } catch (Exception e) {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);
        }

        // Pending timer ticks are removed before release, because a tick calls isPlaying, which
        // would throw on a released player.
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search); // Search View
        MenuItem refreshMenuItem = menu.findItem(R.id.action_refresh); // Refresh
        MenuItem moreMenuItem = menu.findItem(R.id.action_overflow); // Overflow

        // The shared main menu is inflated but all three items are hidden, so the bar shows only
        // the close arrow; returning true still displays the menu.
        searchMenuItem.setVisible(false);
        refreshMenuItem.setVisible(false);
        moreMenuItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button closes this screen
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home :
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    public void setData() {
        // Inflated with no parent because ListView.addHeaderView attaches it below.
        View headerView = getLayoutInflater().inflate(R.layout.loan_history_listview_sub_header, null);

        TextView dateTxt = (TextView)headerView.findViewById(R.id.date_txt);
        TextView loanAmountLabel = (TextView)headerView.findViewById(R.id.loan_amount_label);
        TextView loanAmountTxt = (TextView)headerView.findViewById(R.id.loan_amount_txt);
        TextView interestLabel = (TextView)headerView.findViewById(R.id.interest_label);
        TextView interestTxt = (TextView)headerView.findViewById(R.id.interest_txt);
        TextView totalAmountLabel = (TextView)headerView.findViewById(R.id.total_amount_label);
        TextView totalAmountTxt = (TextView)headerView.findViewById(R.id.total_amount_txt);
        TextView loanPaymentHistory = (TextView)headerView.findViewById(R.id.loan_payment_history);
        FButton createAppraisalButton = (FButton)headerView.findViewById(R.id.create_view_loan_appraisal);
        FButton recordPaymentButton = (FButton)headerView.findViewById(R.id.record_payment);
        FButton listenRequestButton = (FButton)headerView.findViewById(R.id.listen_request);
        FButton listenApprovalButton = (FButton)headerView.findViewById(R.id.listen_approval);

        createAppraisalButton.setButtonColor(getResources().getColor(R.color.button_blue));
        createAppraisalButton.setShadowColor(getResources().getColor(R.color.button_blue_));

        recordPaymentButton.setButtonColor(getResources().getColor(R.color.button_blue));
        recordPaymentButton.setShadowColor(getResources().getColor(R.color.button_blue_));

        listenRequestButton.setButtonColor(getResources().getColor(R.color.button_blue));
        listenRequestButton.setShadowColor(getResources().getColor(R.color.button_blue_));

        listenApprovalButton.setButtonColor(getResources().getColor(R.color.button_blue));
        listenApprovalButton.setShadowColor(getResources().getColor(R.color.button_blue_));

        // Listen buttons are hidden when the screen was opened for a repayment and shown
        // otherwise.
        if (!isRepayment) {
            listenRequestButton.setVisibility(View.VISIBLE);
            listenApprovalButton.setVisibility(View.VISIBLE);
        }
        else {
            listenRequestButton.setVisibility(View.GONE);
            listenApprovalButton.setVisibility(View.GONE);
        }

        Log.d("FIBR", "Loan Payment Status: " + loan.getPaymentStatus());

        // Record Payment is offered only while the payment status is 0; any other value hides it.
        if (loan.getPaymentStatus() == 0) {
            recordPaymentButton.setVisibility(View.VISIBLE);
        }
        else {
            recordPaymentButton.setVisibility(View.GONE);
        }

        dateTxt.setTypeface(tf);
        loanAmountLabel.setTypeface(tf);
        loanAmountTxt.setTypeface(tf);
        interestLabel.setTypeface(tf);
        interestTxt.setTypeface(tf);
        totalAmountLabel.setTypeface(tf, Typeface.BOLD);
        totalAmountTxt.setTypeface(tf, Typeface.BOLD);
        createAppraisalButton.setTypeface(tf, Typeface.BOLD);
        listenRequestButton.setTypeface(tf, Typeface.BOLD);
        listenApprovalButton.setTypeface(tf, Typeface.BOLD);
        loanPaymentHistory.setTypeface(tf, Typeface.BOLD);

        // The database stays open only for the repayment query and the appraisal label, and is
        // closed before the listeners are attached.
        db.open();

        // Repayments are looked up by the server loan and farmer ids, and by the local loan id
        // while the loan has no server id.
        ArrayList<Repayment> repayments = db.getRepayments(localLoanId, serverLoanId, serverFarmerId);

        // A generated id status of 0 gives the create label; the click handler checks the same
        // value to choose between create and view.
        if (loan.getGeneratedIdStatus() == 0) {
            createAppraisalButton.setText(getResources().getString(R.string.create_loan_appraisal));
        }
        else {
            createAppraisalButton.setText(getResources().getString(R.string.view_loan_appraisal));
        }

        db.close();


        // Example: principal 1000.0 and cumulative interest 150.0 give 1150.0, shown as "GHS
        // 1150.0"; the adapter receives the same total.
        double totalAmount = loan.getPrincipal() + loan.getCummulativeInterest();

        // The due date is computed from the loan's period type and period length, not read from a
        // stored date.
        dateTxt.setText(getResources().getString(R.string.due_date_for_payment) + " " + StaticUtils.getFormattedDateWithDayAndTimeString(StaticUtils.getPaymentDateFromPeriod(LoanHistorySubActivity.this, loan.getPeriodTypeId(),loan.getLoanPeriod()), true, false));
        loanAmountTxt.setText("GHS " + loan.getPrincipal());
        interestTxt.setText("GHS " + loan.getCummulativeInterest());
        totalAmountTxt.setText("GHS " + totalAmount);

        createAppraisalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The database is opened for the whole click, since both branches read constants
                // and the create branch also updates loans.
                db.open();
                if (loan.getGeneratedIdStatus() == 0) {
                    // Both survey constants are stored as strings and parsed as ints here; the
                    // same pair is read in the view branch.
                    int appraisalSurveyId = Integer.parseInt(db.getConstant("farmer_loan_appriasal_survey").getValue());
                    int appraisalSurveyGeneratedId = Integer.parseInt(db.getConstant("farmer_loan_appriasal_survey_generated_id").getValue());

                    // A new appraisal id is made only on the create path; the view path reuses the
                    // loan's stored generated id.
                    String generatedId = StaticUtils.getGeneratedId(LoanHistorySubActivity.this, "appraisal_create");

                    ArrayList<Loan> oldLoans = new ArrayList<Loan>();
                    ArrayList<Loan> loans;

                    // A farmer server id of 0 means the farmer is known only locally, so the
                    // unpaid loans are queried by local farmer id instead of server id.
                    if (serverFarmerId == 0) {
                        // The filter keeps loans of type 1 or 2 whose state is not 7 and that are
                        // not deleted.
                        String loanState = "loan_state_id != 7";
                        String loanType = "(loan_type_id == 1 OR loan_type_id == 2)";

                        String where = "local_farmer_id = " + localFarmerId + " AND " + loanType + " AND " + loanState + " AND is_deleted = 0";

                        Log.d("FIBR", "Where: " + where);

                        loans = db.getUnPaidLoansByLocalFarmerId(oldLoans, where);
                    }
                    else {
                        String loanState = "loan_state_id != 7";
                        String loanType = "(loan_type_id == 1 OR loan_type_id == 2)";

                        String where = "server_farmer_id = " + serverFarmerId + " AND " + loanType + " AND " + loanState + " AND is_deleted = 0";

                        Log.d("FIBR", "Where: " + where);

                        loans = db.getUnPaidLoansByServerFarmerId(oldLoans, where);
                    }

                    // Tag every unpaid loan of the farmer with the new appraisal id
                    for (Loan loan : loans) {

                        // Here loan is the loop variable, which hides the activity's loan field;
                        // each loan picks the update by its own farmer server id and gets the new
                        // id and this device's id.
                        if (loan.getServerFarmerId() == 0) {
                            db.updateLoanByLocalFarmer(loan.getLocalFarmerId(), loan.getCreatedAt(), generatedId, StaticUtils.getDeviceId(LoanHistorySubActivity.this), 0, 0);
                        }
                        else {
                            db.updateLoanByServerFarmer(loan.getServerFarmerId(), loan.getCreatedAt(), generatedId, StaticUtils.getDeviceId(LoanHistorySubActivity.this), 0, 0);
                        }
                    }

                    // The survey is opened in create mode with the new generated id, so the survey
                    // and the updated loans share that id.
                    StaticUtils.initiateDeepLinking(LoanHistorySubActivity.this, "create", appraisalSurveyId, appraisalSurveyGeneratedId, generatedId);
                }
                else {
                    int appraisalSurveyId = Integer.parseInt(db.getConstant("farmer_loan_appriasal_survey").getValue());
                    int appraisalSurveyGeneratedId = Integer.parseInt(db.getConstant("farmer_loan_appriasal_survey_generated_id").getValue());

                    StaticUtils.initiateDeepLinking(LoanHistorySubActivity.this, "view", appraisalSurveyId, appraisalSurveyGeneratedId, loan.getGeneratedId());
                }
                // Closed after both branches have finished their database reads and updates.
                db.close();
            }
        });

        recordPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A loan id of 0 means the loan has not reached the server, so the user is asked
                // to sync instead of opening the repayment screen.
                if (loan.getLoanId() == 0) {
                    StaticUtils.showNotificationPopUp(LoanHistorySubActivity.this, getLayoutInflater(), getResources().getString(R.string.please_sync_data_before_a), true);
                }
                else {
                    // The repayment screen gets both the local and server ids of the farmer and
                    // the loan.
                    Intent recordPayment = new Intent(LoanHistorySubActivity.this, LoanRepaymentActivity.class);
                    recordPayment.putExtra("local_farmer_id", localFarmerId);
                    recordPayment.putExtra("server_farmer_id", serverFarmerId);
                    recordPayment.putExtra("local_loan_id", loan.getId());
                    recordPayment.putExtra("server_loan_id", loan.getLoanId());
                    startActivity(recordPayment);
                }
            }
        });

        listenRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The request button plays the first voice signature; an empty name shows an
                // unavailable popup instead of opening the player.
                if (!loan.getVoiceSignature1().isEmpty()) {
                    Log.d("FIBR", "Voice Signature: "+ loan.getVoiceSignature1());
                    showPlayer(loan.getVoiceSignature1());
                }
                else {
                    Log.d("FIBR", "Second Voice Signature: "+ loan.getVoiceSignature2());

                    StaticUtils.showNotificationPopUp(LoanHistorySubActivity.this, getLayoutInflater(), getResources().getString(R.string.audio_file_unavailable), true);
                }
            }
        });

        listenApprovalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The approval button plays the second voice signature, with the same empty-name
                // check.
                if (!loan.getVoiceSignature2().isEmpty()) {
                    showPlayer(loan.getVoiceSignature2());
                }
                else {

                    StaticUtils.showNotificationPopUp(LoanHistorySubActivity.this, getLayoutInflater(), getResources().getString(R.string.audio_file_unavailable), true);
                }
            }
        });

        // The header is added before the adapter is set; the refresh receiver later replaces only
        // the adapter, so the header stays.
        mainAdapter = new LoanHistorySubAdapter(this, repayments, totalAmount, localFarmerId, serverFarmerId);
        listView.addHeaderView(headerView);
        listView.setAdapter(mainAdapter);
    }

    public void showPlayer(final String recordingName) {
        View mainView = getLayoutInflater().inflate(R.layout.dialog_player, null);

        RelativeLayout mainLayout = (RelativeLayout) mainView.findViewById(R.id.main);
        RelativeLayout playPauseLayout = (RelativeLayout) mainView.findViewById(R.id.play_pause_layout);
        final ImageView playPause = (ImageView) mainView.findViewById(R.id.play_pause);
        ImageView microphone = (ImageView) mainView.findViewById(R.id.microphone);
        final TextView timer = (TextView) mainView.findViewById(R.id.timer);
        RelativeLayout tapLayout = (RelativeLayout) mainView.findViewById(R.id.tap);
        TextView tapTxt = (TextView) mainView.findViewById(R.id.tap_txt);

        tapTxt.setTypeface(tf, Typeface.BOLD);

        // Stored in a field so lifecycle methods can reset this dialog's icon after stopping
        // playback.
        playPauseMain = playPause;

        final Dialog dialog = new Dialog(LoanHistorySubActivity.this, R.style.MaterialSearch);
        dialog.setContentView(mainView);
        dialog.setCancelable(true);
        // The dialog fills the screen and sits at the bottom, so taps outside the controls land on
        // the main or tap layouts, which both dismiss it.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        // Playback starts as soon as the dialog opens; the play/pause area then toggles it through
        // the same method.
        playRecording(recordingName, playPause, timer, playImage, stopImage);

        tapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        playPauseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playRecording(recordingName, playPause, timer, playImage, stopImage);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing stops playback so audio does not outlive the dialog; isPlaying
                // becomes false, which ends the timer chain at its next check.
                try {
                    if(mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    StaticUtils.saveErrorLogs(e);
                }
            }
        });
    }

    /**
     * Toggles playback: when playing it stops and shows the play icon; otherwise it loads and
     * starts the named file and shows the stop icon. The two Drawable parameters hide the fields
     * of the same names, and callers pass those fields.
     */
    public void playRecording(String recordingName, final ImageView playPause, final TextView timer, final Drawable playImage, Drawable stopImage) {
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();

            playPause.setImageDrawable(playImage);
        }
        else {
            // A stopped or finished player must return to idle before a new data source can be
            // set, so reset comes first.
            mediaPlayer.reset();
            FileInputStream fileInputStream = null;

            try{
                // The file is looked up under the recordings folder by name; a missing or
                // unreadable file ends up in the catch, which logs it and returns without starting
                // playback.
                fileInputStream = new FileInputStream(fibrRecordings.getPath() + "/" + recordingName);
                mediaPlayer.setDataSource(fileInputStream.getFD());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepare();
            } catch (IOException ex) {
                ex.printStackTrace();

                StaticUtils.saveErrorLogs(ex);
                return;
            } finally {
                // The stream is closed once prepare has returned or failed, since the player was
                // given only its file descriptor.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();

                        StaticUtils.saveErrorLogs(ex);
                    }
                }
            }

            mediaPlayer.start();

            playPause.setImageDrawable(stopImage);

            // The timer chain starts only when start actually left the player playing; the first
            // tick runs after 10 ms.
            if(mediaPlayer.isPlaying()) {
                Runnable timerUpdate = new Runnable() {
                    @Override
                    public void run() {
                        timerUpdater(timer, mediaPlayer, handler);
                    }
                };

                handler.postDelayed(timerUpdate, 10);
            }
        }

        // Set on every call, replacing the previous listener, so on completion only the icon
        // passed last is reset to play.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPause.setImageDrawable(playImage);
            }
        });
    }

    /**
     * Each call that finds the player playing posts one runnable 10 ms later; that runnable calls
     * this method again to schedule the next tick, then writes the current position. Example: at
     * 3500 ms played, the timer text is PlayerUtil's form of 3500. The chain ends at the first
     * check after playback stops, and onDestroy removes any tick still queued.
     */
    public void timerUpdater(final TextView timer, final MediaPlayer mediaPlayer, final Handler handler) {
        if(mediaPlayer.isPlaying()) {
            Runnable runnable = new Runnable() {
                public void run() {
                    timerUpdater(timer, mediaPlayer, handler);

                    long duration = mediaPlayer.getDuration();
                    long currentDuration = mediaPlayer.getCurrentPosition();

                    // Displaying time completed playing
                    timer.setText(PlayerUtil.milliSecondsToTimer(currentDuration));
                }
            };

            handler.postDelayed(runnable, 10);
        }
    }

    /**
     * Queries the repayments again and shows them in a new adapter, under the header setData
     * added.
     */
    private class RefreshDataBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            db.open();
            // The same ids as in setData are used, so a refreshed list shows the same loan's
            // repayments.
            ArrayList<Repayment> repayments = db.getRepayments(localLoanId, serverLoanId, serverFarmerId);
            db.close();
            // The total is recomputed as principal plus cumulative interest, matching the value
            // setData gave the first adapter.
            mainAdapter = new LoanHistorySubAdapter(LoanHistorySubActivity.this, repayments, loan.getPrincipal() + loan.getCummulativeInterest(), localFarmerId, serverFarmerId);
            listView.setAdapter(mainAdapter);
        }
    }
}

/*
 * Shows a farmer's loan statement, records the farmer reading it as a voice signature of up to 30
 * seconds, plays the recording back, and saves its file name on every loan created with this one.
 * onCreateView parses the loan from the JSON arguments, loads the farmer and the loan group from
 * the database, writes the statement text, switches to record mode and shows a payment prompt. The
 * record, stop and countdown paths call startRecording or stopRecording and then one of
 * recordMode, recordingMode or recordedMode, which swap which views are visible. The fileName
 * field links the recorder, the player dialog and the save step, which writes the name to the
 * database and broadcasts a request to load another page.
 */
package org.altaria.fibr.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import info.hoang8f.widget.FButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Input;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.model.PeriodType;
import org.altaria.fibr.receiver.ConnectivityReceiver;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.PlayerUtil;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Implements OnClickListener so that one onClick method handles the five buttons and the recorder
 * layout, choosing the action by view id.
 */
public class FragmentLoanConfirmation extends Fragment implements View.OnClickListener {

    /**
     * View used to inflate the view of the fragment
     */
    View rootView;

    /**
     * This fragment's local farmer Id
     */
    int localFarmerId;

    /**
     * This fragment's server farmer Id
     */
    int serverFarmerId;

    /**
     * This fragment's farmer
     */
    Farmer farmer;

    /**
     * Frequently used variables
     */
    LinearLayout recordingCompletedLayout, recorderLayout;

    /**
     * Background behind the microphone icon; the mode methods swap it between the dormant and
     * active drawables.
     */
    RelativeLayout micBg;

    ImageView mic;
    /**
     * Play/pause icon of the player dialog, stored by showPlayer. Playback only starts from that
     * dialog, so this is set whenever the player is playing and onPause or onDestroy reset it.
     */
    ImageView playPauseMain;
    /**
     * Both drawables are tinted once in onCreateView and passed to playRecording; stopImage holds
     * the pause drawable shown while audio plays.
     */
    Drawable stopImage, playImage;

    FButton startRecordingBtn, stopRecordingBtn, recordAgainBtn, listenToRecordingBtn, saveBtn;

    TextView farmerVoiceSig, message, farmerVoiceSigHint, timer, recordingCompletedTxt;

    Typeface tf;

    Database db;
    ApplicationController application;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    InputMethodManager inputMethodManager;
    Handler handler;
    Tracker mTracker;
    /**
     * All loans that share this loan's farmer ids and creation time, filled by setData. Its size
     * picks the statement wording and how many rows the save step updates.
     */
    ArrayList<Loan> loans;
    /**
     * The loan parsed from the "loan" argument. It stands in for the whole group when the type,
     * period and product are read.
     */
    Loan loan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Installs the global exception handler if it is not already installed
         */
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            // Installs the handler only when the current default is not already a
            // GlobalExceptionHandler, so creating the fragment again does not replace one that is
            // in place.
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }

        // A retained instance keeps its fields, including the recorder and player, across
        // configuration changes. onCreate is then skipped but onCreateView runs again, which is
        // why onCreateView only creates the recorder and player when they are null.
        setRetainInstance(true);

        /**
         * Initialize shared preferences
         */
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        /**
         * Obtain the shared Tracker instance
         */
        ApplicationController application = (ApplicationController) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        // Missing preferences become empty strings, so with neither key set the user id is " - ".
        String userId = prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", "");

        // Set before the screen view is sent so that this hit and later hits from the shared
        // tracker carry the user id.
        mTracker.set("&uid", userId);

        Log.d("FIBR", "Screen Name: Loan Confirmation - Voice Signature Confirmation");
        mTracker.setScreenName("Loan Confirmation - Voice Signature Confirmation");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /**
         * Inflate the view of this fragment
         */
        rootView = inflater.inflate(R.layout.fragment_loan_confirmation, container, false);

        /**
         * Initially declare the action bar to have options menu
         */
        setHasOptionsMenu(true);

        /**
         * Initialize the typeface to use the app's font
         */
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        /**
         * Initialize class level variables
         */
        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // onCreate kept the application in a local variable, so the field is first assigned here.
        application = (ApplicationController)getActivity().getApplication();
        progressDialog = new ProgressDialog(getActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
        vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Created only when null, so a retained instance keeps its recorder and player when the
        // view is rebuilt.
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // Folder that startRecording writes to and playRecording reads from, each joining the path
        // with fileName.
        fibrRecordings = new File(Environment.getExternalStorageDirectory() + "/FIBR/Recordings");
        handler = new Handler();
        db = new Database(getActivity());
        loans = new ArrayList<>();

        /**
         * Get the arguments from the intent
         */
        localFarmerId = getArguments().getInt("local_farmer_id", 0);
        serverFarmerId = getArguments().getInt("server_farmer_id");
        Gson gson = new Gson();
        // The loan arrives as a JSON string and is turned back into a Loan with Gson.
        loan = gson.fromJson(getArguments().getString("loan"), Loan.class);

        Log.d("FIBR", "Intent Local Farmer Id: " + localFarmerId);
        Log.d("FIBR", "Intent Server Farmer Id: " + serverFarmerId);

        // The database stays open through the farmer lookup and setData and is closed just after,
        // because setData reads loans, the period type and inputs.
        db.open();

        /**
         * Get this fragment's farmer
         */
        if (serverFarmerId == 0) {
            farmer = db.getLocalFarmer(localFarmerId);
        }
        else {
            farmer = db.getServerFarmer(serverFarmerId);
        }

        /**
         * Initialize views
         */
        farmerVoiceSig = (TextView)rootView.findViewById(R.id.farmer_voice_sig);
        farmerVoiceSigHint = (TextView)rootView.findViewById(R.id.farmer_voice_sig_hint);
        message = (TextView)rootView.findViewById(R.id.message);
        timer = (TextView)rootView.findViewById(R.id.timer);
        recordingCompletedTxt = (TextView)rootView.findViewById(R.id.recording_complete_txt);

        recordingCompletedLayout = (LinearLayout)rootView.findViewById(R.id.recording_complete_layout);

        micBg = (RelativeLayout)rootView.findViewById(R.id.mic_bg);

        mic = (ImageView)rootView.findViewById(R.id.mic);

        startRecordingBtn = (FButton)rootView.findViewById(R.id.start_recording);
        stopRecordingBtn = (FButton)rootView.findViewById(R.id.stop_recording);
        recordAgainBtn = (FButton)rootView.findViewById(R.id.record_again);
        listenToRecordingBtn = (FButton)rootView.findViewById(R.id.listen_to_recording);
        saveBtn = (FButton)rootView.findViewById(R.id.save);

        recorderLayout = (LinearLayout)rootView.findViewById(R.id.recorder);

        /**
         * Set the background color of the buttons
         */
        startRecordingBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        startRecordingBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        recordAgainBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        recordAgainBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        stopRecordingBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        stopRecordingBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        listenToRecordingBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        listenToRecordingBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        /**
         * Get data from the database to set to field
         */
        setData();

        db.close();

        /**
         * Set the typeface's of the view to be used in this fragment
         */
        farmerVoiceSig.setTypeface(tf);
        message.setTypeface(tf);
        timer.setTypeface(tf);

        startRecordingBtn.setTypeface(tf, Typeface.BOLD);
        stopRecordingBtn.setTypeface(tf, Typeface.BOLD);
        recordAgainBtn.setTypeface(tf, Typeface.BOLD);
        listenToRecordingBtn.setTypeface(tf, Typeface.BOLD);
        saveBtn.setTypeface(tf, Typeface.BOLD);

        recordingCompletedTxt.setTypeface(tf);

        /**
         * Set click listeners
         */
        startRecordingBtn.setOnClickListener(FragmentLoanConfirmation.this);
        stopRecordingBtn.setOnClickListener(FragmentLoanConfirmation.this);
        recordAgainBtn.setOnClickListener(FragmentLoanConfirmation.this);
        listenToRecordingBtn.setOnClickListener(FragmentLoanConfirmation.this);
        saveBtn.setOnClickListener(FragmentLoanConfirmation.this);
        recorderLayout.setOnClickListener(FragmentLoanConfirmation.this);

        // Loaded once here and reused by every player dialog, so the tint is applied a single
        // time.
        playImage = getResources().getDrawable(R.drawable.play);
        stopImage = getResources().getDrawable(R.drawable.pause);

        playImage.setColorFilter(getActivity().getResources().getColor(R.color.button_blue), PorterDuff.Mode.SRC_ATOP);
        stopImage.setColorFilter(getActivity().getResources().getColor(R.color.button_blue), PorterDuff.Mode.SRC_ATOP);

        /**
         * Set initial mode
         */
        recordMode();

        // The payment prompt opens over the screen each time the view is created.
        showPaymentPromptDialog();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        // Stops playback and restores the play icon. Any exception is logged and swallowed so that
        // super.onPause still runs.
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playPauseMain.setImageDrawable(playImage);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {

        // Teardown order: stop playback, cancel the countdown so its onFinish cannot stop a
        // released recorder, stop an active recording, release the recorder, clear pending
        // callbacks, then release the player.
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playPauseMain.setImageDrawable(playImage);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (isRecording) {
            stopRecording();
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (mediaPlayer != null) {
            // Passing null removes every pending runnable on this handler, which ends the
            // timerUpdater chain before the player it polls is released.
            handler.removeCallbacksAndMessages(null);
            mediaPlayer.release();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.listen_to_recording:
                showPlayer();
                break;
            case R.id.record_again:
                recordMode();
                break;
            case R.id.recorder:
                // The recorder layout toggles recording. While recording, a tap stops it, shows
                // the recorded screen and cancels the countdown. Otherwise it switches to the
                // recording screen, starts the recorder and starts the countdown.
                if (isRecording) {
                    stopRecording();
                    recordedMode();
                    countDownTimer.cancel();
                }
                else {
                    recordingMode();
                    startRecording();
                    // setCountDown checks isRecording, so it must follow startRecording; if the
                    // recorder failed to start, no countdown runs.
                    setCountDown();
                }
                break;
            case R.id.save:
                // One timestamp is taken before the loop, so every loan in the group gets the same
                // paid-on value.
                String paidOnDate = StaticUtils.getCurrentTimeStamp();

                db.open();

                /**
                 * Records the voice signature on the loans
                 * If the farmer is taking just one loan, take the loan id from the loan object
                 * If the farmer is taking 2 or more loans, update each loan of the group
                 */
                if (loans.size() == 1) {
                    db.updateLoanSecondVoiceSignature(loan.getLoanId(), fileName, loan.getCreatedAt(), paidOnDate, 9, 0);
                }
                else {
                    for (Loan l : loans) {
                        db.updateLoanSecondVoiceSignature(l.getLoanId(), fileName, l.getCreatedAt(), paidOnDate, 9, 0);
                    }
                }

                db.close();

                Intent broadcastIntent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
                // setPackage limits delivery to receivers inside this app. The extras name page 1
                // and both farmer ids so the receiver can load the next page for the same farmer.
                broadcastIntent.setPackage(getActivity().getPackageName());
                broadcastIntent.putExtra("page", 1);
                broadcastIntent.putExtra("local_farmer_id", localFarmerId);
                broadcastIntent.putExtra("server_farmer_id", serverFarmerId);

                final ProgressDialog pDialog = new ProgressDialog(getActivity());
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);

                // The online flag reflects connectivity at the moment of saving and is not checked
                // again later.
                if (ConnectivityReceiver.isConnected()) {
                    broadcastIntent.putExtra("online", true);
                }
                else {
                    broadcastIntent.putExtra("online", false);
                }

                getActivity().sendBroadcast(broadcastIntent);

                break;
            case R.id.start_recording:
                recordingMode();
                startRecording();
                setCountDown();
                break;
            case R.id.stop_recording:
                stopRecording();
                recordedMode();
                countDownTimer.cancel();
                break;
        }
    }

    /**
     * Builds a SQL where clause that matches the farmer ids and the exact created_at string. For
     * local id 5, server id 0 and creation time T it reads "local_farmer_id = 5 AND
     * server_farmer_id = 0 AND created_at = 'T'", which gathers every loan created together with
     * this one.
     */
    public void setData() {
        String loanArgs = "local_farmer_id = " + loan.getLocalFarmerId() +
                " AND " +
                "server_farmer_id = " + loan.getServerFarmerId() +
                " AND " +
                "created_at = '" + loan.getCreatedAt() + "'";

        loans = db.getLoans(loanArgs);

        PeriodType periodType = db.getPeriodType(loan.getPeriodTypeId());
        // The period type's name follows the loan period in the statement's closing words.
        String period = periodType.getName();

        /**
         * If the farmer is receiving only one loan
         */
        if (loans.size() == 1) {
            /**
             * If the loan is cash loan
             */
            if (loan.getLoanTypeId() == 1) {
                double interest = StaticUtils.getLoanInterest(getActivity(), loan.getLoanTypeId(), loan.getPeriodTypeId(), loan.getLoanPeriod(), loan.getPrincipal());
                message.setText("I, " + farmer.getName() + ", is receiving a loan of GHS " + loan.getPrincipal() + " with an interest of GHS " + interest + " from " + prefs.getString("pc_name", "") + " and will pay in " + loan.getLoanPeriod() + " " + period);
            }
            else {
                Input input = db.getInput(loan.getProductId());
                double totalCost = input.getPrice() * loan.getQuantity();

                double interest = StaticUtils.getLoanInterest(getActivity(), loan.getLoanTypeId(), loan.getPeriodTypeId(), loan.getLoanPeriod(), totalCost);
                message.setText("I, " + farmer.getName() + ", is receiving an input loan of GHS " + totalCost + " with an interest of GHS " + interest + " from " + prefs.getString("pc_name", "") + " and will pay in " + loan.getLoanPeriod() + " " + period);
            }
        }
        /**
         * If the farmer is receiving more than one loan, they are receiving different inputs or more of one input
         */
        else {
            double totalCost = 0;

            for (Loan l : loans) {
                Input input = db.getInput(l.getProductId());
                // Each loan's quantity is copied onto its input and read back. Loans of 2 at 15
                // and 4 at 10 sum to 30 + 40 = 70. Interest is worked out once on that total,
                // using the argument loan's type, period and length.
                input.setQuantityRequested(l.getQuantity());
                totalCost += (input.getPrice() * input.getQuantityRequested());
            }

            double interest = StaticUtils.getLoanInterest(getActivity(), loan.getLoanTypeId(), loan.getPeriodTypeId(), loan.getLoanPeriod(), totalCost);
            message.setText("I, " + farmer.getName() + ", is receiving a loan of inputs, worth GHS " + totalCost + " with an interest of GHS " + interest + " from " + prefs.getString("pc_name", "") + " and will pay in " + loan.getLoanPeriod() + " " + period);
        }

    }

    /**
     * Shows the start button, microphone, timer, hint and statement, and hides every
     * post-recording control. "Record again" returns here, and clearing fileName drops the
     * reference to the previous recording.
     */
    public void recordMode() {
        micBg.setVisibility(View.VISIBLE);
        timer.setVisibility(View.VISIBLE);

        startRecordingBtn.setVisibility(View.VISIBLE);

        farmerVoiceSigHint.setVisibility(View.VISIBLE);
        message.setVisibility(View.VISIBLE);

        recorderLayout.setVisibility(View.VISIBLE);
        recordingCompletedLayout.setVisibility(View.GONE);

        stopRecordingBtn.setVisibility(View.GONE);
        recordAgainBtn.setVisibility(View.GONE);
        listenToRecordingBtn.setVisibility(View.GONE);
        saveBtn.setVisibility(View.GONE);

        Drawable microphone = getResources().getDrawable(R.drawable.microphone);
        microphone.setColorFilter(getActivity().getResources().getColor(R.color.mic_dormant), PorterDuff.Mode.SRC_ATOP);
        mic.setImageDrawable(microphone);
        micBg.setBackground(getActivity().getResources().getDrawable(R.drawable.mic_dormant_bg));
        timer.setText("00:00");

        fileName = "";
    }

    /**
     * Only the stop button remains among the buttons, and the microphone is tinted active. The
     * statement and hint keep the visibility recordMode gave them, so the farmer can read while
     * recording.
     */
    public void recordingMode() {
        micBg.setVisibility(View.VISIBLE);
        timer.setVisibility(View.VISIBLE);

        stopRecordingBtn.setVisibility(View.VISIBLE);

        startRecordingBtn.setVisibility(View.GONE);
        recordAgainBtn.setVisibility(View.GONE);
        listenToRecordingBtn.setVisibility(View.GONE);
        saveBtn.setVisibility(View.GONE);

        Drawable microphone = getResources().getDrawable(R.drawable.microphone);
        microphone.setColorFilter(getActivity().getResources().getColor(R.color.mic_active), PorterDuff.Mode.SRC_ATOP);
        mic.setImageDrawable(microphone);
        micBg.setBackground(getActivity().getResources().getDrawable(R.drawable.mic_active_bg));
        timer.setText("00:00");
    }

    /**
     * Hides the recorder, timer and statement, and shows the completion layout with the
     * record-again, listen and save buttons.
     */
    public void recordedMode() {
        recordAgainBtn.setVisibility(View.VISIBLE);
        listenToRecordingBtn.setVisibility(View.VISIBLE);
        saveBtn.setVisibility(View.VISIBLE);

        farmerVoiceSigHint.setVisibility(View.GONE);
        message.setVisibility(View.GONE);

        recorderLayout.setVisibility(View.GONE);
        recordingCompletedLayout.setVisibility(View.VISIBLE);

        micBg.setVisibility(View.GONE);
        timer.setVisibility(View.GONE);

        startRecordingBtn.setVisibility(View.GONE);
        stopRecordingBtn.setVisibility(View.GONE);
    }

    /**
     * True from startRecording until a stop or a failed start. It drives the recorder toggle,
     * setCountDown and onDestroy.
     */
    boolean isRecording;
    /**
     * File name with no extension inside the recordings folder. It stays empty until a recording
     * starts and is reset by recordMode.
     */
    String fileName = "";

    /**
     * Recreated for each recording and set to null after it is stopped or fails.
     */
    MediaRecorder mediaRecorder;
    MediaPlayer mediaPlayer;

    File fibrRecordings;

    public void startRecording() {
        isRecording = true;

        /**
         * Getting the system time stamp
         */
        String timeStamp = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();

        Calendar c = Calendar.getInstance();

        int year = Integer.parseInt(timeStamp.split(" ")[0].split("-")[0]);
        // Calendar months count from 0, so 1 is taken off here and added back when the name is
        // built. Month 3 and day 9 become "03" and "09" after the year, followed by "-" and the
        // epoch milliseconds.
        int month = Integer.parseInt(timeStamp.split(" ")[0].split("-")[1]) - 1;
        int day = Integer.parseInt(timeStamp.split(" ")[0].split("-")[2]);
        int hourOfDay = Integer.parseInt(timeStamp.split(" ")[1].split(":")[0]);
        int minutes = Integer.parseInt(timeStamp.split(" ")[1].split(":")[1]);
        int seconds = Integer.parseInt(timeStamp.split(" ")[1].split(":")[2]);

        c.set(year, month, day, hourOfDay, minutes, seconds);
        long milliSeconds = c.getTimeInMillis();

        Log.d("FIBR", "Time in milliseconds: " + milliSeconds);
        Log.d("FIBR", "File Name: " + fileName);

        fileName = year + "" +
        (month + 1 < 10 ? "0" + (month + 1) : month + 1) + "" +
        (day < 10 ? "0" + day : day) + "-" + milliSeconds;

        Log.d("FIBR", "File Name: " + fileName);

        /**
         * Configure the recorder to write into the recordings folder
         */
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(fibrRecordings.getPath() + "/" + fileName);

        try {
            // If prepare or start fails, the error is logged, the recorder is released and the
            // screen returns to record mode.
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
            recordingFailed();
        } catch (IOException e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
            recordingFailed();
        }
    }

    /**
     * After this, isRecording is false, so setCountDown starts no timer and onDestroy does not try
     * to stop. recordMode also clears fileName.
     */
    private void recordingFailed() {
        mediaRecorder.release();
        mediaRecorder = null;
        isRecording = false;
        recordMode();
    }

    public void stopRecording() {
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example right after starting. The catch below then releases the recorder anyway.
            mediaRecorder.stop();
            mediaRecorder.release();
            // A failed stop still releases the recorder. A repeat call on the null recorder
            // throws and is caught.
            mediaRecorder = null;
            isRecording = false;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
                isRecording = false;
            }
        }
    }

    /**
     * Null until the first recording starts. A new timer replaces it on each take.
     */
    CountDownTimer countDownTimer;

    long startTime = 0L;

    long timeInMilliseconds = 0L;

    long timeSwapBuff = 0L;

    long updatedTime = timeSwapBuff + timeInMilliseconds;

    /**
     * Works out the elapsed time as uptime since startTime plus timeSwapBuff and shows it as
     * minutes and two-digit seconds, so 75,500 ms reads "1:15". It then posts itself again with no
     * delay.
     */
    public Runnable updateTimerThread = new Runnable() {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            int milliseconds = (int) (updatedTime % 1000);

            timer.setText("" + mins + ":"
                    + String.format("%02d", secs));

            handler.postDelayed(this, 0);
        }

    };

    /**
     * Opens a full-screen dialog anchored to the bottom and starts playback at once. Tapping the
     * tap area or the background dismisses it, dismissing stops playback, and the play/pause area
     * toggles playback.
     */
    public void showPlayer() {
        View player = getActivity().getLayoutInflater().inflate(R.layout.dialog_player, null);

        RelativeLayout main = (RelativeLayout)player.findViewById(R.id.main);
        RelativeLayout play_pause_layout = (RelativeLayout)player.findViewById(R.id.play_pause_layout);
        final ImageView playPause = (ImageView)player.findViewById(R.id.play_pause);
        ImageView microphone = (ImageView)player.findViewById(R.id.microphone);
        final TextView recordingTime = (TextView)player.findViewById(R.id.timer);
        RelativeLayout tapLayout = (RelativeLayout)player.findViewById(R.id.tap);
        TextView tapTxt = (TextView)player.findViewById(R.id.tap_txt);

        tapTxt.setTypeface(tf, Typeface.BOLD);

        // Stored so that onPause and onDestroy can set this dialog's icon back to play.
        playPauseMain = playPause;

        Drawable mic = getResources().getDrawable(R.drawable.microphone);
        mic.setColorFilter(getActivity().getResources().getColor(R.color.mic_dormant), PorterDuff.Mode.SRC_ATOP);
        microphone.setImageDrawable(mic);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
        dialog.setContentView(player);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        playRecording(playPause, recordingTime, playImage, stopImage);

        tapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        play_pause_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playRecording(playPause, recordingTime, playImage, stopImage);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    StaticUtils.saveErrorLogs(e);
                }
            }
        });
    }

    /**
     * Toggles playback. If audio is playing it stops and shows the play icon. Otherwise it loads
     * the file named by fileName, starts it and begins updating the position timer.
     */
    public void playRecording(final ImageView play_pause, final TextView recording_time, final Drawable playImage, Drawable stopImage) {

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            play_pause.setImageDrawable(playImage);
        }
        /**
         * Else if its not playing
         */
        else {
            /**
             * Reset the media player so it can begin again
             */
            mediaPlayer.reset();

            /**
             * Allow file input stream from the folder
             */
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(fibrRecordings.getPath() + "/" + fileName);
                // The player takes its own reference to the descriptor, so the stream can be
                // closed in the finally block once the data source is set.
                mediaPlayer.setDataSource(fis.getFD());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                StaticUtils.saveErrorLogs(e);
                // A missing or unreadable file is logged and playback does not start; the icon
                // keeps its current image.
                return;
            }
            finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        StaticUtils.saveErrorLogs(e);
                    }
                }
            }
            mediaPlayer.start();
            play_pause.setImageDrawable(stopImage);

            /**
             * If the player is playing
             */
            if (mediaPlayer.isPlaying()) {
                /**
                 * Schedule the updates of the timer for the recording's position
                 */
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        timerUpdater(recording_time, mediaPlayer, handler);
                    }
                }, 10);
            }
        }

        // Registered again on each call, replacing the previous listener. When playback ends the
        // icon returns to play.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                play_pause.setImageDrawable(playImage);
            }
        });
    }


    /**
     * Method that sets the countdown from 30 seconds
     */
    public void setCountDown() {
        // Skipped when the recorder failed to start, so no countdown runs without a recording.
        if (!isRecording) {
            return;
        }
        // Runs 30 seconds with a tick each second and shows the remaining time; 29,990 ms left
        // gives 29 seconds, shown as "0:29". When time runs out, onFinish stops the recording and
        // shows the recorded screen as if stop had been tapped.
        countDownTimer = new CountDownTimer(30 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int secs = (int) (millisUntilFinished / 1000);
                int mins = secs / 60;
                secs = secs % 60;

                timer.setText("" + mins + ":" + String.format("%02d", secs));
            }

            @Override
            public void onFinish() {
                stopRecording();
                recordedMode();
            }
        }.start();
    }

    /**
     * Updates the timer for the recording player
     */
    public void timerUpdater(final TextView timer, final MediaPlayer mp, final Handler handler) {
        // Polls every 10 ms while the player is playing. Each runnable first schedules the next
        // check and then shows the current position through PlayerUtil. The chain ends once a
        // check finds the player no longer playing.
        if (mp.isPlaying()) {

            final Runnable r = new Runnable() {

                @Override
                public void run() {
                    timerUpdater(timer, mp, handler);

                    long total_duration = mp.getDuration();
                    long current_duration = mp.getCurrentPosition();

                    timer.setText(PlayerUtil.milliSecondsToTimer(current_duration));
                }
            };

            handler.postDelayed(r, 10);
        }
    }

    /**
     * Obtained in onCreateView before showPaymentPromptDialog uses it.
     */
    Vibrator vibrator;

    /**
     * Vibrates for 400 ms and shows a full-screen prompt. A loan with product id 0 and quantity 0
     * gets the cash image and text, and any other loan gets the input ones. OK dismisses the
     * dialog and cancels the vibration.
     */
    public void showPaymentPromptDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_payment_prompt, null);

        ImageView image = (ImageView)view.findViewById(R.id.image);
        TextView message = (TextView)view.findViewById(R.id.msg);
        FButton okButton = (FButton)view.findViewById(R.id.ok_btn);

        vibrator.vibrate(400);

        okButton.setButtonColor(getResources().getColor(R.color.button_blue));
        okButton.setShadowColor(getResources().getColor(R.color.button_blue_));

        message.setTypeface(tf);
        okButton.setTypeface(tf, Typeface.BOLD);

        if (loan.getProductId() == 0 && loan.getQuantity() == 0) {
            image.setImageResource(R.drawable.lend_money);
            message.setText(getActivity().getResources().getString(R.string.payment_prompt_cash));
        }
        else {
            image.setImageResource(R.drawable.lend_input);
            message.setText(getActivity().getResources().getString(R.string.payment_prompt_input));
        }

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                vibrator.cancel();
            }
        });
    }
}

/*
 * Shows the farmer a spoken loan or credit request built from the fragment arguments and database
 * lookups, records the farmer reading it as a voice signature, plays it back and forwards the loan
 * details to other screens. The arguments are copied into fields once in onCreateView and sent on
 * unchanged by moveToPreviousScreen and moveToNextScreen. The exceptions are voiceSignature, which
 * recordMode clears and startRecording replaces with the new file name, and the farmer ids, which
 * the broadcast receiver may update. Three methods swap view visibility between idle, recording
 * and recorded states; a click must call the matching mode, then startRecording, then
 * setCountDown, in that order. The recorder, player, handler and timers are shared fields, and
 * onDestroy releases them.
 */
package org.altaria.fibr.fragment;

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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import info.hoang8f.widget.FButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Input;
import org.altaria.fibr.model.PeriodType;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.PlayerUtil;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Each click on the screen arrives through onClick, because the fragment registers itself as the
 * listener for every button and layout it makes clickable.
 */
public class FragmentLendMoneyF extends Fragment implements View.OnClickListener {

	View rootView;
	ApplicationController application;
	InputMethodManager inputMethodManager;
	TextView farmerVoiceSig, farmerVoiceSigHint, message, timer,
	recordingCompletedTxt, previousTxt, continueTxt;
	FButton startRecordingBtn, stopRecordingBtn, recordAgainBtn, listenToRecordingBtn;
	ImageView mic, playPauseMain;
	LinearLayout recordingCompletedLayout, recorderLayout;
	RelativeLayout micBg, previousLayout, continueLayout;
	MediaRecorder mediaRecorder;
	MediaPlayer mediaPlayer;
	/**
	 * True only between a successful call to startRecording and the next stopRecording or
	 * recordingFailed; onClick reads it to toggle the recorder layout, and setCountDown reads it
	 * to decide whether to start the 30-second limit.
	 */
	boolean isRecording;
	File fibrRecordings;
	Drawable playImage, stopImage;
	CountDownTimer countDownTimer;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	Handler handler;
	Farmer farmer;
	ProgressDialog progressDialog;
	/**
	 * Only the updateTimerThread runnable uses these; it adds timeSwapBuff to the time elapsed
	 * since startTime.
	 */
	long startTime = 0L, timeInMilliseconds = 0L, timeSwapBuff = 0L, updatedTime = 0L;
	Vibrator vibrator;
	Tracker mTracker;

	// For Receiving Updated Farmer Ids
	UpdateFarmerIdsBroadcastReceiver updateFarmerIdsBroadcastReceiver;

	// Loan
	int localLoanId;
	/**
	 * The loan fields below are copied from the arguments in onCreateView and passed back out as
	 * intent extras with the same keys when the user navigates.
	 */
	int serverLoanId;
	int localFarmerId;
	int serverFarmerId;
	int loanTypeId;
	double amount;
	boolean isLoanModified;
	String purposeOfMoney;
	int periodTypeId;
	int loanPeriod;
	String products;
	String voiceSignature;

	// Typeface
	Typeface tf;

	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them; data
	 * comes only through getArguments().
	 */
	public FragmentLendMoneyF() {

	}

	/**
	 * Sets the process-wide crash handler once, retains the instance and reports a screen view
	 * with a user id taken from preferences.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set Own Default Uncaught Exception Handler
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
			// The instanceof check stops the handler being replaced again each time the fragment
			// is created.
			Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
		}

		// With the instance retained, fields such as mediaRecorder and mediaPlayer survive
		// activity re-creation, which is why onCreateView only creates them when they are null.
		setRetainInstance(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();

		// Get Tracker - Google Analytics
		mTracker = ((ApplicationController) getActivity().getApplication()).getDefaultTracker();
		// The user id has the form "name - phone"; when either preference is missing it becomes an
		// empty string, so the result is just " - " if both are absent.
		mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));

		// Screen View Name
		String screenViewName = "Lend Money - Voice Signature Request";

		// Set Screen Name
		Log.d("FIBR", "Screen Name: " + screenViewName);
		mTracker.setScreenName(screenViewName);

		// Send a screen view
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Builds the request message, restores the recorder state implied by the arguments and wires
	 * up all click handling.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_lend_money_f, container, false);

		// Action Bar
		setHasOptionsMenu(true);

		// Set Typeface
		tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		application = (ApplicationController) getActivity().getApplication();
		progressDialog = new ProgressDialog(getActivity());
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

		// Media Recorder
		if (mediaRecorder == null) {
			mediaRecorder =  new MediaRecorder();
		}

		// Media Player
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}

		// Get Recordings Dir
		fibrRecordings = new File(Environment.getExternalStorageDirectory() + "/" + "FIBR/Recordings");
		if (!fibrRecordings.exists()) {
			fibrRecordings.mkdirs();
		}

		// Record Timer
		handler = new Handler();

		// Instantiate UpdateFarmerIdsBroadcastReceiver
		updateFarmerIdsBroadcastReceiver = new UpdateFarmerIdsBroadcastReceiver();

		// Get Arguments
		localLoanId = getArguments().getInt("local_loan_id");
		// The arguments bundle must be present. "products" and "voice_signature" must be non-null
		// strings, because trim() and isEmpty() are later called on them.
		serverLoanId = getArguments().getInt("server_loan_id");
		localFarmerId = getArguments().getInt("local_farmer_id");
		serverFarmerId = getArguments().getInt("server_farmer_id");
		loanTypeId = getArguments().getInt("loan_type_id");
		amount = getArguments().getDouble("amount");
		isLoanModified = getArguments().getBoolean("is_loan_modified");
		purposeOfMoney = getArguments().getString("purpose_of_money");
		periodTypeId = getArguments().getInt("period_type_id");
		loanPeriod = getArguments().getInt("loan_period");
		products = getArguments().getString("products");
		voiceSignature = getArguments().getString("voice_signature");

		// Print Arguments
		Log.d("FIBR", "Intent Local Loan Id: " + localLoanId);
		Log.d("FIBR", "Intent Server Loan Id: " + serverLoanId);
		Log.d("FIBR", "Intent Local Farmer Id: " + localFarmerId);
		Log.d("FIBR", "Intent Server Farmer Id: " + serverFarmerId);
		Log.d("FIBR", "Intent Loan Type Id: " + loanTypeId);
		Log.d("FIBR", "Intent Amount: " + amount);
		Log.d("FIBR", "Intent Is Loan Modified: " + isLoanModified);
		Log.d("FIBR", "Intent Purpose of Money: " + purposeOfMoney);
		Log.d("FIBR", "Intent Period Type Id: " + periodTypeId);
		Log.d("FIBR", "Intent Loan Period: " + loanPeriod);
		Log.d("FIBR", "Intent Products: " + products);
		Log.d("FIBR", "Intent Voice Signature: " + voiceSignature);
		Log.d("FIBR", "--------------------------------------------------");

		// Instantiate Database Helper Class
		Database database = new Database(getActivity());

		// Get the Farmer
		Log.d("Farmer", "Farmer Local Id: " + localFarmerId);
		Log.d("Farmer", "Farmer Server Id: " + serverFarmerId);
		database.open();
		// A server id of 0 means the farmer is looked up by local id instead.
		if (serverFarmerId == 0) {
			farmer = database.getLocalFarmer(localFarmerId);
		} else {
			farmer = database.getServerFarmer(serverFarmerId);
		}
		// The database is closed here and opened again below for the period type, then closed
		// after the message is built.
		database.close();

		// Find Views
		farmerVoiceSig = (TextView) rootView.findViewById(R.id.farmer_voice_sig);
		farmerVoiceSigHint = (TextView) rootView.findViewById(R.id.farmer_voice_sig_hint);
		message = (TextView) rootView.findViewById(R.id.message);
		timer = (TextView) rootView.findViewById(R.id.timer);
		recordingCompletedTxt = (TextView) rootView.findViewById(R.id.recording_complete_txt);
		recordingCompletedLayout = (LinearLayout) rootView.findViewById(R.id.recording_complete_layout);
		micBg = (RelativeLayout) rootView.findViewById(R.id.mic_bg);
		mic = (ImageView) rootView.findViewById(R.id.mic);
		startRecordingBtn = (FButton) rootView.findViewById(R.id.start_recording);
		stopRecordingBtn = (FButton) rootView.findViewById(R.id.stop_recording);
		recordAgainBtn = (FButton) rootView.findViewById(R.id.record_again);
		listenToRecordingBtn = (FButton) rootView.findViewById(R.id.listen_to_recording);
		recorderLayout = (LinearLayout) rootView.findViewById(R.id.recorder);
		previousTxt = (TextView) rootView.findViewById(R.id.previous_txt);
		continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);
		previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);
		continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);

		// Set Colors
		startRecordingBtn.setButtonColor(getResources().getColor(R.color.button_blue));
		startRecordingBtn.setShadowColor(getResources().getColor(R.color.button_blue_));
		recordAgainBtn.setButtonColor(getResources().getColor(R.color.button_blue));
		recordAgainBtn.setShadowColor(getResources().getColor(R.color.button_blue_));
		stopRecordingBtn.setButtonColor(getResources().getColor(R.color.button_blue));
		stopRecordingBtn.setShadowColor(getResources().getColor(R.color.button_blue_));
		listenToRecordingBtn.setButtonColor(getResources().getColor(R.color.button_blue));
		listenToRecordingBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

		// Get the PeriodType
		PeriodType periodType = database.open().getPeriodType(periodTypeId);

		// Check If There Are Products
		if (products.trim().isEmpty()) { // No Products
			// Calculate the Loan Interest
			double loanInterest = StaticUtils.getLoanInterest(getActivity(),
					loanTypeId, periodTypeId, loanPeriod, amount);

			// Set Message
			if (loanInterest == 0) {
				// Period type id 4 is worded as "today". Any other id is worded as "in" followed
				// by loanPeriod and the type name, so a loanPeriod of 3 with a name of "Weeks"
				// reads "to be paid in 3 Weeks".
				message.setText("I, " + farmer.getName() + ", am requesting a loan of GHS " + amount + " with no interest from " + prefs.getString("pc_name", "")
						+ " to be paid " + (periodType.getPeriodTypeId() == 4 ? "today" : "in " + loanPeriod + " " + periodType.getName()));
			} else {
				message.setText("I, " + farmer.getName() + ", am requesting a loan of GHS " + amount + " with an interest of GHS " + loanInterest + " from "
						+ prefs.getString("pc_name", "") + " to be paid " + (periodType.getPeriodTypeId() == 4 ? "today" : "in " + loanPeriod + " " + periodType.getName()));
			}
		} else { // Products
			// Get Products
			String products = "";
			Gson gson = new Gson();
			Type type = new TypeToken<List<Input>>() {}.getType();
			// Gson needs the TypeToken to produce a typed list of Input, since a generic type is
			// erased at run time.
			ArrayList<Input> productList = gson.fromJson(this.products, type);

			// Build Products
			if (productList.size() == 1) {
				products = productList.get(0).getQuantityRequested() + " products of " + productList.get(0).getName();
			} else {
				int i = 0;
				for (Input input : productList) {
					if (i == productList.size() - 2) {
						products += input.getQuantityRequested() + " products of " + input.getName() + " and ";
					} else if (i == productList.size() - 1) {
						products += input.getQuantityRequested() + " products of " + input.getName();
					} else {
						products += input.getQuantityRequested() + " products of " + input.getName() + ", ";
					}
					i++;
				}
			}

			// Calculate the Loan Interest   
			double loanInterest = StaticUtils.getLoanInterest(getActivity(),
					loanTypeId, periodTypeId, loanPeriod, amount);

			// Set Message
			if (loanInterest == 0) {
				message.setText("I, " + farmer.getName() + ", is requesting on credit, " + products + ", worth GHS " + amount + " with no interest from "
						+ prefs.getString("pc_name", "") + " to be paid " + (periodType.getPeriodTypeId() == 4 ? "today" : "in " + loanPeriod + " " + periodType.getName()));
			} else {
				message.setText("I, " + farmer.getName() + ", is requesting on credit, " + products + ", worth GHS " + amount + " with an interest of GHS " + loanInterest
						+ " from " + prefs.getString("pc_name", "") + " to be paid " + (periodType.getPeriodTypeId() == 4 ? "today" : "in " + loanPeriod + " "
								+ periodType.getName()));
			}
		}

		// Close the Database
		database.close();

		// Set Typeface
		farmerVoiceSig.setTypeface(tf);
		message.setTypeface(tf);
		timer.setTypeface(tf);
		startRecordingBtn.setTypeface(tf, Typeface.BOLD);
		stopRecordingBtn.setTypeface(tf, Typeface.BOLD);
		recordAgainBtn.setTypeface(tf, Typeface.BOLD);
		listenToRecordingBtn.setTypeface(tf, Typeface.BOLD);
		previousTxt.setTypeface(tf, Typeface.BOLD);
		continueTxt.setTypeface(tf, Typeface.BOLD);
		recordingCompletedTxt.setTypeface(tf);

		// Set Click Listeners
		startRecordingBtn.setOnClickListener(this);
		stopRecordingBtn.setOnClickListener(this);
		recordAgainBtn.setOnClickListener(this);
		listenToRecordingBtn.setOnClickListener(this);
		previousLayout.setOnClickListener(this);
		continueLayout.setOnClickListener(this);
		recorderLayout.setOnClickListener(this);

		// Play Image
		playImage = getResources().getDrawable(R.drawable.play);
		stopImage = getResources().getDrawable(R.drawable.pause);
		playImage.setColorFilter(getActivity().getResources().getColor(R.color.button_blue), PorterDuff.Mode.SRC_ATOP);
		stopImage.setColorFilter(getActivity().getResources().getColor(R.color.button_blue), PorterDuff.Mode.SRC_ATOP);

		// Check If the Loan Does Have a Voice Signature
		if (!voiceSignature.isEmpty()) { // Loan Has Voice Signature
			// Check If the Loan Has Been Modified 
			if (isLoanModified) { // Loan Has Been Modified
				recordMode();
			} else { // Loan Has Not Been Modified
				// Go to recorded mode
				recordedMode();

				// Get the Voice Signature
				voiceSignature = getArguments().getString("voice_signature");
			}
		} else { // Loan Does Not Have a Voice Signature
			// Go to Record Mode
			recordMode();
		}

		// Check From Preview
		Log.d("FIBR", "From Preview: " + getArguments().getBoolean("from_preview"));
		// Coming from the preview hides the back button; recordMode and recordedMode repeat this
		// check because they change previousLayout too.
		if (getArguments().getBoolean("from_preview")) {
			previousLayout.setVisibility(View.GONE);
		} else {
			previousLayout.setVisibility(View.VISIBLE);
		}

		// Return Root View
		return rootView;
	}

	/**
	 * The receiver is registered with a permission, so only broadcasters holding that permission
	 * can deliver to it. It is registered here and unregistered in onPause, so it only hears
	 * updates while the fragment is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Register UpdateFarmerIdsBroadcastReceiver
		getActivity().registerReceiver(updateFarmerIdsBroadcastReceiver, new IntentFilter("org.altaria.fibr.UPDATE_FARMER_IDS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
	}

	/**
	 * playPauseMain is set only in showPlayer, which is also the only place in this class that
	 * starts playback, so the icon view exists whenever isPlaying is true.
	 */
	@Override
	public void onPause() {

		// Stop Recording Player If It's Playing
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				playPauseMain.setImageDrawable(playImage);
			}
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
		}

		// Unregister UpdateFarmerIdsBroadcastReceiver
		getActivity().unregisterReceiver(updateFarmerIdsBroadcastReceiver);

		super.onPause();
	}

	/**
	 * Cancelling the countdown first keeps its onFinish from calling stopRecording after the
	 * recorder is released. An active recording is stopped before release so that its file is
	 * finalised.
	 */
	@Override
	public void onDestroy() {
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				playPauseMain.setImageDrawable(playImage);
			}
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
		}

		// Release the Recorder and the Player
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
			// Removing the handler's pending runnables ends the timerUpdater chain, so no runnable
			// calls isPlaying on the released player.
			handler.removeCallbacksAndMessages(null);
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * Starting follows a fixed order. recordingMode updates the views, startRecording sets
	 * isRecording, and setCountDown runs only if that flag is still true; if starting failed,
	 * recordingFailed has reset it, so no countdown is created.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_recording:
			recordingMode();
			startRecording();
			setCountDown();
			break;
		case R.id.stop_recording:
			stopRecording();
			recordedMode();
			// countDownTimer exists here, because setCountDown created it when recording started.
			countDownTimer.cancel();
			break;
		case R.id.record_again:
			recordMode();
			break;
		case R.id.listen_to_recording:
			showPlayer();
			break;
		case R.id.previous_layout:
			moveToPreviousScreen();
			break;
		case R.id.continue_layout:
			moveToNextScreen();
			break;
		// Tapping the recorder layout toggles between stopping and starting, using the same steps
		// as the two buttons.
		case R.id.recorder:
			if (isRecording) {
				stopRecording();
				recordedMode();
				countDownTimer.cancel();
			} else {
				recordingMode();
				startRecording();
				setCountDown();
			}
		default:
			break;
		}
	}

	/**
	 * Method for "Record" Mode
	 */
	public void recordMode() {

		// Show Views
		micBg.setVisibility(View.VISIBLE);
		// Record mode is the idle state: it offers only the start button and a dormant mic, and it
		// ends by clearing voiceSignature, so navigating back now sends an empty signature.
		timer.setVisibility(View.VISIBLE);
		startRecordingBtn.setVisibility(View.VISIBLE);
		farmerVoiceSigHint.setVisibility(View.VISIBLE);
		message.setVisibility(View.VISIBLE);
		recorderLayout.setVisibility(View.VISIBLE);

		// Hide Views
		recordingCompletedLayout.setVisibility(View.GONE);       
		// The stop, record-again and listen buttons are hidden, because no recording exists yet in
		// this state.
		stopRecordingBtn.setVisibility(View.GONE);
		recordAgainBtn.setVisibility(View.GONE);
		listenToRecordingBtn.setVisibility(View.GONE);

		// Show or Hide Views
		if (getArguments().getBoolean("from_preview")) {
			previousLayout.setVisibility(View.GONE);
		} else {
			previousLayout.setVisibility(View.VISIBLE);
		}
		// Continue stays hidden, so the user cannot move forward without a recording.
		continueLayout.setVisibility(View.GONE);

		// Set mic Mode
		Drawable micMode = getResources().getDrawable(R.drawable.microphone);
		micMode.setColorFilter(getActivity().getResources().getColor(R.color.mic_dormant), PorterDuff.Mode.SRC_ATOP);
		mic.setImageDrawable(micMode);

		// Set mic Mode Background
		micBg.setBackground(getActivity().getResources().getDrawable(R.drawable.mic_dormant_bg));

		// Reset Timer
		timer.setText("00:00");

		// Reset Voice Signature
		voiceSignature = "";
	}

	/**
	 * Method for "Recording" Mode
	 */
	public void recordingMode() {

		// Show Views
		micBg.setVisibility(View.VISIBLE);
		timer.setVisibility(View.VISIBLE);
		stopRecordingBtn.setVisibility(View.VISIBLE);

		// Hide Views
		startRecordingBtn.setVisibility(View.GONE);
		recordAgainBtn.setVisibility(View.GONE);
		listenToRecordingBtn.setVisibility(View.GONE);
		// Both navigation layouts are hidden while recording, so the screen can't change while the
		// recorder holds the microphone.
		previousLayout.setVisibility(View.GONE);
		continueLayout.setVisibility(View.GONE);

		// Set mic Mode
		Drawable micMode = getResources().getDrawable(R.drawable.microphone);
		micMode.setColorFilter(getActivity().getResources().getColor(R.color.mic_active), PorterDuff.Mode.SRC_ATOP);
		mic.setImageDrawable(micMode);

		// Set mic Mode
		micBg.setBackground(getActivity().getResources().getDrawable(R.drawable.mic_active_bg));

		// Reset Timer
		timer.setText("00:00");
	}

	/**
	 * Method for "Recorded" Mode
	 */
	public void recordedMode() {

		// Show Views
		recordAgainBtn.setVisibility(View.VISIBLE);
		// Recorded mode follows a stop, the 30-second limit, or an unmodified loan that already
		// has a signature; it offers record again, playback and continue.
		listenToRecordingBtn.setVisibility(View.VISIBLE);

		// Show or Hide Views
		if (getArguments().getBoolean("from_preview")) {
			previousLayout.setVisibility(View.GONE);
		} else {
			previousLayout.setVisibility(View.VISIBLE);
		}
		continueLayout.setVisibility(View.VISIBLE);

		// Hide Views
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
	 * Method For Starting Recording
	 */
	public void startRecording() {

		// Set recording state
		isRecording = true;

		// Get The Current Date & Time
		String dateAndTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();

		// Get Java Calendar
		Calendar cal = Calendar.getInstance();

		// Get Year, Month, Day
		String date = dateAndTime.split(" ")[0];
		// The formatted date is split back into numbers; the month is reduced by 1 because
		// Calendar months count from 0.
		int year = Integer.parseInt(date.split("-")[0]);
		int month = Integer.parseInt(date.split("-")[1]) - 1;
		int day = Integer.parseInt(date.split("-")[2]);

		// Get Hour, Minute, Seconds
		String time = dateAndTime.split(" ")[1];
		int hour = Integer.parseInt(time.split(":")[0]);
		int minute = Integer.parseInt(time.split(":")[1]);
		int seconds = Integer.parseInt(time.split(":")[2]);

		// Set the Date & Time
		cal.set(year, month, day, hour, minute, seconds);

		// Get The Time in Milliseconds
		long timeInMillis = cal.getTimeInMillis();
		// cal.set leaves the millisecond field from getInstance untouched, so this value still
		// carries the current milliseconds and differs between recordings made in the same second.
		Log.d("FIBR", "Time in milliseconds: " + timeInMillis);

		// Build Voice Signature
		Log.d("FIBR", "File Name: " + voiceSignature);
		// The name is the year, a two-digit month, a two-digit day, "-" and the milliseconds; for
		// example, month index 2 and day 7 give the year followed by "0307-" and timeInMillis.
		voiceSignature = year + "" + 
				( month + 1 < 10 ? "0" + (month + 1) : month + 1 ) + "" + 
				( day < 10 ? "0" + day : day ) + "-" + timeInMillis;   
		Log.d("FIBR", "File Name: " + voiceSignature);

		// Initialize Media Recorder
		if (mediaRecorder != null) {
			// Any earlier recorder is released, and a fresh instance is built for each recording.
			mediaRecorder.release();
		}
		mediaRecorder = new MediaRecorder();

		// Set the audio source, file format and encoding for the Media Recorder
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// MediaRecorder needs the source, format, encoder and output file set in this order before
		// prepare.
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		// Set the Output file for the Media Recorder
		mediaRecorder.setOutputFile(fibrRecordings.getPath() + "/" + voiceSignature);

		// Try to prepare and Start the Media Recorder
		try {
			// If prepare or start fails, recordingFailed returns the screen to record mode with
			// isRecording false.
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
	 * Release the Recorder and go back to "Record" Mode when Recording can't Start
	 */
	private void recordingFailed() {
		// mediaRecorder is non-null here, because startRecording created it just before prepare.
		mediaRecorder.release();
		mediaRecorder = null;
		isRecording = false;
		recordMode();
	}

	/**
	 * Method For Stopping Recording
	 */
	public void stopRecording() {
		// stop() can throw, for example when almost no audio was captured. The catch still
		// releases the recorder and clears the flag. If mediaRecorder is already null, the call
		// throws, is logged, and isRecording stays as it was.
		try {
			mediaRecorder.stop(); // Stop Recording
			mediaRecorder.release(); // Release Media Recorder
			mediaRecorder = null; // Revert Media Recorder Object to Null
			isRecording = false; // Set Recording State(isRecording) to false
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
	 * Method for Showing Player
	 */
	public void showPlayer() {
		// Inflate the Layout
		LayoutInflater layoutInflater =  getActivity().getLayoutInflater();
		View dialogView =  layoutInflater.inflate(R.layout.dialog_player, null);

		// Find the Views
		final RelativeLayout main = (RelativeLayout) dialogView.findViewById(R.id.main);
		final RelativeLayout playPauseLayout = (RelativeLayout) dialogView.findViewById(R.id.play_pause_layout);
		// playPause is also stored in playPauseMain, so onPause and onDestroy can put its icon
		// back to play.
		final ImageView playPause = (ImageView) dialogView.findViewById(R.id.play_pause);
		ImageView microphone = (ImageView) dialogView.findViewById(R.id.microphone);
		final TextView timer = (TextView) dialogView.findViewById(R.id.timer);
		final RelativeLayout tapLayout = (RelativeLayout) dialogView.findViewById(R.id.tap);
		final TextView tapTxt = (TextView) dialogView.findViewById(R.id.tap_txt);

		// Set Typeface
		tapTxt.setTypeface(tf, Typeface.BOLD);

		// Associate Instance Variables
		playPauseMain = playPause;

		// Set The Drawable
		Drawable drawable = getResources().getDrawable(R.drawable.microphone);
		drawable.setColorFilter(getActivity().getResources().getColor(R.color.mic_dormant), PorterDuff.Mode.SRC_ATOP);
		microphone.setImageDrawable(drawable);

		// Build Dialog Box
		final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
		// The dialog fills the window, and playback starts right after it is shown.
		dialog.setContentView(dialogView);
		dialog.setCancelable(true);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setGravity(Gravity.BOTTOM);

		// Show Dialog Box
		dialog.show();

		// Play Recording
		playRecording(playPause, timer, playImage, stopImage);

		// Set Click Listeners
		tapLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Tapping either the tap area or the background dismisses the dialog, and its dismiss
		// listener stops playback.
		main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The play and pause area calls playRecording again, which stops playback if it is playing
		// and otherwise restarts it from the beginning.
		playPauseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playRecording(playPause, timer, playImage, stopImage);
			}
		});

		// Stop the Player when Dialog is Dismissed
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Stop Recording Player If It's Playing
				try {
					if (mediaPlayer.isPlaying()) {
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
	 * Method for Playing Recording
	 */
	public void playRecording(final ImageView playPause, final TextView timer, final Drawable playImage, Drawable stopImage) {
		// A stopped MediaPlayer can't start again directly, so the else branch resets it and sets
		// the source and prepares each time before starting.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			playPause.setImageDrawable(playImage);
		} else {
			// Reset MediaPlayer
			mediaPlayer.reset();

			// Play the recording
			FileInputStream fis = null;
			try {
				// The path is built from the same directory and voiceSignature that startRecording
				// used as its output file.
				fis = new FileInputStream(fibrRecordings.getPath() + "/" + voiceSignature);
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				StaticUtils.saveErrorLogs(e);
				// When the file can't be opened or prepared, the method returns with the icon
				// unchanged and no completion listener set.
				return;
			} finally {
				try {
					if (fis != null) {
						// The stream can be closed once setDataSource has returned, because the
						// player keeps its own reference to the file descriptor.
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					StaticUtils.saveErrorLogs(e);
				}
			}

			// Start Playing the Audio
			mediaPlayer.start();
			playPause.setImageDrawable(stopImage);

			// Update Timer
			if (mediaPlayer.isPlaying()) {
				// Create Timer and Update the Timer Progress in a Thread
				final Runnable updateTimerThread = new Runnable() {
					@Override
					public void run() {
						timerUpdater(timer, mediaPlayer, handler);
					}
				};

				// Update the Timer in a Thread at Very Small Interval
				handler.postDelayed(updateTimerThread, 10);
			}
		}

		// When Playback is Completed
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playPause.setImageDrawable(playImage);
			}
		});
	}

	/**
	 * CountDown Timer
	 */
	public void setCountDown() {
		// Without an active recording, as after a failed start, no countdown is created.
		if (!isRecording) {
			return;
		}
		// Recording is limited to 30000 ms, with a tick each second. A tick at 25400 ms left gives
		// seconds 25 and minutes 0, and shows "0:25".
		countDownTimer = new CountDownTimer(30000, 1000) {
			public void onTick(long millisUntilFinished) {
				int seconds = (int) (millisUntilFinished / 1000);
				int minutes = seconds / 60;
				seconds = seconds % 60;

				timer.setText("" + minutes + ":" + String.format("%02d", seconds));

			}

			public void onFinish() {
				// When the limit is reached, recording stops and the screen switches to recorded
				// mode, just as the stop button does.
				stopRecording();
				recordedMode();
			}
		}.start();
	}

	/**
	 * Timer Updater for the Media Player
	 */
	public void timerUpdater(final TextView timer, final MediaPlayer mediaPlayer, final Handler handler) {
		// Each posted runnable first schedules the next one and then shows the current position,
		// so updates run about every 10 ms. The chain ends at the first check after isPlaying
		// turns false, whether from a stop or the end of playback.
		if (mediaPlayer.isPlaying()) {			
			Runnable updateTimerThread = new Runnable() {
				@Override
				public void run() {
					// Update Timer
					timerUpdater(timer, mediaPlayer, handler);

					// Get Duration
					long totalDuration = mediaPlayer.getDuration();

					// Get Current Position
					long currentDuration = mediaPlayer.getCurrentPosition();

					// Set the Timer Text
					timer.setText(PlayerUtil.milliSecondsToTimer(currentDuration));
				}
			};

			// Update the Timer in a Thread at Very Small Interval
			handler.postDelayed(updateTimerThread, 10);
		}
	}

	/**
	 * Method to Show Payment Prompt Dialog
	 */
	public void showPaymentPromptDialog() {
		// Inflate Layout
		LayoutInflater layoutInflater =  getActivity().getLayoutInflater();
		// Builds a full-window prompt that vibrates for 400 ms; the OK button dismisses it and
		// cancels any vibration still running.
		View dialogView =  layoutInflater.inflate(R.layout.dialog_payment_prompt, null);

		// Find Views
		TextView msg = (TextView) dialogView.findViewById(R.id.msg);
		FButton okBtn = (FButton) dialogView.findViewById(R.id.ok_btn);

		// Vibrate Phone
		vibrator.vibrate(400);

		// Set Button Color
		okBtn.setButtonColor(getResources().getColor(R.color.button_blue));
		okBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

		// Set Typeface
		msg.setTypeface(tf);
		okBtn.setTypeface(tf, Typeface.BOLD);

		// Set Message
		msg.setText(getActivity().getResources().getString(R.string.loan_complete_payment_prompt));

		// Build Dialog Box
		final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
		dialog.setContentView(dialogView);
		dialog.setCancelable(true);

		// Set Dialog UI Options
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setGravity(Gravity.BOTTOM);

		// Show Dialog Box
		dialog.show();

		// Set Click Listeners
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss
				dialog.dismiss();

				// Cancel Vibration
				vibrator.cancel();
			}
		});
	}

	/**
	 * Method For Moving Back To Previous Page
	 */
	public void moveToPreviousScreen() {
		// Create Intent
		Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");

		// Pass Data
		intent.setPackage(getActivity().getPackageName());
		// setPackage keeps the broadcast within this app's package. Page 5 is sent together with
		// the current loan fields, so voice_signature is empty if recordMode ran since the last
		// recording.
		intent.putExtra("page", 5);
		intent.putExtra("local_loan_id", localLoanId);
		intent.putExtra("server_loan_id", serverLoanId);
		intent.putExtra("local_farmer_id", localFarmerId);
		intent.putExtra("server_farmer_id", serverFarmerId);
		intent.putExtra("loan_type_id", loanTypeId);
		intent.putExtra("amount", amount);
		intent.putExtra("is_loan_modified", isLoanModified);
		intent.putExtra("purpose_of_money", purposeOfMoney);
		intent.putExtra("period_type_id", periodTypeId);
		intent.putExtra("loan_period", loanPeriod);
		intent.putExtra("products", products);
		intent.putExtra("voice_signature", voiceSignature);

		// Send Broadcast
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Method For Moving to Next Page
	 */
	public void moveToNextScreen() {
		// Create Intent
		Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");

		intent.setPackage(getActivity().getPackageName());

		// Check If It's From Preview
		if (getArguments().getBoolean("from_preview")) {
			// Page 9 is sent whether or not the screen was opened from the preview.
			intent.putExtra("page", 9);
		} else {
			intent.putExtra("page", 9);
		}

		// Pass Data
		intent.putExtra("local_loan_id", localLoanId);
		intent.putExtra("server_loan_id", serverLoanId);
		intent.putExtra("local_farmer_id", localFarmerId);
		intent.putExtra("server_farmer_id", serverFarmerId);
		intent.putExtra("loan_type_id", loanTypeId);
		intent.putExtra("amount", amount);
		intent.putExtra("is_loan_modified", isLoanModified);
		intent.putExtra("purpose_of_money", purposeOfMoney);
		intent.putExtra("period_type_id", periodTypeId);
		intent.putExtra("loan_period", loanPeriod);
		intent.putExtra("products", products);
		intent.putExtra("voice_signature", voiceSignature);

		// Send Broadcast
		getActivity().sendBroadcast(intent);
	}

	// Elapsed-time updater for the recording timer; reposts itself on the handler
	public Runnable updateTimerThread = new Runnable() {
		@Override
		public void run() {
			// Elapsed time is the uptime since startTime plus timeSwapBuff. For example, 75300 ms
			// gives secs 75, which becomes mins 1 and secs 15 and shows "1:15". The runnable
			// reposts itself with no delay.
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;

			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;
			long milliseconds = updatedTime % 1000;

			timer.setText(mins + ":" + String.format("%02d", secs));
			handler.postDelayed(this, 0);
		}
	};

	/**
	 * Broadcast Receiver For Updating Farmer Ids
	 */
	private class UpdateFarmerIdsBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Applies only when the broadcast's local farmer id equals the current one, with 0 used
		 * when the extra is absent. The server id is then replaced, and the new value is what the
		 * navigation methods send on.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Check if they are the same farmers
			if (localFarmerId == intent.getIntExtra("local_farmer_id", 0)) {
				// Update the new Local and Server Farmer Ids
				localFarmerId = intent.getIntExtra("local_farmer_id", 0);
				serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
			}
		}
	}
}

/*
 * Collects the farmer's language as one step of a multi-screen registration flow. Every other
 * farmer field arrives in the fragment arguments and is passed through unchanged. The spinner is
 * filled from the language names cached from the local database, and its selection overwrites the
 * language field. Continue and Previous each broadcast an in-package LOAD_FRAGMENT_BROADCAST with
 * a page number and all the fields. Continue is refused while the language is empty. A
 * dismiss-broadcast receiver is registered in onResume and removed in onPause, and it brings the
 * soft keyboard back after a notification popup closes.
 */
package org.altaria.fibr.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentRegistrationK extends Fragment implements View.OnClickListener {

	/**
	 * Per-farmer values copied from the arguments in onCreateView and re-sent in every navigation
	 * broadcast; of these, only language is changed here.
	 */
	int localFarmerId, serverFarmerId, age, gender, cropId;
	String name, language, yearOfBirth, phone, cropName, otherCrop,
			location, image, imageOld, voterId, voterImage, voterImageOld;
	boolean isUpdate;
	View rootView;

	TextView titleTxt, previousTxt, continueTxt;
	Spinner languageText;

	RelativeLayout previousLayout, continueLayout;
	ProgressDialog progressDialog;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	Typeface tf;

    /**
     * Language name to id, read once from the database in onCreateView; only the keys (names) are
     * used, to fill the spinner.
     */
    HashMap<String, Integer> languages;

	Database db;

	Tracker mTracker;

	
	InputMethodManager inputMethodManager;

	/**
	 * Registered in onResume and unregistered in onPause, so it only receives while the fragment
	 * is in the foreground.
	 */
	NotificationPopUpDismissBroadcastReceiver notificationPopUpDismissBroadcastReceiver;
	ApplicationController application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler is installed only when it is not already the default, so repeated fragment
		// creation does not replace it again.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
		}

		// retain this fragment
		setRetainInstance(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();

		// Get tracker.
		ApplicationController application = (ApplicationController) getActivity().getApplication();
		// The analytics user id combines the stored pc_name and pc_phone; with neither stored it
		// is just " - ".
		mTracker = application.getDefaultTracker();
		// Set analytics user.
		mTracker.set("&uid", prefs.getString("pc_name","") + " - " + prefs.getString("pc_phone",""));
		// Set screen name.
		Log.d("FIBR", "Screen Language: Farmer Registration - Language");
		mTracker.setScreenName("Farmer Registration - Language");
		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_farmer_registration_k, container, false);

		// to enable fragment options menu
		setHasOptionsMenu(true);

		tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		application = (ApplicationController) getActivity().getApplication();

		progressDialog = new ProgressDialog(getActivity());
		notificationPopUpDismissBroadcastReceiver = new NotificationPopUpDismissBroadcastReceiver();

		
		// The language map must be loaded here, before getLanguages is called for the adapter
		// below, because getLanguages reads this cached map.
		db = new Database(getActivity());
		db.open();
		
		languages = db.getLanguges();
		db.close();

		// Get arguments
		isUpdate = getArguments().getBoolean("is_update");
		localFarmerId = getArguments().getInt("local_farmer_id");
		serverFarmerId = getArguments().getInt("server_farmer_id");
		name = getArguments().getString("name");
		language = getArguments().getString("language");
		age = getArguments().getInt("age");
		yearOfBirth = getArguments().getString("year_of_birth");
		phone = getArguments().getString("phone");
		gender = getArguments().getInt("gender");
		cropId = getArguments().getInt("crop_id");
		cropName = getArguments().getString("crop_name");
		otherCrop = getArguments().getString("other_crop");
		location = getArguments().getString("location");
		image = getArguments().getString("image");
		imageOld = getArguments().getString("image_old");
		voterId = getArguments().getString("voter_id");
		voterImage = getArguments().getString("voter_image");
		voterImageOld = getArguments().getString("voter_image_old");


		Log.d("FIBR", "Intent Is Update: " + isUpdate);
		Log.d("FIBR", "Intent Local Farmer Id: " + localFarmerId);
		Log.d("FIBR", "Intent Server Farmer Id: " + serverFarmerId);
		Log.d("FIBR", "Intent Name: " + name);
		Log.d("FIBR", "Intent Age: " + age);
		Log.d("FIBR", "Intent Year Of Birth: " + yearOfBirth);
		Log.d("FIBR", "Intent Phone: " + phone);
		Log.d("FIBR", "Intent Gender: " + gender);
		Log.d("FIBR", "Intent Crop Id: " + cropId);
		Log.d("FIBR", "Intent Crop Name: " + cropName);
		Log.d("FIBR", "Intent Other Crop: " + otherCrop);
		Log.d("FIBR", "Intent Location: " + location);
		Log.d("FIBR", "Intent Image: " + image);
		Log.d("FIBR", "Intent Image Old: " + imageOld);
		Log.d("FIBR", "Intent Voter's Id: " + voterId);
		Log.d("FIBR", "Intent Voter's Image: " + voterImage);
		Log.d("FIBR", "Intent Voter's Image Old: " + voterImageOld);
		Log.d("FIBR", "--------------------------------------------------");

		titleTxt = (TextView) rootView.findViewById(R.id.title);
		languageText = (Spinner) rootView.findViewById(R.id.name);
		previousTxt = (TextView) rootView.findViewById(R.id.previous_txt);
		continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);
		previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);
		continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);

		// Both buttons get this listener, so onClick handles the clicks wired here.
		previousLayout.setOnClickListener(this);
		continueLayout.setOnClickListener(this);

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity()
				, android.R.layout.simple_spinner_item, getLanguages());

		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		languageText.setAdapter(dataAdapter);

		// Each selection replaces the language taken from the arguments, so both navigation
		// broadcasts carry the spinner's current choice.
		languageText.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				language = (String) parent.getItemAtPosition(position);
				Log.d("Selected",language);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		titleTxt.setTypeface(tf);
		continueTxt.setTypeface(tf, Typeface.BOLD);

		// When the screen is opened from the preview, there is no previous step to return to, and
		// moveToNextScreen sends page 11 instead of 4.
		if(getArguments().getBoolean("from_preview"))
			previousLayout.setVisibility(View.GONE);
		else
			previousLayout.setVisibility(View.VISIBLE);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		showKeyboard();
		
		// to show soft keyboard by default
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Only senders holding the C2D_MESSAGE permission can deliver the dismiss broadcast to
		// this receiver.
		getActivity().registerReceiver(notificationPopUpDismissBroadcastReceiver, new IntentFilter("org.altaria.fibr.NOTIFICATION_POP_UP_DISMISS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
	}
	
	@Override
	public void onPause() {
		hideKeyboard();
		
		// Must stay paired with the registration in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(notificationPopUpDismissBroadcastReceiver);

		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.previous_layout:
			moveToPreviousScreen();
			break;
		case R.id.continue_layout:
			// With no language, the keyboard is hidden before the popup is shown; when the popup
			// is dismissed, its broadcast reaches the receiver, which shows the keyboard again.
			if(language.isEmpty()) {
				hideKeyboard();
				StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.enter_name), true);
			}
			else
				moveToNextScreen();
			break;
		default:
			break;
		}
	}

	/*
	 * Method to show soft keyboard by default
	 * 
	 * @param - NONE
	 * 
	 * @return - NONE
	 */
	public void showKeyboard() {
		// Called from onResume and from the dismiss receiver, so the keyboard reappears whenever
		// the screen regains attention.
		inputMethodManager.showSoftInput(languageText, InputMethodManager.SHOW_FORCED);
		languageText.requestFocus();
	}
	
	/*
	 * Method to hide soft keyboard
	 * 
	 * @param - NONE
	 * 
	 * @return - NONE
	 */
	public void hideKeyboard() {
		// Nothing is done when no view in the window has focus, because no window token is
		// available to hide from.
		View view = getActivity().getCurrentFocus();
		if(view != null)
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
    /*
     * Method to get sorted list of language names loaded from local database
     *
     * @param - NONE
     *
     * @return - list of language names
     */
    public ArrayList<String> getLanguages() {

        ArrayList<String> values;

        db.open();

        values = new ArrayList<String>();

        // Only the names are taken; sorting makes the order independent of HashMap iteration
        // order.
        values.addAll(languages.keySet());

        Collections.sort(values);

        // After sorting, a blank name sorts first and is dropped. Both checks need enough entries:
        // get(0) needs one, and get(2) needs three remaining after the first removal, otherwise
        // IndexOutOfBoundsException is thrown. Example: ["", "A", "B", "C"] becomes ["A", "B",
        // "C"], and then "C" is tested for "??".
        if (values.get(0).trim().equals("")) {
            values.remove(0);
        }

        if (values.get(2).trim().contains("??")) {
            values.remove(2);
        }

        db.close();

        return values;
    }

	/*
	 * Method to move to previous screen
	 * 
	 * @param - NONE
	 * 
	 * @return - NONE
	 */
	public void moveToPreviousScreen() {
		hideKeyboard();

		// setPackage limits delivery to receivers inside this app; page 2 is the step before this
		// one.
		Intent loadFragment = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
		loadFragment.setPackage(getActivity().getPackageName());
		loadFragment.putExtra("page", 2);
		loadFragment.putExtra("is_update", isUpdate);
		loadFragment.putExtra("local_farmer_id", localFarmerId);
		loadFragment.putExtra("server_farmer_id", serverFarmerId);
		loadFragment.putExtra("name", name);
		loadFragment.putExtra("language", language);
		loadFragment.putExtra("age", age);
		loadFragment.putExtra("year_of_birth", yearOfBirth);
		loadFragment.putExtra("phone", phone);
		loadFragment.putExtra("gender", gender);
		loadFragment.putExtra("location", location);
		loadFragment.putExtra("crop_id", cropId);
		loadFragment.putExtra("crop_name", cropName);
		loadFragment.putExtra("other_crop", otherCrop);
		loadFragment.putExtra("image", image);
		loadFragment.putExtra("image_old", imageOld);
		loadFragment.putExtra("voter_id", voterId);
		loadFragment.putExtra("voter_image", voterImage);
		loadFragment.putExtra("voter_image_old", voterImageOld);

		// Ends this fragment's part; the broadcast's receivers decide what screen appears.
		getActivity().sendBroadcast(loadFragment);
	}

	/*
	 * Method to move to next screen
	 * 
	 * @param - NONE
	 * 
	 * @return - NONE
	 */
	public void moveToNextScreen() {
		hideKeyboard();

		Intent loadFragment = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
		loadFragment.setPackage(getActivity().getPackageName());
		// Page 11 returns to the preview when this screen was opened from there; otherwise the
		// flow goes on to page 4.
		if(getArguments().getBoolean("from_preview"))
			loadFragment.putExtra("page", 11);
		else
			loadFragment.putExtra("page", 4);
		loadFragment.putExtra("is_update", isUpdate);
		loadFragment.putExtra("local_farmer_id", localFarmerId);
		loadFragment.putExtra("server_farmer_id", serverFarmerId);
		loadFragment.putExtra("name", name);
		loadFragment.putExtra("language", language);
		loadFragment.putExtra("age", age);
		loadFragment.putExtra("year_of_birth", yearOfBirth);
		loadFragment.putExtra("phone", phone);
		loadFragment.putExtra("gender", gender);
		loadFragment.putExtra("crop_id", cropId);
		loadFragment.putExtra("crop_name", cropName);
		loadFragment.putExtra("other_crop", otherCrop);
		loadFragment.putExtra("location", location);
		loadFragment.putExtra("image", image);
		loadFragment.putExtra("image_old", imageOld);
		loadFragment.putExtra("voter_id", voterId);
		loadFragment.putExtra("voter_image", voterImage);
		loadFragment.putExtra("voter_image_old", voterImageOld);

		getActivity().sendBroadcast(loadFragment);
	}
	
	/************************************************ Broadcast Receivers Start ***********************************************/
	
	/*
	 * Broadcast receiver to show soft keyboard while dismissing notification pop
	 * up
	 */
	private class NotificationPopUpDismissBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Runs on the main thread when the notification popup is dismissed, so the keyboard can be
		 * shown directly.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			showKeyboard();
		}
	}
}

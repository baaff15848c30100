/*
 * Previews a location before it is saved: the stored name comes from the database, and the
 * latitude and longitude come from the fragment arguments. onCreate installs the crash handler and
 * reports one analytics screen view. onCreateView reads the arguments, loads the Location by id,
 * fills the value labels and wires both buttons to onClick. onClick relies on the fields set in
 * onCreateView (locationId, latitude, longitude, db, location). Each button sends a broadcast,
 * limited to this app's package, that carries a "page" number; Save first writes the coordinates
 * to the database.
 */
package org.altaria.fibr.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import info.hoang8f.widget.FButton;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Location;
import org.altaria.fibr.utility.GlobalExceptionHandler;

public class FragmentAddLocationC extends Fragment implements OnClickListener {
	/* Root View */
	View rootView;

	/* Labels */
	TextView nameLabel, regionLabel, latitudeLabel, longitudeLabel;

	/* Values */
	TextView nameValue, regionValue, latitudeValue, longitudeValue;

	/* Buttons */
	FButton modify, save;

	/* Auxiliary Variables */
	InputMethodManager inputMethodManager;
	Typeface tf;
	ProgressDialog progressDialog;
	ApplicationController application;
	Database db;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	Location location;
	// Added for Google Analytics
	Tracker mTracker;

	int locationId;
	String latitude;
	String longitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Installs the handler only when a different one is current, so recreating this fragment
		// does not stack new handlers on top of the existing one.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
		}

		// A retained instance keeps its fields across configuration changes and skips onCreate
		// when it is reattached, so the screen view below is sent once per instance, while
		// onCreateView still runs again.
		setRetainInstance(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();

		// start google analytics.
		ApplicationController application = (ApplicationController) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		String phoneNumber = prefs.getString("pc_phone", "");
		String pcName = prefs.getString("pc_name", "");
		// Missing preferences fall back to empty strings. Stored values "X" and "123" give the
		// user id "X - 123".
		mTracker.set("&uid", pcName + " - " + phoneNumber);

		String screenName = "Farmer Edit - Details Preview";
		Log.d("FIBR", "Screen Name: " + screenName);

		// Set screen name.
		mTracker.setScreenName(screenName);

		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// end google analytics
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_add_location_c, container, false);

		/* Hook up fragment to the action bar context. */
		setHasOptionsMenu(true);

		/* Auxiliary Variables */
		tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		application = (ApplicationController) getActivity().getApplication();
		progressDialog = new ProgressDialog(getActivity());
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();
		db = new Database(getActivity());

		/* Intent Variables */
		locationId = getArguments().getInt("location_id");
		latitude = getArguments().getString("latitude");
		longitude = getArguments().getString("longitude");

		Log.d("FIBR",
				"Intent Location Id: " + locationId);
		Log.d("FIBR",
				"Intent Latitude: " + latitude);
		Log.d("FIBR",
				"Intent Longitude: " + longitude);

		Log.d("FIBR",
				"--------------------------------------------------");

		/* Labels */
		nameLabel = (TextView) rootView.findViewById(R.id.name);
		regionLabel = (TextView) rootView.findViewById(R.id.region);
		latitudeLabel = (TextView) rootView.findViewById(R.id.latitude);
		longitudeLabel = (TextView) rootView.findViewById(R.id.longitude);

		/* Values */
		nameValue = (TextView) rootView.findViewById(R.id.name_value);
		regionValue = (TextView) rootView.findViewById(R.id.region_value);
		latitudeValue = (TextView) rootView.findViewById(R.id.latitude_value);
		longitudeValue = (TextView) rootView.findViewById(R.id.longitude_value);

		/* Buttons */
		modify = (FButton) rootView.findViewById(R.id.modify);
		save = (FButton) rootView.findViewById(R.id.save);

		modify.setButtonColor(getResources().getColor(R.color.button_blue));
		modify.setShadowColor(getResources().getColor(R.color.button_blue_));
		save.setButtonColor(getResources().getColor(R.color.button_blue));
		save.setShadowColor(getResources().getColor(R.color.button_blue_));

		// open() returns the database, so the lookup chains on it. The Location read here is kept
		// and reused by Save for its name.
		location = db.open().getLocation(locationId);
		db.close();

		nameValue.setText(location.getName());
		// The region is always blank; it is never read from the Location.
		regionValue.setText("");
		latitudeValue.setText(latitude);
		longitudeValue.setText(longitude);

		// Bold
		nameLabel.setTypeface(tf, Typeface.BOLD);
		nameValue.setTypeface(tf);
		regionLabel.setTypeface(tf, Typeface.BOLD);
		regionValue.setTypeface(tf);
		latitudeLabel.setTypeface(tf, Typeface.BOLD);
		latitudeValue.setTypeface(tf);
		longitudeLabel.setTypeface(tf, Typeface.BOLD);
		longitudeValue.setTypeface(tf);
		modify.setTypeface(tf);
		save.setTypeface(tf);

		modify.setOnClickListener(this);
		save.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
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
	public void onClick(View v) {
		// Both buttons share one action string. setPackage keeps the broadcast from reaching
		// receivers outside this app.
		Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
		intent.setPackage(getActivity().getPackageName());

		switch (v.getId()) {
			case R.id.modify:
				// Sends the same id and coordinates back with page 1, so that screen can be
				// rebuilt with the values shown here.
				intent.putExtra("page", 1);
				intent.putExtra("location_id", locationId);
				intent.putExtra("latitude", latitude);
				intent.putExtra("longitude", longitude);
				getActivity().sendBroadcast(intent);

				break;
			case R.id.save:
				// The database was closed after loading in onCreateView, so it has to be reopened
				// before the update.
				db.open();
				// Keeps the name loaded at view creation and replaces only the coordinates with
				// the argument strings.
				db.updateLocation(locationId, location.getName(), latitude, longitude, 0);
				db.close();

				// Page 4 is sent with no location extras.
				intent.putExtra("page", 4);
				getActivity().sendBroadcast(intent);

				break;

		}
	}
}

/*
 * Second step of the add-location flow: the user captures the device's current coordinates and
 * then moves on to page 3. It checks for Google Play services and builds a GoogleApiClient, which
 * connects in onStart and disconnects in onStop. Location updates start from onConnected or
 * onResume and stop in onPause, and onLocationChanged stores each fix. The pick button reads the
 * fused provider's last known location into the latitude and longitude strings and displays them.
 * Continue forwards those strings, with the location id from the arguments, in a
 * LOAD_FRAGMENT_BROADCAST. If the user declines the location-settings resolution, a dialog offers
 * to run the settings check again.
 */
package org.altaria.fibr.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import info.hoang8f.widget.FButton;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentAddLocationB extends Fragment implements View.OnClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{

	View rootView;
	Typeface tf;
	Tracker mTracker;
	ProgressDialog progressDialog;
	InputMethodManager inputMethodManager;
	ApplicationController application;

	SharedPreferences prefs;
	SharedPreferences.Editor edit;

	NotificationPopUpDismissBroadcastReceiver notificationPopUpDismissBroadcastReceiver;

	/**
	 * Id taken from the arguments and forwarded unchanged to the next page.
	 */
	int locationId;
	/**
	 * Coordinates kept as strings: they come from the arguments and are replaced when a fix is
	 * picked, and an empty string means no value yet.
	 */
	String latitude, longitude;

	TextView titleTxt;
	EditText latitudeTxt, longitudeTxt;
	TextView continueTxt;
	FButton pickCoordinate;
	RelativeLayout continueBtn, continueLayout;

	/**
	 * Google API for location services
	 */
	private Location mLastLocation;
	/**
	 * Stays null when Play services are unavailable, which is why every lifecycle method checks it
	 * before use.
	 */
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;

	/**
	 * Request code that links the settings-resolution dialog to onActivityResult.
	 */
	final int REQUEST_CHECK_SETTINGS = 1;

	// Location update intervals
	private static int UPDATE_INTERVAL;
	private static int FASTEST_INTERVAL;
	private static int DISPLACEMENT;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		// Installs the app's crash handler only when the current default is not already one.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
		}

		// Keeps this instance across configuration changes, so picked coordinates survive a
		// rotation.
		setRetainInstance(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();

		// Obtain the shared Tracker instance.
		ApplicationController application = (ApplicationController) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));

		Log.d("FIBR", "Screen Name: " + "Farmer Edit - Full Name");
		mTracker.setScreenName("Farmer Edit - Full Name");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		rootView = inflater.inflate(R.layout.fragment_add_location_b, container, false);
		setHasOptionsMenu(true);

		tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		application = (ApplicationController) getActivity().getApplication();
		progressDialog = new ProgressDialog(getActivity());
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();
		notificationPopUpDismissBroadcastReceiver = new NotificationPopUpDismissBroadcastReceiver();

		// A missing location_id key reads as 0. The latitude and longitude arguments must be
		// non-null, because this method and onClick call isEmpty on them.
		locationId = getArguments().getInt("location_id");
		latitude = getArguments().getString("latitude");
		longitude = getArguments().getString("longitude");

		Log.d("FIBR", "Intent Location Id: " + locationId);
		Log.d("FIBR", "Intent Latitude: " + latitude);
		Log.d("FIBR", "Intent Longitude: " + longitude);
		Log.d("FIBR", "--------------------------------------------------");

		titleTxt = (TextView) rootView.findViewById(R.id.title);
		latitudeTxt = (EditText) rootView.findViewById(R.id.latitude_txt);
		longitudeTxt = (EditText) rootView.findViewById(R.id.longitude_txt);
		continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);
		pickCoordinate = (FButton) rootView.findViewById(R.id.pick_coordinate);
		continueBtn = (RelativeLayout) rootView.findViewById(R.id.continue_btn);
		continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);

		pickCoordinate.setButtonColor(getResources().getColor(R.color.button_blue));
		pickCoordinate.setShadowColor(getResources().getColor(R.color.button_blue_));

		pickCoordinate.setOnClickListener(this);
		continueBtn.setOnClickListener(this);
		continueLayout.setOnClickListener(this);

		// Shows coordinates already carried in the arguments, but only when both are non-empty.
		if (!latitude.isEmpty() && !longitude.isEmpty()) // if we already have
															// value then
															// display it
		{
			displayLocation();
		}

		titleTxt.setTypeface(tf);
		pickCoordinate.setTypeface(tf, Typeface.BOLD);
		continueTxt.setTypeface(tf, Typeface.BOLD);

		// Check play services
		if (checkPlayServices())
		{
			// Building the googlw api client
			buildGoogleApiClient();

			// Creating the location request
			createLocationRequest();
		}

		return rootView;

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Google api callback methods
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		Log.d("FIBR", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
	}

	@Override
	public void onConnected(Bundle arg0)
	{
		// Updates start as soon as the connection exists; onResume also starts them when it runs
		// after the connection is up.
		if (mGoogleApiClient.isConnected())
		{
			startLocationUpdates();
		}
	}

	@Override
	public void onConnectionSuspended(int arg0)
	{
		// Reconnects after a suspension, and the next onConnected restarts the updates.
		mGoogleApiClient.connect();
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Assign the new location
		mLastLocation = location;

		Log.d("FIBR", "Location changed!");
		Log.d("FIBR", "Location: " + mLastLocation.getLatitude() + "," + mLastLocation.getLongitude());
	}

	/**
	 * Creating google api client object
	 * */
	protected synchronized void buildGoogleApiClient()
	{
		// Registers this fragment for connection callbacks; the connect call itself happens later,
		// in onStart.
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the settings-resolution request is handled. Any result other than RESULT_OK,
		// including a cancel, shows the GPS dialog, so declining keeps offering the settings
		// check.
		switch (requestCode)
		{
			case REQUEST_CHECK_SETTINGS:
				switch (resultCode)
				{
					case Activity.RESULT_OK:
						break;
					default: // location settings were not enabled
						showGPSRecommendedDialog();
						break;
				}
				break;
		}
	}

	/**
	 * Creating location request object
	 * */
	protected void createLocationRequest()
	{
		// Builds a high-accuracy request from the class-level interval and displacement fields.
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(UPDATE_INTERVAL);
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
	}

	/**
	 * Method to verify google play services on the device
	 * */
	private boolean checkPlayServices()
	{
		// Returns true only when Play services report SUCCESS. A recoverable error shows the
		// platform's error dialog, while any other error shows a toast and asks the host for page
		// 0; both cases return false.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.device_not_support), Toast.LENGTH_LONG).show();

				Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
				intent.setPackage(getActivity().getPackageName());
				intent.putExtra("page", 0);
				getActivity().sendBroadcast(intent);
			}
			return false;
		}
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Keeps the soft keyboard visible and resizes the layout around it while this page is
		// showing.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Accepts pop-up dismiss broadcasts only from senders holding the C2D_MESSAGE permission;
		// this registration is paired with the unregister in onPause.
		getActivity().registerReceiver(notificationPopUpDismissBroadcastReceiver,
				new IntentFilter("org.altaria.fibr.NOTIFICATION_POP_UP_DISMISS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);

		// Checked again on every resume, so the error dialog or redirect can appear again; the
		// return value is not used, and the client is built only in onCreateView.
		checkPlayServices();

		// Resuming the periodic location updates
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
		{
			startLocationUpdates();
		}

	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Connecting here pairs with the disconnect in onStop.
		if (mGoogleApiClient != null)
		{
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
		{
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onPause()
	{
		// Unregisters to pair with onResume. Stopping updates is guarded by isConnected in the
		// same way as starting them.
		getActivity().unregisterReceiver(notificationPopUpDismissBroadcastReceiver);
		super.onPause();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
		{
			stopLocationUpdates();
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		if (id == R.id.continue_btn || id == R.id.continue_layout)
		{
			// Proceeds unless both strings are empty; a picked fix always sets both at once.
			if (latitude.isEmpty() && longitude.isEmpty())
			{
				StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.please_pick_coordinate),
						true);
			}
			else
			{
				Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
				intent.setPackage(getActivity().getPackageName());
				// Asks the host, limited to this app's package, to load page 3 with the id and the
				// coordinates.
				intent.putExtra("page", 3);
				intent.putExtra("location_id", locationId);
				intent.putExtra("latitude", latitude);
				intent.putExtra("longitude", longitude);
				getActivity().sendBroadcast(intent);

			}
		}
		else if (id == R.id.pick_coordinate)
		{
			// Get location coordinates
			mLastLocation = (mGoogleApiClient != null && mGoogleApiClient.isConnected()) ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;

			if (mLastLocation != null)
			{
				Log.d("CABI-PRISE", "LatLng: " + mLastLocation.getLatitude() + "," + mLastLocation.getLongitude());
				// Concatenation turns each double into a decimal string, for example 1.5 becomes
				// "1.5", so the emptiness check below always passes once a fix exists.
				latitude = mLastLocation.getLatitude() + "";
				longitude = mLastLocation.getLongitude() + "";

				if (!latitude.isEmpty() && !longitude.isEmpty())
				{
					displayLocation();
				}
			}
			else
			{
				StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.couldnt_get_location),
						true);
			}

		}
	}

	/**
	 * Call this method to open gps manager setting (giving option to user to
	 * enable or disable it)
	 **/
	public void callLocationsCheckDialog()
	{
		// Uses its own short-lived client, not the fragment's main one, and disconnects it as soon
		// as the settings result arrives.
		final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

		googleApiClient.connect();

		LocationRequest locationRequest = new LocationRequest();
		// The settings check is asked to satisfy a high-accuracy request with a 300 ms fastest
		// interval.
		locationRequest.setFastestInterval(300);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		// setAlwaysShow(true) asks for the resolution dialog to be shown whenever settings need
		// changing.
		builder.setAlwaysShow(true);

		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
		result.setResultCallback(new ResultCallback<LocationSettingsResult>()
		{

			@Override
			public void onResult(LocationSettingsResult result)
			{
				googleApiClient.disconnect();
				final Status status = result.getStatus();
				final LocationSettingsStates state = result.getLocationSettingsStates();
				// Only RESOLUTION_REQUIRED acts, by showing the system dialog whose answer comes
				// back under REQUEST_CHECK_SETTINGS; SUCCESS and SETTINGS_CHANGE_UNAVAILABLE do
				// nothing here.
				switch (status.getStatusCode())
				{
					case LocationSettingsStatusCodes.SUCCESS:
						break;
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						try
						{
							// Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
							status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
						}
						catch (IntentSender.SendIntentException e)
						{
						}
						break;
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
						break;
				}
			}
		});
	}

	/**
	 * Method to display the location on UI
	 * */
	public void displayLocation()
	{
		// Builds labels such as "Lat: 1.5" and styles only the prefix black and bold; indexOf
		// finds the prefix at 0 because each label starts with it.
		String latLabel = "Lat: " + latitude;
		String longLabel = "Long: " + longitude;

		SpannableStringBuilder sslLatLabel = new SpannableStringBuilder(latLabel);
		SpannableStringBuilder sslLongLabel = new SpannableStringBuilder(longLabel);

		sslLatLabel.setSpan(new ForegroundColorSpan(Color.BLACK), latLabel.indexOf("Lat:"), latLabel.indexOf("Lat:") + "Lat:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sslLongLabel
				.setSpan(new ForegroundColorSpan(Color.BLACK), longLabel.indexOf("Long:"), longLabel.indexOf("Long:") + "Long:".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		sslLatLabel.setSpan(new StyleSpan(Typeface.BOLD), latLabel.indexOf("Lat:"), latLabel.indexOf("Lat:") + "Lat:".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		sslLongLabel.setSpan(new StyleSpan(Typeface.BOLD), longLabel.indexOf("Long:"), longLabel.indexOf("Long:") + "Long:".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		// Only writes the display text. The latitude and longitude fields remain the values that
		// continue sends, not what is shown here.
		latitudeTxt.setText(sslLatLabel);
		longitudeTxt.setText(sslLongLabel);
	}

	/**
	 * Method to show location gps not enabled pop up dialog
	 * */
	public void showGPSRecommendedDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
		alertDialogBuilder.setTitle(getResources().getString(R.string.gps_required));
		alertDialogBuilder.setMessage(getResources().getText(R.string.gps_required_msg));
		// Not cancelable, so the only way out is the Enable button, which runs the settings check
		// again.
		alertDialogBuilder.setCancelable(false);

		// set positive button: Enable start
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.enable), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				callLocationsCheckDialog();
				dialog.dismiss();
			}
		});

		alertDialogBuilder.show();
	}

	/**
	 * Starting the location updates
	 * */
	protected void startLocationUpdates()
	{
		// Needs a connected client and a built request; both callers check isConnected, and a
		// client exists only when createLocationRequest ran as well.
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

	}

	/**
	 * Stopping location updates
	 */
	protected void stopLocationUpdates()
	{
		// Stops the updates registered by startLocationUpdates for this listener.
		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
	}

	/**
	 * Notification pop-up dismiss broadcast
	 */
	private class NotificationPopUpDismissBroadcastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

}

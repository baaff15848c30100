/*
 * Shows one step of a farmer registration flow where the user picks a crop from radio buttons
 * built from the database crop list. onCreateView copies the registration values from the fragment
 * arguments into fields. initViews then loads the crops, splits them across two RadioGroups and
 * pre-checks the one matching the incoming crop. The two change listeners keep one selection
 * across both groups and map the checked button back to its crop to update cropId, cropName and
 * otherCrop. Continue checks the choice, may ask for free text, and then a package-limited
 * broadcast carrying every field asks a receiver to load the next or previous page.
 */
package org.altaria.fibr.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Crop;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Serves as the click listener for both navigation layouts, and onClick tells them apart by view
 * id.
 */
public class FragmentRegistrationE extends Fragment implements OnClickListener{

	InputMethodManager inputMethodManager;
	View rootView;
	Typeface tf;
	
	Tracker mTracker;
	SharedPreferences prefs;
	Editor edit;
	
	TextView titleTxt;
	TextView previousTxt, continueTxt;
	RadioGroup radioGroupLeft, radioGroupRight;
	RelativeLayout previousLayout, continueLayout;
	
	/**
	 * These registration values arrive through the arguments and go out in both broadcasts. Only
	 * the crop fields below are changed by this screen.
	 */
	boolean isUpdate;
	int localFarmerId;
	int serverFarmerId;
	String name;
	String language;
	int age;
	String yearOfBirth;
	String phone;
	int gender;
	/**
	 * Starts as the argument value and is then overwritten by the listeners. onClick treats 0 as
	 * no choice, and 999999999 sends Continue to the free-text dialog instead of straight on.
	 */
	int cropId;
	String cropName;
	String otherCrop;
	String location;
	String image;
	String imageOld;
	String voterId;
	String voterImage;
	String voterImageOld;
	
	/**
	 * The listeners look up a crop by its position in this list, so the order must match the order
	 * initViews used to lay out the buttons.
	 */
	ArrayList<Crop> crops;
	Database db;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// After the super call, a GlobalExceptionHandler becomes the default uncaught handler only
		// if the current default is not one already, so repeated creation does not replace it with
		// a new instance each time.
		super.onCreate(savedInstanceState);
		
		//Set Custom Uncaught Exception Handler
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
	        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
		
		// With the instance retained, the fields survive configuration changes, but onCreateView
		// still reloads them all from the arguments every time the view is rebuilt.
		setRetainInstance(true);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();

		// The analytics user id joins the stored name and phone preferences, and each falls back
		// to an empty string when unset.
		mTracker = ((ApplicationController) getActivity().getApplication()).getDefaultTracker();
		//Set User Identifier
		mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));		
		Log.d("FIBR", "Screen Name: " + "Farmer Registration - Phone Number");
		// Set screen name.
		mTracker.setScreenName("Farmer Registration - Phone Number");
		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		rootView = inflater.inflate(R.layout.fragment_farmer_registration_e, container, false);
		
		setHasOptionsMenu(true);
		
		tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
		
	    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
	    
		application = (ApplicationController) getActivity().getApplication();
		
		progressDialog = new ProgressDialog(getActivity());
		
		db = new Database(getActivity());
		
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		
		crops = new ArrayList<Crop>();
		
		// getArguments must be non-null here, and missing int keys read as 0. So an absent crop_id
		// leaves the screen in the "nothing selected" state that onClick rejects.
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
		Log.d("FIBR", "Intent Language: " + language);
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
		
		// Must run last, because it uses tf, db and crops, which are set above.
		initViews();
		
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
		switch (v.getId()) {
		case R.id.continue_layout:
			// This rejects a missing selection, either no id or a blank name. cropName must not be
			// null here.
			if(cropId == 0 || cropName.trim().isEmpty()){
				StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.select_crop), true);
			}
			else if(cropId == 999999999){
				// The free-text dialog moves on to the next screen itself once it gets non-empty
				// input.
				showOtherCropDialog();
			}
			else{
				moveToNextScreen();
			}
			break;
			
		case R.id.previous_layout:
			moveToPreviousScreen();
			break;
		}
	}
	
	public void initViews(){
		titleTxt = (TextView) rootView.findViewById(R.id.title);
		radioGroupLeft = (RadioGroup) rootView.findViewById(R.id.radioGroup1);
		radioGroupRight = (RadioGroup) rootView.findViewById(R.id.radioGroup2);
		previousTxt = (TextView) rootView.findViewById(R.id.previous_txt);
		continueTxt = (TextView) rootView.findViewById(R.id.continue_txt);
		previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous_layout);
		continueLayout = (RelativeLayout) rootView.findViewById(R.id.continue_layout);

		// Clearing happens before the listeners are attached, so no handler runs for this reset.
		radioGroupLeft.clearCheck();
		radioGroupRight.clearCheck();
		radioGroupLeft.setOnCheckedChangeListener(listener1);
		radioGroupRight.setOnCheckedChangeListener(listener2);
		
		titleTxt.setTypeface(tf);
		previousTxt.setTypeface(tf, Typeface.BOLD);
		continueTxt.setTypeface(tf, Typeface.BOLD);
		
		previousLayout.setOnClickListener(this);
		continueLayout.setOnClickListener(this);
		
		//Hide Previous Button If From Preview Screen
		if(getArguments().getBoolean("from_preview"))
			previousLayout.setVisibility(View.GONE);
		else
			previousLayout.setVisibility(View.VISIBLE);
		
		// The database is opened only for the crop query and closed right after it.
		db.open();
		crops = db.getCrops();
		db.close();
		
		// Any buttons defined in the layout are dropped, so each group holds only database crops.
		// The index arithmetic in the listeners depends on this.
		radioGroupLeft.removeAllViews();
		radioGroupRight.removeAllViews();
		
		// Crops alternate between the left and right columns
		int cropsCount = 0;
		// These count the buttons placed in each column, so every new button goes at the end of
		// its group.
		int indexLeft = 0;
		int indexRight = 0;
		for(Crop crop : crops){
			RadioButton radioButton = (RadioButton) getActivity().getLayoutInflater().inflate(R.layout.fragment_farmer_registration_e_radio_item, null);
			radioButton.setText(crop.getName());

			cropsCount++;
			
			// With 5 crops, the odd counts 1, 3 and 5 put list positions 0, 2 and 4 on the left,
			// and positions 1 and 3 go on the right.
			if(cropsCount%2 != 0){
				radioGroupLeft.addView(radioButton, indexLeft);
				indexLeft = indexLeft + 1;
			}
			else{
				radioGroupRight.addView(radioButton, indexRight);
				indexRight = indexRight + 1;
			}
			
			// The button is checked after it joins its group, so the group's listener fires and
			// sets cropId and cropName from the list. A match on either the id or the name
			// (ignoring case) is enough.
			if(crop.getCropId() == cropId || crop.getName().equalsIgnoreCase(cropName))
				radioButton.setChecked(true);
		}
	}
	
	/**
	 * Listener for the left column. When a button is picked, it clears the right column and
	 * records the crop.
	 */
	private OnCheckedChangeListener listener1 = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// clearCheck reports -1, which is ignored so that clearing never changes the stored
			// crop.
			if (checkedId != -1) {
				// The other group's listener is detached while it is cleared and then reattached,
				// so its own callback does not run for this reset but still handles later taps.
				radioGroupRight.setOnCheckedChangeListener(null);
				radioGroupRight.clearCheck();
				radioGroupRight.setOnCheckedChangeListener(listener2);

				int selectedRadioButtonId = radioGroupLeft.getCheckedRadioButtonId();
				View radioButton = radioGroupLeft.findViewById(selectedRadioButtonId);
				int index = radioGroupLeft.indexOfChild(radioButton);
				// Left column holds the even positions of the crop list
				int realIndex = index*2;
				Log.d("FIBR", "Selected Index: " + realIndex);

				// For example, the third button on the left has index 2, which gives realIndex 4,
				// the fifth crop in the list.
				Crop crop = crops.get(realIndex);
				cropId = crop.getCropId();
				cropName = crop.getName();

				// otherCrop is emptied for any crop except the free-text one, so old typed text is
				// not forwarded.
				if(cropId != 999999999)
					otherCrop = "";

				Log.d("FIBR", "Crop Selected: " + cropName);
			}

		}
	};

	/**
	 * This mirrors listener1 for the right column and clears the left column instead.
	 */
	private OnCheckedChangeListener listener2 = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId != -1) {
				radioGroupLeft.setOnCheckedChangeListener(null);
				radioGroupLeft.clearCheck();
				radioGroupLeft.setOnCheckedChangeListener(listener1);

				int selectedRadioButtonId = radioGroupRight.getCheckedRadioButtonId();
				View radioButton = radioGroupRight.findViewById(selectedRadioButtonId);
				int index = radioGroupRight.indexOfChild(radioButton);
				// Right column holds the odd positions of the crop list
				int realIndex = index*2 + 1;
				Log.d("FIBR", "Selected Index: " + realIndex);

				// For example, the second button on the right has index 1, which gives realIndex
				// 3, the fourth crop.
				Crop crop = crops.get(realIndex);
				cropId = crop.getCropId();
				cropName = crop.getName();

				if(cropId != 999999999)
					otherCrop = "";

				Log.d("FIBR", "Crop Selected: " + cropName);
			}

		}
	};

	/**
	 * This builds a full-screen dialog at the bottom that asks for the crop name as text. Its
	 * continue button is the only path from this dialog to the next screen.
	 */
	public void showOtherCropDialog(){
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_other_crop, null);

		TextView title = (TextView) view.findViewById(R.id.title);
		final EditText crop = (EditText) view.findViewById(R.id.crop);			
		FButton continueButton = (FButton) view.findViewById(R.id.continue_btn);

		continueButton.setButtonColor(getResources().getColor(R.color.button_blue));
		continueButton.setShadowColor(getResources().getColor(R.color.button_blue_));

		// The field is pre-filled with any earlier text, and the cursor goes at its end. This
		// needs otherCrop to be non-null.
		crop.setText(otherCrop);
		crop.setSelection(otherCrop.length());

		title.setTypeface(tf);
		crop.setTypeface(tf);

		final Dialog dialog = new Dialog(getActivity() ,R.style.MaterialSearch);
		dialog.setContentView(view);
		dialog.setCancelable(true);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog.getWindow().setGravity(Gravity.BOTTOM);  
		dialog.show();

		continueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed text is stored before the check, so input made only of spaces counts
				// as empty.
				otherCrop = crop.getText().toString().trim();

				if(otherCrop.isEmpty()){
					StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.enter_crop), true);
				}
				else{
					// Keyboard, navigation, then dismissal: the dialog closes only after the
					// broadcast has been sent.
					hideKeyboard();
					moveToNextScreen();
					dialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * If no view in the activity has focus, this does nothing.
	 */
	public void hideKeyboard(){
		View view = getActivity().getCurrentFocus();
		if (view != null) {
	        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}		
	}
	
	public void moveToPreviousScreen(){
		// All navigation goes through this broadcast action. setPackage limits delivery to
		// receivers inside this app.
		Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
		intent.setPackage(getActivity().getPackageName());
		// The page number tells the receiver which screen to load.
		intent.putExtra("page", 5);
		intent.putExtra("is_update", isUpdate);
		intent.putExtra("local_farmer_id", localFarmerId);
		intent.putExtra("server_farmer_id", serverFarmerId);
		intent.putExtra("name", name);
		intent.putExtra("language", language);
		intent.putExtra("age", age);
		intent.putExtra("year_of_birth", yearOfBirth);
		intent.putExtra("phone", phone);
		intent.putExtra("gender", gender);
		intent.putExtra("location", location);
		intent.putExtra("crop_id", cropId);
		intent.putExtra("crop_name", cropName);
		intent.putExtra("other_crop", otherCrop);
		intent.putExtra("image", image);
		intent.putExtra("image_old", imageOld);
		intent.putExtra("voter_id", voterId);
		intent.putExtra("voter_image", voterImage);
		intent.putExtra("voter_image_old", voterImageOld);
		getActivity().sendBroadcast(intent);
	}
	
	public void moveToNextScreen(){
		Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
		intent.setPackage(getActivity().getPackageName());
		
		// When the screen was opened from the preview, Continue goes to page 11 rather than the
		// usual page 7.
		if(getArguments().getBoolean("from_preview"))
			intent.putExtra("page", 11);
		else
			intent.putExtra("page", 7);
		
		intent.putExtra("is_update", isUpdate);
		intent.putExtra("local_farmer_id", localFarmerId);
		intent.putExtra("server_farmer_id", serverFarmerId);
		intent.putExtra("name", name);
		intent.putExtra("language", language);
		intent.putExtra("age", age);
		intent.putExtra("year_of_birth", yearOfBirth);
		intent.putExtra("phone", phone);
		intent.putExtra("gender", gender);
		intent.putExtra("crop_id", cropId);
		intent.putExtra("crop_name", cropName);
		intent.putExtra("other_crop", otherCrop);
		intent.putExtra("location", location);
		intent.putExtra("image", image);
		intent.putExtra("image_old", imageOld);
		intent.putExtra("voter_id", voterId);
		intent.putExtra("voter_image", voterImage);
		intent.putExtra("voter_image_old", voterImageOld);
		getActivity().sendBroadcast(intent);
	}
	
	/**
	 * These are assigned in onCreateView.
	 */
	ApplicationController application;
	ProgressDialog progressDialog;
	Vibrator vibrator;
	
}

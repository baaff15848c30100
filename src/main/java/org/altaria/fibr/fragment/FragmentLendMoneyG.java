/*
 * Lets the user pick inputs (products) for a loan from a database list, filtered by category and
 * by search text, with earlier picks restored from the JSON "products" argument. onCreateView
 * reads the loan fields from the arguments and calls setData. Every outgoing
 * LOAD_FRAGMENT_BROADCAST carries those fields to the next screen. Continue serializes the
 * requested inputs, replaces the amount with their price × quantity total and picks the next page
 * number; Previous sends the fields back unchanged. Four receivers, registered in onResume and
 * unregistered in onPause, let other components reach the quantity screen, hide the keyboard,
 * update farmer ids and refilter by category.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.adapter.InputAdapter;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Input;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentLendMoneyG extends Fragment implements View.OnClickListener
{
	View rootView;
	
	EditText searchTxt;
	ListView listView; 
	RelativeLayout emptyView;
	TextView emptyTxt, previousTxt, continueTxt;
	RelativeLayout previousLayout, continueLayout;
	
	/**
	 * Replaced on every setData or search change; stays null when setData finds no inputs, which
	 * onClick checks before continuing.
	 */
	InputAdapter adapter;
	
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	
	Typeface tf;
	InputMethodManager inputMethodManager;
	
	/**
	 * Created in onCreateView and registered only between onResume and onPause, so broadcasts
	 * arriving while paused are not handled.
	 */
	MoveToNextScreenBroadcastReceiver moveToNextScreenBroadcastReceiver;
	HideInputMethodManagerBroadcastReceiver hideInputMethodManagerBroadcastReceiver;
	UpdateFarmerIdsBroadcastReceiver updateFarmerIdsBroadcastReceiver;
	FilterInputsBroadcastReceiver filterInputsBroadcastReceiver;
	
	ApplicationController application;
	ProgressDialog progressDialog;
	
	/**
	 * Full list for the current category after merging in requested quantities; the search watcher
	 * always filters this field, never the adapter's current subset.
	 */
	ArrayList<Input> allItems;
	Database db;
	
	// Used to pass these values around
	int localLoanId, serverLoanId, localFarmerId, serverFarmerId, loanTypeId, periodTypeId, loanPeriod;
	double amount;
	String purposeOfMoney, products, voiceSignature;
	boolean isLoanModified;
	
	Tracker mTracker;
	
	@Override
  	public void onCreate(Bundle savedInstanceState)
	{
  		super.onCreate(savedInstanceState);
  		
  		// Installs the handler only if the current default is not already one, so creating this
  		// fragment again does not stack handlers.
  		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
    	{
    		Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
    	}
  		
  		// A retained instance skips onCreate when the activity is recreated, but onCreateView
  		// still runs again and re-reads every argument and view.
  		setRetainInstance(true);
  		
  		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();
		
		ApplicationController application = (ApplicationController) getActivity().getApplication();
	    mTracker = application.getDefaultTracker();
	    // The analytics user id is built from two stored preference strings joined by " - ", with
	    // empty strings when they are missing.
	    mTracker.set("&uid", prefs.getString("pc_name", "")+" - "+prefs.getString("pc_phone", ""));
	    Log.d("FIBR", "Screen Name: "+"Lend Money - Loan Origin");
	    mTracker.setScreenName("Lend Money - Loan Origin");
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
  	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.fragment_lend_money_g, container, false);
		setHasOptionsMenu(true);
		
		tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf"); 
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		application = (ApplicationController) getActivity().getApplication();
		
		progressDialog = new ProgressDialog(getActivity());
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();
		
		moveToNextScreenBroadcastReceiver = new MoveToNextScreenBroadcastReceiver();
		hideInputMethodManagerBroadcastReceiver = new HideInputMethodManagerBroadcastReceiver();
		updateFarmerIdsBroadcastReceiver = new UpdateFarmerIdsBroadcastReceiver();
		filterInputsBroadcastReceiver = new FilterInputsBroadcastReceiver();
		
		allItems = new ArrayList<Input>();
		db = new Database(getActivity());
		
		// Get the passed values
		localLoanId = getArguments().getInt("local_loan_id");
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
		
		// Print intent values to console
		Log.d("FIBR", "Intent Local Loan Id: "+localLoanId);
		Log.d("FIBR", "Intent Server Loan Id: "+serverLoanId);
		Log.d("FIBR", "Intent Local Farmer Id: "+localFarmerId);
		Log.d("FIBR", "Intent Server Farmer Id: "+serverFarmerId);
		Log.d("FIBR", "Intent Loan Type Id: "+loanTypeId);
		Log.d("FIBR", "Intent Amount: "+amount);
		Log.d("FIBR", "Intent Is Loan Modified: "+isLoanModified);
		Log.d("FIBR", "Intent Purpose of Money: "+purposeOfMoney);
		Log.d("FIBR", "Intent Period Type Id: "+periodTypeId);
		Log.d("FIBR", "Intent Loan Period: "+loanPeriod);
		Log.d("FIBR", "Intent Products: "+products);
		Log.d("FIBR", "Intent Voice Signature: "+voiceSignature);
		Log.d("FIBR", "--------------------------------------------------");
		
		// Find views by id
		searchTxt = (EditText)rootView.findViewById(R.id.search_txt);
		listView = (ListView)rootView.findViewById(R.id.list); 
		emptyView = (RelativeLayout)rootView.findViewById(R.id.empty_view);
		// Hidden at first; setData decides whether the list or the empty view shows.
		emptyView.setVisibility(View.GONE);
		emptyTxt = (TextView)rootView.findViewById(R.id.empty_txt);
		previousTxt = (TextView)rootView.findViewById(R.id.previous_txt);
		continueTxt = (TextView)rootView.findViewById(R.id.continue_txt);
		
		previousLayout = (RelativeLayout)rootView.findViewById(R.id.previous_layout);
		continueLayout = (RelativeLayout)rootView.findViewById(R.id.continue_layout);
		
		// Set the Typeface
		searchTxt.setTypeface(tf);
		emptyTxt.setTypeface(tf);
		previousTxt.setTypeface(tf, Typeface.BOLD);
		continueTxt.setTypeface(tf, Typeface.BOLD);
		
		// Set Listeners
		previousLayout.setOnClickListener(this);
		continueLayout.setOnClickListener(this);
		
		setData(0);
		
		// Hide or show the previous button depending on where you are coming from
		boolean fromPreview = getArguments().getBoolean("from_preview");
		// When arriving from the preview screen there is no previous step offered, so that button
		// is hidden.
		if (fromPreview)
		{
			previousLayout.setVisibility(View.GONE);
		} else
		{
			previousLayout.setVisibility(View.VISIBLE);
		}
		
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Each receiver only accepts broadcasts from senders holding the C2D_MESSAGE permission;
		// each registration here is paired with an unregister in onPause.
		getActivity().registerReceiver(moveToNextScreenBroadcastReceiver, new IntentFilter("org.altaria.fibr.MOVE_TO_NEXT_SCREEN_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
		getActivity().registerReceiver(hideInputMethodManagerBroadcastReceiver, new IntentFilter("org.altaria.fibr.HIDE_INPUT_METHOD_MANAGER_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
		getActivity().registerReceiver(updateFarmerIdsBroadcastReceiver, new IntentFilter("org.altaria.fibr.UPDATE_FARMER_IDS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
  		getActivity().registerReceiver(filterInputsBroadcastReceiver, new IntentFilter("org.altaria.fibr.FILTER_INPUTS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
	}
	
	@Override
	public void onPause()
	{
		// Unregistering a receiver that is not registered throws, so these calls rely on onResume
		// having run first.
		getActivity().unregisterReceiver(moveToNextScreenBroadcastReceiver);
		getActivity().unregisterReceiver(hideInputMethodManagerBroadcastReceiver);
		getActivity().unregisterReceiver(updateFarmerIdsBroadcastReceiver);
		getActivity().unregisterReceiver(filterInputsBroadcastReceiver);
		
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.continue_layout:
			
			// Ensure that at least one item has been selected
			if (adapter == null || adapter.getRequestedProducts().size() == 0)
			{
				String message = getActivity().getResources().getString(R.string.please_select_input);
				StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), message, true);
			} else
			{
				// Inputs have been selected, proceed to next screen
				moveToNextScreen();
			}
			
			break;
		case R.id.previous_layout:
			
			moveToPreviousScreen();
			
			break;
		}
	}
	
	/**
	 * Category id 0 loads every input; any other id loads only that category. The database is
	 * opened and closed around the reads and the JSON parse.
	 */
	public void setData(int selectedCategoryId)
	{
		db.open();
		if (selectedCategoryId == 0) allItems = db.getInputs(); // all inputs
		else allItems = db.getInputs(selectedCategoryId); // inputs by category id
		
		ArrayList<Input> requestedInputs = new ArrayList<Input>();
		
		// Restore the previously requested inputs from the products JSON payload
        if (products.trim().isEmpty() == false)
        {	
        	Gson gson = new Gson();
	        Type type = new TypeToken<List<Input>>(){}.getType();
	        // Gson builds the list from the JSON, so these objects carry the quantities saved on
	        // the earlier visit.
	        requestedInputs = gson.fromJson(products, type);
        }
      
        db.close();
		
		// Add the requested quantities to the allItems list
        int index = 0;
		for (Input storedInput : allItems)
		{
			for (Input requestedInput : requestedInputs)
			{
				if (requestedInput.getInputId() == storedInput.getInputId()) allItems.set(index, requestedInput);
			}
			
			index++;
		}
		
		// Final so the text watcher below can capture it; only loan type 4 turns on the commodity
		// request fields.
		final boolean showCommodityRequestFields = loanTypeId == 4;
		
		if (allItems.size() > 0) 
		{
			adapter = new InputAdapter(getActivity(), application, allItems, showCommodityRequestFields);
        	listView.setAdapter(adapter);
        	
        	listView.setVisibility(View.VISIBLE);
    		emptyView.setVisibility(View.GONE);
		} else
		{
			listView.setVisibility(View.GONE);
    		emptyView.setVisibility(View.VISIBLE);
		}
		
		// Each setData call adds one more watcher. Every watcher reads the allItems field when
		// text changes, so all of them filter the latest category list.
		searchTxt.addTextChangedListener(new TextWatcher(){
	        @Override
	        public void afterTextChanged(Editable editable) {
	            
	        }
	
	        @Override
	        public void beforeTextChanged(CharSequence s, int s1, int s2, int s3) {
	            
	        }
	
	        @Override
	        public void onTextChanged(CharSequence s, int s1, int s2, int s3) {
	        	
	        	// Matching is a case-insensitive substring test. The length check skips names
	        	// shorter than the query, such as "Urea" for the query "urea 50". An empty query
	        	// matches every item.
	        	int textLength = s.length();
        	    ArrayList<Input> filteredInputs = new ArrayList<Input>();
        	    for (Input object : allItems)
        	    {
        	    	 if (textLength <= object.getName().length())
        	    	 {
        	    		 if(object.getName().toLowerCase().contains(s.toString().toLowerCase()))
	        	    	 {
	        	    		 filteredInputs.add(object);
	        	    	 }
        	    	 }
        	    }
        	    
        	    // With no match the empty view shows, but the adapter field keeps the last
        	    // non-empty adapter, and Continue reads its requested products.
        	    if (filteredInputs.size() > 0)
        	    {
        	    	adapter = new InputAdapter(getActivity(), application, filteredInputs, showCommodityRequestFields);
                	listView.setAdapter(adapter);
                	adapter.notifyDataSetChanged();
                	
        	    	listView.setVisibility(View.VISIBLE);
            		emptyView.setVisibility(View.GONE);
        	    } else
        	    {
        	    	listView.setVisibility(View.GONE);
            		emptyView.setVisibility(View.VISIBLE);
        	    }
	        }
	    });
	}
	
	/**
	 * Reached through MoveToNextScreenBroadcastReceiver. It sends page 8 with the clicked position
	 * and stores the given list as the new products JSON, so it also changes what Previous would
	 * send.
	 */
	public void moveToQuantityScreen(int position, ArrayList<Input> requestedProducts)
	{
		Intent i = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
		
		boolean fromPreview = getArguments().getBoolean("from_preview");
		// from_preview is only added when true, so the receiving side reads its absence as false.
		if (fromPreview) i.putExtra("from_preview", fromPreview);
		
		i.putExtra("page", 8);
		i.putExtra("position", position);
		// Limits delivery of the broadcast to receivers in this app's own package.
		i.setPackage(getActivity().getPackageName());
		i.putExtra("local_loan_id", localLoanId);
		i.putExtra("server_loan_id", serverLoanId);
		i.putExtra("local_farmer_id", localFarmerId);
		i.putExtra("server_farmer_id", serverFarmerId);
		i.putExtra("loan_type_id", loanTypeId);
		i.putExtra("amount", amount);
		i.putExtra("is_loan_modified", isLoanModified);
		i.putExtra("purpose_of_money", purposeOfMoney);
		i.putExtra("period_type_id", periodTypeId);
		i.putExtra("loan_period", loanPeriod);
		// Convert the requestedProducts ArrayList to a JSON String
		Gson gson = new Gson();
        products = gson.toJson(requestedProducts);
		i.putExtra("products", products);
		i.putExtra("voice_signature", voiceSignature);
		getActivity().sendBroadcast(i);
	}
	
	/**
	 * Sends page 1 with the incoming amount and the current products payload, without recomputing
	 * either.
	 */
	public void moveToPreviousScreen()
	{
		Intent i = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
		i.putExtra("page", 1);
		i.setPackage(getActivity().getPackageName());
		i.putExtra("local_loan_id", localLoanId);
		i.putExtra("server_loan_id", serverLoanId);
		i.putExtra("local_farmer_id", localFarmerId);
		i.putExtra("server_farmer_id", serverFarmerId);
		i.putExtra("loan_type_id", loanTypeId);
		i.putExtra("amount", amount);
		i.putExtra("is_loan_modified", isLoanModified);
		i.putExtra("purpose_of_money", purposeOfMoney);
		i.putExtra("period_type_id", periodTypeId);
		i.putExtra("loan_period", loanPeriod);
		i.putExtra("products", products);
		i.putExtra("voice_signature", voiceSignature);
		getActivity().sendBroadcast(i);
	}
	
	public void moveToNextScreen()
	{
		// Relies on onClick having checked that adapter is non-null and has at least one
		// selection.
		ArrayList<Input> requestedProducts = adapter.getRequestedProducts();
		
		// Build the requested products JSON payload
		Gson gson = new Gson();
		if (requestedProducts.size() == 0)
		{
			products = "";
		} else
		{
			products = gson.toJson(requestedProducts);
		}
		
		// The total comes only from the selected inputs. For example, price 150.0 × 2 plus price
		// 30.0 × 5 gives 450.0, and that value replaces the incoming amount.
		double totalAmount = 0;
		for (Input input : requestedProducts) 
		{
			totalAmount += (input.getPrice() * input.getQuantityRequested());
			
			Log.d("FIBR", "Input Name: "+input.getName());
			Log.d("FIBR", "Input Price: "+input.getPrice());
			Log.d("FIBR", "Input Quantity Requested: "+input.getQuantityRequested());
		}
		
		Log.d("FIBR", "Total Amount: "+totalAmount);
		Log.d("FIBR", "-----------------------------");
		Log.d("FIBR", "-----------------------------");
		
		Intent i = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
		
		// From the preview the next page is always 9. Otherwise loan type 2 goes to page 5 and
		// every other type goes to page 9.
		boolean fromPreview = getArguments().getBoolean("from_preview");
		if (fromPreview) i.putExtra("page", 9);
		else if (loanTypeId == 2) i.putExtra("page", 5);
		else 
		{
			i.putExtra("page", 9);
			
			// For loan type 4 set the period type and loan period default values
			if (loanTypeId == 4)
			{
				// These defaults overwrite the fields themselves, so a later Previous or quantity
				// broadcast also carries 3 and 1.
				periodTypeId = 3;
				
				loanPeriod = 1;
			}
		}
		
		i.putExtra("local_loan_id", localLoanId);
		i.putExtra("server_loan_id", serverLoanId);
		i.putExtra("local_farmer_id", localFarmerId);
		i.putExtra("server_farmer_id", serverFarmerId);
		i.putExtra("loan_type_id", loanTypeId);
		i.putExtra("amount", totalAmount);
		i.setPackage(getActivity().getPackageName());
		// Always marked modified here, whatever value arrived in the arguments.
		i.putExtra("is_loan_modified", true);
		i.putExtra("purpose_of_money", purposeOfMoney);
		i.putExtra("period_type_id", periodTypeId);
		i.putExtra("loan_period", loanPeriod);
		i.putExtra("products", products);
		i.putExtra("voice_signature", voiceSignature);
		getActivity().sendBroadcast(i);
	}
	
	private class MoveToNextScreenBroadcastReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Position defaults to 0 when absent. The "inputs" extra must be a serialized
			// ArrayList of Input, or the cast throws.
			moveToQuantityScreen(intent.getIntExtra("position", 0), (ArrayList<Input>) intent.getSerializableExtra("inputs"));
		}
	}
	
	private class HideInputMethodManagerBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The keyboard can only be hidden once onCreateView has set the manager; before that
			// the broadcast does nothing.
			if (inputMethodManager != null)
			{
				inputMethodManager.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
			}
		}
	}
	
	private class UpdateFarmerIdsBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only acts when the broadcast's local id matches this loan's farmer. Reassigning the
			// same local id leaves it unchanged, so in practice only the server id is updated.
			if (localFarmerId == intent.getIntExtra("local_farmer_id", 0))
			{
				localFarmerId = intent.getIntExtra("local_farmer_id", 0);
				serverFarmerId = intent.getIntExtra("server_farmer_id", 0);
			}
		}
	}
	
	private class FilterInputsBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing category extra reads as 0, which reloads all inputs and adds another
			// search watcher.
			setData(intent.getIntExtra("input_category_id", 0));
		}
	}
}

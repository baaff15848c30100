/*
 * Shows a searchable list of inputs read from the local database and passes the one the user picks
 * on to the next step of a multi-step loan flow. Loan values arrive in the fragment arguments, are
 * copied into fields, and are sent on in a LOAD_FRAGMENT broadcast. Only the product id and the
 * modified flag change on the way. Three broadcast receivers are registered in onResume and
 * removed in onPause. They let other components pick a list position, hide the keyboard, or reload
 * the list for one category. setData fills the list and attaches a text watcher that filters it by
 * name.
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

import java.util.ArrayList;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.adapter.InputAdapter;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Input;
import org.altaria.fibr.utility.GlobalExceptionHandler;

public class FragmentInterestCalculatorD extends Fragment implements View.OnClickListener
{
    /* Intent data variables */
    boolean isModify;
    /**
     * Loan values copied from the arguments in onCreateView and re-sent unchanged by
     * moveToNextScreen, so the later step gets them back.
     */
    int loanTypeId;
    double amount;
    boolean isLoanModified;
    int periodTypeId;
    int loanPeriod;
    /**
     * Holds the "product_id" argument; moveToNextScreen sends the newly chosen id instead.
     */
    int inputId;
    int quantity;

    /**
     * Created in onCreateView and registered only between onResume and onPause, so broadcasts
     * reach this fragment only while it is resumed.
     */
    FilterInputsBroadcastReceiver filterInputsBroadcastReceiver;
    MoveToNextScreenBroadcastReceiver moveToNextScreenBroadcastReceiver;
    HideInputMethodManagerBroadcastReceiver hideInputMethodManagerBroadcastReceiver;

    Tracker mTracker;
    View rootView;
    Typeface tf;
    ProgressDialog progressDialog;
    ApplicationController application;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    Database db;
    InputMethodManager inputMethodManager;

    EditText searchTxt;
    ListView listView;
    RelativeLayout emptyView;
    TextView emptyTxt;
    /**
     * Full list for the current category; every search filters this list, not the list on screen.
     */
    ArrayList<Input> inputs;
    InputAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // With setRetainInstance(true), onCreate runs once across configuration changes, so the
        // screen view below is not re-sent on rotation.
        super.onCreate(savedInstanceState);

        /* Setup global exception handler if not done before */
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));

        /* Retain instance of fragment */
        setRetainInstance(true);

        /* Initialising shared preference */
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        // Get tracker.
        mTracker = ((ApplicationController) getActivity().getApplication()).getDefaultTracker();

        /* Set unique user identifier */
        mTracker.set("&uid", prefs.getString("pc_name", "") + " - " + prefs.getString("pc_phone", ""));

        // Screen view is reported under this label; the user id set above joins the saved name and
        // phone, each blank if missing.
        Log.d("FIBR", "Screen Name: " + "Lend Money - Loan Origin");
        // Set screen name.
        mTracker.setScreenName("Lend Money - Loan Origin");

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        /* Setting layout for fragment */
        rootView = inflater.inflate(R.layout.fragment_lend_money_g, container, false);

        /* Tell the system that this fragment has a menu */
        setHasOptionsMenu(true);

        /* Getting the typeface to be used throughout the fragment */
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        /* Setting the input method manager */
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        /* Initialising variables */
        application = (ApplicationController) getActivity().getApplication();
        // These objects are rebuilt on every onCreateView, so the receivers registered in onResume
        // are always the current ones.
        progressDialog = new ProgressDialog(getActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
        moveToNextScreenBroadcastReceiver = new MoveToNextScreenBroadcastReceiver();
        hideInputMethodManagerBroadcastReceiver = new HideInputMethodManagerBroadcastReceiver();
        filterInputsBroadcastReceiver = new FilterInputsBroadcastReceiver();
        inputs = new ArrayList<>();

        db = new Database(getActivity());

        /* Getting data from previous fragment */
        isModify = getArguments().getBoolean("is_modify");
        loanTypeId = getArguments().getInt("loan_type_id");
        amount = getArguments().getDouble("amount");
        isLoanModified = getArguments().getBoolean("is_loan_modified");
        periodTypeId = getArguments().getInt("period_type_id");
        loanPeriod = getArguments().getInt("loan_period");
        inputId = getArguments().getInt("product_id");
        quantity = getArguments().getInt("quantity");

        Log.d("FIBR", "Intent Is Modify: " + isModify);
        Log.d("FIBR", "Intent Loan Type Id: " + loanTypeId);
        Log.d("FIBR", "Intent Amount: " + amount);
        Log.d("FIBR", "Intent Is Loan Modified: " + isLoanModified);
        Log.d("FIBR", "Intent Period Type Id: " + periodTypeId);
        Log.d("FIBR", "Intent Loan Period: " + loanPeriod);
        Log.d("FIBR", "Intent Product Id: " + inputId);
        Log.d("FIBR", "Intent Quantity: " + quantity);
        Log.d("FIBR", "--------------------------------------------------");

        /* Setting all fragment views */
        searchTxt = (EditText) rootView.findViewById(R.id.search_txt);
        listView = (ListView) rootView.findViewById(R.id.list);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.empty_view);
        // Hidden until setData chooses between the list and the empty view.
        emptyView.setVisibility(View.GONE);
        emptyTxt = (TextView) rootView.findViewById(R.id.empty_txt);

        /* Setting the text fonts */
        searchTxt.setTypeface(tf);
        emptyTxt.setTypeface(tf);

        /* Setting the data */
        setData(0);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Passing C2D_MESSAGE as the broadcast permission means only senders that hold that
        // permission are delivered to these receivers.
        getActivity().registerReceiver(moveToNextScreenBroadcastReceiver, new IntentFilter("org.altaria.fibr.MOVE_TO_NEXT_SCREEN_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
        getActivity().registerReceiver(hideInputMethodManagerBroadcastReceiver, new IntentFilter("org.altaria.fibr.HIDE_INPUT_METHOD_MANAGER_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
        getActivity().registerReceiver(filterInputsBroadcastReceiver, new IntentFilter("org.altaria.fibr.FILTER_INPUTS_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onPause()
    {
        // Must mirror the three registrations in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(moveToNextScreenBroadcastReceiver);
        getActivity().unregisterReceiver(hideInputMethodManagerBroadcastReceiver);
        getActivity().unregisterReceiver(filterInputsBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {

            default:
                break;
        }
    }

    /* Method for setting data */
    public void setData(int inputCategoryId)
    {
        // Category id 0 loads every input; any other id loads only that category. The database is
        // opened and closed around the read.
        db.open();
        inputs = inputCategoryId == 0 ? db.getInputs() : db.getInputs(inputCategoryId);
        db.close();

        // An empty result hides the list and shows the empty view; the previous adapter stays
        // attached but is not visible.
        if (inputs.size() > 0)
        {
            adapter = new InputAdapter(getActivity(), application, inputs, false);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }else{
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // Each call adds another watcher without removing earlier ones. All of them read the
        // inputs field, so they filter the latest loaded list.
        searchTxt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Names shorter than the query cannot contain it, so they are skipped before the
                // substring test.
                int textLength = s.length();
                ArrayList<Input> tempArrayList = new ArrayList<Input>();

                for(Input input: inputs)
                {
                    if(textLength <= input.getName().length())
                    {
                        // Matching is a case-insensitive substring test, e.g. query "ure" matches
                        // "Urea". An empty query matches every name, so clearing the field shows
                        // the full list again.
                        if (input.getName().toLowerCase().contains(s.toString().toLowerCase()))
                            tempArrayList.add(input);
                    }
                }

                // A new adapter is built on every keystroke; no match shows the empty view instead
                // of an empty list.
                if (tempArrayList.size() > 0)
                {
                    adapter = new InputAdapter(getActivity(), application, tempArrayList, false);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /* Method to move to the next page */
    public void moveToNextScreen(int inputId)
    {
        // Compares against the original "product_id" argument, not the field, so choosing the same
        // input again counts as unchanged.
        boolean isSelectedInputChanged = inputId != getArguments().getInt("product_id");

        Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
        intent.setPackage(getActivity().getPackageName());
        // Asks the host to load page 5 with the loan values below.
        intent.putExtra("page", 5);
        intent.putExtra("is_modify", isModify);
        intent.putExtra("loan_type_id", loanTypeId);
        intent.putExtra("amount", amount);
        // Once the loan is marked modified it stays so. Otherwise it is true only for a different
        // input, e.g. argument 7 and chosen 9 gives true, chosen 7 gives false.
        intent.putExtra("is_loan_modified", isLoanModified ? isLoanModified : isSelectedInputChanged);
        intent.putExtra("period_type_id", periodTypeId);
        intent.putExtra("loan_period", loanPeriod);
        intent.putExtra("product_id", inputId);
        intent.putExtra("quantity", quantity);
        // setPackage limits delivery of this broadcast to this app's own package.
        getActivity().sendBroadcast(intent);
    }

    private class MoveToNextScreenBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Expects a serializable "inputs" list and a "position" (default 0) and sends the id
            // of the input at that position; a missing list throws a NullPointerException.
            moveToNextScreen(((ArrayList<Input>) intent.getSerializableExtra("inputs")).get(intent.getIntExtra("position", 0)).getInputId());
        }
    }

    private class HideInputMethodManagerBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The null check guards the case where the service lookup returned nothing. The
            // keyboard is hidden for the search field's window.
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
        }
    }

    private class FilterInputsBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing "input_category_id" defaults to 0, which reloads all inputs.
            setData(intent.getIntExtra("input_category_id", 0));
        }
    }
}

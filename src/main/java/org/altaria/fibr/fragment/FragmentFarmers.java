/*
 * Shows the main farmer list screen and routes the user to the app's other functions. On view
 * creation and on each resume, loadFarmers reads farmers and loans from the local Database. It
 * puts farmers tied to loans in states 2, 1, 3, 4 or 5 ahead of farmers with no matching unpaid
 * loan, and hands the combined list to a FarmerAdapter; a search field filters that list by name.
 * Buttons and a popup menu open registration, repayment, location and settings screens, and start
 * export and sync through ExportDB and StaticUtils. Two broadcast receivers are live only between
 * onResume and onPause: one reloads the list and one starts a sync.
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
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.hoang8f.widget.FButton;

import java.io.File;
import java.util.ArrayList;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.activity.AddLocationActivity;
import org.altaria.fibr.activity.FarmerRegistrationActivity;
import org.altaria.fibr.activity.InfoActivity;
import org.altaria.fibr.activity.InterestCalculatorActivity;
import org.altaria.fibr.activity.QRCodeScannerActivity;
import org.altaria.fibr.activity.RepaymentActivity;
import org.altaria.fibr.adapter.FarmerAdapter;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.receiver.ConnectivityReceiver;
import org.altaria.fibr.utility.ExportDB;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/*
 * This fragment handles providing main functions of the application
 */
public class FragmentFarmers extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    Button moreOptions;
    Button sendData;
    TextView emptyTxt;
    TextView addFarmerTxt;
    TextView screenTxt;
    TextView titleTxt;
    EditText searchTxt;
    ListView listView;
    RelativeLayout emptyView;
    CardView cardView;
    RelativeLayout addFarmer;
    RelativeLayout addFarmerLayout;
    View rootView;
    FarmerAdapter adapter;
    Typeface tf;
    Toolbar toolbar;
    ActionBar actionBar;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The full ordered list built by loadFarmers, marker entries included. It is cleared and
     * refilled in place, and the search filter always reads from it rather than from whatever the
     * adapter currently shows.
     */
    ArrayList<Farmer> farmerArrayList;
    /**
     * Database helper. Each block of queries below opens it and closes it again, so it is never
     * left open between calls.
     */
    Database db;
    ApplicationController application;
    /**
     * Shared non-cancelable progress dialog, created once per view and passed to every StaticUtils
     * sync and import call from this screen.
     */
    ProgressDialog progressDialog;
    RefreshDataBroadcastReceiver refreshDataBroadcastReceiver;
    RetrieveFarmersDataDataBroadcastReceiver retrieveFarmersDataDataBroadcastReceiver;
    SharedPreferences prefs;
    /**
     * Editor obtained once in onCreate and reused by every later write to the is_workshop flag.
     */
    SharedPreferences.Editor edit;

    /**
     * Fragment needs a public no-argument constructor so the framework can recreate it.
     */
    public FragmentFarmers() {

    }

    /**
     * Runs once per instance. Because of setRetainInstance it is not repeated on rotation, while
     * onCreateView is, so anything set up here survives view rebuilds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //add global exception handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            // The instanceof check installs the handler only if none is already the default, so
            // creating the fragment again does not replace an existing GlobalExceptionHandler.
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }
        //retain the fragment on orientation change.
        setRetainInstance(true);
        //instantiate shared prefs
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        //shared prefs editor
        edit = prefs.edit();
    }

    /**
     * Builds the views, wires listeners and fonts, fills the list, and starts a first sync when
     * the database holds no farmers. With a retained instance this runs again after rotation,
     * recreating the list, Database, receivers and progress dialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_farmers, container, false);

        setHasOptionsMenu(true);

        // The font is loaded from assets on each view creation and shared by every styled view and
        // dialog on this screen.
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        farmerArrayList = new ArrayList<>();
        db = new Database(getActivity());
        refreshDataBroadcastReceiver = new RefreshDataBroadcastReceiver();
        retrieveFarmersDataDataBroadcastReceiver = new RetrieveFarmersDataDataBroadcastReceiver();
        application = (ApplicationController) getActivity().getApplication();
        // Not cancelable, so the user cannot dismiss it while a sync or import that received it is
        // running.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The toolbar becomes the support action bar first; the flags below then hide its title,
        // home and logo so only the fragment's own views show.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }


        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The pull gesture is disabled. loadFarmers still turns the spinner on and off in code,
        // and onRefresh does nothing.
        swipeRefreshLayout.setEnabled(false);

        emptyView = (RelativeLayout) rootView.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        emptyTxt = (TextView) rootView.findViewById(R.id.empty_txt);
        screenTxt = (TextView) rootView.findViewById(R.id.screen);
        titleTxt = (TextView) rootView.findViewById(R.id.title);
        searchTxt = (EditText) rootView.findViewById(R.id.search_txt);
        addFarmerTxt = (TextView) rootView.findViewById(R.id.add_a_farmer_txt);
        listView = (ListView) rootView.findViewById(R.id.list);
        addFarmer = (RelativeLayout) rootView.findViewById(R.id.add_a_farmer);
        addFarmerLayout = (RelativeLayout) rootView.findViewById(R.id.add_a_farmer_layout);
        cardView = (CardView) rootView.findViewById(R.id.card_view);
        sendData = (Button) rootView.findViewById(R.id.send);
        // Every view lookup must finish before loadFarmers runs, because it touches the list,
        // empty view, card, spinner and screen text.
        moreOptions = (Button) rootView.findViewById(R.id.more);

        //onClick
        titleTxt.setOnClickListener(this);
        sendData.setOnClickListener(this);
        moreOptions.setOnClickListener(this);
        addFarmer.setOnClickListener(this);
        addFarmerLayout.setOnClickListener(this);

        //font styling
        sendData.setTypeface(tf);
        moreOptions.setTypeface(tf);
        searchTxt.setTypeface(tf);
        titleTxt.setTypeface(tf, Typeface.BOLD);
        emptyTxt.setTypeface(tf);
        addFarmerTxt.setTypeface(tf, Typeface.BOLD);

        //load farmers
        loadFarmers();

        //sync data if there are no farmers stored yet
        db.open();
        // Only an empty farmer table triggers the automatic sync. The count is read with its own
        // open/close pair, separate from the one inside loadFarmers.
        if(db.getFarmerCount() == 0) {
            StaticUtils.syncData(getActivity(), getActivity().getLayoutInflater(), null, 0, progressDialog);
        }
        db.close();
        //perform searching by farmer name when text changes
        searchTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Each keystroke builds a new list of entries from farmerArrayList whose name contains
            // the query, ignoring case. An empty query matches every entry, so clearing the field
            // restores the full list in its stored order.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                s.length();
                ArrayList<Farmer> tempFarmerList = new ArrayList<>();

                // Matching works on both strings lowered, so "ann" finds "Joanne" and "ANNA".
                for (Farmer farmer : farmerArrayList) {
                    if (farmer.getName().toLowerCase().contains(s.toString().toLowerCase())) {
                        tempFarmerList.add(farmer);
                    }
                }

                // The stored list is never changed here; a fresh adapter wraps the filtered copy,
                // so the next keystroke filters from the full list again. No matches hides the
                // list and shows the empty view.
                if (tempFarmerList.size() > 0) {
                    adapter = new FarmerAdapter(getActivity(), tempFarmerList, application);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Sets is_workshop to true on every view creation; loadFarmers writes the same value.
        // apply() updates the in-memory preferences at once, so the read on the next line already
        // sees true.
        edit.putBoolean("is_workshop", true);
        edit.apply();

        Log.e("WORKSHOP IS2", String.valueOf(prefs.getBoolean("is_workshop", false)));

        return rootView;
    }

    /**
     * Clears the menu before inflating, so items left by another fragment or an earlier inflation
     * are not duplicated. It then hides refresh, search and overflow; the more button's popup
     * offers this screen's actions.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_overflow).setVisible(false);
    }

    /**
     * No item is acted on here; every selection falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads from the database on each resume, so farmers or loans changed in an activity started
     * from here show up on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        //load farmers records from db
        loadFarmers();
        // Both receivers require senders to hold C2D_MESSAGE. Each is registered here and
        // unregistered in onPause, so they only receive while the fragment is resumed.
        getActivity().registerReceiver(refreshDataBroadcastReceiver,
                new IntentFilter("org.altaria.fibr.REFRESH_DATA_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
        getActivity().registerReceiver(retrieveFarmersDataDataBroadcastReceiver, new IntentFilter("org.altaria.fibr.RETRIEVE_FARMERS_DATA_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onPause() {
        // Must mirror onResume exactly: unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getActivity().unregisterReceiver(refreshDataBroadcastReceiver);
        getActivity().unregisterReceiver(retrieveFarmersDataDataBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Both add targets start registration for a new farmer: both ids are 0 and is_update
            // is false.
            case R.id.add_a_farmer:
                Intent intent = new Intent(getActivity(), FarmerRegistrationActivity.class);
                intent.putExtra("local_farmer_id", 0);
                intent.putExtra("server_farmer_id", 0);
                intent.putExtra("is_update", false);
                // not a workshop registration, whatever the workshop screen set before
                StaticUtils.setWorkshopController(0);
                startActivity(intent);
                break;

            // Same launch as add_a_farmer, for the larger layout around it.
            case R.id.add_a_farmer_layout:
                Intent intent2 = new Intent(getActivity(), FarmerRegistrationActivity.class);
                intent2.putExtra("local_farmer_id", 0);
                intent2.putExtra("server_farmer_id", 0);
                intent2.putExtra("is_update", false);
                StaticUtils.setWorkshopController(0);
                startActivity(intent2);
                break;

            case R.id.send:

                // When online, exports the database, then asks whether to sync. When offline, it
                // only reloads the list and shows the network-unavailable notice.
                if (ConnectivityReceiver.isConnected()) {

                    new ExportDB(getActivity()).exportDB();
                    showMergdataSyncReminderPopUp();
                } else {
                    loadFarmers();
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                            getActivity().getResources().getString(R.string.network_unavailable), true);
                }

                break;

            case R.id.more: {
                // A new popup anchored to the more button is built on each click, so its listener
                // always uses the current fragment state.
                PopupMenu menu = new PopupMenu(getActivity(), moreOptions);//instantiate popup menu
                menu.getMenuInflater().inflate(R.menu.menu_overflow, menu.getMenu());//inflate the menu
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() { //propagate menu item click
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        //set state based on item selected
                        switch (item.getItemId()) {
                            case R.id.action_info:
                                startActivity(new Intent(getActivity(), InfoActivity.class));
                                break;
                            case R.id.action_report_issue:
                                StaticUtils.sendErrorLog(getActivity());
                                break;

                            case R.id.action_stock_allocation:
                                showStockAssignmentDialog();
                                break;

                            case R.id.action_update_location:
                                startActivity(new Intent(getActivity(), AddLocationActivity.class));
                                break;

                            case R.id.action_repayments:
                                startActivity(new Intent(getActivity(), RepaymentActivity.class));
                                break;

                            case R.id.action_interest_calculator:
                                startActivity(new Intent(getActivity(), InterestCalculatorActivity.class));
                                break;
                            case R.id.action_backup_db:
                                StaticUtils.exportData(getContext());
                            break;
                            case R.id.action_import_db:
                                // Imports from fibr_data.zip in the FIBR/Backups folder of public
                                // storage, using the same progress dialog as a normal sync.
                                StaticUtils.syncExternalData(getActivity(), new File(ApplicationController.getInstance().getPublicStorageDir("FIBR/Backups"), "fibr_data.zip"), getActivity().getLayoutInflater(), null, 0, progressDialog);
                                break;
                            // Replaces this fragment in fragment_container and adds the change to
                            // the back stack, so Back returns to the farmer list.
                            case R.id.action_workshop:
                                //Create an object of the fragment
                                FragmentWorkShopAttendance fragmentWorkShopAttendance = new FragmentWorkShopAttendance();
                                //replace the fragment and addToBackStack
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.fragment_container, fragmentWorkShopAttendance)
                                        .addToBackStack(null)
                                        .commit();
                                break;
                            // Opens settings the same way as the workshop screen, so Back also
                            // returns here.
                            case R.id.action_settings:
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.fragment_container, new FragmentSettings())
                                        .addToBackStack(null)
                                        .commit();
                                break;


                            // Exports the database first, then counts four kinds of unsynced
                            // records: loans, repayments, unregistered farmers and updated
                            // farmers. Logout happens straight away only when all four counts are
                            // zero.
                            case R.id.action_logout:
                                //double check if local farmer has been synced
                                //Export database
                                new ExportDB(getActivity()).exportDB();
                                db.open();
                                int unSyncedLoansCount = db.getUnSyncedLoansCount();
                                int unSyncedRepaymentsCount = db.getUnSyncedRepaymentsCount();
                                int unSyncedFarmersCount = db.getNonRegisteredFarmerCount();
                                int unSyncedUpdatedFarmersCount = db.getUpdatedFarmerCount();
                                db.close();

                                if (!(unSyncedLoansCount > 0 || unSyncedRepaymentsCount > 0 || unSyncedFarmersCount > 0 || unSyncedUpdatedFarmersCount > 0)) {
                                    StaticUtils.logOut(getActivity(), getActivity().getLayoutInflater(), tf);
                                } else {
                                    // With pending records, logout goes through the sync reminder
                                    // when online. When offline, only a notice is shown and the
                                    // user stays logged in.
                                    if (ConnectivityReceiver.isConnected()) {
                                        // The reminder dialog does not block. The value logged is
                                        // what the array held when show() returned, before any
                                        // button press; the user's choice takes effect through the
                                        // dialog's listeners.
                                        boolean syncChoiceResult = showLogoutSyncReminderPopUp();
                                        Log.d("syncChoiceResult", String.valueOf(syncChoiceResult));
                                    } else {
                                        StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(),
                                                getActivity().getResources().getString(R.string.network_unavailable), true);
                                    }
                                }

                                break;
                        }
                        // Reports every click as handled, including items that match no case.
                        return true;
                    }
                });

                menu.show();

            }
            break;
        }
    }

    /*
     *This method fetches all saved farmers from
     * the database and populates the list view
     */

    public void loadFarmers() {
        // Sets the is_workshop flag, then shows the spinner for the length of the load. The list
        // is cleared in place so the search filter keeps reading the same instance.
        edit.putBoolean("is_workshop", true);
        edit.apply();
        swipeRefreshLayout.setRefreshing(true);
        farmerArrayList.clear();

        // A single open covers every query below and is closed near the end of the method.
        db.open();

        //get undeleted loans of type 1 or 2 that are not in state 7
        ArrayList<Loan> activeLoans = db.getLoans("loan_state_id != " + 7 + " AND (" + "loan_type_id == 1 OR loan_type_id == 2) AND is_deleted = 0");

        //get list of all farmers
        ArrayList<Farmer> farmerList = db.getFarmers();

        //create lists in order of priority
        ArrayList<Farmer> newFarmers = new ArrayList<>();
        // Farmers are gathered into two groups: active (by loan state) and new. Only the active
        // group is filled by the loan passes further down.
        ArrayList<Farmer> activeFarmers = new ArrayList<>();

        //populate new farmers
        for (Farmer farmer : farmerList) {
            Loan loan;
            // A farmer with server id 0 has only a local record, so its unpaid type-1/2,
            // non-deleted loan outside state 7 is looked up by local id; otherwise it is looked up
            // by server id. For example, local farmer 5 with server id 0 is queried with
            // local_farmer_id = 5.
            if (farmer.getServerFarmerId() == 0) {
                String selection = "local_farmer_id = " + farmer.getId()
                        + " AND payment_status = 0 AND (" + "loan_type_id == 1 OR loan_type_id == 2) AND loan_state_id != " + 7 + " AND is_deleted = 0";
                loan = db.getUnPaidLoanByLocalFarmerId(selection);
            } else {
                String selection = "server_farmer_id = " + farmer.getServerFarmerId()
                        + " AND payment_status = 0 AND (" + "loan_type_id == 1 OR loan_type_id == 2) AND loan_state_id != " + 7 + " AND is_deleted = 0";
                loan = db.getUnPaidLoanByServerFarmerId(selection);
            }

            // A farmer counts as new when no such unpaid loan exists, or when that loan is in
            // state 9. A farmer whose unpaid loan is in any other state is added only if a pass
            // below picks the loan up.
            if(loan == null) {
                newFarmers.add(farmer);
            } else {
                if (loan.getLoanStateId() == 9) {
                    newFarmers.add(farmer);
                }
            }
        }

        //add farmers of loans in state 2
        for (Loan loan : activeLoans) {
            // The three passes set the display order: farmers of state-2 loans first, then state
            // 1, then states 3 to 5. Loans in other states add nobody here. A farmer with several
            // qualifying loans appears once per loan.
            if (loan.getLoanStateId() == 2) {
                // The farmer is resolved by local id when the loan has no server farmer id (0),
                // otherwise by server id.
                Farmer farmer = (loan.getServerFarmerId() == 0) ? db.getLocalFarmer(loan.getLocalFarmerId()) : db.getServerFarmer(loan.getServerFarmerId());
                activeFarmers.add(farmer);
            }
        }

        //add farmers of loans in state 1
        for (Loan loan : activeLoans) {
            // Second priority: farmers of state-1 loans, appended after every state-2 farmer.
            if (loan.getLoanStateId() == 1) {
                Farmer farmer = (loan.getServerFarmerId() == 0) ? db.getLocalFarmer(loan.getLocalFarmerId()) : db.getServerFarmer(loan.getServerFarmerId());
                activeFarmers.add(farmer);
            }
        }

        //add farmers of loans in states 3, 4 and 5
        for (Loan loan : activeLoans) {
            // Lowest active priority: states 3, 4 and 5 share one pass, so within it farmers keep
            // the order of activeLoans.
            if (loan.getLoanStateId() == 3 || loan.getLoanStateId() == 4 || loan.getLoanStateId() == 5) {
                Farmer farmer = (loan.getServerFarmerId() == 0) ? db.getLocalFarmer(loan.getLocalFarmerId()) : db.getServerFarmer(loan.getServerFarmerId());
                activeFarmers.add(farmer);
            }
        }

        //populate farmerArrayList with farmers in order of priority, omitting empty lists
        if (activeFarmers.size() > 0) {
            // A placeholder Farmer built from 111 and empty values goes ahead of the active group,
            // so the adapter receives it as an ordinary list entry.
            farmerArrayList.add(new Farmer(111, 0, 0, "", "", 0, "", 0, "", 0, "", "", "", "", "", "", "", 0, 0, ""));
            for (Farmer farmer : activeFarmers)
                farmerArrayList.add(farmer);
        }

        // The 222 placeholder is added only when both groups are non-empty. For example, 2 active
        // and 3 new give 111, a, a, 222, n, n, n (7 entries); 0 active and 3 new give just the 3
        // farmers; 2 active and 0 new give 3 entries.
        if (activeFarmers.size() > 0) {
            if (newFarmers.size() > 0) {
                farmerArrayList.add(new Farmer(222, 0, 0, "", "", 0, "", 0, "", 0, "", "", "", "", "", "", "", 0, 0, ""));
                for (Farmer farmer : newFarmers)
                    farmerArrayList.add(farmer);
            }
        } else {
            for (Farmer farmer : newFarmers)
                farmerArrayList.add(farmer);
        }

        // The size counts the placeholder entries too, both for this check and for the card
        // thresholds below.
        if (farmerArrayList.size() > 0) {
            //Populate list
            adapter = new FarmerAdapter(getActivity(), farmerArrayList, application);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // The screen view's text must parse as an integer, or parseInt throws. Values 1, 2 and
            // 3 show the card once the list has at least 8, 10 or 12 entries. For example, screen
            // 2 with the 7-entry list above hides it. Any other value leaves the card as it was.
            switch (Integer.parseInt(screenTxt.getText().toString())) {
                case 1:
                    if (farmerArrayList.size() >= 8)
                        cardView.setVisibility(View.VISIBLE);
                    else
                        cardView.setVisibility(View.GONE);
                    break;

                case 2:
                    if (farmerArrayList.size() >= 10)
                        cardView.setVisibility(View.VISIBLE);
                    else
                        cardView.setVisibility(View.GONE);
                    break;

                case 3:
                    if (farmerArrayList.size() >= 12)
                        cardView.setVisibility(View.VISIBLE);
                    else
                        cardView.setVisibility(View.GONE);
                    break;
            }
        } else {
            // With nothing to show, the card and list are hidden and only the empty view remains.
            cardView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // Closes the database only after every lookup, including the farmer resolution in the loan
        // passes, has finished.
        db.close();
        swipeRefreshLayout.setRefreshing(false);


    }

    /**
     * Empty. The swipe gesture is disabled in onCreateView, so this is not reached by pulling the
     * list.
     */
    @Override
    public void onRefresh() {
    }

    /**
     * Shows a full-screen, bottom-aligned reminder dialog and returns syncChoice[0] right after
     * show(). The one-element array lets the anonymous listeners write the flag, which a final
     * local boolean could not do.
     */
    public boolean showLogoutSyncReminderPopUp() {
        final boolean[] syncChoice = new boolean[1];
        View alertLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_logout_sync_reminder, null);
        final TextView title = (TextView) alertLayout.findViewById(R.id.title);
        TextView msg = (TextView) alertLayout.findViewById(R.id.msg);
        FButton proceedBtn = (FButton) alertLayout.findViewById(R.id.proceed);
        FButton cancelBtn = (FButton) alertLayout.findViewById(R.id.cancel);

        //set button properties
        proceedBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        proceedBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        cancelBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        cancelBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        title.setTypeface(tf, Typeface.BOLD);
        msg.setTypeface(tf);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
        dialog.setContentView(alertLayout);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        dialog.show();

        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Proceed dismisses the dialog, starts a sync, then logs out; both StaticUtils
                // calls are made in that order from this click.
                dialog.dismiss();
                syncChoice[0] = true;
                StaticUtils.syncData(getActivity(), getActivity().getLayoutInflater(), null, 0, progressDialog);
                StaticUtils.logOut(getActivity(), getActivity().getLayoutInflater(), tf);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel keeps the user logged in and shows a toast saying a sync is needed first.
                syncChoice[0] = false;
                Toast.makeText(application, "You must sync before you can logout.", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });

        return syncChoice[0];
    }

    /**
     * Offers three full-screen choices. Assignment and reassignment each dismiss the dialog and
     * show a short toast; cancel only dismisses it.
     */
    public void showStockAssignmentDialog() {

        //inflate the dialog layout
        View alertLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_stock_assignment, null);

        //init buttons from dialog layout
        FButton stockAssignment = (FButton) alertLayout.findViewById(R.id.btn_stock_assignment);
        FButton stockRessignment = (FButton) alertLayout.findViewById(R.id.btn_stock_reassignment);
        FButton cancelBtn = (FButton) alertLayout.findViewById(R.id.btn_cancel);

        stockAssignment.setButtonColor(getResources().getColor(R.color.button_blue));
        stockAssignment.setShadowColor(getResources().getColor(R.color.button_blue_));

        stockRessignment.setButtonColor(getResources().getColor(R.color.button_blue));
        stockRessignment.setShadowColor(getResources().getColor(R.color.button_blue_));

        cancelBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        cancelBtn.setShadowColor(getResources().getColor(R.color.button_blue_));


        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
        dialog.setContentView(alertLayout);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        dialog.show();

        stockAssignment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Toast.makeText(getActivity(), "Stock Assignment", Toast.LENGTH_SHORT).show();
            }
        });

        stockRessignment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Toast.makeText(getActivity(), "Stock Ressignment", Toast.LENGTH_SHORT).show();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

    }

    /**
     * Shown after the send button's export when online. Proceed dismisses the dialog and starts a
     * sync with the shared progress dialog; cancel shows a toast and dismisses it.
     */
    public void showMergdataSyncReminderPopUp() {
        View alertLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_mergdata_sync_reminder, null);
        final TextView title = (TextView) alertLayout.findViewById(R.id.title);
        TextView msg = (TextView) alertLayout.findViewById(R.id.msg);
        FButton proceedBtn = (FButton) alertLayout.findViewById(R.id.proceed);
        FButton cancelBtn = (FButton) alertLayout.findViewById(R.id.cancel);

        //set button properties
        proceedBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        proceedBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        cancelBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        cancelBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        title.setTypeface(tf, Typeface.BOLD);
        msg.setTypeface(tf);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
        dialog.setContentView(alertLayout);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        dialog.show();

        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                    StaticUtils.syncData(getActivity(), getActivity().getLayoutInflater(), null, 0, progressDialog);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(application, "Sync canceled", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
    }

    /*
    *receives broadcast to retrieve farmers data
    */
    private class RetrieveFarmersDataDataBroadcastReceiver extends BroadcastReceiver {


        /**
         * Starts a sync with the broadcast's context, but takes the inflater from getActivity(),
         * which relies on the fragment being attached; registration only while resumed keeps it
         * attached.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            StaticUtils.syncData(context, getActivity().getLayoutInflater(), null, 0, progressDialog);
        }


    }

    /*
    *receives broadcast to refresh data
    */
    private class RefreshDataBroadcastReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            // Rebuilds the whole list from the database on each broadcast, the same way onResume
            // does.
            loadFarmers();
        }
    }

    /**
     * Two-choice alert: view attendance replaces this fragment with the attendance list and adds
     * it to the back stack; mark attendance opens the QR code scanner activity.
     */
    private void showDialog() {
        android.support.v7.app.AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle("Select an action");
        //If View Attendance is clicked, go to View Workshop Attendance
        ab.setNegativeButton("View attendance", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Create an object of the fragment
                FragmentWorkShopAttendance fragmentWorkShopAttendance = new FragmentWorkShopAttendance();
                //replace the fragment and addToBackStack
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, fragmentWorkShopAttendance)
                        .addToBackStack(null)
                        .commit();
            }
        });
        //If Mark Attendance is clicked, go to Record Workshop Attendance
        ab.setPositiveButton("Mark attendance", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(getActivity(), QRCodeScannerActivity.class));
            }
        });
        ab.setMessage("Please select an option to proceed");
        android.support.v7.app.AlertDialog a = ab.create();
        a.show();

    }
}

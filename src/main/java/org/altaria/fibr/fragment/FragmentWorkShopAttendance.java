/*
 * Shows the attendance list for the selected workshop and drives the work around it: choosing a
 * workshop, scanning or registering farmers, and syncing before leaving or logging out.
 * onCreateView binds the views, loads attendance rows from the local Database through loadFarmers,
 * then opens either workshop selection or the tutorial, depending on the select_control
 * preference. A workshop choice flows from selectWorkshop, which uses cached JSON or fetches it
 * from the server, into showRadioButtonDialog. That dialog writes workshop_id, workshop_name,
 * start_time and workshop_location to the default SharedPreferences, which SetWorkShopDetails and
 * the new-farmer check read later. Sync and logout are handed to StaticUtils after the user
 * confirms in one of the two reminder dialogs.
 */
package org.altaria.fibr.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

import org.altaria.fibr.R;
import org.altaria.fibr.activity.FarmerRegistrationActivity;
import org.altaria.fibr.activity.QRCodeScannerActivity;
import org.altaria.fibr.adapter.WorkshopAdapter;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.WorkshopAttendance;
import org.altaria.fibr.receiver.ConnectivityReceiver;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as the click listener for the buttons and layouts wired in onCreateView, dispatching on
 * view id in onClick. It is also the swipe refresh listener, but onRefresh has an empty body and
 * the swipe layout is disabled, so the spinner only shows while loadFarmers runs.
 */
public class FragmentWorkShopAttendance extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener
{
    ActionBar actionBar;
    Toolbar toolbar;
    /**
     * The last four labels show the attendance total and the selected workshop's location, date
     * and start time; updateStats and SetWorkShopDetails fill them.
     */
    TextView emptyTxt, titleTxt,
            addFarmerTxt, registerFarmerAttendance, totalAttendance,
            wksLocation, wksDate, wksStartTime;
    EditText searchTxt;
    /**
     * Built non-cancelable, so the back key does not close it. The same instance is shown by
     * selectWorkshop and handed to the StaticUtils sync and PC data calls.
     */
    ProgressDialog progressDialog;
    ApplicationController application;
    Typeface tf;
    RelativeLayout emptyView, addFarmer, registerFarmerLayout, addNewFarmer;
    ListView listView;
    /**
     * Rebuilt each time the list loads or the search text changes, wrapping either the full list
     * or the filtered subset.
     */
    WorkshopAdapter adapter;
    boolean returning;
    Database db;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Its text is parsed as an integer in loadFarmers to pick the row threshold for showing the
     * card view.
     */
    TextView screenTxt;
    Button sendData, moreOptions;
    /**
     * Holds the full list from the last loadFarmers. The search filter always reads from this
     * list, not from what the adapter shows, so deleting characters widens the results again.
     */
    ArrayList<WorkshopAttendance> workshopAttendanceList;
    /**
     * Default SharedPreferences, read by the new-farmer check in onClick and by
     * SetWorkShopDetails; most writers in this class open their own editor instead of using edit.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    View rootView;
    CardView cardView;
    /**
     * Kept so showTutorial can skip a second dialog while one is showing, and so onDestroyView can
     * dismiss it.
     */
    android.support.v7.app.AlertDialog tutorialDialog;
    /**
     * Installs the process-wide uncaught exception handler only when the current default is not
     * already a GlobalExceptionHandler, so recreating the fragment does not replace it each time.
     * setRetainInstance keeps this fragment object and its fields across configuration changes,
     * while the view is still rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Check to see if a GlobalExceptionHandler is already set
        // If not then set one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
        {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }
        setRetainInstance(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
    }

    /**
     * Inflates the layout and binds every view before any data work, because loadFarmers,
     * updateStats and SetWorkShopDetails write into those views. It then fills the list, starts a
     * sync when the local farmer table is empty, attaches the search filter, and chooses between
     * workshop selection and the tutorial.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        rootView = inflater.inflate(R.layout.fragment_work_shop_attendance, container, false);
        // Required for onCreateOptionsMenu to be called, which then clears the menu.
        setHasOptionsMenu(true);
        // Lato font from the assets folder; it is applied to the buttons and labels below and to
        // the dialogs built later.
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        workshopAttendanceList = new ArrayList<>();
        // A Database created per view; it is opened and closed around the farmer count check below
        // and inside loadFarmers.
        db = new Database(getActivity());
        application = (ApplicationController) getActivity().getApplication();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        // The fragment's own toolbar becomes the activity's action bar, and the lines below switch
        // off its home, title and logo display.
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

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
        // Disabled so a swipe cannot start a refresh; loadFarmers still turns the spinner on and
        // off directly.
        swipeRefreshLayout.setEnabled(false);

        emptyView = (RelativeLayout) rootView.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        emptyTxt = (TextView) rootView.findViewById(R.id.empty_txt);
        screenTxt = (TextView) rootView.findViewById(R.id.screen);
        titleTxt = (TextView) rootView.findViewById(R.id.title);
        searchTxt = (EditText) rootView.findViewById(R.id.search_txt);
        addFarmerTxt = (TextView) rootView.findViewById(R.id.workshop_register_farmer_txt);
        registerFarmerAttendance = (TextView) rootView.findViewById(R.id.workshop_add_new_farmer_txt);

        listView = (ListView) rootView.findViewById(R.id.list);
        addFarmer = (RelativeLayout) rootView.findViewById(R.id.add_a_farmer);
        registerFarmerLayout = (RelativeLayout) rootView.findViewById(R.id.workshop_register_farmer_layout);
        addNewFarmer = (RelativeLayout) rootView.findViewById(R.id.workshop_add_new_farmer_layout);
        cardView = (CardView) rootView.findViewById(R.id.card_view);
        sendData = (Button) rootView.findViewById(R.id.send);
        moreOptions = (Button) rootView.findViewById(R.id.more);

        totalAttendance = (TextView) rootView.findViewById(R.id.txt_total_attendance);
        wksLocation = (TextView) rootView.findViewById(R.id.txt_wks_location);
        wksDate = (TextView) rootView.findViewById(R.id.txt_wks_date);
        wksStartTime = (TextView) rootView.findViewById(R.id.txt_wks_start_time);

        titleTxt.setOnClickListener(this);
        sendData.setOnClickListener(this);
        moreOptions.setOnClickListener(this);
        addFarmer.setOnClickListener(this);
        registerFarmerLayout.setOnClickListener(this);
        addNewFarmer.setOnClickListener(this);

        sendData.setTypeface(tf);
        moreOptions.setTypeface(tf);
        searchTxt.setTypeface(tf);
        titleTxt.setTypeface(tf, Typeface.BOLD);
        emptyTxt.setTypeface(tf);
        addFarmerTxt.setTypeface(tf, Typeface.BOLD);
        registerFarmerAttendance.setTypeface(tf, Typeface.BOLD);

        // Fills the list from local rows straight away; the sync below runs only when the farmers
        // table has no rows.
        loadFarmers();

        // db.open() returns the database object, so the count is read in one chain; close follows
        // after the optional sync call.
        if (db.open().getFarmerCount() == 0) {
            //Local-database has no farmers yet
            //Retrieve all farmers now
            //Sync data
            StaticUtils.syncData(getActivity(), getActivity().getLayoutInflater(), null, 0, progressDialog);
        }

        db.close();

        // Filters case-insensitively by substring on the farmer name. For example, typing "ann"
        // keeps "Joanne" and "ANNA". An empty field matches every row and so restores the full
        // list. When nothing matches, the list is hidden and the empty view is shown.
        searchTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                String searchTerm = charSequence.toString();
                int count = searchTerm.length();

                ArrayList<WorkshopAttendance> fetch = new ArrayList<>();

                String search = charSequence.toString().toLowerCase();
                String farmerName;
                for (WorkshopAttendance s : workshopAttendanceList) {
                    // Each row must return a non-null farmer name, or toLowerCase throws here.
                    farmerName = s.getFarmerName().toLowerCase();
                    if (farmerName.contains(search)) {
                        fetch.add(s);
                    }
                }

                if (fetch.size() > 0) {
                    // The filtered rows get a separate adapter, so workshopAttendanceList itself
                    // is left unchanged.
                    adapter = new WorkshopAdapter(getActivity(), fetch, application);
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
            public void afterTextChanged(Editable editable) {

            }
        });

        // select_control defaults to true, so a first launch opens workshop selection and sets it
        // to false; later view creations show the tutorial instead. The send button sets it back
        // to true, so the next view creation asks for a workshop again.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = preferences.edit();
        boolean check = preferences.getBoolean("select_control", true);
        if(check) {
            edit.putBoolean("select_control", false);
            edit.apply();
            selectWorkshop();
        }
        else {
            showTutorial();
        }
        // is_workshop is reset to false every time this view is created.
        edit.putBoolean("is_workshop", false);
        edit.apply();
        Log.e("WORKSHOP IS", String.valueOf(preferences.getBoolean("is_workshop", false)));

        // Initialise the workshop details which display the date, start time and location of the selected workshop

        SetWorkShopDetails();
        return rootView;
    }



    /**
     * Removes any items already in the menu, leaving the toolbar without overflow actions; the
     * More popup in onClick offers the same actions.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater)
    {
        //Clear menu first
        menu.clear();
    }
    /**
     * Handles toolbar actions when any are present. With no attendance rows, logout proceeds at
     * once with no sync prompt. With rows and no network, logout is refused with a notice and a
     * toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_logout:
                int loanCount, repaymentCount, nonRegFarmerCount, updatedFarmerCount;
                loanCount = db.getUnSyncedLoansCount();
                repaymentCount = db.getUnSyncedRepaymentsCount();
                nonRegFarmerCount = db.getNonRegisteredFarmerCount();
                updatedFarmerCount = db.getUpdatedFarmerCount();

                Log.d("loanCount", String.valueOf(loanCount));
                Log.d("repaymentCount", String.valueOf(repaymentCount));
                Log.d("nonRegFarmerCount", String.valueOf(nonRegFarmerCount));
                Log.d("updatedFarmerCount", String.valueOf(updatedFarmerCount));
                Log.d("LOGOUT", "*******************************************************************");

                //Attendance records must be synced before logging out
                if (db.getWorkshopAttendanceCount() > 0) {
                    if (ConnectivityReceiver.isConnected()) {
                        // Opens the logout reminder; logging out happens only when the user
                        // presses proceed inside that dialog.
                        boolean syncChoice = showMergdataSyncReminderPopUp();
                        Log.d("syncChoiceResult", String.valueOf(syncChoice));
                    }
                    else {
                            //No network connectivity
                            StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.network_unavailable), true);
                            Toast.makeText(application, "You cannot logout at this time. You need a network connection to sync all data", Toast.LENGTH_SHORT).show();
                        }
                }
                else
                {
                        StaticUtils.logOut(getActivity(), getActivity().getLayoutInflater(), tf);
                    }
                break;
            case R.id.action_update:
                String packageName = getActivity().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                break;
            case R.id.action_mark_attendance:
                startActivity(new Intent(getActivity(), QRCodeScannerActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads on every resume, so the list reflects changes made while another screen was in
     * front, such as the scanner or registration activity started from here.
     */
    @Override
    public void onResume() {
        super.onResume();
        returning = true;

        //Reload the list view
        loadFarmers();
    }
    @Override
    public void onPause() {
        super.onPause();
        returning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        returning = true;
    }

    /**
     * Dismisses the tutorial along with the view, so the dialog does not outlive the window it was
     * created for.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tutorialDialog != null) {
            tutorialDialog.dismiss();
            tutorialDialog = null;
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.send:
                if (ConnectivityReceiver.isConnected())
                {
                    // Sets select_control so the workshop picker opens the next time this view is
                    // created, for example after the sync moves the user to the farmers screen.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putBoolean("select_control", true);
                    editor.apply();
                    Log.d("Sync", "Syncing attendance");
                    showMergdataSyncReminderPopUp(0);

                } else
                {
                    // Without a connection, the list is reloaded from local data and a network
                    // notice is shown instead of syncing.
                    loadFarmers();

                    //No network connectivity
                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.network_unavailable), true);
                }
                break;
            case R.id.more:
                //Show the more-options menu
                PopupMenu popupMenuOptionsMenu = new PopupMenu(getActivity(), moreOptions);
                popupMenuOptionsMenu.getMenuInflater().inflate(R.menu.attendance_menu, popupMenuOptionsMenu.getMenu());
                popupMenuOptionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId())
                        {
                            case R.id.action_add_a_farmer:
                                //Register a new farmer for the workshop
                                StaticUtils.setWorkshopController(1);
                                Intent registrationIntent = new Intent(getActivity(), FarmerRegistrationActivity.class);
                                registrationIntent.putExtra("local_farmer_id", 0);
                                registrationIntent.putExtra("server_farmer_id", 0);
                                registrationIntent.putExtra("is_update", false);
                                startActivity(registrationIntent);
                                break;
                            case R.id.action_mark_attendance:
                                startActivity(new Intent(getActivity(), QRCodeScannerActivity.class));
                                break;
                            case R.id.action_select_workshop:
                                selectWorkshop();
                                break;
                            case R.id.action_update:
                                String packageName = getActivity().getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                }
                                break;
                            case R.id.action_logout:
                                int loanCount, repaymentCount, nonRegFarmerCount, updatedFarmerCount;
                                loanCount = db.getUnSyncedLoansCount();
                                repaymentCount = db.getUnSyncedRepaymentsCount();
                                nonRegFarmerCount = db.getNonRegisteredFarmerCount();
                                updatedFarmerCount = db.getUpdatedFarmerCount();

                                Log.d("loanCount", String.valueOf(loanCount));
                                Log.d("repaymentCount", String.valueOf(repaymentCount));
                                Log.d("nonRegFarmerCount", String.valueOf(nonRegFarmerCount));
                                Log.d("updatedFarmerCount", String.valueOf(updatedFarmerCount));
                                Log.d("LOGOUT", "*******************************************************************");

                                //Prompt user to sync before logging out
                                if (ConnectivityReceiver.isConnected()) {
                                    boolean syncChoice = showMergdataSyncReminderPopUp();
                                    Log.d("syncChoiceResult", String.valueOf(syncChoice));
                                } else
                                {
                                    //No network connectivity
                                    StaticUtils.showNotificationPopUp(getActivity(), getActivity().getLayoutInflater(), getActivity().getResources().getString(R.string.network_unavailable), true);
                                    Toast.makeText(application, "You cannot logout at this time. You need a network connection to sync all data", Toast.LENGTH_LONG).show();
                                }
                                break;
                        }
                        return true;
                    }
                });
                popupMenuOptionsMenu.show();
                break;
            case R.id.add_a_farmer:

                break;
            case R.id.workshop_register_farmer_layout:
                Intent intent = new Intent(getActivity(), QRCodeScannerActivity.class);
                startActivity(intent);
                break;
            case R.id.workshop_add_new_farmer_layout:
                // A non-empty workshop_name, which holds the selected workshop's date, is the test
                // that a workshop has been chosen. Without it, the user is told to choose one
                // through More first.
                if (!prefs.getString("workshop_name", "").equals("")) {
                    StaticUtils.setWorkshopController(1);
                    Intent registrationIntent = new Intent(getActivity(), FarmerRegistrationActivity.class);
                    registrationIntent.putExtra("local_farmer_id", 0);
                    registrationIntent.putExtra("server_farmer_id", 0);
                    registrationIntent.putExtra("is_update", false);
                    startActivity(registrationIntent);
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("Workshop not set");
                    alertDialog.setMessage("You need to select a workshop before taking attendance. Click on More > Select Workshop");
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.show();
                }
        }
    }

    //Loads the workshop farmers into the list
    public void loadFarmers()
    {
        // Replaces workshopAttendanceList with the database's workshop farmers and rebuilds the
        // adapter. The card view shows only when the row count reaches a per-screen threshold: 8
        // for screen 1, 10 for screen 2 and 12 for screen 3. For example, 9 rows show the card on
        // screen 1 but hide it on screen 2. Any other screen value leaves the card's visibility
        // unchanged. The method ends by refreshing the total attendance label.
        swipeRefreshLayout.setRefreshing(true);
        // The reference is then replaced by the list the database returns, so the search filter
        // reads the new rows.
        workshopAttendanceList.clear();
        db.open();
        workshopAttendanceList = db.getWorkshopFarmers();

        if (workshopAttendanceList.size() > 0)
        {
            adapter = new WorkshopAdapter(getActivity(), workshopAttendanceList, application);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // screenTxt must hold an integer, or parseInt throws NumberFormatException.
            int currentScreen = Integer.parseInt(screenTxt.getText().toString());
            switch (currentScreen)
            {
                case 1:
                    if (workshopAttendanceList.size() >= 8) {
                        cardView.setVisibility(View.VISIBLE);
                    } else {
                        cardView.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    if (workshopAttendanceList.size() >= 10) {
                        cardView.setVisibility(View.VISIBLE);
                    } else {
                        cardView.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                    if (workshopAttendanceList.size() >= 12) {
                        cardView.setVisibility(View.VISIBLE);
                    } else {
                        cardView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
        else
        {
            // With no rows, the card, list and empty view are set here regardless of the screen
            // number.
            cardView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        db.close();
        swipeRefreshLayout.setRefreshing(false);

        // Refreshes the total label on every reload, whether or not any rows were found.
        updateStats();
    }

    /**
     * Two-button alert: the positive button only closes it, and the negative button opens the QR
     * scanner.
     */
    private void showDialog(String title, String message, String posTxt, String negTxt) {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
        alertDialog.setTitle(title);
        alertDialog.setPositiveButton(posTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.setNegativeButton(negTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), QRCodeScannerActivity.class);
                startActivity(intent);
            }
        });
        alertDialog.setMessage(message);
        alertDialog.create().show();

    }

    /**
     * Single-button alert whose button only closes it.
     */
    private void showDialog(String title, String message, String posTxt) {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
        alertDialog.setTitle(title);
        alertDialog.setPositiveButton(posTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.setMessage(message);
        alertDialog.create().show();
    }

        /**
         * Three-button alert: the positive and neutral buttons only close it, and the negative
         * button opens the QR scanner.
         */
        private void showDialog(String title, String message, String posTxt, String negTxt, String neutralTxt)
    {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
        alertDialog.setTitle(title);
        alertDialog.setPositiveButton(posTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.setNegativeButton(negTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), QRCodeScannerActivity.class);
                startActivity(intent);
            }
        });
        alertDialog.setNeutralButton(neutralTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setMessage(message);
        alertDialog.create().show();
    }

    /**
     * Logout reminder shown as a full-window dialog with bottom gravity. Proceed starts a sync of
     * local data and then calls logOut. Cancel keeps the user logged in and shows a toast saying a
     * sync is required. Because the dialog is cancelable, the back key closes it and does neither.
     */
    public boolean showMergdataSyncReminderPopUp()
    {
        final boolean[] userSyncChoice = new boolean[1];
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_logout_sync_reminder, null);

        TextView title = (TextView) dialogView.findViewById(R.id.title);
        TextView msg = (TextView) dialogView.findViewById(R.id.msg);
        FButton proceedBtn = (FButton) dialogView.findViewById(R.id.proceed);
        FButton cancelBtn = (FButton) dialogView.findViewById(R.id.cancel);

        //Set button colors in code
        proceedBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        proceedBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        //Set button colors in code
        cancelBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        cancelBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        title.setTypeface(tf, Typeface.BOLD);
        msg.setTypeface(tf);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        // The window is stretched to match the parent in both directions, with its content gravity
        // set to the bottom, on the MaterialSearch style.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                userSyncChoice[0] = true;
                //Sync local data
                StaticUtils.syncData(getActivity(), getActivity().getLayoutInflater(), null, 0, progressDialog);
                StaticUtils.logOut(getActivity(), getActivity().getLayoutInflater(), tf);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userSyncChoice[0] = false;
                Toast.makeText(application, "You must sync before you can logout.", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
        return userSyncChoice[0];
    }

    /**
     * Sync reminder opened by the send button, built the same way as the logout reminder but from
     * the mergdata layout. Proceed starts a sync of local data and moves to the farmers screen.
     * Cancel shows a toast and stays on this screen.
     */
    public void showMergdataSyncReminderPopUp(int i)
    {
        final boolean[] userSyncChoice = new boolean[1];
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_mergdata_sync_reminder, null);

        TextView title = (TextView) dialogView.findViewById(R.id.title);
        TextView msg = (TextView) dialogView.findViewById(R.id.msg);
        FButton proceedBtn = (FButton) dialogView.findViewById(R.id.proceed);
        FButton cancelBtn = (FButton) dialogView.findViewById(R.id.cancel);

        //Set button colors in code
        proceedBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        proceedBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        //Set button colors in code
        cancelBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        cancelBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        title.setTypeface(tf, Typeface.BOLD);
        msg.setTypeface(tf);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                userSyncChoice[0] = true;

                //Sync local data
                StaticUtils.syncData(getActivity(), getActivity().getLayoutInflater(), null, 0, progressDialog);

                FragmentFarmers fragmentFarmers = new FragmentFarmers();
                // replace swaps out this fragment, and addToBackStack lets the back key return to
                // it.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragmentFarmers).addToBackStack(null).commit();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userSyncChoice[0] = false;
                Toast.makeText(application, "Syncing canceled", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
    }

    /**
     * Tutorial dialog. Ticking the box stores show_tutorial = true. On later calls a true value
     * dismisses the dialog immediately after it is shown. Unticking stores false, and the tutorial
     * appears again next time.
     */
    private void showTutorial()
    {
        // Returns early while the dialog is already up, because onCreateView and
        // SetWorkShopDetails can both call this during one view creation.
        if (tutorialDialog != null && tutorialDialog.isShowing()) {
            return;
        }
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        View checkBoxView = View.inflate(getContext(), R.layout.dialog_tutorial, null);
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkBox_show_again);
        builder.setTitle("Tutorial");
        builder.setMessage("Select 'Returning Farmer' to take attendance of a registered farmer by scanning their card." +
                "\n\nSelect 'New Farmer' to register a new farmer, we will automatically take the attendance." +
                "\n\nClick on 'More' to select a workshop if you have not done so or need to be sure. So that you can take attendance in the right workshop");
        builder.setView(checkBoxView);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        }).create();
        final android.support.v7.app.AlertDialog dialog = builder.create();
        tutorialDialog = dialog;
        dialog.show();
        // Writes show_tutorial on every toggle, so the stored value follows the box's latest state
        // even while the dialog stays open.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    storeDialogStatus(true);
                } else {
                    storeDialogStatus(false);
                }
            }
        });
        boolean tutorialOptedOut = getDialogStatus();
        if (tutorialOptedOut) {
            dialog.dismiss();
        } else {
            dialog.show();
        }

    }

    /**
     * Stores the checkbox state as show_tutorial; true means later calls close the tutorial right
     * after showing it.
     */
    private void storeDialogStatus(boolean isChecked)
    {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("show_tutorial", isChecked);
        mEditor.apply();
    }

    /**
     * Reads show_tutorial, defaulting to false, so the tutorial keeps appearing until the box is
     * ticked.
     */
    private boolean getDialogStatus()
    {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return mSharedPreferences.getBoolean("show_tutorial", false);
    }

    @Override
    public void onRefresh()
    {

    }

    /**
     * Clears select_control, then passes a JSON array of workshops to showRadioButtonDialog. A
     * non-empty workshop_info_cache is parsed and used directly, so the server is contacted only
     * while the cache is empty. Otherwise Ion requests workshops for the stored pc_id (0 if unset)
     * from the StaticUtils server URL. A non-empty reply is cached and shown, an empty one leads
     * to a no-workshops alert, and a null result only closes the progress dialog.
     */
    private void selectWorkshop() {
        // Use the cached workshop list if there is one, otherwise retrieve it from the server and cache it.

       final SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(getActivity());
       final SharedPreferences.Editor edit = sf.edit();
        edit.putBoolean("select_control", false);
        edit.apply();
        JSONArray[] arr = new JSONArray[1];
        progressDialog.setMessage("Retrieving active workshops...");
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // If the cached text fails to parse, only the progress dialog closes; no picker appears
        // and the cache stays as it is.
        if (!sf.getString("workshop_info_cache", "").equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(sf.getString("workshop_info_cache", ""));
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showRadioButtonDialog(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } else {
            String workshopsUrl = StaticUtils.getServerUrl(getActivity()) + "workshops/" + sf.getInt("pc_id", 0);
            Log.d("Workshop", "Retrieve Workshops Url: " + workshopsUrl);
            Ion.with(getActivity())
                    .load(workshopsUrl)
                    .setLogging("My Ion Logs", Log.DEBUG)
                    .asJsonArray()
                    .setCallback(new FutureCallback<JsonArray>() {
                        @Override
                        public void onCompleted(Exception e, JsonArray result) {
                            Log.d("nuller", "onComplete Called");
                            // Ion reports a failed request with a null result and the exception in
                            // e.
                            if (result != null) {
                                Log.d("nuller", "JSON is not null");
                                try {
                                    String resp = result.toString();
                                    Log.e("FIBR", "Retrieve Workshops Data JSON: " + resp);
                                    try {

                                        JSONArray jsonArray = new JSONArray(resp);
                                        // An empty array is treated as no workshops assigned and
                                        // is not cached, so the next call queries the server
                                        // again.
                                        if (jsonArray.length() > 0) {
                                            Log.e("isSuccess", "it is true");
                                            arr[0] = jsonArray;
                                            if (progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            Log.e("jsonObject", arr[0].toString());
                                            //Create the workshop info cache json
                                            JSONArray workshopInfoJsonArray = arr[0];
                                            // Stores the raw array text; on later calls the cache
                                            // branch above parses this same string.
                                            edit.putString("workshop_info_cache", workshopInfoJsonArray.toString());
                                            edit.apply();

                                            showRadioButtonDialog(workshopInfoJsonArray);
                                        } else {
                                            if (progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            // The alert appears after one second. Its OK button
                                            // adds FragmentFarmers with add rather than replace,
                                            // and with no back stack entry.
                                            final Handler handler = new Handler(Looper.getMainLooper());
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                                                    alertDialogBuilder.setCancelable(false);
                                                    alertDialogBuilder.setTitle("No Running Workshops");
                                                    alertDialogBuilder.setMessage("You have not been assigned to any workshop. If this is a mistake please contact admin");
                                                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            FragmentFarmers fragmentFarmers = new FragmentFarmers();
                                                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragmentFarmers).commit();
                                                        }
                                                    });
                                                    alertDialogBuilder.show();
                                                }
                                            }, 1000);
                                        }
                                    } catch (Exception ex) {

                                    }
                                } catch (Exception ex) {

                                }
                            } else {
                                Log.d("nuller", "JSON is null " + e + " bbb ");
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Log.e("Ion Exception", "wtf", e);
                            }
                        }
                    });
        }
    }

    /**
     * Builds one radio button per workshop, labelled with its location name and given its array
     * index as view id, so the checked id maps straight back to jsonArray. For example, checking
     * the third button gives checkedId 2, which reads jsonArray.getJSONObject(2). A workshop
     * without a location name still gets a button, only without text.
     */
    private void showRadioButtonDialog(JSONArray jsonArray) {
        // A single-element array, so the anonymous listeners can set and read the flag.
        final boolean[] check = {false};
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // custom dialog
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        View radioButtonView = View.inflate(getContext(), R.layout.dialog_radiobutton, null);
        builder.setTitle("Select Workshop");
        RadioGroup radiogroup = (RadioGroup)radioButtonView.findViewById(R.id.radio_group);
        for(int i = 0; i< jsonArray.length();i++){
            RadioButton radioButton = new RadioButton(getActivity());
            try {
                radioButton.setText(jsonArray.getJSONObject(i).getJSONObject("location").getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            radioButton.setId(i);
            radiogroup.addView(radioButton);
        }

        builder.setView(radioButtonView);
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d("Click", "Clicked " + id);
                SetWorkShopDetails();
                // On OK, the header labels are refreshed and StaticUtils.retrievePCData runs with
                // the shared progress dialog; the confirmation toast follows one second later.
                StaticUtils.retrievePCData(getActivity(), getActivity().getLayoutInflater(), null, 0, progressDialog);

                final Handler handler1 = new Handler(Looper.getMainLooper());
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Workshop was set", Toast.LENGTH_LONG).show();
                    }
                }, 1000);
            }
        };
        // Cancel closes the dialog through the builder's default handling, and its toast appears
        // one second later.
        builder.setPositiveButton("OK", okListener).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("Click", "Clicked " + which);
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Workshop was NOT set", Toast.LENGTH_LONG).show();
                    }
                }, 1000);
            }
        });
        // Not cancelable, so back and outside taps do nothing; only OK with a selection, or
        // Cancel, closes it.
        builder.setCancelable(false);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        // Replacing the button's click listener after show() removes the automatic dismiss and
        // the call of okListener, so it is called here. OK keeps the dialog open until a radio
        // button has been checked.
        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check[0] becomes true on the first radio change and is never reset, so one
                // selection enables OK for the rest of this dialog.
                if (check[0]) {
                    dialog.dismiss();
                    okListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Please select a workshop", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Preferences are written as soon as a button is checked, before OK is pressed,
                // and rewritten on each change; Cancel does not undo them. workshop_name stores
                // the workshop's date field, and start_time its start_time field.
                check[0] = true;
                Log.d("Checked", "Clicked " + checkedId);
                try {
                    editor.putString("workshop_id", jsonArray.getJSONObject(checkedId).getString("id"));
                    editor.putString("workshop_name", jsonArray.getJSONObject(checkedId).getString("date"));
                    editor.putString("start_time", String.valueOf(jsonArray.getJSONObject(checkedId).getString("start_time")));
                    editor.putString("workshop_location", jsonArray.getJSONObject(checkedId).getJSONObject("location").getString("name"));
                    Log.d("Location info", jsonArray.getJSONObject(checkedId).getJSONObject("location").getString("name"));
                    Log.d("id info", jsonArray.getJSONObject(checkedId).getString("id"));
                    Log.d("Name info", jsonArray.getJSONObject(checkedId).getString("date"));
                    Log.d("2 Workshop Prefs set", "True " + checkedId);
                    editor.apply();
                    SetWorkShopDetails();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns three counts in a fixed order: index 0 is total attendance, 1 is male and 2 is
     * female.
     */
    public ArrayList<Integer> getWorkShopStats(){

        ArrayList<Integer> stats = new ArrayList<>();
        stats.add(db.getWorkshopAttendanceCount());
        stats.add(db.getWorkshopAttendanceMaleCount());
        stats.add(db.getWorkshopAttendanceFemaleCount());
        return stats;
    }

    /**
     * Only the total, at index 0, is displayed.
     */
    public void updateStats(){
        ArrayList<Integer> myStats = getWorkShopStats();
        totalAttendance.setText("Total Attendance: "+ myStats.get(0));
    }

    /**
     * Fills the header from preferences: NA for a missing location, 00:00 for a missing start time
     * and an empty date when none is stored. It also calls showTutorial, so both view creation and
     * workshop selection can bring up the tutorial; the guard in showTutorial keeps it to one
     * dialog at a time.
     */
    public void SetWorkShopDetails(){

        String workshopDate = prefs.getString("workshop_name","");
        String wkLocation = prefs.getString("workshop_location","NA");
        String myStartTime = prefs.getString("start_time","00:00");
        wksLocation.setText("Location: " + wkLocation);
        wksDate.setText("Date: " + workshopDate);
        wksStartTime.setText("Start: " + myStartTime);
        showTutorial();
    }
}

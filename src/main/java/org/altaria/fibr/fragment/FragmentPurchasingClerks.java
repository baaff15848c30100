package org.altaria.fibr.fragment;

import android.app.Dialog;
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.TextView;
import android.widget.Toast;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.adapter.PurchasingClerkAdapter;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.PurchasingClerk;
import org.altaria.fibr.receiver.ConnectivityReceiver;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Lists purchasing clerks from the local database, with a name search, a sync button and an
 * overflow menu. It is retained across configuration changes, so the views are rebuilt in
 * onCreateView.
 */
public class FragmentPurchasingClerks extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{
    View rootView;

    ActionBar actionBar;
    Toolbar toolbar;
    ApplicationController application;
    SwipeRefreshLayout swipeRefreshLayout;
    Database db;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    ProgressDialog progressDialog;

    //Views
    CardView cardView;
    TextView screenTxt,titleTxt;
    EditText searchTxt;
    Button moreOptions,sendData;
    ListView listView;

    //Variables
    ArrayList<PurchasingClerk>purchasingClerks;
    RefreshDataBroadcastReceiver refreshDataBroadcastReceiver;
    Typeface tf;
    PurchasingClerkAdapter adapter;
    boolean isPurchasingClerk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the global handler only when one isn't already set, so a new instance doesn't
        // replace it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)){
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));
        }
        setRetainInstance(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // One editor is kept for the fragment's lifetime, and the menu handler writes its changes
        // with commit.
        edit = prefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_purchasing_clerks, container, false);
        setHasOptionsMenu(true);

        //Initialize lato regular font type face
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        //Initialize
        purchasingClerks = new ArrayList<>();
        db = new Database(getActivity());

        //Create BroadCastReceiver that receives notification that
        // the database has been updated (registered in onResume)
        refreshDataBroadcastReceiver = new RefreshDataBroadcastReceiver();

        // The cast requires the app's Application class to be ApplicationController.
        application = (ApplicationController) getActivity().getApplication();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        // The user can't dismiss this dialog. The same instance is passed to every syncData call
        // here.
        progressDialog.setCancelable(false);

        //Check if current user is a purchasing clerk
        isPurchasingClerk = prefs.getBoolean("is_purchasing_clerk", false);

        //Initialize Toolbar
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }

        //Initialize swipeRefreshLayout and disable it
        // to allow for work around
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Swiping does nothing here. The indicator is shown and hidden only by
        // loadPurchasingClerks.
        swipeRefreshLayout.setEnabled(false);

        screenTxt = (TextView) rootView.findViewById(R.id.screen);
        titleTxt = (TextView) rootView.findViewById(R.id.title);
        searchTxt = (EditText) rootView.findViewById(R.id.search_txt);
        listView = (ListView) rootView.findViewById(R.id.list);
        cardView = (CardView) rootView.findViewById(R.id.card_view);
        sendData = (Button) rootView.findViewById(R.id.send);
        moreOptions = (Button) rootView.findViewById(R.id.more);

        //Set onclick listene to buttons and title textview
        sendData.setOnClickListener(this);
        titleTxt.setOnClickListener(this);
        moreOptions.setOnClickListener(this);

        //Set typeface of views
        sendData.setTypeface(tf);
        searchTxt.setTypeface(tf);
        titleTxt.setTypeface(tf, Typeface.BOLD);
        moreOptions.setTypeface(tf);

        //Load contents of purchasingClerks database table
        // into arraylist
        loadPurchasingClerks();


        //Check if clerk table is empty and call the syncData method
        // in StaticUtils class to fetch data from server
        if (db.open().getPurchasingClerks().size() == 0) {
            StaticUtils.syncData(getActivity(), getActivity().getLayoutInflater(), null, 0, progressDialog);
        }
        db.close();

        //Dynamic search of adapter content
        searchTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int textlength = s.length();
                ArrayList<PurchasingClerk>tmpPurchasingClerks = new ArrayList<>();

                for(PurchasingClerk o : purchasingClerks){
                    // This is a case-insensitive substring match. An empty query matches every
                    // clerk and brings back the full list.
                    if(o.getName().toLowerCase().contains(s.toString().toLowerCase())){
                        tmpPurchasingClerks.add(o);
                    }
                }
                // When nothing matches, the list keeps showing the previous results.
                if(tmpPurchasingClerks.size()>0) {
                    // The filtered list gets its own adapter. purchasingClerks itself is never
                    // narrowed, so each keystroke filters the full set again.
                    adapter = new PurchasingClerkAdapter(getActivity(), tmpPurchasingClerks, application);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so items added by the activity or an earlier fragment are not
        // shown twice.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
        // These items are hidden because the fragment's own buttons take their place.
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_overflow).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This reloads every time the fragment resumes, picking up rows written while it was
        // paused.
        loadPurchasingClerks();//load content of database table to arraylist
        // The receiver is registered here and unregistered in onPause, so the two calls stay
        // paired on the same receiver instance.
        getActivity().registerReceiver(refreshDataBroadcastReceiver, new IntentFilter("org.altaria.fibr.REFRESH_DATA_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onPause() {
        // This must match the registration in onResume, because unregistering a receiver that
        // isn't registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(refreshDataBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.send:
                //Check if network is available then call the syncData
                // method in StaticUtils class to fetch data from server
                // or show error dialog box
                if(ConnectivityReceiver.isConnected()){
                    StaticUtils.syncData(getActivity(),getActivity().getLayoutInflater(),null,0,progressDialog);
                }
                else {
                    loadPurchasingClerks();//load content of database table to arraylist

                    //Show notification pop up that syncing was not possible
                    // because network is not available
                    StaticUtils.showNotificationPopUp(getActivity(),getActivity().getLayoutInflater(),getActivity().getResources().getString(R.string.network_unavailable),true);
                }
                break;
            case R.id.more:
                PopupMenu popup = new PopupMenu(getActivity(),moreOptions);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_overflow, popup.getMenu());
                // Only purchasing clerks see the interest calculator item.
                if(!isPurchasingClerk){
                    popup.getMenu().findItem(R.id.action_interest_calculator).setVisible(false);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()){
                            case R.id.action_interest_calculator:

                                break;
                            case R.id.action_report_issue:
                                StaticUtils.sendErrorLog(getActivity());
                                break;
                            case R.id.action_logout:
                                //Check if any data has not been synced to the server
                                // before logging out
                                if(showMergdataSyncReminderPopUp()){
                                    StaticUtils.logOut(getActivity(),getActivity().getLayoutInflater(),tf);
                                }
                                else {
                                    Toast.makeText(application, "You must sync before you can logout.",Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case R.id.action_update:
                                //change current user's status to purchasing clerk or non purchasing clerk
                                if(isPurchasingClerk) {//User is a purchasing clerk
                                    // This flips the stored flag, and commit writes it
                                    // synchronously.
                                    edit.putBoolean("is_purchasing_clerk", false);
                                }
                                else {//User is not a purchasing clerk
                                    edit.putBoolean("is_purchasing_clerk", true);
                                }
                                //apply preference changes
                                edit.commit();
                                break;
                        }

                        return true;
                    }
                });
                popup.show();
                break;
        }
    }

    /**
     * Loads the purchasing clerks from the database into the list and
     * shows the next option card when enough clerks exist for the current screen.
     */
    public void loadPurchasingClerks() {
        // The indicator is shown during the load even though swiping is disabled, and it is
        // cleared at the end.
        swipeRefreshLayout.setRefreshing(true);
        //clear content of purchasingClerks arraylist
        purchasingClerks.clear();

        db.open(); //open database
        // This replaces the list reference with the one from the database, so the clear above only
        // emptied the old list.
        purchasingClerks = db.getPurchasingClerks();//load contents of purchasingClerks database table into arraylist
        // With an empty table, the adapter and the card's visibility are left as they were.
        if(purchasingClerks.size() > 0) {
            adapter = new PurchasingClerkAdapter(getActivity(), purchasingClerks, application);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);

            //get number of screen to display
            switch (Integer.parseInt(screenTxt.getText().toString())) {
                case 1://Display the first of three screens to user
                    // The threshold rises by two per screen: 8, 10 and 12 clerks. For example, 9
                    // clerks shows the card on screen 1 but hides it on screens 2 and 3.
                    if (purchasingClerks.size() >= 8) {//If there are 8 or more purchasing clerks
                        //show next option cardView,
                        // otherwise remove it from view
                        cardView.setVisibility(View.VISIBLE);
                    } else {
                        cardView.setVisibility(View.GONE);
                    }
                    break;
                case 2://Display the second of three screens user
                    if (purchasingClerks.size() >= 10) {
                        cardView.setVisibility(View.VISIBLE);
                    } else {
                        cardView.setVisibility(View.GONE);
                    }
                    break;
                case 3://Display the last of three screens to user
                    if (purchasingClerks.size() >= 12) {
                        cardView.setVisibility(View.VISIBLE);
                    } else {
                        cardView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
        // The database is closed on both paths, after the adapter has been set.
        db.close();
        //Remove refresh indicator
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {

    }

    /**
     * This shows a pop up of sync reminder when user wants to logout of the app
     * After confirming sync reminder pop up, the syncData method of StaticUtils
     * class is called.
     */
    public boolean showMergdataSyncReminderPopUp(){
        // A one-element array lets the anonymous click listeners write a value that this method
        // reads.
        final boolean[] syncChoice = new boolean[1];
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is given because the dialog supplies its own container.
        final View dialogView = inflater.inflate(R.layout.dialog_logout_sync_reminder, null);

        TextView titleTxt = (TextView) dialogView.findViewById(R.id.title);
        TextView msgTxt = (TextView) dialogView.findViewById(R.id.msg);
        final FButton proceed = (FButton) dialogView.findViewById(R.id.proceed);
        final FButton cancel = (FButton) dialogView.findViewById(R.id.cancel);

        proceed.setButtonColor(getResources().getColor(R.color.button_blue));
        proceed.setShadowColor(getResources().getColor(R.color.button_blue_));

        cancel.setButtonColor(getResources().getColor(R.color.button_blue));
        cancel.setShadowColor(getResources().getColor(R.color.button_blue_));

        titleTxt.setTypeface(tf, Typeface.BOLD);
        msgTxt.setTypeface(tf);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        // The window fills the screen and is anchored to the bottom.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        dialog.show();

        proceed.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();//dismiss popup
                // The sync is started before the flag is set.
                StaticUtils.syncData(getActivity(),getActivity().getLayoutInflater(),null,0,progressDialog);
                syncChoice[0] = true;
                // The flag is read before this click, so the logout follows here
                StaticUtils.logOut(getActivity(),getActivity().getLayoutInflater(),tf);
            }
        });

        cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();//dismiss popup
                syncChoice[0] = false;
            }
        });
        return syncChoice[0];
    }


    /**
     * Receives the refresh broadcast and reloads the list from the database. Registered without a
     * handler, it runs on the main thread.
     */
    private class RefreshDataBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //load the database table, purchasingClerks,  content into arraylist
            loadPurchasingClerks();
        }
    }
}

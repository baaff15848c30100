/*
 * Hosts the app's main screen. It picks a starting fragment from the saved role, offers data sync
 * and logout, tracks the GPS position and turns NFC tag taps into farmer lookups or workshop
 * attendance. NFC uses foreground dispatch, which onResume turns on and onPause turns off, so a
 * tag tapped while this screen is in front arrives in onNewIntent. That method reads the tag's
 * text, strips it and splits it on ':', taking the first field as a server farmer id. It then
 * opens a farmer profile, records attendance in the local database and writes the workshop name
 * back to the card, or shows an error dialog. The mode comes from shared preferences
 * ('is_workshop', 'workshop_name', 'workshop_id') and from isWrite, and attendance rows store the
 * latest GPS fix as a 'lat,lng' string.
 */
package org.altaria.fibr.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

import org.altaria.fibr.R;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.fragment.FragmentFarmers;
import org.altaria.fibr.fragment.FragmentPurchasingClerks;
import org.altaria.fibr.fragment.FragmentWorkShopAttendance;
import org.altaria.fibr.fragment.NFCFragmentRead;
import org.altaria.fibr.fragment.NFCFragmentWrite;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.receiver.ConnectivityReceiver;
import org.altaria.fibr.receiver.Listener;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Acts as the Listener for the NFC dialogs, which report being shown and dismissed through
 * onDialogDisplayed and onDialogDismissed. It is also the LocationListener that onCreate registers
 * with the GPS provider.
 */
public class MainActivity extends AppCompatActivity implements Listener, LocationListener {

    public static final String TAG = MainActivity.class.getSimpleName();

    //NFC
    private EditText mEtMessage;
    private Button mBtWrite, mBtRead;
    private NfcAdapter mNfcAdapter;
    private NFCFragmentWrite mNfcWriteFragment;
    private NFCFragmentRead mNfcReadFragment;
    /**
     * Set true by onDialogDisplayed and also by every tag that reaches onNewIntent; cleared by
     * onDialogDismissed.
     */
    private boolean isDialogDisplayed = false;
    /**
     * Chooses the onNewIntent path. showWriteFragment sets it true, so the next tag is read and
     * rewritten with the workshop name. onDialogDismissed resets it.
     */
    private boolean isWrite = false;
    /**
     * Latest GPS fix as 'latitude,longitude', set by onLocationChanged. It stays empty until the
     * first fix, and attendance rows saved before then get the empty string.
     */
    private String location = "";

    ApplicationController application;

    ProgressDialog progressDialog;
    Typeface tf;

    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    InputMethodManager inputMethodManager;

    Vibrator vibrator;

    boolean isPurchasingClerk;
    boolean showNotificationPopup;
    /**
     * Created in onCreate; onNewIntent calls open on it before its queries.
     */
    public Database db;
    LocationManager mLocationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs the crash handler only if the current default is not already one, so recreating
        // this activity does not install a new instance each time.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(MainActivity.this));
        }

        setContentView(R.layout.activity_main);
        db = new Database(this);
        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        application = (ApplicationController) getApplication();
        // One progress dialog, created here and passed to every StaticUtils.syncData call from
        // this screen.
        progressDialog = new ProgressDialog(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Defaults to false when the role was never saved, which leads to the non-clerk starting
        // fragment.
        isPurchasingClerk = prefs.getBoolean("is_purchasing_clerk", false);
        showNotificationPopup = getIntent().getBooleanExtra("show_notification_popup", false);

        // The fragment manager restores its fragments after recreation, so the starting fragment
        // is added only on a fresh start; adding it again would stack a duplicate. A purchasing
        // clerk starts on FragmentFarmers, and everyone else starts on FragmentPurchasingClerks.
        if (savedInstanceState == null) {
            Fragment fragment = null;
            if (isPurchasingClerk) {
                fragment = new FragmentFarmers();

            } else {
                fragment = new FragmentPurchasingClerks();
            }

            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }

        // The sync prompt shows only when the intent asks for it and StaticUtils.getSyncStatus
        // returns 0.
        if (getIntent().getBooleanExtra("show_sync_data_dialog", false)) {
            if (StaticUtils.getSyncStatus(this) == 0) {
                showSyncDataDialog();
            }
        }
        // Uses add, not replace, so the attendance fragment sits on top of the starting fragment
        // in the same container.
        if (savedInstanceState == null && getIntent().getBooleanExtra("to_workshop", false)) {
            FragmentWorkShopAttendance fragmentWorkShopAttendance = new FragmentWorkShopAttendance();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragmentWorkShopAttendance).commit();
        }

        // 'is_first_alarm' defaults to true, so the repeating alarm is scheduled only while the
        // flag is unset. commit writes the flag synchronously before onCreate continues.
        if (prefs.getBoolean("is_first_alarm", true)) {
            StaticUtils.setRepeatingAlarm(this);
            edit.putBoolean("is_first_alarm", false);
            edit.commit();
        }

        if (showNotificationPopup) {
            String message = getIntent().getStringExtra("notification_popup_message");
            // A missing 'is_warning' extra counts as a warning.
            boolean isWarning = getIntent().getBooleanExtra("is_warning", true);
            StaticUtils.showNotificationPopUp(MainActivity.this, getLayoutInflater(), message, isWarning);
        }

        initNFC();

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (mLocationManager != null) {
            // Without location permission, ask for it and skip the GPS updates for now
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Only fine location is requested, with request code 2. The return leaves GPS
                // updates off for this onCreate call.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                return;
            }
            // A minimum time and distance of 0 ask for every GPS fix; onDestroy removes this
            // listener.
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, this);
        }


    }


    /**
     * Leaves mNfcAdapter null on devices without NFC. onPause and onResume check for null, so they
     * skip the NFC calls on such devices.
     */
    private void initNFC() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            return;
        }
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    /**
     * Sets isWrite before showing the dialog, so the next tag takes the rewrite path in
     * onNewIntent. It reuses a fragment already registered under the tag instead of creating a
     * second instance.
     */
    private void showWriteFragment() {

        isWrite = true;
        mNfcWriteFragment = (NFCFragmentWrite) getSupportFragmentManager().findFragmentByTag(NFCFragmentWrite.TAG);

        if (mNfcWriteFragment == null) {
            mNfcWriteFragment = NFCFragmentWrite.newInstance();
        }

        mNfcWriteFragment.show(getSupportFragmentManager(), NFCFragmentWrite.TAG);
    }

    /**
     * Unlike showWriteFragment, this leaves isWrite untouched, so tags still go to the read path.
     */
    private void showReadFragment(){
        mNfcReadFragment = (NFCFragmentRead) getSupportFragmentManager().findFragmentByTag(NFCFragmentRead.TAG);

        if (mNfcReadFragment == null) {
            mNfcReadFragment = NFCFragmentRead.newInstance();
        }

        mNfcReadFragment.show(getSupportFragmentManager(), NFCFragmentRead.TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch has to be turned off before the activity leaves the foreground;
        // onResume turns it on again.
        if (mNfcAdapter != null)

            mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for all three NFC discovery actions, so a tag is caught whether or not it
        // carries NDEF data.
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter[] mFilters = new IntentFilter[] {
                tech,
                tag,
                ndef
        };

        // FLAG_ACTIVITY_SINGLE_TOP sends tag intents to this running instance through onNewIntent
        // instead of starting a new copy of the activity.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        if (mNfcAdapter != null)

            mNfcAdapter.enableForegroundDispatch(this, pi, mFilters, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // Only writes a log line; no update action runs.
            case R.id.action_update:
                Log.d("FIBR", "Update here");
                return true;

            case R.id.action_interest_calculator:
                Intent interestCalculatorIntent = new Intent(MainActivity.this, InterestCalculatorActivity.class);
                startActivity(interestCalculatorIntent);
                return true;

            case R.id.action_report_issue:
                StaticUtils.sendErrorLog(MainActivity.this);
                return true;

            // The sync reminder returns before any click, so the user is told to sync first and
            // its Proceed syncs and logs out.
            case R.id.action_logout:
                if (showMergdataSyncReminderPopUp()) {
                    StaticUtils.logOut(this, getLayoutInflater(), tf);
                } else {
                    Toast.makeText(application, "You must sync before you can logout.", Toast.LENGTH_SHORT).show();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the dialog from ConnectivityReceiver.isConnected at the moment of the call. It does
     * not switch if the connection changes while the dialog is open.
     */
    public void showSyncDataDialog() {
        if (ConnectivityReceiver.isConnected()) {
            showSyncDataOnlineDialog();
        } else {
            showSyncDataOfflineDialog();
        }
    }

    public void showSyncDataOnlineDialog() {
        // Vibrates for 400 ms as the dialog opens; both buttons cancel any vibration still
        // running.
        vibrator.vibrate(400);

        View view = getLayoutInflater().inflate(R.layout.dialog_sync_data_online, null);
        TextView title, question, lastSyncLabel, lastSyncTxt;
        FButton laterButton, syncButton;

        title = (TextView) view.findViewById(R.id.title);
        question = (TextView) view.findViewById(R.id.question);
        lastSyncLabel = (TextView) view.findViewById(R.id.last_sync_label);
        lastSyncTxt = (TextView) view.findViewById(R.id.last_sync_txt);

        laterButton = (FButton) view.findViewById(R.id.later);
        syncButton = (FButton) view.findViewById(R.id.sync);
        laterButton.setButtonColor(getResources().getColor(R.color.button_blue));
        laterButton.setShadowColor(getResources().getColor(R.color.button_blue_));
        syncButton.setButtonColor(getResources().getColor(R.color.button_blue));
        syncButton.setShadowColor(getResources().getColor(R.color.button_blue_));

        title.setTypeface(tf);
        question.setTypeface(tf, Typeface.BOLD);
        laterButton.setTypeface(tf);
        syncButton.setTypeface(tf);

        // An empty or absent 'last_sync_time' shows the 'unavailable' string. Otherwise the stored
        // value is formatted by StaticUtils for display.
        if (prefs.getString("last_sync_time", "").isEmpty()) {
            lastSyncTxt.setText(getResources().getString(R.string.unavailable));
        } else {
            lastSyncTxt.setText(StaticUtils.getFormattedDateWithDayAndTimeString(prefs.getString("last_sync_time", ""), false, true));
        }

        // A full-screen dialog with bottom gravity that the back button can close. The other
        // dialogs in this class use the same setup.
        final Dialog dialog = new Dialog(MainActivity.this, R.style.MaterialSearch);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.cancel();
                dialog.dismiss();
            }
        });
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.cancel();
                dialog.dismiss();
                StaticUtils.syncData(MainActivity.this, getLayoutInflater(), null, 0, progressDialog);
            }
        });
    }

    public void showSyncDataOfflineDialog() {
        // Declared final because the click listener below starts it; the dialog is dismissed only
        // when this animation ends.
        final Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_top);
        Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_top);
        View view = getLayoutInflater().inflate(R.layout.dialog_sync_data_offline, null);
        TextView msgTxt, tapTxt, lastSyncLabel, lastSyncTxt;
        RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.main);
        final RelativeLayout animationView = (RelativeLayout) view.findViewById(R.id.view);

        msgTxt = (TextView) view.findViewById(R.id.msg);
        tapTxt = (TextView) view.findViewById(R.id.tap_txt);

        lastSyncLabel = (TextView) view.findViewById(R.id.last_sync_label);
        lastSyncTxt = (TextView) view.findViewById(R.id.last_sync_txt);


        msgTxt.setTypeface(tf);
        tapTxt.setTypeface(tf, Typeface.BOLD);

        if (prefs.getString("last_sync_time", "").isEmpty()) {
            lastSyncTxt.setText(getResources().getString(R.string.unavailable));
        } else {
            lastSyncTxt.setText(StaticUtils.getFormattedDateWithDayAndTimeString(prefs.getString("last_sync_time", ""), false, true));
        }

        final Dialog dialog = new Dialog(MainActivity.this, R.style.MaterialSearch);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        // Vibration starts with the slide-in. The dialog has no buttons and closes through a tap
        // on the main layout or the back button.
        animationView.startAnimation(slideInAnimation);
        vibrator.vibrate(400);

        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismissing at animation end rather than on the tap lets the slide-out play to
                // completion before the view goes away.
                vibrator.cancel();
                dialog.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animationView.startAnimation(slideOutAnimation);
            }
        });
    }

    /**
     * Shows the logout reminder and returns at once. syncChoice is a one-element array so the
     * click listeners can write to it, but it is read before any click and both listeners write
     * false, so the method returns false. Proceed dismisses the dialog, starts a sync and then
     * logs out; Cancel only dismisses it.
     */
    public boolean showMergdataSyncReminderPopUp() {
        final boolean[] syncChoice = new boolean[1];
        View view = getLayoutInflater().inflate(R.layout.dialog_logout_sync_reminder, null);
        TextView title, msg;
        FButton procedeBtn, cancelBtn;

        title = (TextView) view.findViewById(R.id.title);
        msg = (TextView) view.findViewById(R.id.msg);
        procedeBtn = (FButton) view.findViewById(R.id.proceed);
        cancelBtn = (FButton) view.findViewById(R.id.cancel);
        procedeBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        procedeBtn.setShadowColor(getResources().getColor(R.color.button_blue_));
        cancelBtn.setButtonColor(getResources().getColor(R.color.button_blue));
        cancelBtn.setShadowColor(getResources().getColor(R.color.button_blue_));

        title.setTypeface(tf, Typeface.BOLD);
        msg.setTypeface(tf);

        final Dialog dialog = new Dialog(MainActivity.this, R.style.MaterialSearch);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        procedeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                syncChoice[0] = false;
                // Calls syncData and then logOut back to back; nothing here checks the sync result
                // before logging out.
                StaticUtils.syncData(MainActivity.this, getLayoutInflater(), null, 0, progressDialog);
                StaticUtils.logOut(MainActivity.this, getLayoutInflater(), tf);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                syncChoice[0] = false;
            }
        });

        return syncChoice[0];

    }

    @Override
    public void onDialogDisplayed() {
        isDialogDisplayed = true;
    }

    @Override
    public void onDialogDismissed() {
        // Also clears isWrite, so once the write dialog closes, tags go back to the read path.
        isDialogDisplayed = false;
        isWrite = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
            // A null tag means the intent carried no NFC tag, and the method then does nothing
            // beyond logging.
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Log.d(TAG, "onNewIntent: "+intent.getAction());
        Log.d(TAG, "Tag: "+tag);

            if (tag != null) {
                Log.d(TAG, "NFC detected: "+getString(R.string.message_tag_detected));

                // Ndef.get returns null for a tag that does not support NDEF, and that null is
                // passed on to the fragments as is.
                Ndef ndef = Ndef.get(tag);
                // Marks a dialog as displayed for every tag, whether or not one is shown.
                isDialogDisplayed = true;
                String message = "";
            Log.d(TAG, "Tag1: "+tag.toString());
                // Write mode reads the card text, appends ':' and the stored workshop name, and
                // writes the result back. For example, a card reading '57' with workshop 'Field
                // Day' becomes '57:Field Day'. With no workshop stored, ':na' is appended.
                if (isWrite) {
                    Log.d(TAG, "Tag3: "+tag.toString());
                    mNfcReadFragment = (NFCFragmentRead) getSupportFragmentManager().findFragmentByTag(NFCFragmentRead.TAG);

                    if (mNfcReadFragment == null) {
                        mNfcReadFragment = NFCFragmentRead.newInstance();
                    }

                    message = mNfcReadFragment.onNfcDetected(ndef);
                    // Removes every 'en' in the text, wherever it occurs, then trims. For example,
                    // ' en57 ' becomes '57'.
                    message = message.replace("en", "");
                    message = message.trim();

                    Log.d("Message2", message);

                    Log.d(TAG, "Tag2: "+tag.toString());
                    message = message+":"+prefs.getString("workshop_name", "na");
                    // Reuses the write fragment registered under its tag, or creates one only to
                    // call onNfcDetected on it; a newly created one is not shown.
                    mNfcWriteFragment = (NFCFragmentWrite)getSupportFragmentManager().findFragmentByTag(NFCFragmentWrite.TAG);
                    if(mNfcWriteFragment == null ){

                        mNfcWriteFragment = NFCFragmentWrite.newInstance();
                    }
                    mNfcWriteFragment.onNfcDetected(ndef,message);
                } else {
                    Log.d(TAG, "Tag3: "+tag.toString());
                    mNfcReadFragment = (NFCFragmentRead) getSupportFragmentManager().findFragmentByTag(NFCFragmentRead.TAG);

                    if (mNfcReadFragment == null) {
                        mNfcReadFragment = NFCFragmentRead.newInstance();
                    }
                    if (ndef == null) {
                        Log.d("Nuller", "--------------------------------------------------");

                    }
                    message = mNfcReadFragment.onNfcDetected(ndef);
                    message = message.replace("en", "");
                    message = message.trim();

                    Log.d("Message2", message);
                    // Profile mode when 'is_workshop' is true; otherwise attendance mode.
                    if (prefs.getBoolean("is_workshop",false))
                    {
                        Log.e("WKSP", "Opening farmer profile");
                        //Go to farmer profile
                        db.open();
                        Farmer farmer = null;
                        try {
                            // Text containing 'Lift' is never parsed, so farmer stays null and the
                            // text reaches the 'Try again' dialog below. Otherwise the first ':'
                            // field must be an integer server farmer id; for '57:Field Day' that
                            // is 57.
                            if(!message.contains("Lift")) {

                                farmer = db.getServerFarmer(Integer.parseInt(message.split(":")[0].trim()));
                            }
                        }
                        catch(NumberFormatException e){
                            if(message.contains("Lift")){
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                                alertDialog.setTitle("Card error");
                                alertDialog.setMessage(message);
                                alertDialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Do nothing
                                    }
                                });
                                alertDialog.show();
                            }
                            else {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                                alertDialog.setTitle("Card error");
                                alertDialog.setMessage("Unable to load farmer profile. Card may be invalid or corrupt");
                                alertDialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Do nothing
                                    }
                                });
                                alertDialog.show();
                            }
                            return;
                        }
                        // A found farmer opens FarmerProfileActivity with both of its ids as
                        // extras.
                        if(!(farmer == null)) {
                            Intent profileIntent = new Intent(MainActivity.this, FarmerProfileActivity.class);
                            Bundle bundle = new Bundle();
                            // The farmer's own row id and server id, as the farmer list passes them.
                            bundle.putInt("local_farmer_id", farmer.getId());
                            bundle.putInt("server_farmer_id", farmer.getServerFarmerId());

                            profileIntent.putExtras(bundle);
                            startActivity(profileIntent);
                        }
                        else if(message.contains("Lift")){
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                            alertDialog.setTitle("Try again");
                            alertDialog.setMessage(message);
                            alertDialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Do nothing
                                }
                            });
                            alertDialog.show();
                        }else{
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                            alertDialog.setTitle("Farmer not found");
                            alertDialog.setMessage("This farmer does not exist on your device");
                            alertDialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Do nothing
                                }
                            });
                            alertDialog.show();
                        }


                    }
                    else {
                        // Attendance mode treats a card that already contains the workshop name as
                        // a duplicate. With no workshop stored, this test looks for 'na', while
                        // the next test defaults to ''. So an unset workshop reaches 'Workshop not
                        // set' unless the text contains 'na'.
                        if (message.contains(prefs.getString("workshop_name", "na"))) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                            alertDialog.setTitle("Possible duplicate");
                            alertDialog.setMessage("Attendance already taken for farmer");
                            alertDialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Do nothing
                                }
                            });
                            alertDialog.show();
                        } else if (!prefs.getString("workshop_name", "").equals("")) {
                            Log.e("WKSP", "Adding to workshop");
                            Log.d("Message", message);
                            String[] data = message.split(":");
                            // A card with more than one field, such as '57:Old Day', first has its
                            // first field alone written back, so it reads '57' before the checks
                            // below. message is then cut to that id.
                            if (data.length > 1 && !message.contains(prefs.getString("workshop_name", "na"))) {
                                //Write
                                Log.e("Inn", "Writing ------------------------");
                                String farmerIdMessage = data[0].trim();
                                mNfcWriteFragment = (NFCFragmentWrite) getSupportFragmentManager().findFragmentByTag(NFCFragmentWrite.TAG);
                                if (mNfcWriteFragment == null) {

                                    mNfcWriteFragment = NFCFragmentWrite.newInstance();
                                }
                                mNfcWriteFragment.onNfcDetected(ndef, farmerIdMessage);
                                message = farmerIdMessage;

                            }

                            // Validates the id before any database work. A non-numeric first field
                            // shows a card error and returns before db.open.
                            try {
                                Integer.parseInt(data[0].trim());
                            }
                            catch(NumberFormatException e){
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                                alertDialog.setTitle("Card error");
                                alertDialog.setMessage("Unable to register farmer to workshop. Card may be invalid or corrupt");
                                alertDialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Do nothing
                                    }
                                });
                                alertDialog.show();
                                return;
                            }

                            db.open();
                            // Registers only when no attendance row exists for this server id.
                            // Take workshop 'Field Day' and card '57:Old Day': the card is first
                            // rewritten to '57', no row is found, a row is saved and the card is
                            // rewritten to '57:Field Day'. If a row exists, 'Possible repetition'
                            // shows and the card keeps '57'.
                            if (db.getWorkshopFarmer(Integer.parseInt(message.split(":")[0].trim())).size() == 0) {
                                Farmer farmer = db.getServerFarmer(Integer.parseInt(message.split(":")[0].trim()));
                                if (!(farmer == null)) {
                                    String name, image;
                                    int id, server_id;
                                    name = farmer.getName();
                                    id = farmer.getId();
                                    server_id = farmer.getServerFarmerId();
                                    image = farmer.getImage();
                                    // A missing workshop id is stored as 'na'.
                                    String workshopID = prefs.getString("workshop_id", "na");
                                    String workshopname = prefs.getString("workshop_name", "na");
                                    //Write to db
                                    db.registerWorkshopFarmer(image, name, String.valueOf(server_id), String.valueOf(id), 0, workshopname, workshopID, "NFC", location, prefs.getInt("pc_id", 0));
                                    Log.d(TAG, "Tag3: "+tag.toString());
                                    mNfcReadFragment = (NFCFragmentRead) getSupportFragmentManager().findFragmentByTag(NFCFragmentRead.TAG);

                                    if (mNfcReadFragment == null) {
                                        mNfcReadFragment = NFCFragmentRead.newInstance();
                                    }

                                    Log.d(TAG, "Tag2: "+tag.toString());
                                    // Appends the workshop name, so the next tap of this card is
                                    // caught by the duplicate check above.
                                    message = message+":"+prefs.getString("workshop_name", "na");
                                    mNfcWriteFragment = (NFCFragmentWrite)getSupportFragmentManager().findFragmentByTag(NFCFragmentWrite.TAG);
                                    if(mNfcWriteFragment == null ){

                                        mNfcWriteFragment = NFCFragmentWrite.newInstance();
                                    }
                                    mNfcWriteFragment.onNfcDetected(ndef,message);
                                } else {
                                    // A farmer missing from the local list is still registered,
                                    // with the name 'Farmer ID ' plus the message, local id 0 and
                                    // an empty image. For message '57' the name is 'Farmer ID 57'.
                                    String name, image;
                                    int id, server_id;
                                    name = "Farmer ID " + message;
                                    server_id = Integer.parseInt(message.split(":")[0].trim());
                                    id = 0;
                                    image = "";
                                    String workshopID = prefs.getString("workshop_id", "na");
                                    String workshopname = prefs.getString("workshop_name", "na");
                                    //Write to db
                                    db.registerWorkshopFarmer(image, name, String.valueOf(server_id), String.valueOf(id), 0, workshopname, workshopID, "NFC", location, prefs.getInt("pc_id", 0));
                                    Log.d(TAG, "Tag3: "+tag.toString());
                                    mNfcReadFragment = (NFCFragmentRead) getSupportFragmentManager().findFragmentByTag(NFCFragmentRead.TAG);

                                    if (mNfcReadFragment == null) {
                                        mNfcReadFragment = NFCFragmentRead.newInstance();
                                    }

                                    Log.d(TAG, "Tag2: "+tag.toString());
                                    message = message+":"+prefs.getString("workshop_name", "na");
                                    mNfcWriteFragment = (NFCFragmentWrite)getSupportFragmentManager().findFragmentByTag(NFCFragmentWrite.TAG);
                                    if(mNfcWriteFragment == null ){

                                        mNfcWriteFragment = NFCFragmentWrite.newInstance();
                                    }
                                    mNfcWriteFragment.onNfcDetected(ndef,message);
                                }
                            } else {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                                alertDialog.setTitle("Possible repetition");
                                alertDialog.setMessage("Attendance already taken for farmer");
                                alertDialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Do nothing
                                    }
                                });
                                alertDialog.show();
                            }
                            // Closes the database opened above, in both the registration and the
                            // repetition cases.
                            db.close();
                        } else {
                            // Reached when no workshop name is stored.
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                            alertDialog.setTitle("Workshop not set");
                            alertDialog.setMessage("You need to select a workshop before taking attendance. Click on More > Select Workshop");
                            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialog.show();

                        }
                    }
                }

            }
    }

    /**
     * Returns three counts in a fixed order: total attendance, then male, then female. The method
     * does not call db.open itself.
     */
    public ArrayList<Integer> getWorkShopCount() {
        ArrayList<Integer> attendanceCounts = new ArrayList<Integer>();
        attendanceCounts.add(db.getWorkshopAttendanceCount());
        attendanceCounts.add(db.getWorkshopAttendanceMaleCount());
        attendanceCounts.add(db.getWorkshopAttendanceFemaleCount());
        return attendanceCounts;
    }

    @Override
    protected void onDestroy() {
        // mLocationManager is null only if the location service was unavailable in onCreate.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("Loc Main", location.getLatitude() + "," + location.getLongitude());
        // The same 'latitude,longitude' text is also shared through StaticUtils.location, for
        // example '-1.28,36.82'.
        this.location = location.getLatitude() + "," + location.getLongitude();
       StaticUtils.location = location.getLatitude() + "," + location.getLongitude();
    }

    /**
     * These three provider callbacks are required by LocationListener and have no effect here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}

/*
 * Starts the login flow by choosing the first screen from saved preferences. After that it swaps
 * screens whenever a LOAD_FRAGMENT_BROADCAST arrives while the activity is resumed. Each broadcast
 * carries the target page plus user type, user id and phone, which are copied into the new
 * fragment's arguments. Back keeps its default behaviour, popping the previous screen off the
 * fragment back stack.
 */
package org.altaria.fibr.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import org.altaria.fibr.Manifest;
import org.altaria.fibr.R;
import org.altaria.fibr.fragment.FragmentLoginA;
import org.altaria.fibr.fragment.FragmentLoginB;
import org.altaria.fibr.fragment.FragmentLoginC;
import org.altaria.fibr.fragment.FragmentLoginD;
import org.altaria.fibr.fragment.FragmentLoginE;
import org.altaria.fibr.utility.GlobalExceptionHandler;

/**
 * The launcher: hosts the login screens (phone, PIN, unknown number, forgot PIN), switched by
 * LOAD_FRAGMENT_BROADCAST pages. A clerk already logged in starts on the PIN check (FragmentLoginC).
 */
public class LoginActivity extends AppCompatActivity {

    LoadFragmentBroadcastReceiver loadFragmentBroadcastReceiver;

    /**
     * Default shared preferences, read here only for the pc_id check on first start.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the app-wide crash handler once; a GlobalExceptionHandler already in place is
        // kept.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)){
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(LoginActivity.this));
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_login);

        loadFragmentBroadcastReceiver = new LoadFragmentBroadcastReceiver();

        // Skipped on recreation, when the fragment manager restores the screen that was already
        // showing.
        if (savedInstanceState == null) {
            // pc_id is stored by a successful PIN check and removed by logout: a clerk the phone
            // knows enters the PIN, anyone else the phone number
            Fragment first = prefs.getInt("pc_id", 0) != 0 ? new FragmentLoginC() : new FragmentLoginA();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, first).commit();
        }
    }

    @Override
    protected void onPause(){
        // Pairs with the register call in onResume, so a broadcast sent while paused does not
        // switch screens.
        unregisterReceiver(loadFragmentBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Senders must hold the C2D_MESSAGE permission. With a null handler, onReceive runs on the
        // main thread.
        registerReceiver(loadFragmentBroadcastReceiver, new IntentFilter("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST"), Manifest.permission.C2D_MESSAGE, null);
    }

    private class LoadFragmentBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Defaults are page 1, user type 1 and user id 0. Phone is null when absent and is
            // stored in the bundle as null.
            int page = intent.getIntExtra("page", 1);
            int userType = intent.getIntExtra("user_type", 1);
            int userId = intent.getIntExtra("user_id", 0);
            String phone = intent.getStringExtra("phone");

            Log.d("FIBR", "Intent Page: " + page);
            Log.d("FIBR", "Intent User Type: " + userType);
            Log.d("FIBR", "Intent User Id: " + userId);
            Log.d("FIBR", "Intent Phone: " + phone);

            Fragment fragment = null;

            Bundle bundle = new Bundle();
            bundle.putInt("user_type", userType);
            bundle.putInt("user_id", userId);
            bundle.putString("phone", phone);

            // Pages 0 and 1 both open FragmentLoginA. Any number outside 0 to 5 falls to default
            // and changes nothing.
            switch (page) {
                case 0:
                case 1:
                    fragment = new FragmentLoginA();
                    break;

                case 2:
                    fragment = new FragmentLoginB();
                    break;

                case 3:
                    fragment = new FragmentLoginC();
                    break;

                case 4:
                    fragment = new FragmentLoginD();
                    break;

                case 5:
                    fragment = new FragmentLoginE();
                    break;

                default:break;
            }

            if (fragment != null) {
                fragment.setArguments(bundle);
                // Each screen is added on top with a back-stack entry, so the default back returns
                // to the previous login screen before it closes the activity.
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out).add(R.id.container, fragment).addToBackStack(null).commit();
            }
        }
    }
}

/*
 * Shows a forgot-PIN message with two buttons. One hands off to StaticUtils.callAltaria, and the
 * other sends this app a LOAD_FRAGMENT_BROADCAST with page 0. Apart from its views and the loaded
 * typeface, it keeps no state.
 */
package org.altaria.fibr.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.hoang8f.widget.FButton;

import org.altaria.fibr.R;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class FragmentLoginE extends Fragment implements View.OnClickListener {

    FButton callAltaria, tryAgain;
    TextView msg;
    View rootView;
    Typeface tf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs the shared crash handler only when no handler of that type is set yet.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getActivity()));

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login_e, container, false);
        setHasOptionsMenu(true);

        // Loaded each time the view is created and applied to the message and both buttons.
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        msg = (TextView) rootView.findViewById(R.id.forgot_pin_msg);
        callAltaria = (FButton) rootView.findViewById(R.id.call_altaria);
        tryAgain = (FButton) rootView.findViewById(R.id.try_again);
        callAltaria.setButtonColor(getResources().getColor(R.color.button_blue));
        callAltaria.setShadowColor(getResources().getColor(R.color.button_blue_));
        tryAgain.setButtonColor(getResources().getColor(R.color.button_blue));
        tryAgain.setShadowColor(getResources().getColor(R.color.button_blue_));

        msg.setTypeface(tf);
        callAltaria.setTypeface(tf, Typeface.BOLD);
        tryAgain.setTypeface(tf, Typeface.BOLD);

        callAltaria.setOnClickListener(this);
        tryAgain.setOnClickListener(this);

        return rootView;
    }

    /**
     * These lifecycle overrides only call through to Fragment.
     */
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

            case R.id.call_altaria:
                StaticUtils.callAltaria(getActivity());
                break;
            case R.id.try_again:
                // setPackage keeps the broadcast inside this app; the page extra of 0 is read by
                // whatever receiver handles this action.
                Intent l = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
                l.setPackage(getActivity().getPackageName());
                l.putExtra("page", 0);
                getActivity().sendBroadcast(l);
                break;
        }

    }

}

package org.altaria.fibr;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.altaria.fibr.activity.LoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start: `mvn -B test -Dtest=Start` starts the server stand-in, runs the launcher
 * (LoginActivity) in its host, Robolectric, and prints what the first screen shows.
 * Surefire's default includes leave it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtilLight.class)
public class Start {

    @Test
    public void run() throws Exception {
        ClerkFixture fixture = new ClerkFixture();
        System.out.println("Server stand-in at " + fixture.server.baseUrl());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("First screen:");
        print(activity.getWindow().getDecorView());
        fixture.close();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

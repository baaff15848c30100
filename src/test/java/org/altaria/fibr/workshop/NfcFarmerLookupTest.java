/*
 * Builds the home screen for a logged-in clerk on a device with NFC and location, then taps three
 * cards and checks what each one causes. A card whose text begins with a farmer's server id starts
 * the profile screen with that farmer's local and server ids, even when a workshop stamp follows
 * the colon. A card that is not numeric raises a card error. An unknown id gives a not-found
 * message and starts no profile.
 */
package org.altaria.fibr.workshop;

import static org.altaria.fibr.ClerkFixture.farmerNamed;
import static org.altaria.fibr.ClerkFixture.home;
import static org.altaria.fibr.ClerkFixture.showing;
import static org.altaria.fibr.ClerkFixture.start;
import static org.altaria.fibr.ClerkFixture.text;
import static org.altaria.fibr.workshop.WorkshopAttendanceTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.ShadowGooglePlayServicesUtilLight;
import org.altaria.fibr.activity.FarmerProfileActivity;
import org.altaria.fibr.activity.MainActivity;
import org.altaria.fibr.workshop.WorkshopAttendanceTest.Card;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job: a farmer's card tapped while the farmer list shows opens his profile; a broken card is an error. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtilLight.class)
public class NfcFarmerLookupTest {

    private ClerkFixture fixture;

    @Before
    public void setUp() throws Exception {
        // each login downloads the farmers again, under new local ids
        fixture = new ClerkFixture().logIn().logIn(ClerkFixture.CLERK_ID, ClerkFixture.CLERK_PIN);
        // Set before any test builds MainActivity, so the activity starts on a device that reports
        // NFC hardware and holds the fine-location permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void aCardOpensTheFarmersProfileAndAnUnknownOneIsNotFound() {
        ActivityController<MainActivity> main = home();

        // a card stamped at a workshop still names the farmer first
        tap(main, new Card("2:2024-05-10"));
        // peekNextStartedActivity leaves the intent on the started-activity queue, unlike
        // getNextStartedActivity, so the start call below can still use it.
        Intent opened = shadowOf(main.get()).peekNextStartedActivity();
        // The local id comes from the device and changes with each login (see setUp), so it is
        // looked up by the farmer's name instead of being written as a number.
        assertEquals(farmerNamed("Kofi Adjei").getId(), opened.getIntExtra("local_farmer_id", 0));
        assertEquals(2, opened.getIntExtra("server_farmer_id", 0));
        FarmerProfileActivity profile = start(main.get(), FarmerProfileActivity.class);
        assertEquals("Kofi Adjei", text(profile, R.id.name));

        tap(main, new Card("abc"));
        assertTrue(showing("Card error"));

        tap(main, new Card("99"));
        assertTrue(showing("Farmer not found"));
        // getNextStartedActivity can return null; comparing class names lets the check pass
        // whether nothing was started or some activity other than the profile.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertNotEquals(FarmerProfileActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
    }
}

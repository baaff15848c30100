/*
 * Drives the update-location job under Robolectric. setUp logs a clerk in, opens the home screen,
 * picks the update-location item from its More menu, and builds the activity from the intent that
 * item started. Two shadows replace the Play Services calls: the last fix comes from the static
 * lastFix, and the connection counts as connected only while lastFix is set. A test therefore
 * decides whether picking a coordinate works by assigning lastFix before the click. Progress
 * through the three steps is checked by the fragment on top: A chooses the location, B picks the
 * coordinate and C shows the summary and saves.
 */
package org.altaria.fibr.activity;

import static org.altaria.fibr.ClerkFixture.assertPopUp;
import static org.altaria.fibr.ClerkFixture.click;
import static org.altaria.fibr.ClerkFixture.idle;
import static org.altaria.fibr.ClerkFixture.overflowItem;
import static org.altaria.fibr.ClerkFixture.text;
import static org.altaria.fibr.ClerkFixture.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.ShadowGooglePlayServicesUtilLight;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.fragment.FragmentAddLocationA;
import org.altaria.fibr.fragment.FragmentAddLocationB;
import org.altaria.fibr.fragment.FragmentAddLocationC;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Job: update a location's coordinates, from the farmer list's More menu to the saved location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGooglePlayServicesUtilLight.class, AddLocationTest.ShadowFusedLocationClient.class,
        AddLocationTest.ShadowPlayServicesConnection.class})
public class AddLocationTest {

    /** The device's Play Services location client: the last fix the device has, none unless a test gives one. */
    @Implements(className = "com.google.android.gms.internal.location.zzaz", isInAndroidSdk = false)
    public static class ShadowFusedLocationClient {
        /**
         * Static, so the connection shadow and the tests read one shared value; it outlives a
         * test, which is why setUp clears it first.
         */
        static Location lastFix;

        @Implementation
        public final Location getLastLocation() {
            // Null until a test assigns a fix; with null the second test expects the
            // couldnt_get_location pop-up when the coordinate is picked.
            return lastFix;
        }
    }

    /** The app's Play Services connection: connected once the device has a fix to give. */
    @Implements(className = "com.google.android.gms.common.api.internal.zaaw", isInAndroidSdk = false)
    public static class ShadowPlayServicesConnection {
        @Implementation
        public final boolean isConnected() {
            // Ties the connection state to lastFix, so a device without a fix also reads as not
            // connected.
            return ShadowFusedLocationClient.lastFix != null;
        }

        /** Location update requests and removals are taken and not run. */
        @Implementation
        public final <T extends com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl<?, ?>> T execute(T call) {
            // Hands the call back without running it, so no location update request or removal
            // reaches Play Services.
            return call;
        }
    }

    private ClerkFixture fixture;
    // The activity under test; click, top and text all act on this controller.
    private ActivityController<AddLocationActivity> addLocation;

    @Before
    public void setUp() throws Exception {
        // Without this reset, a fix set by one test would carry into the next.
        ShadowFusedLocationClient.lastFix = null;
        fixture = new ClerkFixture().logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work, such as the list load, before the menu is used.
        idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the login's home
        main.findViewById(R.id.more).performClick();
        // overflowItem taps the menu entry whose label matches this string.
        overflowItem(RuntimeEnvironment.getApplication().getString(R.string.action_update_location));
        // Takes the next queued intent, which must be the one the menu item started; the loop
        // above empties the queue so the login's home is not picked up instead.
        addLocation = Robolectric.buildActivity(AddLocationActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void thePickedCoordinateIsSavedOnTheChosenLocation() {
        pickLocation("Wenchi");
        click(addLocation, R.id.continue_layout);
        // After a location is chosen, continue moves from A to B.
        assertTrue(top(addLocation) instanceof FragmentAddLocationB);

        Location fix = new Location("fused");
        fix.setLatitude(7.7397);
        fix.setLongitude(-2.1009);
        // Set before the pick click, because the click reads the fix at that moment.
        ShadowFusedLocationClient.lastFix = fix;
        click(addLocation, R.id.pick_coordinate);
        // The label carries the fix's latitude, prefixed "Lat: ".
        assertEquals("Lat: 7.7397", text(top(addLocation), R.id.latitude_txt));
        click(addLocation, R.id.continue_layout);

        assertTrue(top(addLocation) instanceof FragmentAddLocationC);
        assertEquals("Wenchi", text(top(addLocation), R.id.name_value));
        // C shows the coordinates as plain strings, with no prefix.
        assertEquals("7.7397", text(top(addLocation), R.id.latitude_value));
        assertEquals("-2.1009", text(top(addLocation), R.id.longitude_value));
        click(addLocation, R.id.save);

        // Saving starts the home screen and finishes this activity.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(addLocation.get().isFinishing());
        Database db = new Database(addLocation.get());
        db.open();
        // The chosen location, read back by its id 2.
        org.altaria.fibr.model.Location saved = db.getLocation(2);
        // status 0: sent with the next sync
        assertEquals(1, db.getLocationsUnsynced().size());
        db.close();
        // saved is already loaded, so it can still be checked after the database is closed.
        assertEquals("7.7397", saved.getLatitude());
        assertEquals("-2.1009", saved.getLongitude());
    }

    @Test
    public void eachStepAsksForItsChoiceAndModifyKeepsTheLocation() {
        // A: no location chosen
        click(addLocation, R.id.continue_layout);
        // The pop-up keeps the screen on A.
        assertPopUp(R.string.please_select_location);
        assertTrue(top(addLocation) instanceof FragmentAddLocationA);

        // B: no coordinate picked, then no fix on the device
        pickLocation("Ejura");
        click(addLocation, R.id.continue_layout);
        // The first continue moves A to B; the second, on B with no coordinate yet, shows the pick
        // prompt.
        click(addLocation, R.id.continue_layout);
        assertPopUp(R.string.please_pick_coordinate);
        click(addLocation, R.id.pick_coordinate);
        // lastFix is still null here, so the pick fails and B stays on top.
        assertPopUp(R.string.couldnt_get_location);
        assertTrue(top(addLocation) instanceof FragmentAddLocationB);

        Location fix = new Location("fused");
        fix.setLatitude(7.38);
        fix.setLongitude(-1.36);
        ShadowFusedLocationClient.lastFix = fix;
        click(addLocation, R.id.pick_coordinate);
        // With a fix given, the pick succeeds and continue reaches C.
        click(addLocation, R.id.continue_layout);

        // C: "Modify" goes back to A with the chosen location shown, and on with it
        click(addLocation, R.id.modify);
        assertTrue(top(addLocation) instanceof FragmentAddLocationA);
        // The field is filled again with the location chosen before.
        assertEquals("Ejura", text(top(addLocation), R.id.location));
        click(addLocation, R.id.continue_layout);
        // The kept location lets continue go straight on to B.
        assertTrue(top(addLocation) instanceof FragmentAddLocationB);
    }

    // A: types a name and taps its suggestion
    private void pickLocation(String name) {
        AutoCompleteTextView field = top(addLocation).getView().findViewById(R.id.location);
        field.setText(name);
        // A new ListView over the field's own adapter, so position 0 is the first suggestion for
        // the typed name.
        ListView suggestions = new ListView(addLocation.get());
        suggestions.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        // Lets the listener's posted work finish before the test reads the next screen.
        idle();
    }
}

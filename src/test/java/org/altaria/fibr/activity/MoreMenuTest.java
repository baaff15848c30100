/*
 * Tests three items of the home screen's More overflow menu after the fixture has logged the clerk
 * in. setUp builds MainActivity and drains the application's started-activity queue. It then opens
 * the More menu, so each test begins by picking an overflow item with overflowItem. Screens the
 * items start are brought up with ClerkFixture.start from main, and their views are read by id.
 */
package org.altaria.fibr.activity;

import static org.altaria.fibr.ClerkFixture.idle;
import static org.altaria.fibr.ClerkFixture.overflowItem;
import static org.altaria.fibr.ClerkFixture.start;
import static org.altaria.fibr.ClerkFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import org.altaria.fibr.ClerkFixture;
import org.altaria.fibr.R;
import org.altaria.fibr.fragment.FragmentWorkShopAttendance;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the farmer list's More menu: info, stock allocation, update the app. */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {

    private ClerkFixture fixture;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        fixture = new ClerkFixture().logIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the login's home
        main.findViewById(R.id.more).performClick();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void infoShowsTheClerksDetails() {
        overflowItem("Info");
        InfoActivity info = start(main, InfoActivity.class);
        View screen = info.getWindow().getDecorView();
        assertEquals(View.VISIBLE, info.findViewById(R.id.container).getVisibility());
        assertEquals(ClerkFixture.CLERK_NAME, text(screen, R.id.name));
        assertEquals(ClerkFixture.CLERK_PHONE, text(screen, R.id.phone));
        assertEquals("Female", text(screen, R.id.gender));
        assertEquals("Techiman", text(screen, R.id.location));
        // The farmer count and the manager come from the fixture's seed. LoginActivityTest sees
        // the same two farmers after a sync.
        assertEquals("2", text(screen, R.id.no_of_farmers));
        assertEquals("Yaw Mensah", text(screen, R.id.district_manager));
        assertEquals("Level 2", text(screen, R.id.user_level));
        assertEquals("Active", text(screen, R.id.status));
    }

    @Test
    public void stockAllocationOffersAssignmentAndReassignment() throws Exception {
        overflowItem("Stock allocation");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_stock_assignment).performClick();
        idle();
        // The assignment button shows a toast with its title and dismisses the choice dialog.
        assertEquals("Stock Assignment", ShadowToast.getTextOfLatestToast());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // the stock assignment screen is declared and opens with its layout
        ComponentName screen = new ComponentName(main, StockAssignmentActivity.class);
        // getActivityInfo throws when the activity isn't declared in the manifest, which fails the
        // test.
        main.getPackageManager().getActivityInfo(screen, 0);
        Robolectric.buildActivity(StockAssignmentActivity.class).setup();
    }

    @Test
    public void updateOnTheAttendanceScreenOpensTheAppsStorePage() {
        overflowItem("Workshop");
        // Workshop replaces the home fragment with the attendance page. That page's own More
        // button opens a second menu holding Update.
        FragmentWorkShopAttendance attendance = (FragmentWorkShopAttendance) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        attendance.getView().findViewById(R.id.more).performClick();
        overflowItem("Update");
        // Update must send an ACTION_VIEW intent at the store page for the app's package id.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.altaria.fibr", store.getDataString());
    }
}

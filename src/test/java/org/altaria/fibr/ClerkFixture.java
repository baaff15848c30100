package org.altaria.fibr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.altaria.fibr.activity.LoginActivity;
import org.altaria.fibr.activity.MainActivity;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Input;
import org.altaria.fibr.server.StandInServer;
import org.altaria.fibr.utility.StaticUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Shared by the job tests: starts the server stand-in (stubs/server, seed.json) on 127.0.0.1, points
 * the app's "server_url" setting at it, and on logIn() brings the app to a logged-in clerk with the
 * clerk's data, through the app's own login call. Call close() in @After.
 * Below it, the steps the tests share on the app's screens (static).
 */
public class ClerkFixture {

    public static final File SEED = new File("stubs/server/seed.json");

    /** The seed's clerk without a PIN: Ama Owusu, level 2, two farmers, one workshop. */
    public static final int CLERK_ID = 1;
    public static final String CLERK_PHONE = "0244000001";
    public static final String CLERK_NAME = "Ama Owusu";
    /** The PIN logIn() sets for her. */
    public static final String CLERK_PIN = "2580";

    private static final int[] DIGITS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};

    public final StandInServer server;

    public ClerkFixture() throws IOException {
        this(SEED);
    }

    /** With the server stand-in serving the given seed. */
    public ClerkFixture(File seed) throws IOException {
        server = StandInServer.start(seed);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.baseUrl()).commit();
    }

    /** Sets the clerk's PIN from the login screen (StaticUtils.updatePinCode), which stores her details and downloads her data. */
    public ClerkFixture logIn() {
        return logIn(activity -> StaticUtils.updatePinCode(activity, CLERK_ID, CLERK_PIN));
    }

    /** Logs in a seed clerk who has a PIN, through the login screen's check (StaticUtils.verifyPinCode). */
    public ClerkFixture logIn(int clerkId, String pin) {
        return logIn(activity -> StaticUtils.verifyPinCode(activity, activity.getLayoutInflater(), clerkId, pin));
    }

    private ClerkFixture logIn(Consumer<LoginActivity> enterPin) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enterPin.accept(activity);
        idleUntil(activity::isFinishing, 10000);
        return this;
    }

    public void close() {
        server.stop();
    }

    /** Runs the main looper until done (server answers arrive on it) or fails after timeoutMillis. */
    public static void idleUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what is posted to the main looper (paused under Robolectric). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the broadcast from another app installed on the device, which lacks the app's permissions. */
    public static void sendFromOtherApp(Intent intent) throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0).sendBroadcast(intent);
        idle();
    }

    // ---- screens ----

    /** Home (the farmer list) without the sync reminder. */
    public static ActivityController<MainActivity> home() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("show_sync_data_dialog", false)).setup();
        idle();
        return main;
    }

    /** Home's Send and its reminder's Proceed; runs until the sync is done (its progress dialog closes). */
    public static void send(Activity home) {
        home.findViewById(R.id.send).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.proceed).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing(), 10000);
    }

    /** Builds the activity the given one started last, checking its class. */
    public static <T extends Activity> T start(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The page a screen of pages shows: the fragment added last. */
    public static Fragment top(ActivityController<? extends FragmentActivity> screen) {
        List<Fragment> fragments = screen.get().getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /** Clicks the view of the screen's page. */
    public static void click(ActivityController<? extends FragmentActivity> screen, int id) {
        top(screen).getView().findViewById(id).performClick();
        idle();
    }

    /** Types the digits (and dot) on the screen's page's keypad. */
    public static void type(ActivityController<? extends FragmentActivity> screen, String keys) {
        type(top(screen).getView(), keys);
    }

    /** Types the digits (and dot) on the keypad in the view. */
    public static void type(View keypad, String keys) {
        for (char key : keys.toCharArray()) {
            keypad.findViewById(key == '.' ? R.id.dot_layout : DIGITS[key - '0']).performClick();
            idle();
        }
    }

    /** Loan type page of lending and of the calculator: taps the type's button. */
    public static void chooseLoanType(ActivityController<? extends FragmentActivity> screen, String name) {
        ViewGroup buttons = top(screen).getView().findViewById(R.id.container);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = buttons.getChildAt(i).findViewById(R.id.button);
            if (name.equals(button.getText().toString())) button.performClick();
        }
        idle();
    }

    /** Inputs page of lending and of the calculator: taps the input's row. */
    public static void chooseInput(ActivityController<? extends FragmentActivity> screen, String input) {
        ListView list = top(screen).getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (input.equals(((Input) list.getAdapter().getItem(i)).getName())) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.main_layout).performClick();
            }
        }
        idle();
    }

    /** Clicks the list's row whose name is the given one. */
    public static void clickRow(ListView list, String name) {
        row(list, name).performClick();
    }

    /** The list's row whose name is the given one. */
    public static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.name))) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /** Clicks the item with the title in the overflow pop-up menu shown last. */
    public static void overflowItem(String title) {
        overflowItem(item -> title.contentEquals(item.getTitle()), title);
    }

    /** Clicks the item with the id in the overflow pop-up menu shown last. */
    public static void overflowItem(int id) {
        overflowItem(item -> item.getItemId() == id, String.valueOf(id));
    }

    private static void overflowItem(Predicate<MenuItem> wanted, String name) {
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (wanted.test((MenuItem) items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    /** The first view of the type in the view and its children. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- what screens show ----

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public static String text(Fragment page, int id) {
        return text(page.getView(), id);
    }

    public static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The message of the pop-up shown last (StaticUtils.showNotificationPopUp). */
    public static String popUp() {
        return text(ShadowDialog.getLatestDialog(), R.id.message);
    }

    /** The pop-up shown last says the message; it is dismissed. */
    public static void assertPopUp(int message) {
        assertEquals(RuntimeEnvironment.getApplication().getString(message), popUp());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    /** The texts of the text views in the view and its children. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Whether a text in the view or its children holds the given one. */
    public static boolean contains(View view, String text) {
        return texts(view).stream().anyMatch(shown -> shown.contains(text));
    }

    /** The texts of the latest dialog while it shows, none otherwise. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    /** Whether the latest dialog is showing with the text somewhere in it. */
    public static boolean showing(String text) {
        return dialogTexts().stream().anyMatch(shown -> shown.contains(text));
    }

    // ---- the data ----

    /** The device's farmer with the name, null if none. */
    public static Farmer farmerNamed(String name) {
        Database db = new Database(RuntimeEnvironment.getApplication());
        db.open();
        Farmer named = null;
        for (Farmer farmer : db.getFarmers()) {
            if (farmer.getName().equals(name)) named = farmer;
        }
        db.close();
        return named;
    }
}

/*
 * Tests StaticUtils helpers against the Robolectric application and a real Database. They cover
 * timestamp formatting and parsing, interest worked out from saved loan and period types, and
 * payment status from stored repayments. They also cover farmer sync status, writing the error
 * log, and the broadcast sent when a pop-up is dismissed. setUp gives each test the application
 * context and a new Database. The tests open and close it around each batch of writes or reads,
 * and call the context-taking helpers while it is closed.
 */
package org.altaria.fibr.utility;

import static org.altaria.fibr.ClerkFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.altaria.fibr.R;
import org.altaria.fibr.activity.LoginActivity;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Loan;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StaticUtilsTest {

    private Context context;
    private Database db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new Database(context);
    }

    @Test
    public void datesRoundTripInTheDatabaseFormatAndReadAsText() {
        String now = StaticUtils.getCurrentTimeStamp();
        // Timestamps use yyyy-MM-dd HH:mm:ss; the value itself is the failure message.
        assertTrue(now, now.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        // RepaymentAdapter turns created_at into milliseconds and back into the last_repayment_date extra
        assertEquals(now, StaticUtils.getDateFromMilliSeconds(StaticUtils.getDateTimeInMilliSeconds(now)));

        // Both flags true add the weekday and a 12-hour time: 14:30 becomes 2:30 PM.
        assertEquals("Tuesday, 5 Mar 2024, 2:30 PM", StaticUtils.getFormattedDateWithDayAndTimeString("2024-03-05 14:30:00", true, true));
        // Both flags false leave only day, short month and year.
        assertEquals("5 Mar 2024", StaticUtils.getFormattedDateWithDayAndTimeString("2024-03-05 14:30:00", false, false));
        assertEquals("5 Mar 2024", StaticUtils.getFormattedDateString("2024-03-05"));
        // text that is no date is shown unchanged, and reads as 0 ms
        assertEquals("", StaticUtils.getFormattedDateWithDayAndTimeString("", false, true));
        // Unparseable text reads as 0 ms instead of throwing.
        assertEquals(0, StaticUtils.getDateTimeInMilliSeconds("unavailable"));
    }

    @Test
    public void interestAndPaymentStatusFollowTheSavedLoanAndPeriodTypes() throws Exception {
        db.open();
        db.saveLoanTypes(new JSONArray("[{\"id\": 1, \"name\": \"Cash Loan\", \"interest_rate\": \"10\"},"
                + "{\"id\": 3, \"name\": \"Sale\", \"interest_rate\": \"0\"}]"));
        db.savePeriodTypes(new JSONArray("[{\"id\": 2, \"name\": \"Weeks\", \"number_of_days\": 7, \"default_rate\": 24},"
                + "{\"id\": 3, \"name\": \"Months\", \"number_of_days\": 30, \"default_rate\": 6},"
                + "{\"id\": 4, \"name\": \"Immediate\", \"number_of_days\": 0, \"default_rate\": 0}]"));
        db.close();

        // 10 % a month: 3 months on 240 and 6 weeks (42 days) on 300
        assertEquals(72.0, StaticUtils.getLoanInterest(context, 1, 3, 3, 240), 0);
        // Interest 240 × 10 % × 3 months = 72, plus the 240 principal gives 312.
        assertEquals(312.0, StaticUtils.getLoanAndInterest(context, 1, 3, 3, 240), 0);
        // 6 weeks of 7 days is 42 days, or 1.4 thirty-day months: 300 × 10 % × 1.4 = 42.
        assertEquals(42.0, StaticUtils.getLoanInterest(context, 1, 2, 6, 300), 0);
        // Loan type 3 saved with rate 0.
        assertEquals(0.0, StaticUtils.getLoanInterest(context, 3, 3, 3, 240), 0);
        // Period type 4 has 0 days and 0 periods, so the interest is 0.
        assertEquals(0.0, StaticUtils.getLoanInterest(context, 1, 4, 0, 240), 0);
        // Loan type 2 was never saved, and that also yields 0.
        assertEquals(0.0, StaticUtils.getLoanInterest(context, 2, 3, 3, 240), 0);

        // a cash loan and a repayment as FragmentLendMoneyI and FragmentLoanRepaymentC save them
        String createdAt = StaticUtils.getCurrentTimeStamp();
        // The 72 computed above is stored as the loan's interest, so 312 is owed.
        double interest = StaticUtils.getLoanInterest(context, 1, 3, 3, 240);
        db.open();
        int loanId = (int) db.insertLoan(5, 0, 1, 1, 240, interest, 240, "Seeds", 3, 3, "", createdAt, 0, 0,
                "", "", 1, 1, "", "", StaticUtils.getDeviceId(context), 0, 0);
        // A second loan owing 100 + 10 = 110.
        int otherLoanId = (int) db.insertLoan(6, 0, 1, 1, 100, 10, 100, "Tools", 3, 1, "", createdAt, 0, 0,
                "", "", 1, 1, "", "", StaticUtils.getDeviceId(context), 0, 0);
        // 200 paid against the 312 owed.
        db.insertRepayment(5, 0, loanId, 0, false, 0, 200, StaticUtils.getCurrentTimeStamp(), 1, "", 0);
        // paid on another loan of the device: does not count for this one
        db.insertRepayment(6, 0, otherLoanId, 0, false, 0, 200, StaticUtils.getCurrentTimeStamp(), 1, "", 0);
        Loan loan = db.getLocalLoan(loanId);
        db.close();
        // Status 0: the payments on this loan fall short of principal plus interest.
        assertEquals(0, StaticUtils.getLoanPaymentStatus(context, loan));

        db.open();
        // 200 + 112 = 312, exactly the amount owed.
        db.insertRepayment(5, 0, loanId, 0, false, 0, 112, StaticUtils.getCurrentTimeStamp(), 1, "", 0);
        db.close();
        // The Loan object was read before this repayment, so the status must come from the stored
        // repayments, not from fields on the object.
        assertEquals(1, StaticUtils.getLoanPaymentStatus(context, loan));
        // 200 paid covers the 110 owed, so the status is 1.
        assertEquals(1, StaticUtils.getLoanPaymentStatus(context, db.open().getLocalLoan(otherLoanId)));
        db.close();

        // overdue, as FarmerAdapter asks: a 3-month loan 100 days old is, one made today is not
        String dueDate = StaticUtils.getPaymentDateFromPeriod(context, 3, 3).split(" ")[0];
        // 100L keeps the multiplication in long; 100 days in ms (8.64e9) would overflow int.
        String hundredDaysAgo = StaticUtils.getDateFromMilliSeconds(System.currentTimeMillis() - 100L * 24 * 60 * 60 * 1000);
        // Three periods of the saved 30-day type have passed within 100 days, so payment is due.
        assertTrue(StaticUtils.isPaymentTimeElapsed(dueDate, hundredDaysAgo));
        // A loan created just now is not yet due.
        assertFalse(StaticUtils.isPaymentTimeElapsed(dueDate, createdAt));
    }

    @Test
    public void aFarmerNeedsASyncUntilTheServerHasHim() throws Exception {
        db.open();
        // registered on the phone, as FragmentRegistrationJ saves him
        long localId = db.insertFarmer(1, "Abena Osei", "Twi", "0209990001", 30, "1994", "Maize", 2, "", "Techiman",
                "", "", "", StaticUtils.getCurrentTimeStamp(), 0);
        // downloaded from the server
        db.insertFarmer(new JSONObject("{\"id\": 7, \"purchasing_clerk_id\": 1, \"name\": \"Kofi Adjei\","
                + " \"phone\": \"0201110002\", \"age\": 35, \"language\": \"English\", \"year_of_birth\": \"1989\","
                + " \"primary_crop\": \"Yam\", \"location\": {\"id\": 2, \"name\": \"Wenchi\"}, \"gender_id\": 1,"
                + " \"has_profile_image\": false, \"has_id_image\": false, \"id_number\": null, \"connected_surveys\": [],"
                + " \"created_at\": \"2024-02-02 11:00:00\", \"updated_at\": \"2024-02-20 08:15:00\"}"));
        // 1 means the farmer needs a sync: registered on the phone, with no server id yet.
        assertEquals(1, StaticUtils.getDataSyncStatusOfFarmer(context, db.getLocalFarmer(localId)));
        // 0 for a farmer stored from server JSON.
        assertEquals(0, StaticUtils.getDataSyncStatusOfFarmer(context, db.getServerFarmer(7)));

        // a server farmer given a profile survey on the phone (FarmerProfileActivity) is edited again
        db.updateServerFarmer(7, "a1b2c3", 2, 0);
        // The local edit flips the server farmer back to needing a sync.
        assertEquals(1, StaticUtils.getDataSyncStatusOfFarmer(context, db.getServerFarmer(7)));

        // a workshop attendance taken on the phone is not yet sent
        db.registerWorkshopFarmer("", "Kofi Adjei", "7", "2", 0, "Field day", "4", "NFC", "7.59,-1.93", 1);
        // The attendance record alone makes its farmer read as unsynced.
        assertEquals(1, StaticUtils.getDataSyncStatusOfFarmer(context, db.getWorkshopFarmers().get(0)));
        db.close();
    }

    @Test
    public void saveErrorLogsKeepsTheTraceAndNeverThrows() throws Exception {
        StaticUtils.saveErrorLogs(new IOException("disk full"));
        // Null must be accepted without throwing; the test passes only if this call returns.
        StaticUtils.saveErrorLogs(null);

        String log = new String(Files.readAllBytes(new File(context.getFilesDir(), "error_log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("java.io.IOException: disk full"));
        // The stack frames are written too, and they name this class because the exception was
        // created here.
        assertTrue(log, log.contains("at org.altaria.fibr.utility.StaticUtilsTest"));
    }

    @Test
    public void dismissingANotificationTellsTheEntryScreens() {
        // A real activity hosts the dialog and supplies the inflater.
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StaticUtils.showNotificationPopUp(activity, activity.getLayoutInflater(), "Please enter the amount", true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The OK button dismisses the pop-up.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        boolean sent = false;
        // Scans every recorded broadcast, because other broadcasts may also have been sent.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent |= "org.altaria.fibr.NOTIFICATION_POP_UP_DISMISS_BROADCAST".equals(intent.getAction());
        }
        assertTrue(sent);
    }
}

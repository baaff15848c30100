package org.altaria.fibr.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.widget.ImageView;
import org.altaria.fibr.activity.FarmerProfileActivity;
import org.altaria.fibr.activity.LoginActivity;
import org.altaria.fibr.model.LoanStatus;
import org.altaria.fibr.model.LoanType;
import org.altaria.fibr.model.PeriodType;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import info.hoang8f.widget.FButton;

import org.altaria.fibr.R;
import org.altaria.fibr.activity.MainActivity;
import org.altaria.fibr.activity.RepaymentFinalActivity;
import org.altaria.fibr.application.ApplicationController;
import org.altaria.fibr.database.Database;
import org.altaria.fibr.model.Location;

import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.model.Repayment;
import org.altaria.fibr.model.WorkshopAttendance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by every screen: dates, loan rules, pop-ups, device ids, error logs and the
 * calls to the server.
 */
public class StaticUtils {

    /** Last GPS fix as "latitude,longitude". */
    public static String location;

    private static int workshopController = 0;

    /** The one date format of the app: the database's created_at, the server's dates and the timestamps the screens write. */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** What logOut removes: the clerk signed in, the last sync, the workshop session and the daily alarm's flag. */
    private static final String[] CLERK_PREFERENCES = {"pc_id", "pc_name", "pc_phone", "pc_dm", "pc_gender",
            "pc_location", "pc_level_id", "status_id", "is_purchasing_clerk", "last_sync_time", "is_workshop",
            "workshop_id", "workshop_name", "workshop_location", "workshop_info_cache", "start_time", "select_control",
            "is_first_alarm"};

    public static String getCurrentTimeStamp() {
        return getDateFromMilliSeconds(System.currentTimeMillis());
    }

    /** Epoch milliseconds of a "yyyy-MM-dd HH:mm:ss" date; 0 when the text is no date. */
    public static long getDateTimeInMilliSeconds(String dateTime) {
        Date date = parseDate(dateTime);
        return date == null ? 0 : date.getTime();
    }

    public static String getDateFromMilliSeconds(long milliSeconds) {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date(milliSeconds));
    }

    /** "yyyy-MM-dd" for reading, e.g. "5 Mar 2024". */
    public static String getFormattedDateString(String date) {
        return getFormattedDateWithDayAndTimeString(date, false, false);
    }

    /** A stored date for reading, e.g. "Tuesday, 5 Mar 2024, 2:30 PM"; text that is no date is shown as it is. */
    public static String getFormattedDateWithDayAndTimeString(String dateTime, boolean withDay, boolean withTime) {
        Date date = parseDate(dateTime);
        if (date == null) {
            return dateTime;
        }
        return new SimpleDateFormat((withDay ? "EEEE, " : "") + "d MMM yyyy" + (withTime ? ", h:mm a" : ""), Locale.US).format(date);
    }

    /** Reads "yyyy-MM-dd HH:mm:ss" or a bare "yyyy-MM-dd"; null for anything else. */
    private static Date parseDate(String dateTime) {
        if (dateTime != null) {
            for (String format : new String[]{DATE_TIME_FORMAT, "yyyy-MM-dd"}) {
                try {
                    return new SimpleDateFormat(format, Locale.US).parse(dateTime.trim());
                } catch (ParseException e) {
                    // not in this format
                }
            }
        }
        return null;
    }

    public static String getFormattedDecimal(double value, int places) {
        return String.valueOf(round(value, places));
    }

    private static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /** Settings.Secure.ANDROID_ID, or "" on a device that has none (loans.device_id takes no null). */
    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId == null ? "" : deviceId;
    }

    /** A new id for a survey response ("profile_create", "appraisal_create"), different on every call. */
    public static String getGeneratedId(Context context, String kind) {
        return UUID.randomUUID().toString();
    }

    /**
     * The loan type's interest rate is a percentage for each month (30 days) of the loan, whose length
     * is loanPeriod times the period type's number of days. Rounded to the pesewa; 0 for an unknown
     * loan or period type.
     */
    public static double getLoanInterest(Context context, int loanTypeId, int periodTypeId, int loanPeriod, double amount) {
        Database db = new Database(context).open();
        LoanType loanType = db.getLoanType(loanTypeId);
        PeriodType periodType = db.getPeriodType(periodTypeId);
        db.close();
        if (loanType == null || periodType == null) {
            return 0;
        }
        return round(amount * loanType.getInterestRate() / 100 * loanPeriod * periodType.getNumberOfDays() / 30, 2);
    }

    public static double getLoanAndInterest(Context context, int loanTypeId, int periodTypeId, int loanPeriod, double amount) {
        return round(amount + getLoanInterest(context, loanTypeId, periodTypeId, loanPeriod, amount), 2);
    }

    /** The due date, "yyyy-MM-dd HH:mm:ss", of a loan given now: loanPeriod times the period type's days from now. */
    public static String getPaymentDateFromPeriod(Context context, int periodTypeId, int loanPeriod) {
        Database db = new Database(context).open();
        PeriodType periodType = db.getPeriodType(periodTypeId);
        db.close();
        Calendar calendar = Calendar.getInstance();
        if (periodType != null) {
            calendar.add(Calendar.DAY_OF_YEAR, loanPeriod * periodType.getNumberOfDays());
        }
        return getDateFromMilliSeconds(calendar.getTimeInMillis());
    }

    /**
     * dueDate is the due date the loan's period gives from today (getPaymentDateFromPeriod), so the
     * loan's length is the days from today to dueDate. The payment time has elapsed once more days
     * than that have passed since the loan was created.
     */
    public static boolean isPaymentTimeElapsed(String dueDate, String createdAt) {
        Date due = parseDate(dueDate == null ? null : dueDate.split(" ")[0]);
        Date created = parseDate(createdAt == null ? null : createdAt.split(" ")[0]);
        Date today = parseDate(getCurrentTimeStamp().split(" ")[0]);
        if (due == null || created == null) {
            return false;
        }
        return daysBetween(created, today) > daysBetween(today, due);
    }

    private static long daysBetween(Date from, Date to) {
        return Math.round((to.getTime() - from.getTime()) / (double) AlarmManager.INTERVAL_DAY);
    }

    public static double getLoanAmountPaid(ArrayList<Repayment> repayments) {
        double amountPaid = 0;
        for (Repayment repayment : repayments) {
            amountPaid += repayment.getAmount();
        }
        return round(amountPaid, 2);
    }

    /**
     * 1 when the repayments recorded for the loan cover its principal and interest, else 0. They are
     * read by the loan's server loan and farmer ids, as the screens read them; for a loan not yet on
     * the server only those made on this loan's local id count.
     */
    public static int getLoanPaymentStatus(Context context, Loan loan) {
        Database db = new Database(context).open();
        ArrayList<Repayment> repayments = db.getRepayments(loan.getId(), loan.getLoanId(), loan.getServerFarmerId());
        db.close();
        return getLoanAmountPaid(repayments) >= round(loan.getPrincipal() + loan.getCummulativeInterest(), 2) ? 1 : 0;
    }

    /** The loan state's name from the loan_status table; "" for an unknown state. */
    public static String getLoanStateName(Context context, int loanStateId) {
        Database db = new Database(context).open();
        LoanStatus loanStatus = db.getLoanStatus(loanStateId);
        db.close();
        return loanStatus == null ? "" : loanStatus.getName();
    }

    /** A dot in the loan state's colour. */
    public static Drawable getLoanStateDrawable(Context context, int loanStateId, String name, String phone) {
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(getLoanStateColor(context, loanStateId));
        drawable.setSize(size, size);
        return drawable;
    }

    /** States as the farmer list reads them: 1, 2 pending, 3-5 declined or not disbursed, 6 waiting approval, 9 successful. */
    private static int getLoanStateColor(Context context, int loanStateId) {
        int color;
        switch (loanStateId) {
            case 1:
            case 2:
                color = R.color.loan_state_pending;
                break;
            case 3:
            case 4:
            case 5:
                color = R.color.loan_state_declined;
                break;
            case 6:
                color = R.color.loan_state_waiting;
                break;
            case 9:
                color = R.color.loan_state_successful;
                break;
            default:
                color = R.color.loan_state_other;
        }
        return context.getResources().getColor(color);
    }

    /** 1 while the farmer's row holds changes the server lacks (status 0 new, 2 edited), 0 once it is synced (1). */
    public static int getDataSyncStatusOfFarmer(Context context, Farmer farmer) {
        return farmer.getStatus() == 1 ? 0 : 1;
    }

    /** 1 while the attendance row is not sent (status 0), 0 once it is (1), -1 for any other status. */
    public static int getDataSyncStatusOfFarmer(Context context, WorkshopAttendance farmer) {
        switch (farmer.getStatus()) {
            case 0:
                return 1;
            case 1:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * 0 when a sync is due: farmers, loans, repayments, workshop attendance or locations wait to be
     * sent, or the last sync is more than a day old. 1 otherwise.
     */
    public static int getSyncStatus(Context context) {
        Database db = new Database(context).open();
        boolean pending = db.getNonRegisteredFarmerCount() > 0 || db.getUpdatedFarmerCount() > 0
                || db.getUnSyncedLoansCount() > 0 || db.getUnSyncedDeletedLoansCount() > 0
                || db.getUnSyncedRepaymentsCount() > 0 || db.getWorkshopAttendanceCount() > 0
                || !db.getLocationsUnsynced().isEmpty();
        db.close();
        long lastSync = getDateTimeInMilliSeconds(PreferenceManager.getDefaultSharedPreferences(context).getString("last_sync_time", ""));
        return pending || System.currentTimeMillis() - lastSync > AlarmManager.INTERVAL_DAY ? 0 : 1;
    }

    public static int getWorkshopController() {
        return workshopController;
    }

    public static void setWorkshopController(int controller) {
        workshopController = controller;
    }

    /** Appends the error and its stack trace to the error log file. Called from every catch, so it never throws. */
    public static void saveErrorLogs(Exception e) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(getErrorLogFile(ApplicationController.getInstance()), true))) {
            writer.println(getCurrentTimeStamp());
            e.printStackTrace(writer);
        } catch (Throwable t) {
            Log.e("FIBR", "The error log could not be saved", t);
        }
    }

    /** The error log saveErrorLogs appends to, in the app's files folder. */
    private static File getErrorLogFile(Context context) {
        return new File(context.getFilesDir(), "error_log.txt");
    }

    /** Once a day the alarm opens MainActivity with its sync prompt. */
    public static void setRepeatingAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, syncAlarm(context));
    }

    /** What the daily alarm opens: MainActivity with its sync prompt. */
    private static PendingIntent syncAlarm(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("show_sync_data_dialog", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Shows a dialog layout the way the app's dialogs are shown, with the Lato font and blue buttons. */
    private static Dialog showDialog(Context context, View view, TextView... texts) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
        for (TextView text : texts) {
            text.setTypeface(tf);
            if (text instanceof FButton) {
                ((FButton) text).setButtonColor(context.getResources().getColor(R.color.button_blue));
                ((FButton) text).setShadowColor(context.getResources().getColor(R.color.button_blue_));
            }
        }
        Dialog dialog = new Dialog(context, R.style.MaterialSearch);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
        return dialog;
    }

    private static void dismissOnClick(View button, final Dialog dialog) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * A message with an OK button, a warning in red. Its dismissal is broadcast as
     * NOTIFICATION_POP_UP_DISMISS_BROADCAST, on which the entry screens bring their keyboard back.
     */
    public static void showNotificationPopUp(final Context context, LayoutInflater inflater, String message, boolean isWarning) {
        View v = inflater.inflate(R.layout.dialog_notification, null);
        TextView messageTxt = (TextView) v.findViewById(R.id.message);
        FButton okBtn = (FButton) v.findViewById(R.id.ok_btn);

        messageTxt.setText(message);
        if (isWarning) {
            messageTxt.setTextColor(context.getResources().getColor(R.color.notification_warning));
        }

        Dialog dialog = showDialog(context, v, messageTxt, okBtn);
        dismissOnClick(okBtn, dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                context.sendBroadcast(new Intent("org.altaria.fibr.NOTIFICATION_POP_UP_DISMISS_BROADCAST"));
            }
        });
    }

    /** Asks the question; yes closes the activity. */
    public static void showActivityCloseConfirmationDialog(final Activity activity, LayoutInflater inflater, String question) {
        showConfirmDialog(activity, inflater, question, null, new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    /** The question with No and Yes (and the value under it, if any); Yes runs onYes. */
    private static void showConfirmDialog(Context context, LayoutInflater inflater, String question, String value, final Runnable onYes) {
        View v = inflater.inflate(R.layout.dialog_confirm, null);
        TextView questionTxt = (TextView) v.findViewById(R.id.question);
        TextView valueTxt = (TextView) v.findViewById(R.id.value);
        FButton noBtn = (FButton) v.findViewById(R.id.no_btn);
        FButton yesBtn = (FButton) v.findViewById(R.id.yes_btn);

        questionTxt.setText(question);
        if (value == null) {
            valueTxt.setVisibility(View.GONE);
        } else {
            valueTxt.setText(value);
        }

        final Dialog dialog = showDialog(context, v, questionTxt, valueTxt, noBtn, yesBtn);
        dismissOnClick(noBtn, dialog);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onYes.run();
            }
        });
    }

    public static void showPendingPopUp(Context context, LayoutInflater inflater, Farmer farmer, Loan loan) {
        showLoanStatePopUp(context, inflater, farmer, loan);
    }

    public static void showDeclinedPopUp(Context context, LayoutInflater inflater, Farmer farmer, Loan loan) {
        showLoanStatePopUp(context, inflater, farmer, loan);
    }

    public static void showWaitingApprovalPopUp(Context context, LayoutInflater inflater, Farmer farmer, Loan loan) {
        showLoanStatePopUp(context, inflater, farmer, loan);
    }

    /** The farmer, the loan asked for and its state in the state's colour. */
    private static void showLoanStatePopUp(Context context, LayoutInflater inflater, Farmer farmer, Loan loan) {
        View v = inflater.inflate(R.layout.dialog_notification, null);
        TextView messageTxt = (TextView) v.findViewById(R.id.message);
        TextView detailTxt = (TextView) v.findViewById(R.id.detail);
        FButton okBtn = (FButton) v.findViewById(R.id.ok_btn);

        messageTxt.setText(farmer.getName() + "\nGHS " + loan.getPrincipal() + ", "
                + getFormattedDateWithDayAndTimeString(loan.getCreatedAt(), false, false));
        detailTxt.setText(getLoanStateName(context, loan.getLoanStateId()));
        detailTxt.setTextColor(getLoanStateColor(context, loan.getLoanStateId()));
        detailTxt.setVisibility(View.VISIBLE);

        dismissOnClick(okBtn, showDialog(context, v, messageTxt, detailTxt, okBtn));
    }

    /** The farmer's photo and name, with the way to the profile (which offers a loan when none is open). */
    public static void showLongPressPopup(final Context context, LayoutInflater inflater, final int localFarmerId, final int serverFarmerId, String name, String image) {
        View v = inflater.inflate(R.layout.dialog_farmer, null);
        TextView nameTxt = (TextView) v.findViewById(R.id.farmer_name);
        FButton profileBtn = (FButton) v.findViewById(R.id.profile_btn);
        FButton closeBtn = (FButton) v.findViewById(R.id.close_btn);

        nameTxt.setText(name);
        ((ApplicationController) context.getApplicationContext()).setImageViewWithPicasso(image, (ImageView) v.findViewById(R.id.farmer_image));

        final Dialog dialog = showDialog(context, v, nameTxt, profileBtn, closeBtn);
        dismissOnClick(closeBtn, dialog);
        profileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                context.startActivity(new Intent(context, FarmerProfileActivity.class)
                        .putExtra("local_farmer_id", localFarmerId).putExtra("server_farmer_id", serverFarmerId));
            }
        });
    }

    public static void showFarmerImagePopup(Context context, LayoutInflater inflater, String image, String name) {
        View v = inflater.inflate(R.layout.dialog_farmer, null);
        TextView nameTxt = (TextView) v.findViewById(R.id.farmer_name);
        FButton closeBtn = (FButton) v.findViewById(R.id.close_btn);

        nameTxt.setText(name);
        ((ApplicationController) context.getApplicationContext()).setImageViewWithPicasso(image, (ImageView) v.findViewById(R.id.farmer_image));
        v.findViewById(R.id.profile_btn).setVisibility(View.GONE);

        dismissOnClick(closeBtn, showDialog(context, v, nameTxt, closeBtn));
    }

    /**
     * Opens the survey app on a response: "create" starts it under the generated id, "view" shows it.
     * The survey app comes back through fibr://survey/surveyId/groupId/generatedId, the link
     * DeepLinkLandingActivity takes.
     */
    public static void initiateDeepLinking(Activity activity, String action, int surveyId, int groupId, String generatedId) {
        String path = surveyId + "/" + groupId + "/" + generatedId;
        Uri uri = Uri.parse("survey://" + action + "/" + path).buildUpon()
                .appendQueryParameter("return_url", "fibr://survey/" + path).build();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            showNotificationPopUp(activity, activity.getLayoutInflater(), activity.getResources().getString(R.string.survey_app_missing), true);
        }
    }

    /**
     * After a confirmation: empties the database and the clerk's settings, stops the daily alarm and
     * goes back to the login. While farmers, loans or repayments wait to be sent it only says so.
     */
    public static void logOut(final Activity activity, LayoutInflater inflater, Typeface tf) {
        showConfirmDialog(activity, inflater, activity.getResources().getString(R.string.confirm_logout), null, new Runnable() {
            @Override
            public void run() {
                Database db = new Database(activity).open();
                if (db.getUnSyncedLoansCount() > 0 || db.getUnSyncedRepaymentsCount() > 0
                        || db.getNonRegisteredFarmerCount() > 0 || db.getUpdatedFarmerCount() > 0) {
                    db.close();
                    Toast.makeText(activity, "You must sync before you can logout.", Toast.LENGTH_LONG).show();
                    return;
                }
                db.logout();
                db.close();
                ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(syncAlarm(activity));
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                for (String key : CLERK_PREFERENCES) {
                    edit.remove(key);
                }
                edit.commit();
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }

    /** Opens the dialer on the support number. */
    public static void callAltaria(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + activity.getResources().getString(R.string.support_phone))));
    }

    public static void verifyPhoneNumber(Activity activity, ProgressDialog progressDialog, String phone) {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        String gcmRegId = PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_GCM_REG_ID", "");
        callServer(activity, "login/phone", json("phone", phone, "gcm_reg_id", gcmRegId), new ServerAnswer() {
            @Override
            public void onAnswer(JSONObject answer) {
                dismiss(progressDialog);
                if (answer == null) {
                    showServerUnreachable(activity);
                    return;
                }
                // A known number goes on to the PIN screen (user_type 1 = choose a new PIN, 2 = enter
                // the PIN), an unknown one to the "unknown number" screen
                Intent intent = new Intent("org.altaria.fibr.LOAD_FRAGMENT_BROADCAST");
                intent.setPackage(activity.getPackageName());
                if (answer.optBoolean("success")) {
                    intent.putExtra("page", 2);
                    intent.putExtra("user_type", answer.optBoolean("pin_set") ? 2 : 1);
                    intent.putExtra("user_id", answer.optInt("id"));
                } else {
                    intent.putExtra("page", 4);
                    intent.putExtra("phone", phone);
                }
                activity.sendBroadcast(intent);
            }
        });
    }

    public static void updatePinCode(Activity activity, int pcId, String pinCode) {
        sendPinCode(activity, "login/pin/set", pcId, pinCode);
    }

    public static void verifyPinCode(Activity activity, LayoutInflater inflater, int pcId, String pinCode) {
        sendPinCode(activity, "login/pin/verify", pcId, pinCode);
    }

    public static void verifyPinCode(Activity activity, LayoutInflater inflater, String pinCode) {
        verifyPinCode(activity, inflater, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pc_id", 0), pinCode);
    }

    public static void syncData(Context context, LayoutInflater inflater, SwipeRefreshLayout swipeRefreshLayout, int position, ProgressDialog progressDialog) {
        syncWithProgress(context, false, swipeRefreshLayout, progressDialog);
    }

    public static void retrievePCData(Context context, LayoutInflater inflater, SwipeRefreshLayout swipeRefreshLayout, int position, ProgressDialog progressDialog) {
        // The download replaces the local data, so what is pending is sent first, as a sync does
        syncWithProgress(context, false, swipeRefreshLayout, progressDialog);
    }

    public static void syncExternalData(Context context, File file, LayoutInflater inflater, SwipeRefreshLayout swipeRefreshLayout, int position, ProgressDialog progressDialog) {
        // The backup written by exportData holds the database file; it is put back beside the
        // app's own as fibr_db.bak, which Database.openImportedDB() opens
        File backup = new File(context.getDatabasePath("fibr_db").getPath() + ".bak");
        boolean found = false;
        if (file.isFile()) {
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    if (entry.getName().equals("fibr_db")) {
                        try (FileOutputStream out = new FileOutputStream(backup)) {
                            copy(in, out);
                        }
                        found = true;
                    }
                }
            } catch (IOException e) {
                saveErrorLogs(e);
                found = false;
            }
        }
        if (!found) {
            showNotificationPopUp(context, inflater, context.getResources().getString(R.string.no_backup_found), true);
            return;
        }
        syncWithProgress(context, true, swipeRefreshLayout, progressDialog);
    }

    public static void exportData(Context context) {
        File zip = new File(ApplicationController.getInstance().getPublicStorageDir("FIBR/Backups"), "fibr_data.zip");
        boolean saved;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             FileInputStream in = new FileInputStream(context.getDatabasePath("fibr_db"))) {
            out.putNextEntry(new ZipEntry("fibr_db"));
            copy(in, out);
            out.closeEntry();
            saved = true;
        } catch (IOException e) {
            saveErrorLogs(e);
            saved = false;
        }
        showNotificationPopUp(context, LayoutInflater.from(context),
                context.getResources().getString(saved ? R.string.backup_saved : R.string.backup_failed), !saved);
    }

    public static void sendErrorLog(Activity activity) {
        final ProgressDialog progressDialog = showProgress(activity);
        callServer(activity, "errors", json("pc_id", PreferenceManager.getDefaultSharedPreferences(activity).getInt("pc_id", 0),
                "device_id", getDeviceId(activity), "log", new String(readFile(getErrorLogFile(activity)))), new ServerAnswer() {
            @Override
            public void onAnswer(JSONObject answer) {
                dismiss(progressDialog);
                if (answer == null || !answer.optBoolean("success")) {
                    showServerUnreachable(activity);
                } else {
                    showNotificationPopUp(activity, activity.getLayoutInflater(), activity.getResources().getString(R.string.error_log_sent), false);
                }
            }
        });
    }

    public static void showPaytimeRepaymentConfirmationDialog(final Activity activity, LayoutInflater inflater, final double amount, final String phone, final String network, final String repaymentIds) {
        showConfirmDialog(activity, inflater, activity.getResources().getString(R.string.confirm_paytime_payment),
                "GHS " + getFormattedDecimal(amount, 2) + "\n" + phone + " (" + network + ")", new Runnable() {
            @Override
            public void run() {
                chargeRepayments(activity, amount, phone, network, repaymentIds);
            }
        });
    }

    // ---- server calls ----

    /** Base URL of the server calls: the "server_url" setting, by default the address the app names. */
    public static String getServerUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", "https://fs.example/api/");
    }

    private interface ServerAnswer {
        /** answer is null when the server could not be reached or answered no JSON. */
        void onAnswer(JSONObject answer);
    }

    private interface SyncDone {
        void onSyncDone(boolean synced);
    }

    /** GET (no body) or POST a JSON body to the server; the answer comes back on the main thread. */
    private static void callServer(Context context, String call, JSONObject body, final ServerAnswer serverAnswer) {
        Log.d("FIBR", "Server call: " + call);
        Builders.Any.B request = Ion.with(context).load(body == null ? "GET" : "POST", getServerUrl(context) + call);
        Builders.Any.F response = body == null ? request : request.setJsonObjectBody(new JsonParser().parse(body.toString()).getAsJsonObject());
        response.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                JSONObject answer = null;
                if (e != null) {
                    saveErrorLogs(e);
                } else {
                    try {
                        answer = new JSONObject(result);
                    } catch (JSONException ex) {
                        saveErrorLogs(ex);
                    }
                }
                serverAnswer.onAnswer(answer);
            }
        });
    }

    /** Builds a JSON object from key, value pairs. */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            saveErrorLogs(e);
        }
        return object;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private static void dismiss(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private static ProgressDialog showProgress(Activity activity) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getResources().getString(R.string.processing_please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    private static void showServerUnreachable(Context context) {
        showNotificationPopUp(context, LayoutInflater.from(context), context.getResources().getString(R.string.server_unreachable), true);
    }

    /**
     * Sets a new PIN or checks one. A wrong one shows the server's message and clears the PIN
     * cells; a right one stores the clerk's details, downloads the clerk's data and opens home.
     */
    private static void sendPinCode(final Activity activity, String call, int pcId, String pinCode) {
        final ProgressDialog progressDialog = showProgress(activity);
        callServer(activity, call, json("id", pcId, "pin", pinCode), new ServerAnswer() {
            @Override
            public void onAnswer(JSONObject answer) {
                if (answer == null || !answer.optBoolean("success")) {
                    dismiss(progressDialog);
                    if (answer == null) {
                        showServerUnreachable(activity);
                    } else {
                        showNotificationPopUp(activity, activity.getLayoutInflater(), answer.optString("message"), true);
                        activity.sendBroadcast(new Intent("org.altaria.fibr.CLEAR_EDITTEXT_BROADCAST"));
                    }
                    return;
                }
                JSONObject clerk = answer.optJSONObject("clerk");
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putInt("pc_id", clerk.optInt("id"))
                        .putString("pc_name", clerk.optString("name"))
                        .putString("pc_phone", clerk.optString("phone"))
                        .putString("pc_dm", clerk.optString("district_manager"))
                        .putInt("pc_gender", clerk.optInt("gender_id"))
                        .putInt("pc_location", clerk.optInt("location_id"))
                        .putInt("pc_level_id", clerk.optInt("pc_level_id"))
                        .putInt("status_id", clerk.optInt("status_id"))
                        .putBoolean("is_purchasing_clerk", clerk.optBoolean("is_purchasing_clerk"))
                        .commit();
                exchangeData(activity, false, new SyncDone() {
                    @Override
                    public void onSyncDone(boolean synced) {
                        dismiss(progressDialog);
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("show_sync_data_dialog", false);
                        // Home still opens when the download failed; it says so and syncs later
                        intent.putExtra("show_notification_popup", !synced);
                        intent.putExtra("notification_popup_message", activity.getResources().getString(R.string.server_unreachable));
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
            }
        });
    }

    /** Runs exchangeData behind the caller's progress dialog, then tells the lists to reload. */
    private static void syncWithProgress(final Context context, boolean imported, final SwipeRefreshLayout swipeRefreshLayout, final ProgressDialog progressDialog) {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        exchangeData(context, imported, new SyncDone() {
            @Override
            public void onSyncDone(boolean synced) {
                dismiss(progressDialog);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                context.sendBroadcast(new Intent("org.altaria.fibr.REFRESH_DATA_BROADCAST"));
                if (!synced) {
                    showServerUnreachable(context);
                }
            }
        });
    }

    /**
     * Sends what was made on the device and not yet sent (from the imported backup fibr_db.bak
     * when imported), writes back the ids the server gave, then replaces the local data with the
     * clerk's data from the server. An imported backup is followed by a sync of the app's own data.
     */
    private static void exchangeData(final Context context, final boolean imported, final SyncDone done) {
        final int pcId = PreferenceManager.getDefaultSharedPreferences(context).getInt("pc_id", 0);
        final Database db = new Database(context);
        if (imported) db.openImportedDB(); else db.open();
        final ArrayList<Farmer> newFarmers = db.getNonRegisteredFarmers();
        final ArrayList<Farmer> updatedFarmers = db.getUpdatedFarmers();
        ArrayList<Loan> loans = db.getUnSyncedLoans();
        ArrayList<Repayment> repayments = db.getUnSyncedRepayments();
        final ArrayList<WorkshopAttendance> attendance = db.getWorkshopFarmersForSync();
        final ArrayList<Location> locations = db.getLocationsUnsynced();
        db.close();

        if (newFarmers.isEmpty() && updatedFarmers.isEmpty() && loans.isEmpty() && repayments.isEmpty()
                && attendance.isEmpty() && locations.isEmpty()) {
            if (imported) exchangeData(context, false, done); else downloadData(context, pcId, done);
            return;
        }

        JSONArray farmerList = new JSONArray(), updatedFarmerList = new JSONArray(), loanList = new JSONArray(),
                repaymentList = new JSONArray(), attendanceList = new JSONArray(), locationList = new JSONArray();
        for (Farmer f : newFarmers) farmerList.put(farmerJson("local_id", f.getId(), f));
        for (Farmer f : updatedFarmers) updatedFarmerList.put(farmerJson("id", f.getServerFarmerId(), f));
        for (Loan l : loans) {
            loanList.put(json("local_id", l.getId(), "server_loan_id", l.getLoanId(), "farmer_id", l.getServerFarmerId(),
                    "local_farmer_id", l.getLocalFarmerId(), "loan_type_id", l.getLoanTypeId(), "principal", l.getPrincipal(),
                    "cummulative_interest", l.getCummulativeInterest(), "amount_requested", l.getAmountRequested(),
                    "purpose", l.getPurpose(), "period_type_id", l.getPeriodTypeId(), "loan_period", l.getLoanPeriod(),
                    "grant_date", l.getGrantDate(), "product_id", l.getProductId(), "quantity", l.getQuantity(),
                    "created_at", l.getCreatedAt(), "voice_signature_1", base64("FIBR/Recordings", l.getVoiceSignature1()),
                    "voice_signature_2", base64("FIBR/Recordings", l.getVoiceSignature2()), "loan_status_id", l.getLoanStateId(),
                    "generated_id", l.getGeneratedId(), "device_id", l.getDeviceId(), "payment_status", l.getPaymentStatus()));
        }
        for (Repayment r : repayments) {
            repaymentList.put(json("local_id", r.getId(), "loan_id", r.getServerLoanId(), "local_loan_id", r.getLocalLoanId(),
                    "farmer_id", r.getServerFarmerId(), "local_farmer_id", r.getLocalFarmerId(), "amount", r.getAmount(),
                    "is_kind", r.getIsKind(), "created_at", r.getCreatedAt()));
        }
        for (WorkshopAttendance a : attendance) {
            attendanceList.put(json("farmer_id", a.getServerID(), "local_id", a.getLocalID(), "workshop_id", a.getWorkshopID(),
                    "location", a.getLocation(), "time_stamp", a.getTimeStamp(), "log_type", a.getLogType()));
        }
        for (Location l : locations) {
            locationList.put(json("id", l.getLocationId(), "latitude", l.getLatitude(), "longitude", l.getLongitude()));
        }

        callServer(context, "sync/" + pcId, json("device_id", getDeviceId(context), "farmers", farmerList,
                "updated_farmers", updatedFarmerList, "loans", loanList, "repayments", repaymentList,
                "workshop_attendance", attendanceList, "locations", locationList), new ServerAnswer() {
            @Override
            public void onAnswer(JSONObject answer) {
                if (answer == null || !answer.optBoolean("success")) {
                    done.onSyncDone(false);
                    return;
                }
                if (imported) db.openImportedDB(); else db.open();
                JSONArray ids = answer.optJSONArray("farmers");
                for (int i = 0; i < ids.length(); i++) {
                    // also moves the farmer's loans and repayments to the server id and tells open screens
                    db.updateServerFarmerId(context, ids.optJSONObject(i).optInt("local_id"), ids.optJSONObject(i).optInt("id"));
                    db.updateFarmerStatus(ids.optJSONObject(i).optInt("id"), 1);
                }
                for (Farmer f : updatedFarmers) {
                    db.updateFarmerStatus(f.getServerFarmerId(), 1);
                }
                ids = answer.optJSONArray("loans");
                for (int i = 0; i < ids.length(); i++) {
                    db.updateServerLoanId(ids.optJSONObject(i).optInt("local_id"), ids.optJSONObject(i).optInt("id"));
                    db.updateLoanStatus(ids.optJSONObject(i).optInt("local_id"), ids.optJSONObject(i).optInt("id"), 1);
                }
                ids = answer.optJSONArray("repayments");
                for (int i = 0; i < ids.length(); i++) {
                    db.updateRepaymentId(ids.optJSONObject(i).optInt("local_id"), ids.optJSONObject(i).optInt("id"));
                    db.updateRepaymentStatus(ids.optJSONObject(i).optInt("id"), 1);
                }
                if (!attendance.isEmpty()) {
                    db.deleteWorkshopFarmers();
                }
                for (Location l : locations) {
                    db.updateLocation(l.getLocationId(), l.getName(), l.getLatitude(), l.getLongitude(), 1);
                }
                db.close();
                if (imported) exchangeData(context, false, done); else downloadData(context, pcId, done);
            }
        });
    }

    private static JSONObject farmerJson(String idKey, int id, Farmer f) {
        return json(idKey, id, "name", f.getName(), "phone", f.getPhone(), "age", f.getAge(), "language", f.getLanguage(),
                "year_of_birth", f.getYearOfBirth(), "primary_crop", f.getCropName(), "gender_id", f.getGenderId(),
                "location", f.getLocation(), "id_number", f.getVoterId(), "generated_id", f.getGeneratedId(),
                "created_at", f.getCreatedAt(), "updated_at", f.getUpdatedAt(),
                "profile_image", base64("FIBR/Images", f.getImage()), "id_image", base64("FIBR/Images", f.getVoterImage()));
    }

    /** A photo or recording the app keeps in the folder, by its name ("" or null: the folder itself). */
    private static File storedFile(String folder, String name) {
        return new File(ApplicationController.getInstance().getPublicStorageDir(folder), name == null ? "" : name);
    }

    /** The stored file's bytes in base64, as the upload carries them; "" when there is no such file. */
    private static String base64(String folder, String name) {
        return Base64.encodeToString(readFile(storedFile(folder, name)), Base64.NO_WRAP);
    }

    /** The file's bytes; none when it is no file or can't be read. */
    private static byte[] readFile(File file) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                copy(in, bytes);
            } catch (IOException e) {
                saveErrorLogs(e);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Replaces the local data with the clerk's data from the server and notes the time, then fetches
     * the farmers' photos and the loans' recordings the phone lacks.
     */
    private static void downloadData(final Context context, int pcId, final SyncDone done) {
        callServer(context, "data/" + pcId, null, new ServerAnswer() {
            @Override
            public void onAnswer(JSONObject answer) {
                if (answer == null || !answer.optBoolean("success")) {
                    done.onSyncDone(false);
                    return;
                }
                Database db = new Database(context);
                db.open();
                db.clear();
                db.savePurchasingClerksData(answer.optJSONArray("purchasing_clerks"));
                db.saveConstants(answer.optJSONArray("constants"));
                db.saveInputCategories(answer.optJSONArray("input_categories"));
                db.saveLoanTypes(answer.optJSONArray("loan_types"));
                db.savePeriodTypes(answer.optJSONArray("period_types"));
                db.saveLoanStatus(answer.optJSONArray("loan_status"));
                db.saveLocations(answer.optJSONArray("locations"));
                db.saveRegions(answer.optJSONArray("regions"));
                db.saveCrops(answer.optJSONArray("crops"));
                db.savePCLevels(answer.optJSONArray("pc_levels"));
                db.saveStatus(answer.optJSONArray("status"));
                db.saveLanguage(answer.optJSONArray("languages"));
                ArrayList<File> files = new ArrayList<>();
                for (Farmer f : db.getFarmers()) {
                    files.add(storedFile("FIBR/Images", f.getImage()));
                    files.add(storedFile("FIBR/Images", f.getVoterImage()));
                }
                for (Loan l : db.getLoans(null)) {
                    files.add(storedFile("FIBR/Recordings", l.getVoiceSignature1()));
                    files.add(storedFile("FIBR/Recordings", l.getVoiceSignature2()));
                }
                db.close();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_sync_time", getCurrentTimeStamp()).apply();
                fetchFiles(context, files, done);
            }
        });
    }

    /** Fetches the missing ones of the files one after the other from the server, then reports the sync done. */
    private static void fetchFiles(final Context context, final ArrayList<File> files, final SyncDone done) {
        while (!files.isEmpty() && files.get(0).exists()) {
            files.remove(0);
        }
        if (files.isEmpty()) {
            done.onSyncDone(true);
            return;
        }
        final File file = files.remove(0);
        Ion.with(context).load(getServerUrl(context) + "files/" + file.getName()).write(file).withResponse()
                .setCallback(new FutureCallback<Response<File>>() {
            @Override
            public void onCompleted(Exception e, Response<File> response) {
                // a file the server did not give is not kept, so the next sync asks again
                if (e != null || response.getException() != null || response.getHeaders().code() != 200) {
                    file.delete();
                }
                fetchFiles(context, files, done);
            }
        });
    }

    /** Charges the selected repayments by mobile money; the answer's Paytime id and status go on each. */
    private static void chargeRepayments(final Activity activity, final double amount, final String phone, final String network, final String repaymentIds) {
        final ProgressDialog progressDialog = showProgress(activity);
        callServer(activity, "paytime/charge", json("pc_id", PreferenceManager.getDefaultSharedPreferences(activity).getInt("pc_id", 0),
                "amount", amount, "phone", phone, "network", network, "repayment_ids", repaymentIds), new ServerAnswer() {
            @Override
            public void onAnswer(JSONObject answer) {
                dismiss(progressDialog);
                if (answer == null || !answer.optBoolean("success")) {
                    showServerUnreachable(activity);
                    return;
                }
                Database db = new Database(activity);
                db.open();
                Repayment first = null;
                for (Repayment repayment : db.getRepayments()) {
                    if (first == null && ("," + repaymentIds + ",").contains("," + repayment.getRepaymentId() + ",")) {
                        first = repayment;
                    }
                }
                for (String repaymentId : repaymentIds.split(",")) {
                    db.updateRepaymentPaytimeDetails(Integer.parseInt(repaymentId.trim()), answer.optInt("paytime_status_id"), answer.optString("paytime_id"));
                }
                db.close();
                Intent intent = new Intent(activity, RepaymentFinalActivity.class);
                intent.putExtra("local_farmer_id", first.getLocalFarmerId());
                intent.putExtra("server_farmer_id", first.getServerFarmerId());
                intent.putExtra("local_loan_id", first.getLocalLoanId());
                intent.putExtra("server_loan_id", first.getServerLoanId());
                intent.putExtra("amount", amount);
                intent.putExtra("phone", phone);
                intent.putExtra("network", network);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }
}

package org.altaria.fibr.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import org.altaria.fibr.activity.ErrorHandlerActivity;

/**
 * Default handler for uncaught exceptions: saves the error log, opens ErrorHandlerActivity and
 * ends the process, as the platform's own handler ends it.
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

    // The application context, because the activity that installed the handler may be gone when
    // a later crash happens.
    private final Context context;

    public GlobalExceptionHandler(Activity activity) {
        context = activity.getApplicationContext();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StaticUtils.saveErrorLogs(throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));

        Intent intent = new Intent(context, ErrorHandlerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

        Process.killProcess(Process.myPid());
    }
}

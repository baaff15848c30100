/*
 * Shows an error screen and sends the user back to the main screen through the back key or the
 * backHome button handler.
 */
package org.altaria.fibr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.altaria.fibr.R;
import org.altaria.fibr.utility.GlobalExceptionHandler;

public class ErrorHandlerActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The guard keeps an existing handler of this type rather than installing a new one on
        // every onCreate.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        }

        setContentView(R.layout.activity_error_handler);
    }

    @Override
    public void onBackPressed() {
        // MainActivity is started without task flags, and this activity is then finished so back
        // does not return to the error screen.
        Intent intent = new Intent(ErrorHandlerActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Takes a View parameter so it can serve as a layout click handler, and it simply routes
     * through the back-key path.
     */
    public void backHome(View v) {
        onBackPressed();
    }

    public void sendCrashReport() {
    }
}

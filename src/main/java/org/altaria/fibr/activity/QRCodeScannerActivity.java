/*
 * Scans QR cards with the camera and records each valid card as a farmer's attendance at the
 * current workshop in the local Database, tagged with the latest GPS fix. onCreate sets up the
 * scanner view, asks for camera permission on API 23 and above, and starts GPS updates if fine
 * location is already granted. onResume starts the camera with this activity as result handler,
 * and onPause stops it. handleResult shows the decoded text with three choices: save and keep
 * scanning, save and finish, or discard. Both save paths check the card with isValidCard, skip
 * farmers for whom isAttendanceTaken is true, and otherwise call registerWorkshopFarmer with the
 * "QR" source and the location string kept current by onLocationChanged.
 */
package org.altaria.fibr.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.altaria.fibr.database.Database;
import org.altaria.fibr.utility.GlobalExceptionHandler;
import org.altaria.fibr.utility.StaticUtils;

public class QRCodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler, LocationListener {

    /**
     * Request code for the camera permission, matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 1;
    public Database db;
    SharedPreferences.Editor editor;
    LocationManager mLocationManager;
    private ZXingScannerView mScannerView;
    private SharedPreferences prefs;
    /**
     * Only location is initialised. A card saved before the first GPS fix is stored with an empty
     * location, and the workshop fields stay null until a save path reads them from preferences.
     */
    private String workshopID, workshopName, location = "";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        }


        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view

        // Runtime permissions exist from API 23; on older versions the camera permission comes
        // with installation.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!checkPermission()) {
                requestPermission();
            }
        }

        db = new Database(this);


        // GET SHARED PREFERENCES
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        // Location updates start only if fine location is already granted, because nothing here
        // requests it; otherwise location stays "" for every save.
        mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        /*
        *
        *
        *  Start Location
        *
        *
        * */
        if (mLocationManager != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //noinspection ResourceType
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this);
        }

    }

    private boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(QRCodeScannerActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    /**
     * A valid card has exactly three comma-separated fields, each with a colon, contains the text
     * "Farmer Name" somewhere, and has a third value that parses as an int. Example: "Phone: 123,
     * Farmer Name: A, Code: 42" passes. "Code: A1" fails the parse, and "Code:" fails the colon
     * test because split drops the trailing empty value.
     */
    private boolean isValidCard(String result) {
        String[] parts = result.split(",");
        if (!result.contains("Farmer Name") || parts.length != 3) {
            return false;
        }
        for (String part : parts) {
            if (part.split(":").length < 2) {
                return false;
            }
        }
        try {
            // parseInt also rejects codes outside the int range, so an over-long numeric code
            // makes the card invalid and is never passed to isAttendanceTaken.
            Integer.parseInt(parts[2].split(":")[1].trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // An empty result array, from an interrupted request, leaves everything as it is.
                // A denial opens MainActivity without finishing this activity.
                if (grantResults.length > 0) {

                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    if (cameraAccepted) {
                        Toast.makeText(getApplicationContext(), "Permission Granted, Now you can access camera", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Permission Denied, You cannot use this feature", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(QRCodeScannerActivity.this, MainActivity.class));
                        return;
                    }
                }
                break;
        }
    }

    /**
     * The Cancel button has no listener, so it only dismisses the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(QRCodeScannerActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The camera starts only on API 22 and above. Without the permission it is requested again
        // on each resume.
        if (Build.VERSION.SDK_INT >= 22) {
            if (checkPermission()) {
                if (mScannerView == null) {
                    mScannerView = new ZXingScannerView(this);
                    setContentView(mScannerView);
                }
                // The handler is set before the camera starts so that the first decoded frame
                // reaches handleResult.
                mScannerView.setResultHandler(this);
                mScannerView.startCamera();
            } else {
                requestPermission();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Location updates are removed here so GPS callbacks stop once the activity is gone.
        mScannerView.stopCamera();           // Stop camera
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        // Each dialog choice ends either by resuming the camera preview or by finishing, so
        // scanning can go on after a result.
        final String result = rawResult.getText();
        Log.d("QRCodeScanner", rawResult.getText()); // Prints scan results
        Log.d("QRCodeScanner", rawResult.getBarcodeFormat().toString()); // Prints the scan format (qrcode, pdf417 etc.)

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Scan Result");
        // The dialog cannot be cancelled, so one of the three buttons always decides whether
        // scanning resumes or the activity ends.
        builder.setCancelable(false);


        builder.setPositiveButton("Save & continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                // The database is opened before the card is checked, and every branch below closes
                // it.
                db.open();
                if (isValidCard(result)) {

                    // Fields are taken by position (0 phone, 1 name, 2 code), and their labels are
                    // ignored. Each value is the text between the first and second colon, so a
                    // value that contains a colon is cut short.
                    String farmerPhone = result.split(",")[0].split(":")[1].trim();
                    String farmerName = result.split(",")[1].split(":")[1].trim();
                    String farmerCode = result.split(",")[2].split(":")[1].trim();
                    // Uses a stored image for this farmer name if one exists, otherwise "".
                    String farmerImage = (db.getFarmerImage(farmerName) == null) ? "" : db.getFarmerImage(farmerName).getImage();

                    // "na" is stored when no workshop has been set in preferences.
                    workshopID = prefs.getString("workshop_id", "na");
                    workshopName = prefs.getString("workshop_name", "na");

                    // isValidCard has checked that the code parses as an int. Any existing workshop
                    // record for the code counts as attendance already taken, and nothing is
                    // saved.
                    if (isAttendanceTaken(Integer.parseInt(farmerCode))) {
                        db.close();
                        Log.d("QR Farmer", "Exist");
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(QRCodeScannerActivity.this);
                        builder.setTitle("Possible repetition");
                        builder.setMessage("Attendance already taken for farmer");
                        builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mScannerView.resumeCameraPreview(QRCodeScannerActivity.this);
                            }
                        });
                        builder.show();

                    } else {
                        Log.d("QR Farmer", "Exist not");
                        // The fourth argument is the id of the farmer record found by name, or "0"
                        // when getFarmerImage finds none. pc_id defaults to 0.
                        db.registerWorkshopFarmer(farmerImage, farmerName, farmerCode, (db.getFarmerImage(farmerName) == null) ? "0" : String.valueOf(db.getFarmerImage(farmerName).getId()), 0, workshopName, workshopID, "QR", location, prefs.getInt("pc_id", 0));
                        db.close();

                        mScannerView.resumeCameraPreview(QRCodeScannerActivity.this);
                    }
                } else {
                    db.close();
                    Log.d("QR Farmer", "Exist");
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(QRCodeScannerActivity.this);
                    builder.setTitle("Can't recognize card");
                    builder.setMessage("That doesn't look like a valid Altaria QR Code. Try a different one");
                    builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mScannerView.resumeCameraPreview(QRCodeScannerActivity.this);
                        }
                    });
                    builder.show();
                }
            }
        });

        builder.setNeutralButton("Save & finish", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // This path checks the card before opening the database, so an invalid card never
                // opens it.
                if (isValidCard(result)) {

                    db.open();

                    String farmerPhone = result.split(",")[0].split(":")[1].trim();
                    String farmerName = result.split(",")[1].split(":")[1].trim();
                    String farmerCode = result.split(",")[2].split(":")[1].trim();
                    String farmerImage = (db.getFarmerImage(farmerName) == null) ? "" : db.getFarmerImage(farmerName).getImage();

                    workshopID = prefs.getString("workshop_id", "na");
                    workshopName = prefs.getString("workshop_name", "na");

                    if (isAttendanceTaken(Integer.parseInt(farmerCode))) {
                        Log.d("QR Farmer", "Exist");
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(QRCodeScannerActivity.this);
                        builder.setTitle("Possible repetition");
                        builder.setMessage("Attendance already taken for farmer");
                        builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After a repeated scan, dismissing the dialog ends the activity
                                // instead of going back to scanning.
                                finish();
                            }
                        });
                        builder.show();
                        db.close();

                    } else {
                        Log.d("QR Farmer", "Exist not");
                        db.registerWorkshopFarmer(farmerImage, farmerName, farmerCode, (db.getFarmerImage(farmerName) == null) ? "0" : String.valueOf(db.getFarmerImage(farmerName).getId()), 0, workshopName, workshopID, "QR", location, prefs.getInt("pc_id", 0));
                        db.close();

                        finish();
                    }
                } else {
                    Log.d("QR Farmer", "Exist");
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(QRCodeScannerActivity.this);
                    builder.setTitle("Can't recognize card");
                    builder.setMessage("That doesn't look like a valid Altaria QR Code. Try a different one");
                    builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An invalid card on the finish path still goes back to scanning
                            // instead of finishing.
                            mScannerView.resumeCameraPreview(QRCodeScannerActivity.this);
                        }
                    });
                    builder.show();
                }
            }
        });


        builder.setNegativeButton("Discard", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mScannerView.resumeCameraPreview(QRCodeScannerActivity.this);
            }
        });

        // The raw decoded text is shown so the user can judge it before choosing a button.
        builder.setMessage(rawResult.getText());
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("Loc", location.getLatitude() + "," + location.getLongitude());
        // The latest fix is kept as "latitude,longitude" both here, for saving scans, and in the
        // shared StaticUtils.location. Each save uses whichever fix came last.
        this.location = location.getLatitude() + "," + location.getLongitude();
        StaticUtils.location = location.getLatitude() + "," + location.getLongitude();

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * True when getWorkshopFarmer holds at least one record for this code. The caller has the
     * database open.
     */
    public boolean isAttendanceTaken(int farmerCode) {
        return db.getWorkshopFarmer(farmerCode).size() > 0;
    }

}
